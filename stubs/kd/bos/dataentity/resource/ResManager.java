/*
 * Stand-in for the platform's resource texts (the platform is the host and can't be had):
 * returns the given text, %1, %2… and %s filled from the arguments in order.
 */
package kd.bos.dataentity.resource;

import java.util.regex.Matcher;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return loadResFormat(text, resourceId, systemType, args);
    }

    public static String loadResFormat(String text, String resourceId, String systemType, Object... args) {
        for (int i = 0; args != null && i < args.length; i++) {
            String arg = String.valueOf(args[i]);
            text = text.replace("%" + (i + 1), arg).replaceFirst("%s", Matcher.quoteReplacement(arg));
        }
        return text;
    }
}
