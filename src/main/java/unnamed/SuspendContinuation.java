/*
 * invokeSuspend stores the result and sets the sign bit of label while keeping its lower bits. It
 * then calls SuspendHelper.execute with this object, whose public fields carry values between
 * calls.
 */
package unnamed;

import java.io.Serializable;

public final class SuspendContinuation
    extends BaseContinuationImpl {
    public int intSpill;
    public final SuspendHelper helper;
    public Object firstSpill;
    public Serializable serialSpill;
    public Object secondSpill;
    public Object nodeSpill;
    public Object result;
    public int label;
    public boolean flagSpill;

    public
    SuspendContinuation(SuspendHelper helper, BaseContinuationImpl continuation) {
        super(continuation);
        this.helper = helper;
    }

    @Override
    public final
    Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return SuspendHelper.execute(this.helper, false, this);
    }
}
