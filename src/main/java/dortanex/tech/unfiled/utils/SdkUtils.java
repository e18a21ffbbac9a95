package dortanex.tech.unfiled.utils;

public final class SdkUtils {
    private SdkUtils() {
    }

    /**
     * The class name without the part after '$', so an inner or generated subclass is named by
     * the class it belongs to.
     */
    public static String getFormattedClassName(Class<?> cls) {
        String name = cls.getName();
        // Cuts at the first '$': com.a.Outer$Inner$1 becomes com.a.Outer.
        int inner = name.indexOf('$');
        return inner < 0 ? name : name.substring(0, inner);
    }
}
