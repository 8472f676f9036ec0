/*
 * Pairs a kind-selected factory method for method handlers with static helpers that each build a
 * message and throw, so callers can raise an exception in one call. The constructor that takes a
 * MethodResult ignores its argument and sets kind to 12.
 */
package unnamed;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;

public final class HandlerFactory implements Factory {
    public final int kind;

    public HandlerFactory(@SuppressWarnings("unused") MethodResult result) {
        this.kind = 12;
    }

    public static void throwClassCast() {
        throw new ClassCastException();
    }

    /**
     * value.toString() throws NullPointerException when value is null, before the intended
     * exception is created.
     */
    public static void throwIllegalArgumentOf(Object value) {
        throw new IllegalArgumentException(value.toString());
    }

    public static void throwIOException(Object value, String prefix) throws IOException {
        // The message is prefix followed by value's string form; prefix "bad: " with value 5 gives
        // "bad: 5".
        String message = new StringBuilder(prefix).append(value).toString();
        throw new IOException(message);
    }

    public static void throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void throwIllegalArgumentWithIndex(String prefix, int index, Object suffix) {
        // The message is prefix, index, then suffix; ("Item ", 3, " missing") gives "Item 3
        // missing".
        String message = new StringBuilder(prefix).append(index).append(suffix).toString();
        throw new IllegalArgumentException(message);
    }

    public static void throwIndexOutOfBounds(String prefix, int index, Object middle, int size, Object suffix) {
        // The parts are joined in order, so ("Index ", 4, " out of ", 3, "") gives "Index 4 out of
        // 3".
        throw new IndexOutOfBoundsException(new StringBuilder(prefix).append(index).append(middle).append(size).append(suffix).toString());
    }

    public static void throwIllegalStateWithValue(Object value, String prefix) {
        throw new IllegalStateException(new StringBuilder(prefix).append(value).toString());
    }

    public static void throwRuntime(String message) {
        throw new RuntimeException(message);
    }

    public static void throwNoSuchField(Object value, String prefix) {
        try {
            // NoSuchFieldException is checked, so it is thrown inside the try and caught, which
            // lets sneakyThrow rethrow it although this method declares no throws clause.
            throw new NoSuchFieldException(new StringBuilder(prefix).append(value).toString());
        } catch (Throwable thrown) {
            // sneakyThrow always throws and never returns; the throw keyword here only satisfies
            // Java's flow rules.
            throw sneakyThrow(thrown);
        }
    }

    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwFileNotFound(Object value, String prefix) throws FileNotFoundException {
        throw new FileNotFoundException(new StringBuilder(prefix).append(value).toString());
    }

    /**
     * Every kind, 7 and 12 included, yields a DefaultHandler.
     */
    public MethodHandler createHandler(Context context, Config params) throws Exception {
        switch (kind) {
            case 7: return new DefaultHandler(context, params);
            default: return new DefaultHandler(context, params);
        }
    }

    public HandlerFactory(int kind) {
        this.kind = kind;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
