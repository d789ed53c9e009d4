/*
 * Turns LRC text into time-ordered lines for synchronized display. tryParse fills lines and then
 * replaces the inherited text with the plain words. A second call therefore finds no tags, empties
 * lines and returns false.
 */
package com.lanbefen.musicvideoplayer.models.lyrics;

import com.lanbefen.musicvideoplayer.view.activity.lyrics.LyricsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LRC lyrics: lines led by one or more [mm:ss.xx] time tags. tryParse accepts the text when it
 * has a timed line; it keeps the timed lines in time order (times less the [offset:] in ms) and
 * puts their words in text, one line each. Metadata tags ([ar:], [ti:], [offset:]...) and lines
 * without a time tag are left out.
 */
public class SynchronizedLyricsLRC extends LyricsItem {
    /**
     * Minutes of any length, seconds of one or two digits, and an optional fraction. Seconds are
     * not range-checked, so [00:75] means 75000 ms.
     */
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?]");
    /**
     * Needs letters or # before the colon, so time tags never match this pattern.
     */
    private static final Pattern META_TAG = Pattern.compile("\\[([A-Za-z#]+):(.*)]");

    public static class Line {
        public final long time;
        public final String text;

        Line(long time, String text) {
            this.time = time;
            this.text = text;
        }
    }

    /** The timed lines, by time in milliseconds; a line with several tags appears once per tag. */
    public final List<Line> lines = new ArrayList<>();

    @Override
    public boolean tryParse() {
        lines.clear();
        if (text == null) return false;
        long offset = 0;
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            Matcher meta = META_TAG.matcher(line);
            if (meta.matches()) {
                // The last parsable offset wins; an unparsable one is skipped.
                if (meta.group(1).equalsIgnoreCase("offset")) {
                    try {
                        offset = Long.parseLong(meta.group(2).trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                continue;
            }
            Matcher tag = TIME_TAG.matcher(line);
            List<Long> times = new ArrayList<>();
            int end = 0;
            // Tags count only while they follow each other from the line start. [00:10][00:20]Hi
            // yields two lines, at 10000 and 20000, both reading Hi. A line that does not start
            // with a tag is dropped.
            while (tag.find() && tag.start() == end) {
                String fraction = tag.group(3) == null ? "0" : tag.group(3);
                // The fraction is padded to three digits: [01:02.5] is 62500 ms and [01:02.05] is
                // 62050 ms.
                times.add((Long.parseLong(tag.group(1)) * 60 + Long.parseLong(tag.group(2))) * 1000
                        + Long.parseLong((fraction + "00").substring(0, 3)));
                end = tag.end();
            }
            for (long time : times) {
                lines.add(new Line(time, line.substring(end).trim()));
            }
        }
        if (lines.isEmpty()) return false;
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            // The offset is applied after all lines are read. With [offset:500], 1200 becomes 700,
            // and any result below 0 becomes 0.
            lines.set(i, new Line(Math.max(0, line.time - offset), line.text));
        }
        // The sort is stable, so lines with equal times keep their file order.
        Collections.sort(lines, Comparator.comparingLong(line -> line.time));
        StringBuilder words = new StringBuilder();
        for (Line line : lines) {
            words.append(line.text).append('\n');
        }
        text = words.toString();
        parsed = true;
        return true;
    }
}
