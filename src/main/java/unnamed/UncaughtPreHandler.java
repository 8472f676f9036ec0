/*
 * On Android API 26 and 27 only, passes a throwable to the platform's uncaught-exception
 * pre-handler, which it obtains by reflection. The element is keyed as Status.EXCEPTION_HANDLER.
 * The lookup of Thread.getUncaughtExceptionPreHandler runs at most once per instance, and its
 * result is cached in _preHandler, where the instance itself marks that no lookup has happened
 * yet.
 */
package unnamed;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class UncaughtPreHandler extends AbstractKeyedElement {
    // Holds this instance until the pre-handler method has been looked up, then the cached method or null.
    private volatile Object _preHandler;

    public UncaughtPreHandler() {
        super(Status.EXCEPTION_HANDLER);
        this._preHandler = this;
    }

    public final void invokePreHandler(Throwable throwable) throws IllegalAccessException, InvocationTargetException {
        int sdk = Build.VERSION.SDK_INT;
        // Outside API 26 and 27 nothing happens.
        if (!(Build.VERSION_CODES.O <= sdk && sdk < Build.VERSION_CODES.P)) return;

        Method method = null;
        Object accessor = _preHandler;
        if (accessor != this) {
            method = (Method) accessor;
        } else {
            Method m;
            try {
                m = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", (Class<?>[]) null);
                // Only a public static method is kept; otherwise, and on any lookup failure, null
                // is cached so the lookup is not retried.
                if (!Modifier.isPublic(m.getModifiers()) || !Modifier.isStatic(m.getModifiers())) {
                    m = null;
                }
            } catch (Throwable ignored) {
                m = null;
            }
            _preHandler = m;
            method = m;
        }
        Object invocationResult = (method != null) ? (method.invoke(null, (Object[]) null)) : null;

        // A null result or a result that is not a handler is ignored.
        Thread.UncaughtExceptionHandler ueh = (invocationResult instanceof Thread.UncaughtExceptionHandler)
                ? (Thread.UncaughtExceptionHandler) invocationResult
                : null;

        if (ueh != null) {
            ueh.uncaughtException(Thread.currentThread(), throwable);
        }
    }
}
