/*
 * Property reference that computes its reflected form lazily and caches it. Equality rests on
 * owner, name, signature and receiver.
 */
package unnamed;

public abstract class PropertyReference extends CallableReference implements KProperty {
    public final boolean synthetic;

    public PropertyReference(Object receiver, Class owner, String name, String signature) {
        super(receiver, owner, name, signature, true);
        this.synthetic = false;
    }

    /**
     * The synthetic branch never runs, because the constructor sets the final flag to false.
     * Otherwise the reflected callable is computed once and cached in the inherited field.
     */
    public final KCallable getReflected() {
        if (this.synthetic) {
            return this;
        }
        KCallable reflected = this.reflected;
        if (reflected == null) {
            reflected = computeReflected();
            this.reflected = reflected;
        }
        return reflected;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != this) {
            if (obj instanceof PropertyReference) {
                PropertyReference propertyReference = (PropertyReference) obj;
                return getOwner().equals(propertyReference.getOwner()) && this.name.equals(propertyReference.name) && this.signature.equals(propertyReference.signature) && this.receiver.equals(propertyReference.receiver);
            }
            // A KProperty of another class is compared against this reference's reflected form,
            // using that object's equals.
            if (obj instanceof KProperty) {
                return obj.equals(getReflected());
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Equals owner hash × 961 + name hash × 31 + signature hash. The receiver is left out, so
        // references that differ only in receiver share a hash.
        return this.signature.hashCode() + ((this.name.hashCode() + (getOwner().hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        // When reflection gives back this same object, a fixed text naming the property is
        // returned instead.
        KCallable reflected = getReflected();
        if (reflected != this) {
            return reflected.toString();
        }
        return "property " + this.name + " (Kotlin reflection is not available)";
    }
}
