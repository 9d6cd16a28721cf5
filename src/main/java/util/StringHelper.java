package util;

public final class StringHelper {
    private StringHelper() {
    }

    public static String idToString(int id, String prefix) {
        return prefix + id;
    }

    public static String appendMessage(Exception e, StringBuilder builder) {
        return builder.append(e.getMessage()).toString();
    }
}
