package unnamed;

public final class ClassReference {
    public final Class<?> jClass;

    public ClassReference(Class<?> jClass) {
        this.jClass = jClass;
    }

    public static ClassReference of(Class<?> jClass) {
        return new ClassReference(jClass);
    }

    public String getSimpleName() {
        return jClass.getSimpleName();
    }
}
