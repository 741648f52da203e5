/*
 * Stand-in for the host platform's API (kd.bos): a plain in-memory version of the members this
 * module calls, not the platform itself.
 */
package kd.bos.dataentity.resource;

/**
 * Localized texts. The stand-in has one language: the text passed in, with its arguments.
 */
public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return String.format(text, args);
    }
}
