/*
 * Base for the format readers. create picks a subclass by extension, sets the listener and input
 * file, then calls readFile, which fills the parallel frame arrays through addFrame and reports
 * progress through report. writeFile later uses those arrays with readFrames and clampCount to
 * copy bytes from the same input file, so that file must stay unchanged between reading and
 * writing.
 */
package com.lanbefen.musicvideoplayer.view.activity.audiocutter.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;

/**
 * An audio file read as a run of coded frames with one gain value each, without decoding the
 * audio. A selection of whole frames can be written back in the file's own format.
 */
public abstract class CheapSoundFile {

    public interface ProgressListener {
        /** Returns false to stop reading; the frames read so far are kept. */
        boolean reportProgress(double fractionComplete);
    }

    protected ProgressListener progressListener;
    protected File inputFile;
    protected int numFrames;
    /**
     * Parallel arrays indexed by frame; only the first numFrames entries are meaningful, and
     * addFrame grows all three together.
     */
    protected int[] frameOffsets = new int[256];
    protected int[] frameLengths = new int[256];
    protected int[] frameGains = new int[256];

    /** Picks a reader by the file's extension; null when the extension is not supported. */
    public static CheapSoundFile create(String path, ProgressListener progressListener)
            throws IOException {
        // The extension check ignores case under the root locale, so .MP3 and .Mp3 both pick the
        // MP3 reader; the content is not inspected here.
        String name = path.toLowerCase(Locale.ROOT);
        CheapSoundFile soundFile;
        if (name.endsWith(".mp3")) soundFile = new CheapMP3();
        else if (name.endsWith(".wav")) soundFile = new CheapWAV();
        else if (name.endsWith(".aac") || name.endsWith(".m4a")) soundFile = new CheapAAC();
        else if (name.endsWith(".amr")) soundFile = new CheapAMR();
        else return null;
        soundFile.progressListener = progressListener;
        soundFile.inputFile = new File(path);
        // The listener and file must be set before readFile, which uses both; read errors
        // propagate to the caller.
        soundFile.readFile();
        return soundFile;
    }

    protected abstract void readFile() throws IOException;

    public int getNumFrames() {
        return numFrames;
    }

    public abstract int getSamplesPerFrame();

    public abstract int getSampleRate();

    /** One gain per frame (the first getNumFrames() entries), on the format's own scale. */
    public int[] getFrameGains() {
        // The internal array itself is returned, and it may be longer than getNumFrames().
        return frameGains;
    }

    /**
     * Writes frames startFrame .. startFrame + numFrames - 1 (cut at the end of the file) in the
     * input's format. fadeIn / fadeOut ramp the first / last fadeFrames frames up from / down to
     * silence where the format lets gain change without re-encoding (WAV, MP3); AAC and AMR
     * frames are copied as they are.
     */
    public abstract void writeFile(File outputFile, int startFrame, int numFrames,
                                   boolean fadeIn, boolean fadeOut, int fadeFrames)
            throws IOException;

    protected void addFrame(int offset, int length, int gain) {
        if (numFrames == frameOffsets.length) {
            // Doubling keeps growth amortized: starting from 256 entries, the 257th frame grows
            // the arrays to 512.
            frameOffsets = Arrays.copyOf(frameOffsets, numFrames * 2);
            frameLengths = Arrays.copyOf(frameLengths, numFrames * 2);
            frameGains = Arrays.copyOf(frameGains, numFrames * 2);
        }
        frameOffsets[numFrames] = offset;
        frameLengths[numFrames] = length;
        frameGains[numFrames] = gain;
        numFrames++;
    }

    /** Returns false once the listener asks to stop. */
    protected boolean report(double fraction) {
        return progressListener == null || progressListener.reportProgress(fraction);
    }

    protected byte[] readAll() throws IOException {
        // The whole file is held in memory, and a read that ends early leaves the rest of the
        // array zero.
        byte[] bytes = new byte[(int) inputFile.length()];
        try (FileInputStream in = new FileInputStream(inputFile)) {
            int n = 0;
            while (n < bytes.length) {
                int r = in.read(bytes, n, bytes.length - n);
                if (r < 0) break;
                n += r;
            }
        }
        return bytes;
    }

    /** Reads the bytes of frames first .. first + count - 1 into one array. */
    protected byte[] readFrames(int first, int count) throws IOException {
        int total = 0;
        // Each frame is read from its own offset, so frames need not be adjacent in the file, as
        // with MP4 chunks.
        for (int i = first; i < first + count; i++) total += frameLengths[i];
        byte[] out = new byte[total];
        try (RandomAccessFile in = new RandomAccessFile(inputFile, "r")) {
            int pos = 0;
            for (int i = first; i < first + count; i++) {
                in.seek(frameOffsets[i]);
                in.readFully(out, pos, frameLengths[i]);
                pos += frameLengths[i];
            }
        }
        return out;
    }

    /** count cut so that the selection ends inside the file. */
    protected int clampCount(int startFrame, int count) {
        // For example, with 100 frames, start 90 and count 20 give 10, and a start of 120 gives 0
        // instead of a negative count.
        return Math.max(0, Math.min(count, numFrames - startFrame));
    }
}
