/*
 * Tests a file's bare name, not its path, against regular expressions; an empty list never
 * matches.
 */
package com.lanbefen.musicvideoplayer.utils;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

public final class MusicUtils {
    private MusicUtils() {
    }

    /**
     * True when the file's name matches one of the patterns.
     */
    public static boolean matches(List<Pattern> patterns, File file) {
        for (Pattern pattern : patterns) {
            // The whole name must fit the pattern, not just a part of it.
            if (pattern.matcher(file.getName()).matches()) {
                return true;
            }
        }
        return false;
    }
}
