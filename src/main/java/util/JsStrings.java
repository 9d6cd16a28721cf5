package util;

/**
 * Builds the JavaScript URLs that are loaded into the config page.
 */
public final class JsStrings {
    private JsStrings() {
    }

    public static String concat(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }
}
