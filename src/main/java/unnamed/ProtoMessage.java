/*
 * Base for messages that answer numbered dispatch requests and may carry unknown fields. invoke
 * gives reflective accessor calls a single unchecked failure type.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Base of the generated messages that ProtoTextPrinter prints. */
public abstract class ProtoMessage implements MessageLite {
    /** Fields read but not known to the message; may be null. */
    public UnknownFieldSet unknownFields;

    /** Method 6 returns this type's default instance. */
    public abstract Object dispatch(int method);

    /** Calls a no-argument accessor; reflection failures are rethrown as RuntimeException. */
    public static Object invoke(Method method, Object target) {
        try {
            return method.invoke(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // The accessor's own exception is unwrapped, so callers see the cause rather than
            // InvocationTargetException.
            throw new RuntimeException(e.getCause());
        }
    }
}
