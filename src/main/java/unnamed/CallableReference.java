/*
 * Describes a callable by its bound receiver, declaring class, name and signature, with a flag for
 * top-level declarations. computeReflected answers with the reference itself.
 */
package unnamed;

/**
 * A reference to a callable by owner, name and signature, bound to a receiver.
 */
public abstract class CallableReference implements KCallable {
    public final Object receiver;
    public final Class owner;
    public final String name;
    public final String signature;
    public final boolean isTopLevel;
    public KCallable reflected;

    public CallableReference(Object receiver, Class owner, String name, String signature, boolean isTopLevel) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.isTopLevel = isTopLevel;
    }

    /**
     * This is the owner class exactly as passed to the constructor.
     */
    public Class getOwner() {
        return owner;
    }

    // No reflection library is present, so the reference stands for itself.
    public KCallable computeReflected() {
        return this;
    }
}
