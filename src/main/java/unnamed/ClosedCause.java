/*
 * A ChannelState that carries an optional Throwable. Equality and hash code depend only on that
 * cause, so two instances with equal causes, or both null, are equal.
 */
package unnamed;

public final class ClosedCause extends ChannelState {
    public final Throwable cause;

    public
    ClosedCause(Throwable cause) {
        this.cause = cause;
    }

    @Override
    public final
    boolean equals(Object other) {
        if (other instanceof ClosedCause) {
            Throwable otherCause = ((ClosedCause) other).cause;
            return Equality.areEqual(this.cause, otherCause);
        }
        return false;
    }

    @Override
    public final
    int hashCode() {
        Throwable throwable = this.cause;
        // A null cause hashes to 0.
        return throwable != null ? throwable.hashCode() : 0;
    }

    @Override
    public final
    String toString() {
        return "Closed(" + this.cause + ")";
    }
}
