// Stand-in for the device's MediaStore provider (authority "media"), which Robolectric lacks: serves the
// audio and video files under a folder (system property mediastore.root, else external storage) from an
// in-memory SQLite "files" table shaped like MediaStore's, with album and artist views over it.
package com.lanbefen.mediastore;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike the device's MediaStore, the index lives in an in-memory database rebuilt from the
 * folder, so nothing outlasts the provider instance. Every query, insert, update, delete and
 * openFile first passes through match, which runs sync, so files copied into the folder appear
 * without any scan request. The files table holds only folders and the eleven listed audio and
 * video extensions, whereas the device's Files collection also lists images, documents and other
 * files.
 */
public class FolderMediaStoreProvider extends ContentProvider {
    public static final String ROOT_PROPERTY = "mediastore.root";
    public static final String ACTION_DELETE_REQUEST = "com.lanbefen.mediastore.action.DELETE_REQUEST";
    public static final String EXTRA_URIS = "uris";
    private static final int FILES = 0, AUDIO = 1, ALBUMS = 2, ARTISTS = 3, VIDEO = 4, ALBUMART = 5, ITEM = 10;
    private static final String[] TABLES = {"files", "files",
            "(SELECT album_id AS _id, album_id, album, album_key, artist, artist_id, artist_key, COUNT(*) AS numsongs,"
                    + " MIN(year) AS minyear, MAX(year) AS maxyear FROM files WHERE media_type=2 AND is_music=1 GROUP BY album_id)",
            "(SELECT artist_id AS _id, artist, artist_key, COUNT(DISTINCT album_id) AS number_of_albums,"
                    + " COUNT(*) AS number_of_tracks FROM files WHERE media_type=2 AND is_music=1 GROUP BY artist_id)",
            "files"};
    private static final String[] TYPE_WHERE = {null, "media_type=2", null, null, "media_type=3"};
    private static final List<String> EXT = Arrays.asList("mp3", "wav", "m4a", "aac", "amr", "ogg", "flac", "mp4", "3gp", "mkv", "webm");
    private static final String[] MIME = {"audio/mpeg", "audio/x-wav", "audio/mp4", "audio/aac", "audio/amr", "audio/ogg",
            "audio/flac", "video/mp4", "video/3gpp", "video/x-matroska", "video/webm"};
    private static final String[] FLAGS = {"is_ringtone", "is_alarm", "is_notification", "is_podcast"};
    private static final String[] FILE_COLUMNS = {"_size", "date_modified", "duration", "width", "height", "resolution"};
    private static final Pattern DIGITS = Pattern.compile("\\d{1,9}");
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        TAGGER_LOG.setLevel(Level.OFF);
        String[] paths = {"file", "audio/media", "audio/albums", "audio/artists", "video/media"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI("media", "*/" + paths[i], i);
            MATCHER.addURI("media", "*/" + paths[i] + "/#", i + ITEM);
        }
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUMART);
    }

    private SQLiteDatabase db;
    private File root;
    private int requests;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER,"
                + " album_key TEXT, composer TEXT, genre TEXT, track INTEGER, year INTEGER, duration INTEGER, _size INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, mime_type TEXT, media_type INTEGER,"
                + " parent INTEGER, bucket_display_name TEXT, relative_path TEXT, is_music INTEGER, is_ringtone INTEGER,"
                + " is_alarm INTEGER, is_notification INTEGER, is_podcast INTEGER, width INTEGER, height INTEGER, resolution TEXT)");
        db.execSQL("CREATE TABLE names(_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name TEXT, UNIQUE(kind, name))");
        return true;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    /** What "Allow" on the system dialog of MediaStore.createDeleteRequest does: deletes the request's items. */
    public static int confirmDeleteRequest(Context context, Intent request) {
        int deleted = 0;
        for (Uri uri : request.getParcelableArrayListExtra(EXTRA_URIS, Uri.class)) {
            deleted += context.getContentResolver().delete(uri, null, null);
        }
        return deleted;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        int match = match(uri);
        if (match == ALBUMART) throw new IllegalArgumentException("Only openFile serves " + uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLES[match % ITEM]);
        String where = where(match, uri, null);
        if (where != null) builder.appendWhere(where);
        Cursor cursor = builder.query(db, projection, selection, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int collection = writable(uri);
        String data = values.getAsString("_data");
        File file = data != null ? new File(data) : newFile(collection, values);
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        ContentValues row = scan(file, collection == AUDIO ? 2 : collection == VIDEO ? 3 : typeOf(file));
        row.putAll(values);
        row.put("_data", file.getPath());
        row.put("_display_name", file.getName());
        if (!values.containsKey("is_music")) row.put("is_music", musicFlag(row));
        derive(row);
        Long id = idOf(file);
        if (id != null) db.update("files", row, "_id=" + id, null);
        else id = db.insert("files", null, row);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = new ContentValues(values);
        derive(row);
        int count = db.update("files", row, where(writable(uri), uri, selection), args);
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        // Rows and their files go at once, with no check of which app owns them, whereas the
        // device's provider can refuse another app's items with a RecoverableSecurityException.
        String where = where(writable(uri), uri, selection);
        try (Cursor cursor = db.query("files", new String[]{"_data"}, where, args, null, null, null)) {
            while (cursor.moveToNext()) new File(cursor.getString(0)).delete();
        }
        int count = db.delete("files", where, args);
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = match(uri);
        File file = null;
        if (match == ALBUMART) {
            file = albumArt(uri.getLastPathSegment());
        } else {
            try (Cursor cursor = db.query("files", new String[]{"_data"}, where(match, uri, null), null, null, null, null)) {
                if (cursor.moveToFirst()) file = new File(cursor.getString(0));
            }
        }
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The device's createDeleteRequest gives a PendingIntent that opens a system confirmation
        // dialog; this one only starts an activity for ACTION_DELETE_REQUEST, and nothing is
        // deleted until that intent is passed to confirmDeleteRequest.
        if (!"create_delete_request".equals(method)) return super.call(method, arg, extras);
        ClipData clip = extras.getParcelable("clip_data", ClipData.class);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        Intent request = new Intent(ACTION_DELETE_REQUEST).putParcelableArrayListExtra(EXTRA_URIS, uris);
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), ++requests, request, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // Always null, where the device's provider answers with a MIME type for its media URIs,
        // such as an item's mime_type, so ContentResolver.getType gives nothing here.
        return null;
    }

    private int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        sync();
        return match;
    }

    private int writable(Uri uri) {
        int match = match(uri);
        if (match % ITEM != FILES && match % ITEM != AUDIO && match % ITEM != VIDEO) {
            throw new UnsupportedOperationException("Read-only URI " + uri);
        }
        return match;
    }

    /** The collection's own filter, the item id of a .../# URI, and the caller's selection, joined by AND. */
    private static String where(int match, Uri uri, String selection) {
        List<String> parts = new ArrayList<>();
        if (TYPE_WHERE[match % ITEM] != null) parts.add(TYPE_WHERE[match % ITEM]);
        if (match >= ITEM) parts.add("_id=" + ContentUris.parseId(uri));
        if (selection != null && !selection.isEmpty()) parts.add("(" + selection + ")");
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /** Brings the table in line with the folder: new files are indexed, changed ones re-read, gone ones dropped. */
    private void sync() {
        String path = System.getProperty(ROOT_PROPERTY);
        File current = (path != null ? new File(path) : Environment.getExternalStorageDirectory()).getAbsoluteFile();
        if (!current.equals(root)) db.delete("files", null, null);
        root = current;
        Map<String, long[]> known = new HashMap<>();
        try (Cursor cursor = db.query("files", new String[]{"_id", "_size", "date_modified", "media_type", "_data"},
                null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                known.put(cursor.getString(4), new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getLong(3)});
            }
        }
        for (Map.Entry<String, long[]> entry : known.entrySet()) {
            File file = new File(entry.getKey());
            long[] row = entry.getValue();
            if (!file.exists()) {
                db.delete("files", "_id=" + row[0], null);
            } else if (row[3] != 0 && (file.length() != row[1] || file.lastModified() / 1000 != row[2])) {
                ContentValues scanned = scan(file, (int) row[3]), changed = new ContentValues();
                for (String column : FILE_COLUMNS) changed.putObject(column, scanned.get(column));
                db.update("files", changed, "_id=" + row[0], null);
            }
        }
        List<File> found = new ArrayList<>();
        walk(root, found);
        for (File file : found) if (!known.containsKey(file.getPath())) ensure(file);
    }

    private static void walk(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        out.add(dir);
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) walk(child, out);
            else if (typeOf(child) != 0) out.add(child);
        }
    }

    private long ensure(File file) {
        Long id = idOf(file);
        if (id != null) return id;
        ContentValues row = scan(file, typeOf(file));
        derive(row);
        return db.insert("files", null, row);
    }

    private Long idOf(File file) {
        try (Cursor cursor = db.query("files", new String[]{"_id"}, "_data=?", new String[]{file.getPath()}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        }
    }

    private static int typeOf(File file) {
        int ext = EXT.indexOf(ext(file.getName()));
        return file.isDirectory() || ext < 0 ? 0 : ext < 7 ? 2 : 3;
    }

    /** The row a file gives by itself: names, folder, dates, and for media its tags or container header. */
    private ContentValues scan(File file, int type) {
        ContentValues row = new ContentValues();
        String name = file.getName();
        File dir = file.getParentFile();
        boolean inside = file.getPath().startsWith(root.getPath() + File.separator);
        row.put("_data", file.getPath());
        row.put("_display_name", name);
        row.put("title", type == 0 ? name : base(name));
        row.put("media_type", type);
        row.put("parent", dir == null || !inside && file.isDirectory() || file.equals(root) ? 0 : ensure(dir));
        row.put("bucket_display_name", dir == null ? null : dir.getName());
        String rel = inside ? dir.getPath().substring(root.getPath().length()) : null;
        row.put("relative_path", rel == null ? null : rel.isEmpty() ? "/" : rel.substring(1) + "/");
        long modified = file.lastModified();
        // date_added is the file's own modification time here, whereas the device records when the
        // file entered its database.
        row.put("date_added", modified / 1000);
        row.put("date_modified", modified / 1000);
        row.put("datetaken", modified);
        row.put("_size", file.length());
        if (type == 0) return row;
        int ext = EXT.indexOf(ext(name));
        row.put("mime_type", ext < 0 ? null : MIME[ext]);
        row.put("artist", "<unknown>");
        row.put("album", dir == null ? null : dir.getName());
        row.put("duration", 0L);
        String lower = file.getPath().toLowerCase(Locale.ROOT);
        for (String flag : FLAGS) row.put(flag, type == 2 && lower.contains("/" + flag.substring(3) + "s/") ? 1 : 0);
        row.put("is_music", musicFlag(row));
        if (type == 2) readTags(file, row);
        else readContainer(file, row);
        return row;
    }

    private static int musicFlag(ContentValues row) {
        if (row.getAsInteger("media_type") != 2) return 0;
        for (String flag : FLAGS) if (Boolean.TRUE.equals(row.getAsBoolean(flag))) return 0;
        return 1;
    }

    private static void readTags(File file, ContentValues row) {
        try {
            AudioFile audio = AudioFileIO.read(file);
            row.put("duration", Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000));
            Tag tag = audio.getTag();
            if (tag == null) return;
            put(row, "title", tag.getFirst(FieldKey.TITLE));
            put(row, "artist", tag.getFirst(FieldKey.ARTIST));
            put(row, "album", tag.getFirst(FieldKey.ALBUM));
            put(row, "composer", tag.getFirst(FieldKey.COMPOSER));
            put(row, "genre", tag.getFirst(FieldKey.GENRE));
            Matcher track = DIGITS.matcher(tag.getFirst(FieldKey.TRACK)), year = DIGITS.matcher(tag.getFirst(FieldKey.YEAR));
            if (track.find()) row.put("track", Integer.parseInt(track.group()));
            if (year.find()) row.put("year", Integer.parseInt(year.group()));
        } catch (Exception e) {
            // not a file jaudiotagger can read: the name, folder and a zero duration stay
        }
    }

    /** Duration and frame size from an MP4/3GP header (mvhd, tkhd); other containers give zeros. */
    private static void readContainer(File file, ContentValues row) {
        long[] info = new long[3];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            readBoxes(in, 0, in.length(), info);
        } catch (IOException e) {
            // not an ISO media file: zeros
        }
        // Unlike the device's scanner, which also reads mkv and webm headers, every container but
        // MP4 and 3GP leaves duration, width and height at zero here.
        row.put("duration", info[0]);
        row.put("width", info[1]);
        row.put("height", info[2]);
        row.put("resolution", info[1] + "x" + info[2]);
    }

    private static void readBoxes(RandomAccessFile in, long from, long to, long[] info) throws IOException {
        byte[] fourcc = new byte[4];
        for (long at = from, size; at + 8 <= to; at += size) {
            in.seek(at);
            size = in.readInt() & 0xFFFFFFFFL;
            in.readFully(fourcc);
            String type = new String(fourcc, StandardCharsets.ISO_8859_1);
            long body = at + 8;
            if (size == 1) {
                size = in.readLong();
                body += 8;
            } else if (size == 0) {
                size = to - at;
            }
            if (size < body - at) return;
            if (type.equals("moov") || type.equals("trak")) {
                readBoxes(in, body, at + size, info);
            } else if (type.equals("mvhd") || type.equals("tkhd")) {
                boolean wide = in.read() == 1;
                in.skipBytes(3);
                if (type.equals("mvhd")) {
                    in.skipBytes(wide ? 16 : 8);
                    long scale = in.readInt() & 0xFFFFFFFFL, duration = wide ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    if (scale > 0) info[0] = duration * 1000 / scale;
                } else {
                    in.skipBytes((wide ? 32 : 20) + 52);
                    info[1] = Math.max(info[1], in.readInt() >>> 16);
                    info[2] = Math.max(info[2], in.readInt() >>> 16);
                }
            }
        }
    }

    /** Keys and ids that follow from title, artist and album, each id stable per name. */
    @SuppressWarnings("deprecation")
    private void derive(ContentValues row) {
        if (row.containsKey("title")) row.put("title_key", MediaStore.Audio.keyFor(row.getAsString("title")));
        for (String kind : new String[]{"artist", "album"}) {
            if (!row.containsKey(kind)) continue;
            String name = row.getAsString(kind);
            row.put(kind + "_key", name == null ? null : MediaStore.Audio.keyFor(name));
            row.put(kind + "_id", name == null ? null : nameId(kind, name));
        }
    }

    private long nameId(String kind, String name) {
        try (Cursor cursor = db.query("names", new String[]{"_id"}, "kind=? AND name=?", new String[]{kind, name}, null, null, null)) {
            if (cursor.moveToFirst()) return cursor.getLong(0);
        }
        ContentValues row = new ContentValues();
        row.put("kind", kind);
        row.put("name", name);
        return db.insert("names", null, row);
    }

    /** A new file for an insert without _data: relative_path (or Music/, Movies/, Download/) plus a free name. */
    private File newFile(int collection, ContentValues values) {
        String rel = values.getAsString("relative_path");
        File dir = new File(root, rel != null ? rel : collection == AUDIO ? "Music" : collection == VIDEO ? "Movies" : "Download");
        String name = values.containsKey("_display_name") ? values.getAsString("_display_name") : values.getAsString("title");
        File file = new File(dir, name);
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, base(name) + " (" + n + ")" + name.substring(base(name).length()));
        }
        return file;
    }

    /** The cover embedded in the first song of the album that has one, copied to the cache; null if none. */
    private File albumArt(String albumId) {
        try (Cursor cursor = db.query("files", new String[]{"_data"}, "media_type=2 AND album_id=?",
                new String[]{albumId}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                try {
                    Artwork art = AudioFileIO.read(new File(cursor.getString(0))).getTag().getFirstArtwork();
                    if (art == null) continue;
                    File out = new File(getContext().getCacheDir(), "albumart-" + albumId);
                    Files.write(out.toPath(), art.getBinaryData());
                    return out;
                } catch (Exception e) {
                    // no readable tag in this song: try the next
                }
            }
        }
        return null;
    }

    private static void put(ContentValues row, String column, String value) {
        if (value != null && !value.trim().isEmpty()) row.put(column, value.trim());
    }

    private static String ext(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String base(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }
}
