/*
 * Static helpers for display and media files: time formatting, reading the chosen background
 * image, a two-pass box blur, and deleting songs or videos by path and media store id.
 */
package com.lanbefen.musicvideoplayer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.lanbefen.musicvideoplayer.models.MusicItem;
import com.lanbefen.musicvideoplayer.models.VideoItem;

import java.io.File;
import java.util.Locale;

public final class AppUtils {
    /** Preference (in "NekoMusicVideo") holding the file of the chosen background image. */
    public static final String PREF_THEME_IMAGE_PATH = "PREF_THEME_IMAGE_PATH";

    private AppUtils() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatTime(long millis) {
        // Truncates to whole seconds and clamps negatives: 999 gives 0:00, 65000 gives 1:05,
        // 3725000 gives 1:02:05, and -5000 gives 0:00.
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatTime(int millis) {
        return formatTime((long) millis);
    }

    /**
     * The chosen background image, or null when the default theme is used or the file is gone.
     * Read straight from the preferences file, since it runs before the application is set up.
     */
    public static String getThemeImagePath(Context context) {
        String path = context.getSharedPreferences("NekoMusicVideo", Context.MODE_PRIVATE)
                .getString(PREF_THEME_IMAGE_PATH, null);
        // A stored path whose file has been deleted is reported as null, the same as no choice.
        return path != null && new File(path).exists() ? path : null;
    }

    /**
     * A box blur of the bitmap, radius in pixels of a copy scaled down to at most 64 pixels wide.
     * The result is a new bitmap unless reuse is set, then the pixels of the input are replaced.
     */
    public static Bitmap blurBitmap(Bitmap bitmap, int radius, boolean reuse) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return null;
        }
        // Only widths over 64 are scaled down. A 1080×1920 bitmap becomes 64×114; a 40-pixel-wide
        // one keeps its size.
        float scale = Math.min(1f, 64f / bitmap.getWidth());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        // copy yields a mutable ARGB_8888 bitmap, which setPixels needs and which never shares
        // pixels with the input.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        // The radius is clamped to the small size, divided by 8 and kept at least 1. Radius 25 on
        // 64×114 gives 3, and radius 5 gives 1.
        int r = Math.max(1, Math.min(radius, Math.max(w, h)) / 8);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        // A horizontal pass then a vertical pass make a separable box blur over a square of side
        // 2r+1.
        boxBlur(pixels, w, h, r, true);
        boxBlur(pixels, w, h, r, false);
        small.setPixels(pixels, 0, w, 0, 0, w, h);
        Bitmap result = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
        // An immutable input is never written; in that case a new bitmap is returned even with
        // reuse set.
        if (reuse && bitmap.isMutable()) {
            int[] out = new int[bitmap.getWidth() * bitmap.getHeight()];
            result.getPixels(out, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            bitmap.setPixels(out, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            return bitmap;
        }
        return result;
    }

    private static void boxBlur(int[] pixels, int w, int h, int r, boolean horizontal) {
        // One routine serves both passes: lines are rows when horizontal and columns otherwise.
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            // Each line is copied out first, so the averages read the original pixels, not ones
            // already blurred on this line.
            for (int i = 0; i < length; i++) {
                line[i] = pixels[horizontal ? l * w + i : i * w + l];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                // The window is clamped at the edges. With r 3, pixel 0 averages 4 pixels and an
                // inner pixel averages 7.
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++, n++) {
                    int c = line[k];
                    // >>> keeps alpha unsigned, and each channel sum is at most (2r+1)×255, well
                    // inside an int.
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                pixels[horizontal ? l * w + i : i * w + l] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | b / n;
            }
        }
    }

    /**
     * Deletes the song's file and its media store row (the path below API 30).
     */
    public static void deleteSong(Context context, MusicItem musicItem) {
        if (musicItem.path != null) {
            new File(musicItem.path).delete();
        }
        // File.delete's boolean is ignored, and the row is removed by id either way.
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + " = ?",
                new String[]{String.valueOf(musicItem.id)});
    }

    /**
     * Deletes the video's file and its media store row (the path below API 30).
     */
    public static void deleteVideo(Context context, VideoItem videoItem) {
        if (videoItem.path != null) {
            new File(videoItem.path).delete();
        }
        // Same order as deleteSong: the file by path first, then the row matched by videoId.
        context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID + " = ?",
                new String[]{String.valueOf(videoItem.videoId)});
    }
}
