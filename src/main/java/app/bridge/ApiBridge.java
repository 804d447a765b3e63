package app.bridge;

/**
 * Placeholder for the code's hidden strings. The real table is not decoded here: each index gets
 * a distinct, stable token with no meaning, so that a value written under one index is read back
 * under the same one.
 */
public class ApiBridge {

    public static String getString(int index) {
        return "s" + index;
    }
}
