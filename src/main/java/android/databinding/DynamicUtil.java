package android.databinding;

/**
 * Unboxing used by the generated bindings: a null box gives the type's default value.
 */
public class DynamicUtil {

    public static boolean safeUnbox(java.lang.Boolean boxed) {
        return boxed == null ? false : boxed;
    }

    public static double safeUnbox(java.lang.Double boxed) {
        return boxed == null ? 0d : boxed;
    }

    public static int safeUnbox(java.lang.Integer boxed) {
        return boxed == null ? 0 : boxed;
    }
}
