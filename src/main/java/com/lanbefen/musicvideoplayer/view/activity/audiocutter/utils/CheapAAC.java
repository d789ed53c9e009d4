/*
 * Reads AAC audio as a list of coded access units and writes a chosen run of them as a new M4A.
 * MP4 input is walked box by box by readBoxes to collect the audio track's tables, which
 * readTables turns into frame offsets and sizes. Other input is scanned for ADTS headers. Both
 * paths call setConfig, and writeFile needs the audioConfig, sampleRate and channels it sets to
 * build the esds and mp4a entries around the copied bytes.
 */
package com.lanbefen.musicvideoplayer.view.activity.audiocutter.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * AAC in an MP4/M4A file (sample tables of the audio track) or as a raw ADTS stream. Frames are
 * the AAC access units of 1024 samples; a frame's gain is its coded size. writeFile always writes
 * an M4A of the selected access units.
 */
public class CheapAAC extends CheapSoundFile {
    private static final int SAMPLES_PER_FRAME = 1024;
    /**
     * Indexed by the four-bit sampling frequency index shared by AudioSpecificConfig and ADTS
     * headers, so index 4 gives 44100.
     */
    private static final int[] SAMPLE_RATES =
            {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private int sampleRate;
    private int channels;
    /** AudioSpecificConfig: object type, sample rate index, channel configuration. */
    private byte[] audioConfig;

    @Override
    protected void readFile() throws IOException {
        byte[] head = new byte[8];
        try (RandomAccessFile in = new RandomAccessFile(inputFile, "r")) {
            in.readFully(head);
            // Bytes 4 to 7 of an MP4 file hold the type of its first box, ftyp; any other file is
            // treated as an ADTS stream.
            if (new String(head, 4, 4, StandardCharsets.US_ASCII).equals("ftyp")) {
                Map<String, byte[]> audio = new HashMap<>();
                in.seek(0);
                readBoxes(in, in.length(), new HashMap<>(), audio);
                readTables(audio);
                return;
            }
        }
        readAdts(readAll());
    }

    /** Walks the boxes up to end, keeping the sample tables of the track that holds mp4a. */
    private void readBoxes(RandomAccessFile in, long end, Map<String, byte[]> track,
                           Map<String, byte[]> audio) throws IOException {
        while (in.getFilePointer() + 8 <= end) {
            long start = in.getFilePointer();
            long size = in.readInt() & 0xFFFFFFFFL;
            byte[] type = new byte[4];
            in.readFully(type);
            String name = new String(type, StandardCharsets.US_ASCII);
            // Size 1 means a 64-bit size follows the type, and size 0 means the box runs to end. A
            // size below 8 cannot hold its own header, so the walk stops there.
            if (size == 1) size = in.readLong();
            else if (size == 0) size = end - start;
            if (size < 8) break;
            long boxEnd = start + size;
            switch (name) {
                case "trak":
                    Map<String, byte[]> tables = new HashMap<>();
                    readBoxes(in, boxEnd, tables, audio);
                    byte[] stsd = tables.get("stsd");
                    // The sample-entry type sits at byte 12 of the stsd payload, after version and
                    // flags, entry count and the entry's size. Only a track whose first entry is
                    // mp4a counts, and a later such track replaces the earlier one's tables of the
                    // same names.
                    if (stsd != null && indexOf(stsd, "mp4a") == 12) audio.putAll(tables);
                    break;
                case "moov": case "mdia": case "minf": case "stbl":
                    readBoxes(in, boxEnd, track, audio);
                    break;
                case "stsd": case "stsz": case "stsc": case "stco": case "co64":
                    byte[] data = new byte[(int) (boxEnd - in.getFilePointer())];
                    in.readFully(data);
                    track.put(name, data);
                    break;
            }
            // Seeking to boxEnd after every box skips unknown boxes and any bytes a child walk
            // left unread.
            in.seek(boxEnd);
        }
    }

    /**
     * Makes one frame per sample: stco or co64 gives each chunk's file offset, stsc gives how many
     * samples a chunk holds, and a chunk's samples lie end to end.
     */
    private void readTables(Map<String, byte[]> t) throws IOException {
        if (!t.containsKey("stsd")) throw new IOException("No AAC track");
        byte[] stsd = t.get("stsd");
        // Descriptors start 8 bytes past the start of the esds type: 4 bytes for the type itself
        // and 4 for version and flags.
        setConfig(findAudioConfig(stsd, indexOf(stsd, "esds") + 8));
        ByteBuffer stsz = ByteBuffer.wrap(t.get("stsz"));
        ByteBuffer stsc = ByteBuffer.wrap(t.get("stsc"));
        boolean wide = !t.containsKey("stco");
        ByteBuffer stco = ByteBuffer.wrap(t.get(wide ? "co64" : "stco"));
        // A nonzero size at byte 4 of stsz applies to every sample and no per-sample table
        // follows; otherwise sizes start at byte 12.
        int fixedSize = stsz.getInt(4);
        int samples = stsz.getInt(8);
        int chunks = stco.getInt(4);
        int entries = stsc.getInt(4);
        int entry = 0;
        // stsc entries give samples per chunk from their (1-based) first chunk on.
        for (int chunk = 0; chunk < chunks && numFrames < samples; chunk++) {
            while (entry + 1 < entries && stsc.getInt(8 + 12 * (entry + 1)) - 1 <= chunk) entry++;
            // For example, with stsc entries (first chunk 1, 10 samples) and (3, 5), chunks 0 and
            // 1 give 10 frames each and every chunk from 2 on gives 5.
            int perChunk = stsc.getInt(8 + 12 * entry + 4);
            long offset = wide ? stco.getLong(8 + 8 * chunk) : stco.getInt(8 + 4 * chunk) & 0xFFFFFFFFL;
            for (int k = 0; k < perChunk && numFrames < samples; k++) {
                int size = fixedSize != 0 ? fixedSize : stsz.getInt(12 + 4 * numFrames);
                addFrame((int) offset, size, size);
                offset += size;
            }
            if (!report((double) numFrames / samples)) break;
        }
    }

    /** ES_Descriptor (3) > DecoderConfigDescriptor (4) > DecoderSpecificInfo (5) from p on. */
    private static byte[] findAudioConfig(byte[] b, int p) throws IOException {
        // Each descriptor is a tag byte followed by a length of 7 bits per byte, continuing while
        // the top bit is set; for example 0x80 0x80 0x80 0x19 gives 25.
        while (p < b.length) {
            int tag = b[p++] & 0xFF;
            int len = 0;
            int c;
            do {
                c = b[p++] & 0xFF;
                len = len << 7 | (c & 0x7F);
            } while ((c & 0x80) != 0);
            // For tags 3 and 4 only the fixed fields are skipped, so the next pass lands on the
            // first nested descriptor; other tags are skipped whole by their length.
            if (tag == 3) {
                int flags = b[p + 2] & 0xFF;
                p += 3;
                // Optional fields after the ES_ID and flags byte are a 2-byte dependency id, a URL
                // with its length byte, and a 2-byte OCR stream id.
                if ((flags & 0x80) != 0) p += 2;
                if ((flags & 0x40) != 0) p += 1 + (b[p] & 0xFF);
                if ((flags & 0x20) != 0) p += 2;
            } else if (tag == 4) {
                p += 13;
            } else if (tag == 5) {
                return Arrays.copyOfRange(b, p, p + len);
            } else {
                p += len;
            }
        }
        throw new IOException("No AudioSpecificConfig");
    }

    private void readAdts(byte[] b) throws IOException {
        int pos = CheapMP3.id3Size(b);
        while (pos + 7 <= b.length) {
            // The 13-bit frame length spans bytes 3 to 5 and counts the header too, so anything
            // below 7 cannot be a frame.
            int len = (b[pos + 3] & 3) << 11 | (b[pos + 4] & 0xFF) << 3 | (b[pos + 5] & 0xFF) >> 5;
            // The 0xF6 mask admits both MPEG versions and both protection settings. A position
            // that fails any check is passed over one byte at a time until a header fits.
            if ((b[pos] & 0xFF) != 0xFF || (b[pos + 1] & 0xF6) != 0xF0 || len < 7 || pos + len > b.length) {
                pos++;
                continue;
            }
            // A set protection-absent bit means no CRC; otherwise 2 CRC bytes follow the 7-byte
            // header and are left out of the frame.
            int header = (b[pos + 1] & 1) != 0 ? 7 : 9;
            if (audioConfig == null) {
                int objectType = (b[pos + 2] >> 6 & 3) + 1;
                int rateIndex = b[pos + 2] >> 2 & 0x0F;
                int channelConfig = (b[pos + 2] & 1) << 2 | (b[pos + 3] >> 6 & 3);
                // The config packs 5 bits of object type, 4 of rate index and 4 of channels.
                // Profile 1, index 4 and 2 channels give bytes 0x12 0x10, which setConfig reads
                // back as 44100 Hz and 2 channels.
                setConfig(new byte[]{(byte) (objectType << 3 | rateIndex >> 1),
                        (byte) ((rateIndex & 1) << 7 | channelConfig << 3)});
            }
            addFrame(pos + header, len - header, len - header);
            pos += len;
            if (!report((double) pos / b.length)) break;
        }
        if (audioConfig == null) throw new IOException("No ADTS frames");
    }

    private void setConfig(byte[] config) {
        audioConfig = config;
        sampleRate = SAMPLE_RATES[(config[0] & 7) << 1 | (config[1] & 0xFF) >> 7];
        channels = config[1] >> 3 & 0x0F;
    }

    private static int indexOf(byte[] b, String fourCc) {
        byte[] f = fourCc.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i + 4 <= b.length; i++) {
            if (b[i] == f[0] && b[i + 1] == f[1] && b[i + 2] == f[2] && b[i + 3] == f[3]) return i;
        }
        return -1;
    }

