/*
 * Invokes Throwable.addSuppressed through reflection and rethrows any failure unchecked through
 * sneakyThrow. The method is looked up once and kept in static fields of the nested Methods
 * holder. createStrategy returns a new Kotlin fallback random source on each call.
 */
package c4;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

public class SuppressedExceptions {

    /**
     * Both arguments are null-checked first. The Method resolved in Methods is then invoked if one
     * was found; if none was found, the call does nothing. Any throwable raised here, including a
     * reflective InvocationTargetException, is rethrown as is through sneakyThrow.
     */
    public void addSuppressed(Throwable exception, Throwable suppressed) {
        try {
            Intrinsics.checkNotNullParameter(exception, "cause");
            Intrinsics.checkNotNullParameter(suppressed, "exception");
            Method addSuppressed = Methods.addSuppressedMethod;
            if (addSuppressed != null) {
                addSuppressed.invoke(exception, suppressed);
            }
        } catch (Throwable thrown) {
            // Declaring a RuntimeException result lets this call sit after throw, so the compiler
            // sees the block end. sneakyThrow itself never returns normally.
            throw sneakyThrow(thrown);
        }
    }

    public kotlin.random.Random createStrategy() {
        return new kotlin.random.FallbackThreadLocalRandom();
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Static initialization runs once, on first use of a field. Each field stays null when
     * Throwable has no matching public method.
     */
    private static final class Methods {
        public static final Methods INSTANCE = new Methods();

        public static final Method addSuppressedMethod;

        public static final Method getSuppressedMethod;

        static {
            Method getSuppressed;
            Method addSuppressed;
            Method[] throwableMethods = Throwable.class.getMethods();

            // Find addSuppressed(Throwable)
            boolean takesOneThrowable;
            Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");
            int length = throwableMethods.length;
            int i;
            getSuppressed = null;
            addSuppressed = null;
            for (i = 0; i < length; i++) {
                Method candidate = throwableMethods[i];
                if (Intrinsics.areEqual(candidate.getName(), "addSuppressed")) {
                    Class[] parameterTypes = candidate.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                    // singleOrNull yields the element only for a one-element array, so only an
                    // overload whose sole parameter is exactly Throwable matches.
                    takesOneThrowable = Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class);
                } else {
                    takesOneThrowable = false;
                }
                if (takesOneThrowable) {
                    addSuppressed = candidate;
                    break;
                }
            }

            addSuppressedMethod = addSuppressed;

            // Find getSuppressed
            for (Method candidate : throwableMethods) {
                if (Intrinsics.areEqual(candidate.getName(), "getSuppressed")) {
                    getSuppressed = candidate;
                    break;
                }
            }

            getSuppressedMethod = getSuppressed;
        }
    }
}
