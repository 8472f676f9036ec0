/*
 * Chains resumptions, where each continuation computes its own step and then forwards the outcome
 * to the continuation that awaits it.
 */
package unnamed;

/**
 * Base of the suspend continuations: resuming runs invokeSuspend and, unless it suspended again,
 * passes its result on to the completion.
 */
public abstract class BaseContinuationImpl implements Continuation {
    public final Continuation completion;

    public BaseContinuationImpl(Continuation completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    @Override
    public Object resumeWith(Object result) {
        Object outcome = invokeSuspend(result);
        // The suspend marker means the real result comes through a later resume. A null completion
        // ends the chain and returns the outcome to the caller.
        if (outcome == SuspendHelper.SUSPENDED || completion == null) return outcome;
        return completion.resumeWith(outcome);
    }
}
