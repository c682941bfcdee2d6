// Stand-in for the platform's resource manager: gives the text itself, its {0}, {1}... filled with the arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    /**
     * This stub ignores resourceId and project and returns the given text; the platform loads the
     * translated resource.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}
