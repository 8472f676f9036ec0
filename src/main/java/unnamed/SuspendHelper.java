/*
 * Four entry points share one two-step state machine. Each keeps the label on its own continuation
 * type and passes it, together with the resumed result, to step.
 */
package unnamed;

/**
 * A data store's identity, and the suspending entry points. Each entry point runs the same
 * prologue: a set sign bit continues from the saved label, a fresh call starts at 0. Label 0
 * suspends to wait for a value, label 1 returns the resumed value.
 */
public final class SuspendHelper {
    public static final Object SUSPENDED = new Object();

    public SuspendHelper() {
    }

    public static Object execute(SuspendHelper helper, boolean flag, SuspendContinuation c) {
        // The sign bit marks a resume: a label of MIN_VALUE | 1 becomes 1 and returns the result,
        // while a label without that bit restarts at 0 and suspends.
        c.label = (c.label & Integer.MIN_VALUE) != 0 ? c.label & Integer.MAX_VALUE : 0;
        return step(c.label++, c.result);
    }

    public static Object execute(SuspendHelper helper, SuspendStateMachine c) {
        c.label = (c.label & Integer.MIN_VALUE) != 0 ? c.label & Integer.MAX_VALUE : 0;
        return step(c.label++, c.result);
    }

    public static Object resumeWith(SuspendHelper helper, boolean flag, ResumeContinuation c) {
        c.label = (c.label & Integer.MIN_VALUE) != 0 ? c.label & Integer.MAX_VALUE : 0;
        return step(c.label++, c.result);
    }

    public static Object call(Object receiver, Object first, Object second, ContinuationImpl c) {
        c.state = (c.state & Integer.MIN_VALUE) != 0 ? c.state & Integer.MAX_VALUE : 0;
        return step(c.state++, c.result);
    }

    private static Object step(int label, Object result) {
        switch (label) {
            case 0: return SUSPENDED;
            case 1: return result;
            // A label of 2 or more means a third entry, which step refuses.
            default: throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }
}
