/*
 * Static helpers for toString texts: appendAndBuild(newBuilder("Event(flag="), true, ')') gives
 * "Event(flag=true)".
 */
package shared.support.text.helper;

/**
 * Builds the toString texts of the event classes: "Name(field=" + value + ')'.
 */
public final class ToStringHelper {
    private ToStringHelper() {
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static String appendAndBuild(StringBuilder builder, boolean value, char end) {
        return builder.append(value).append(end).toString();
    }
}
