/*
 * Reads a 16-bit PCM WAVE file into fixed 1024-sample frames and writes a chosen range of frames
 * back out as a new WAVE file. readFile walks the RIFF chunks to find the format and the sample
 * data, then reads the data once and records each frame's byte offset, length and RMS gain through
 * addFrame. writeFile gets those bytes back through readFrames, fades the ends in place and puts a
 * new 44-byte header in front. readFile sets channels and sampleRate, so it has to run before
 * writeFile or getSampleRate give usable results.
 */
package com.lanbefen.musicvideoplayer.view.activity.audiocutter.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** 16-bit PCM RIFF/WAVE file, cut into frames of 1024 samples; a frame's gain is its RMS. */
public class CheapWAV extends CheapSoundFile {
    /**
     * Counted per channel, so a stereo frame is 1024 * 2 * 2 = 4096 bytes.
     */
    private static final int SAMPLES_PER_FRAME = 1024;
    private int sampleRate;
    private int channels;

    @Override
    protected void readFile() throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(inputFile, "r")) {
            // Reused buffer: it first holds the 12-byte RIFF header, then each 8-byte chunk header
            // (an id plus a little-endian size).
            byte[] chunk = new byte[12];
            in.readFully(chunk);
            if (!tag(chunk, 0).equals("RIFF") || !tag(chunk, 8).equals("WAVE")) {
                throw new IOException("Not a RIFF WAVE file");
            }
            int dataOffset;
            int dataSize;
            int format = 0;
            int bits = 0;
            while (true) {
                // An EOFException here means the file has no data chunk.
                in.readFully(chunk, 0, 8);
                String id = tag(chunk, 0);
                // Chunk sizes are unsigned 32-bit, so the int is widened without its sign.
                long size = le(chunk).getInt(4) & 0xFFFFFFFFL;
                if (id.equals("data")) {
                    dataOffset = (int) in.getFilePointer();
                    // Clamped to the bytes that actually follow, so a declared size larger than
                    // the file cannot push reads past its end.
                    dataSize = (int) Math.min(size, in.length() - dataOffset);
                    break;
                }
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    in.readFully(fmt);
                    ByteBuffer b = le(fmt);
                    format = b.getShort(0);
                    channels = b.getShort(2);
                    sampleRate = b.getInt(4);
                    bits = b.getShort(14);
                    // The 16 bytes just read count against the chunk, so only its extension bytes
                    // are left to skip.
                    size -= 16;
                }
                // Skips the chunk body plus one pad byte when the size is odd, because RIFF chunks
                // start on even offsets.
                in.seek(in.getFilePointer() + size + (size & 1));
            }
            // Format tag 1 is uncompressed PCM; any other tag, or a depth other than 16 bits, is
            // refused.
            if (format != 1 || bits != 16) throw new IOException("Not 16-bit PCM");

            int frameBytes = SAMPLES_PER_FRAME * 2 * channels;
            // Rounds up so a short last frame still counts: 10000 data bytes in stereo give 3
            // frames, and the last one has 1808 bytes.
            int total = (dataSize + frameBytes - 1) / frameBytes;
            byte[] buf = new byte[frameBytes];
            in.seek(dataOffset);
            boolean go = true;
            while (go && numFrames < total) {
                // Full frames until the tail; & ~1 drops a stray odd byte so every read covers
                // whole 16-bit samples.
                int len = Math.min(frameBytes, dataSize - numFrames * frameBytes) & ~1;
                in.readFully(buf, 0, len);
                ByteBuffer b = le(buf);
                double sum = 0;
                // Channels are not separated: every interleaved sample adds its square, and the
                // mean is taken over all of them.
                for (int i = 0; i < len; i += 2) sum += (double) b.getShort(i) * b.getShort(i);
                // The frame's offset and the next pass's len both come from numFrames, so each
                // addFrame call has to advance it.
                addFrame(dataOffset + numFrames * frameBytes, len,
                        len == 0 ? 0 : (int) Math.sqrt(sum / (len / 2)));
                // A false return ends the loop early and leaves fewer frames than total.
                go = report((double) numFrames / total);
            }
        }
    }

    @Override
    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public void writeFile(File outputFile, int startFrame, int numFrames,
                          boolean fadeIn, boolean fadeOut, int fadeFrames) throws IOException {
        int blockAlign = 2 * channels;
        byte[] data = readFrames(startFrame, clampCount(startFrame, numFrames));
        // Integer division drops a trailing partial sample, so len always covers whole blocks.
        int samples = data.length / blockAlign;
        int len = samples * blockAlign;
        ByteBuffer pcm = le(data);
        int fadeLen = fadeFrames * SAMPLES_PER_FRAME;
        // Fade lengths are in samples per channel: fadeFrames 2 gives 2048 samples at each end.
        for (int i = 0; i < samples && fadeLen > 0 && (fadeIn || fadeOut); i++) {
            double g = 1;
            // Linear ramp: with fadeLen 1024, sample 0 is silenced and sample 512 plays at half
            // volume.
            if (fadeIn && i < fadeLen) g = (double) i / fadeLen;
            // Ramps down so the last sample has gain 0; where the two fades overlap, the smaller
            // gain wins.
            if (fadeOut && samples - i <= fadeLen) g = Math.min(g, (double) (samples - 1 - i) / fadeLen);
            // Samples at gain 1 are left untouched.
            for (int c = 0; c < channels && g < 1; c++) {
                int at = i * blockAlign + 2 * c;
                pcm.putShort(at, (short) (pcm.getShort(at) * g));
            }
        }
        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte PCM header: the RIFF size is the 36 header bytes after that field plus
        // the data, and the byte rate is sampleRate * blockAlign (44100 Hz stereo gives 176400).
        head.put(ascii("RIFF")).putInt(36 + len).put(ascii("WAVE"))
                .put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * blockAlign)
                .putShort((short) blockAlign).putShort((short) 16)
                .put(ascii("data")).putInt(len);
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            out.write(head.array());
            out.write(data, 0, len);
        }
    }

    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String tag(byte[] bytes, int at) {
        return new String(bytes, at, 4, StandardCharsets.US_ASCII);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
