/*
 * Finds MP3 frames by their headers, skipping a leading ID3v2 tag and a Xing or Info frame, and
 * records each frame's offset, length and mean global_gain. writeFile copies the selected frames
 * and, for fades, lowers those global_gain fields in the copy and recomputes the CRC of protected
 * frames, so no audio is decoded. gainBit, bits and setBits share the side-info layout for reading
 * and writing.
 */
package com.lanbefen.musicvideoplayer.view.activity.audiocutter.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * MPEG-1/2/2.5 Layer III stream. A frame's gain is the mean global_gain of its granules and
 * channels from the side info (0 for a granule with no coded bits).
 */
public class CheapMP3 extends CheapSoundFile {
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};
    /** global_gain steps (1.5 dB each) taken off the silent end of a fade. */
    private static final int FADE_STEPS = 40;
    private int sampleRate;
    private int samplesPerFrame;

    @Override
    protected void readFile() throws IOException {
        byte[] b = readAll();
        int pos = id3Size(b);
        // Version, layer and sample rate bits of the first frame; later headers must match them.
        int first = -1;
        while (pos + 4 <= b.length) {
            int len = frameLength(b, pos);
            // kind keeps the sync, version and layer bits and the sample rate index but drops the
            // protection bit, so frames with and without a CRC still match the first.
            int kind = (b[pos + 1] & 0xFE) << 8 | (b[pos + 2] & 0x0C);
            // A bad header, or one that differs from the first frame, is treated as a false sync
            // and the scan moves on one byte.
            if (len <= 0 || pos + len > b.length || (first >= 0 && kind != first)) {
                pos++;
                continue;
            }
            if (first < 0) {
                first = kind;
                sampleRate = rate(b, pos);
                samplesPerFrame = isV1(b, pos) ? 1152 : 576;
                // An encoder's Xing or Info tag frame leads the stream and holds no sound.
                if (isTagFrame(b, pos)) {
                    pos += len;
                    continue;
                }
            }
            addFrame(pos, len, gain(b, pos));
            pos += len;
            if (!report((double) pos / b.length)) break;
        }
    }

    /** Bytes of a leading ID3v2 tag, footer included; 0 without one. */
    static int id3Size(byte[] b) {
        if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3') return 0;
        // The size is four 7-bit bytes, and flag bit 0x10 of byte 5 adds a 10-byte footer; for
        // example, size bytes 00 00 02 01 give 257 + 10 = 267.
        return 10 + ((b[6] & 0x7F) << 21 | (b[7] & 0x7F) << 14 | (b[8] & 0x7F) << 7 | (b[9] & 0x7F))
                + ((b[5] & 0x10) != 0 ? 10 : 0);
    }

    /** Length of the Layer III frame whose header starts at p, or 0 if there is none. */
    private static int frameLength(byte[] b, int p) {
        int b1 = b[p + 1] & 0xFF;
        int b2 = b[p + 2] & 0xFF;
        int version = b1 >> 3 & 3;
        // Requires 11 sync bits, rejects the reserved version 1 and accepts only layer bits 01,
        // which is Layer III.
        if ((b[p] & 0xFF) != 0xFF || (b1 & 0xE0) != 0xE0 || version == 1 || (b1 >> 1 & 3) != 1) {
            return 0;
        }
        int bitrateIndex = b2 >> 4;
        int rateIndex = b2 >> 2 & 3;
        if (bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) return 0;
        boolean v1 = version == 3;
        int bitrate = (v1 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
        // For example, 128 kbit/s at 44100 Hz in MPEG-1 gives 144 * 128000 / 44100 = 417 bytes,
        // plus 1 when the padding bit is set.
        return (v1 ? 144 : 72) * bitrate / rate(b, p) + (b2 >> 1 & 1);
    }

    private static int rate(byte[] b, int p) {
        int version = b[p + 1] >> 3 & 3;
        // MPEG-2 halves and MPEG-2.5 quarters the MPEG-1 rates, so index 0 gives 44100, 22050 or
        // 11025.
        return SAMPLE_RATES[b[p + 2] >> 2 & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
    }

    private static boolean isV1(byte[] b, int p) {
        return (b[p + 1] >> 3 & 3) == 3;
    }

    private static int channels(byte[] b, int p) {
        return (b[p + 3] & 0xC0) == 0xC0 ? 1 : 2;
    }

    /** Bytes of side info after the header and its CRC. */
    private static int sideInfoSize(byte[] b, int p) {
        int nch = channels(b, p);
        return isV1(b, p) ? (nch == 1 ? 17 : 32) : (nch == 1 ? 9 : 17);
    }

    /** Whether the frame at p carries a Xing or Info tag where its main data would start. */
    private static boolean isTagFrame(byte[] b, int p) {
        String tag = new String(b, p + ((b[p + 1] & 1) == 0 ? 6 : 4) + sideInfoSize(b, p), 4, StandardCharsets.US_ASCII);
        return tag.equals("Xing") || tag.equals("Info");
    }

    /** Bit offset from the frame start of global_gain for one granule and channel. */
    private static int gainBit(byte[] b, int p, int granule, int channel) {
        int nch = channels(b, p);
        int bit = ((b[p + 1] & 1) == 0 ? 6 : 4) * 8;
        // Side info follows a 4-byte header, or 6 bytes with a CRC. MPEG-1 has main_data_begin (9
        // bits), private bits, 4 scfsi bits per channel and 59-bit blocks, while MPEG-2 has 8
        // bits, one private bit per channel and 63-bit blocks. For example, MPEG-1 stereo without
        // a CRC, granule 1, channel 0 gives 32 + 9 + 3 + 8 + 118 + 21 = 191.
        if (isV1(b, p)) return bit + 9 + (nch == 1 ? 5 : 3) + 4 * nch + (granule * nch + channel) * 59 + 21;
        return bit + 8 + nch + channel * 63 + 21;
    }

    private static int gain(byte[] b, int p) {
        int granules = isV1(b, p) ? 2 : 1;
        int nch = channels(b, p);
        int sum = 0;
        for (int gr = 0; gr < granules; gr++) {
            for (int ch = 0; ch < nch; ch++) {
                int bit = p * 8 + gainBit(b, p, gr, ch);
                // part2_3_length sits 21 bits before global_gain.
                if (bits(b, bit - 21, 12) != 0) sum += bits(b, bit, 8);
            }
        }
        // Empty granules still count in the divisor: gains 170, 172, 0 and 174 give 129.
        return sum / (granules * nch);
    }

    private static int bits(byte[] b, int bit, int n) {
        int v = 0;
        for (int i = 0; i < n; i++, bit++) v = v << 1 | (b[bit >> 3] >> (7 - (bit & 7)) & 1);
        return v;
    }

    private static void setBits(byte[] b, int bit, int n, int v) {
        for (int i = n - 1; i >= 0; i--, bit++) {
            int mask = 1 << (7 - (bit & 7));
            b[bit >> 3] = (byte) ((v >> i & 1) != 0 ? b[bit >> 3] | mask : b[bit >> 3] & ~mask);
        }
    }

    /** Lowers every global_gain of the frame at p by steps and renews its CRC if it has one. */
    private static void attenuate(byte[] b, int p, int steps) {
        int nch = channels(b, p);
        boolean v1 = isV1(b, p);
        for (int gr = 0; gr < (v1 ? 2 : 1); gr++) {
            for (int ch = 0; ch < nch; ch++) {
                int bit = p * 8 + gainBit(b, p, gr, ch);
                setBits(b, bit, 8, Math.max(0, bits(b, bit, 8) - steps));
            }
        }
        // A set protection bit means the frame has no CRC to renew.
        if ((b[p + 1] & 1) != 0) return;
        // CRC-16 (polynomial 0x8005, start 0xFFFF) over header bytes 2-3 and the side info.
        int sideInfo = sideInfoSize(b, p);
        int crc = 0xFFFF;
        // Side info starts at byte 6 of a protected frame; bytes 4 and 5 are the CRC itself and
        // stay out of the sum.
        for (int i = 2; i < 6 + sideInfo; i++) {
            if (i == 4 || i == 5) continue;
            for (int k = 7; k >= 0; k--) {
                boolean top = ((crc >> 15 ^ b[p + i] >> k) & 1) != 0;
                crc = crc << 1 & 0xFFFF;
                if (top) crc ^= 0x8005;
            }
        }
        b[p + 4] = (byte) (crc >> 8);
        b[p + 5] = (byte) crc;
    }

    @Override
    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public void writeFile(File outputFile, int startFrame, int numFrames,
                          boolean fadeIn, boolean fadeOut, int fadeFrames) throws IOException {
        numFrames = clampCount(startFrame, numFrames);
        byte[] data = readFrames(startFrame, numFrames);
        int p = 0;
        for (int j = 0; j < numFrames && fadeFrames > 0 && (fadeIn || fadeOut); j++) {
            int steps = 0;
            // With fadeFrames 4, fade-in takes 40, 30, 20 and 10 steps off frames 0 to 3. Fade-out
            // mirrors this from the last frame, and where both apply the larger cut wins.
            if (fadeIn && j < fadeFrames) steps = (fadeFrames - j) * FADE_STEPS / fadeFrames;
            int fromEnd = numFrames - 1 - j;
            if (fadeOut && fromEnd < fadeFrames) {
                steps = Math.max(steps, (fadeFrames - fromEnd) * FADE_STEPS / fadeFrames);
            }
            if (steps > 0) attenuate(data, p, steps);
            // The selected frames lie end to end in data, so their lengths give each frame's
            // position in the copy.
            p += frameLengths[startFrame + j];
        }
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            out.write(data);
        }
    }
}
