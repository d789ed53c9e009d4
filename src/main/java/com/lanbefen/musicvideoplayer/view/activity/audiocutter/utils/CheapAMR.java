/*
 * Splits an AMR-NB file into its frames after checking the six-byte header, sizing each frame from
 * the type field of its first byte. A selection is written back as the same header followed by the
 * raw frame bytes.
 */
package com.lanbefen.musicvideoplayer.view.activity.audiocutter.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * AMR-NB file ("#!AMR\n" then frames of 160 samples at 8 kHz). A frame's gain is its coded
 * payload size: speech modes carry 12 to 31 bytes, comfort noise 5 and "no data" frames none.
 */
public class CheapAMR extends CheapSoundFile {
    private static final byte[] MAGIC = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
    /** Frame bytes, the type byte included, by frame type (the 4 bits after the first). */
    private static final int[] FRAME_SIZES = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};

    @Override
    protected void readFile() throws IOException {
        byte[] b = readAll();
        if (b.length < MAGIC.length || !Arrays.equals(Arrays.copyOf(b, MAGIC.length), MAGIC)) {
            throw new IOException("Not an AMR-NB file");
        }
        int pos = MAGIC.length;
        while (pos < b.length) {
            // For example, a first byte of 0x3C has type 7, so the frame is 32 bytes long and its
            // gain is 31.
            int len = FRAME_SIZES[b[pos] >> 3 & 0x0F];
            // A truncated last frame is dropped rather than read past the end.
            if (pos + len > b.length) break;
            addFrame(pos, len, len - 1);
            pos += len;
            if (!report((double) pos / b.length)) break;
        }
    }

    @Override
    public int getSamplesPerFrame() {
        return 160;
    }

    @Override
    public int getSampleRate() {
        return 8000;
    }

    @Override
    public void writeFile(File outputFile, int startFrame, int numFrames,
                          boolean fadeIn, boolean fadeOut, int fadeFrames) throws IOException {
        // The fade arguments are ignored; the output is the header plus the selected frames' bytes
        // in order.
        byte[] data = readFrames(startFrame, clampCount(startFrame, numFrames));
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            out.write(MAGIC);
            out.write(data);
        }
    }
}