    @Override
    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    /** The coded frames are copied as they are, so the fade arguments have no effect here. */
    @Override
    public void writeFile(File outputFile, int startFrame, int numFrames,
                          boolean fadeIn, boolean fadeOut, int fadeFrames) throws IOException {
        numFrames = clampCount(startFrame, numFrames);
        byte[] data = readFrames(startFrame, numFrames);
        // The written boxes count time in samples, with sampleRate as the timescale; for example,
        // 100 frames give 102400.
        int duration = numFrames * SAMPLES_PER_FRAME;
        int maxSize = 0;
        ByteBuffer sizes = ByteBuffer.allocate(8 + 4 * numFrames).putInt(0).putInt(numFrames);
        for (int i = startFrame; i < startFrame + numFrames; i++) {
            sizes.putInt(frameLengths[i]);
            maxSize = Math.max(maxSize, frameLengths[i]);
        }
        // Average bitrate in bits per second, computed in long arithmetic. For example, 2,000,000
        // bytes over 1000 frames at 44100 Hz give 689062. An empty selection divides by 1 rather
        // than 0.
        int bitrate = (int) ((long) data.length * 8 * sampleRate / Math.max(1, duration));
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};

        Atom ftyp = new Atom("ftyp");
        ftyp.setData("M4A \0\0\0\0M4A mp42isom".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer mvhd = ByteBuffer.allocate(96).putInt(0).putInt(0).putInt(sampleRate)
                .putInt(duration).putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
        for (int m : matrix) mvhd.putInt(m);
        mvhd.put(new byte[24]).putInt(2);
        ByteBuffer tkhd = ByteBuffer.allocate(80).putInt(0).putInt(0).putInt(1).putInt(0)
                .putInt(duration).put(new byte[12]).putShort((short) 0x100).putShort((short) 0);
        for (int m : matrix) tkhd.putInt(m);
        ByteBuffer mdhd = ByteBuffer.allocate(20).putInt(0).putInt(0).putInt(sampleRate)
                .putInt(duration).putShort((short) 0x55C4);
        ByteBuffer hdlr = ByteBuffer.allocate(33).putInt(0).put("soun".getBytes(StandardCharsets.US_ASCII))
                .put(new byte[12]).put("SoundHandler".getBytes(StandardCharsets.US_ASCII));

        // esds: ES_Descriptor > DecoderConfigDescriptor (AAC audio) > DecoderSpecificInfo, SLConfig.
        int decoderConfig = 13 + 2 + audioConfig.length;
        // Every descriptor length is a single byte, so each must stay under 128; with a 2-byte
        // config the ES_Descriptor body is 25 bytes.
        ByteBuffer esds = ByteBuffer.allocate(2 + 3 + 2 + decoderConfig + 3)
                .put((byte) 3).put((byte) (3 + 2 + decoderConfig + 3)).putShort((short) 0).put((byte) 0)
                .put((byte) 4).put((byte) decoderConfig).put((byte) 0x40).put((byte) 0x15)
                .put((byte) (maxSize >> 16)).putShort((short) maxSize).putInt(bitrate).putInt(bitrate)
                .put((byte) 5).put((byte) audioConfig.length).put(audioConfig)
                .put((byte) 6).put((byte) 1).put((byte) 2);
        Atom esdsAtom = full("esds", esds);
        // The sample rate goes in as a 16.16 fixed-point value; 44100 << 16 overflows int, but
        // putInt still writes the right 32 bits.
        ByteBuffer mp4a = ByteBuffer.allocate(28 + esdsAtom.size).put(new byte[6]).putShort((short) 1)
                .put(new byte[8]).putShort((short) channels).putShort((short) 16).putInt(0)
                .putInt(sampleRate << 16).put(esdsAtom.toBytes());
        Atom mp4aAtom = new Atom("mp4a");
        mp4aAtom.setData(mp4a.array());
        ByteBuffer stsd = ByteBuffer.allocate(4 + mp4aAtom.size).putInt(1).put(mp4aAtom.toBytes());
        Atom url = new Atom("url ", (byte) 0, 1);
        ByteBuffer dref = ByteBuffer.allocate(4 + url.size).putInt(1).put(url.toBytes());
        ByteBuffer stco = ByteBuffer.allocate(8).putInt(1).putInt(0);

        // All selected frames form one chunk: stts gives each frame 1024 ticks, stsc puts
        // numFrames samples in chunk 1, and stsz lists their sizes in order.
        Atom stbl = parent("stbl", full("stsd", stsd),
                full("stts", ByteBuffer.allocate(12).putInt(1).putInt(numFrames).putInt(SAMPLES_PER_FRAME)),
                full("stsc", ByteBuffer.allocate(16).putInt(1).putInt(1).putInt(numFrames).putInt(1)),
                full("stsz", sizes), full("stco", stco));
        Atom minf = parent("minf", full("smhd", ByteBuffer.allocate(4)),
                parent("dinf", full("dref", dref)), stbl);
        Atom mdia = parent("mdia", full("mdhd", mdhd), full("hdlr", hdlr), minf);
        Atom moov = parent("moov", full("mvhd", mvhd), parent("trak", fullWithFlags("tkhd", 7, tkhd), mdia));
        // The single chunk starts right after the mdat header; stco's data array is shared, so
        // writing into it changes no size.
        stco.putInt(4, ftyp.size + moov.size + 8);
        // The order ftyp, moov, mdat must match the chunk offset patched into stco above.
        Atom mdat = new Atom("mdat");
        mdat.setData(data);
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            out.write(ftyp.toBytes());
            out.write(moov.toBytes());
            out.write(mdat.toBytes());
        }
    }

    private static Atom full(String type, ByteBuffer data) {
        return fullWithFlags(type, 0, data);
    }

    private static Atom fullWithFlags(String type, int flags, ByteBuffer data) {
        Atom atom = new Atom(type, (byte) 0, flags);
        atom.setData(data.array());
        return atom;
    }

    private static Atom parent(String type, Atom... children) {
        Atom atom = new Atom(type);
        for (Atom child : children) atom.addChild(child);
        return atom;
    }
}
