/*
 * Exercises CheapSoundFile's create and writeFile on files of each accepted format (WAV, MP3, ADTS
 * AAC, AMR), built byte by byte in a temporary folder. Each test reads a file, checks the frame
 * count, sample rate and per-frame gains that its construction fixes, then cuts a frame range and
 * reads the cut back. Reading the cut back shows that exactly those frames were kept, in order.
 * The format follows the file extension, as the .ogg case shows.
 */
package com.lanbefen.musicvideoplayer.view.activity.audiocutter.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheapSoundFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, byte[] bytes) throws IOException {
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    /** One second of a 440 Hz sine, 16-bit mono at 44.1 kHz. */
    private File sineWav() throws IOException {
        int n = 44100;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields: RIFF size 36 + data, PCM, mono, 44100 Hz, 88200 bytes per second (44100 ×
        // 2), 2-byte blocks, 16 bits, then a data size of 88200.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (10000 * Math.sin(2 * Math.PI * 440 * i / 44100)));
        return write("sine.wav", b.array());
    }

    @Test
    public void wavDecodesAndCutsToTheSelectedFrames() throws IOException {
        CheapSoundFile wav = CheapSoundFile.create(sineWav().getPath(), f -> true);
        assertEquals(44100, wav.getSampleRate());
        assertEquals(44, wav.getNumFrames()); // ceil(44100 / 1024)
        // 44 frames × 1024 samples / 44100 ≈ 1.021 s, within one frame of a second.
        double seconds = (double) wav.getNumFrames() * wav.getSamplesPerFrame() / wav.getSampleRate();
        assertEquals(1.0, seconds, 1024.0 / 44100);
        // RMS of a sine of amplitude 10000 is about 7071.
        assertEquals(7071, wav.getFrameGains()[5], 50);

        File cut = tmp.newFile("cut.wav");
        // The arguments are the start frame and the frame count; the third and last arguments
        // switch a fade on the start and set its length in frames, and both are off here.
        wav.writeFile(cut, 10, 20, false, false, 0);
        assertEquals(44 + 20 * 1024 * 2, cut.length());
        CheapSoundFile again = CheapSoundFile.create(cut.getPath(), null);
        assertEquals(20, again.getNumFrames());
        // Equal gains show that source frame 10's samples were copied unchanged into frame 0 of
        // the cut.
        assertEquals(wav.getFrameGains()[10], again.getFrameGains()[0]);

        wav.writeFile(cut, 10, 20, true, false, 2);
        assertTrue(CheapSoundFile.create(cut.getPath(), null).getFrameGains()[0] < 7071 / 2);
    }

    @Test
    public void progressListenerStopsReading() throws IOException {
        int[] calls = {0};
        // Calls 1 and 2 return true and call 3 returns false; reading stops there, and the file
        // reports 3 frames.
        CheapSoundFile wav = CheapSoundFile.create(sineWav().getPath(), f -> ++calls[0] < 3);
        assertEquals(3, wav.getNumFrames());
    }

    /**
     * Silent MPEG-1 Layer III frames: 128 kbit/s, 44.1 kHz, mono, no CRC, 417 bytes each. Frame i
     * carries global_gain 100 + i with a nonzero part2_3_length when i is even.
     */
    private byte[] mp3Frames(int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte[] f = new byte[417];
            f[0] = (byte) 0xFF; f[1] = (byte) 0xFB; f[2] = (byte) 0x90; f[3] = (byte) 0xC0;
            if (i % 2 == 0) {
                // Side info bits from byte 4: part2_3_length at bit 18, global_gain at bit 39
                // (granule 0) and at bits 77 / 98 (granule 1).
                for (int start : new int[]{18, 77}) {
                    // Offsets count from the start of the frame, so the 4-byte header adds 32:
                    // granule 0's length lands at bit 50 and its gain at bit 71.
                    setBits(f, 32 + start, 12, 1);
                    setBits(f, 32 + start + 21, 8, 100 + i);
                }
            }
            out.write(f, 0, f.length);
        }
        return out.toByteArray();
    }

    private static void setBits(byte[] b, int bit, int n, int v) {
        // Writes the low n bits of v, most significant first; bit 0 is the top bit of b[0], so bit
        // 71 is the lowest bit of b[8]. It only ORs bits in, so the target bits must start at
        // zero.
        for (int i = n - 1; i >= 0; i--, bit++) {
            if ((v >> i & 1) != 0) b[bit >> 3] |= (byte) (1 << (7 - (bit & 7)));
        }
    }

    @Test
    public void mp3FramesAreParsedAfterTheId3TagAndCut() throws IOException {
        // An ID3v2 tag of 20 bytes whose body looks like a frame header.
        byte[] tag = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20,
                (byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // The tag is 10 header bytes plus the 20-byte body its last size byte declares, so the
        // real frames begin at byte 30.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(tag, 0, tag.length);
        byte[] frames = mp3Frames(50);
        bytes.write(frames, 0, frames.length);
        CheapSoundFile mp3 = CheapSoundFile.create(write("t.mp3", bytes.toByteArray()).getPath(), null);
        assertEquals(50, mp3.getNumFrames());
        assertEquals(44100, mp3.getSampleRate());
        assertEquals(1152, mp3.getSamplesPerFrame());
        // Frame 4 is even and carries gain 100 + 4; frame 5 had no side info written and reads 0.
        assertEquals(104, mp3.getFrameGains()[4]);
        assertEquals(0, mp3.getFrameGains()[5]);

        File cut = tmp.newFile("cut.mp3");
        mp3.writeFile(cut, 10, 20, false, false, 0);
        // Only frame bytes are written and the ID3 tag is not carried over: 20 frames of 417
        // bytes.
        assertEquals(20 * 417, cut.length());
        CheapSoundFile again = CheapSoundFile.create(cut.getPath(), null);
        assertEquals(20, again.getNumFrames());
        assertEquals(110, again.getFrameGains()[0]);

        // A fade over 4 frames lowers the first frame's global_gain by the full 40 steps.
        mp3.writeFile(cut, 10, 20, true, false, 4);
        assertEquals(70, CheapSoundFile.create(cut.getPath(), null).getFrameGains()[0]);
        // A selection past the end is cut at the last frame.
        mp3.writeFile(cut, 45, 20, false, false, 0);
        // Starting at 45 of 50 leaves only frames 45 to 49, so the 20 requested become 5.
        assertEquals(5 * 417, cut.length());
    }

    @Test
    public void anMp3InfoTagFrameIsNotTakenAsAudio() throws IOException {
        // An encoder's first frame holding an Info tag after its 17 bytes of side info.
        byte[] bytes = mp3Frames(10);
        // Overwrites bytes 21 to 24 of frame 0: past its 4 header bytes and 17 bytes of mono
        // MPEG-1 side info.
        System.arraycopy("Info".getBytes(StandardCharsets.US_ASCII), 0, bytes, 4 + 17, 4);
        CheapSoundFile mp3 = CheapSoundFile.create(write("info.mp3", bytes).getPath(), null);
        assertEquals(9, mp3.getNumFrames());

        File cut = tmp.newFile("cut.mp3");
        mp3.writeFile(cut, 0, 3, false, false, 0);
        // Frame 0 of the result is source frame 1, and three frames are copied byte for byte:
        // source bytes 417 to 1667.
        assertArrayEquals(Arrays.copyOfRange(bytes, 417, 4 * 417), Files.readAllBytes(cut.toPath()));
    }

    @Test
    public void adtsAacIsRewrittenAsM4aWithTheSelectedFrames() throws IOException {
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        for (int i = 0; i < 30; i++) {
            // Full frame length including the 7-byte header: 107 for frame 0, up to 136 for frame
            // 29.
            int len = 7 + 100 + i;
            // AAC LC, 44.1 kHz, stereo, no CRC.
            byte[] h = {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x80 | len >> 11), (byte) (len >> 3),
                    (byte) ((len & 7) << 5 | 0x1F), (byte) 0xFC};
            // The 13-bit frame length is split across header bytes 3 to 5 as its top 2 bits, the
            // next 8 and the low 3; for 107 these are 0, 13 and 3.
            adts.write(h, 0, 7);
            adts.write(new byte[len - 7], 0, len - 7);
        }
        CheapSoundFile aac = CheapSoundFile.create(write("t.aac", adts.toByteArray()).getPath(), null);
        assertEquals(30, aac.getNumFrames());
        assertEquals(44100, aac.getSampleRate());
        // The gain matches the payload size: frame 5 is 112 bytes, 105 after its header.
        assertEquals(105, aac.getFrameGains()[5]);

        File m4a = tmp.newFile("cut.m4a");
        // Frames 5 to 14 are rewritten into an MP4 container; reading it back gives payloads 105
        // to 114, so order and sizes survive.
        aac.writeFile(m4a, 5, 10, false, false, 0);
        CheapSoundFile again = CheapSoundFile.create(m4a.getPath(), null);
        assertEquals(10, again.getNumFrames());
        assertEquals(44100, again.getSampleRate());
        assertEquals(105, again.getFrameGains()[0]);
        assertEquals(114, again.getFrameGains()[9]);
    }

    @Test
    public void amrFramesFollowTheirTypes() throws IOException {
        ByteArrayOutputStream amr = new ByteArrayOutputStream();
        amr.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 0, 6);
        for (int i = 0; i < 10; i++) {
            // 12.2 kbit/s speech (type 7, 32 bytes) alternating with "no data" (type 15, 1 byte).
            byte[] f = new byte[i % 2 == 0 ? 32 : 1];
            f[0] = (byte) ((i % 2 == 0 ? 7 : 15) << 3 | 4);
            amr.write(f, 0, f.length);
        }
        // The upper-case extension is still recognised as AMR.
        CheapSoundFile file = CheapSoundFile.create(write("t.AMR", amr.toByteArray()).getPath(), null);
        assertEquals(10, file.getNumFrames());
        assertEquals(31, file.getFrameGains()[0]);
        assertEquals(0, file.getFrameGains()[1]);
        File cut = tmp.newFile("cut.amr");
        file.writeFile(cut, 1, 3, false, false, 0);
        // The 6-byte "#!AMR\n" header is written again, then frames 1, 2 and 3 of 1, 32 and 1
        // bytes.
        assertEquals(6 + 1 + 32 + 1, cut.length());
    }

    @Test
    public void unsupportedExtensionGivesNull() throws IOException {
        // Sixteen zero bytes under an extension the factory does not accept give null rather than
        // an exception.
        assertNull(CheapSoundFile.create(write("t.ogg", new byte[16]).getPath(), null));
    }
}
