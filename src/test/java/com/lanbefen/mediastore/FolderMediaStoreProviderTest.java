/*
 * Tests FolderMediaStoreProvider over a temporary tree built before each test: a Music folder with
 * two silent WAV files of 1000 and 2000 ms, and a Movies folder with a 64-byte clip. The tests
 * reach the provider only through the application's ContentResolver. ROOT_PROPERTY is set to the
 * temporary root before setupContentProvider creates the provider under the "media" authority.
 * tearDown shuts the provider down and clears the property, so the next test's setUp creates a new
 * provider over a new folder. The tests query the audio, albums and files tables with selections
 * and sort orders, rename by _ID, confirm a delete request, and insert a row whose bytes are then
 * written through its URI.
 */
package com.lanbefen.mediastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FolderMediaStoreProviderTest {
    /**
     * External audio table that the song queries, updates, deletes and inserts all target, and
     * that idOf searches by title.
     */
    private static final Uri SONGS = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private FolderMediaStoreProvider provider;
    private ContentResolver resolver;
    private File music;

    @Before
    public void setUp() throws Exception {
        music = folder.newFolder("Music");
        // Beta is written before Alpha, so the Alpha-then-Beta result expected later must come
        // from the title_key sort and not from the order the files were made.
        Files.write(new File(music, "Beta.wav").toPath(), wav(2000));
        Files.write(new File(music, "Alpha.wav").toPath(), wav(1000));
        // The clip is 64 zero bytes, enough to give one video row under its own Movies directory
        // row.
        Files.write(new File(folder.newFolder("Movies"), "clip.mp4").toPath(), new byte[64]);
        System.setProperty(FolderMediaStoreProvider.ROOT_PROPERTY, folder.getRoot().getPath());
        provider = Robolectric.setupContentProvider(FolderMediaStoreProvider.class, "media");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        provider.shutdown();
        System.clearProperty(FolderMediaStoreProvider.ROOT_PROPERTY);
    }

    @Test
    public void songsQueryAnswersMusicSelectionInTitleKeyOrder() {
        // Both songs pass the selection because 1000 and 2000 both exceed the bound 500 given as a
        // bind argument, so the count is 2.
        try (Cursor c = resolver.query(SONGS, null, "is_music != 0 AND duration > ?", new String[]{"500"}, "title_key")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Alpha", c.getString(c.getColumnIndex("title")));
            assertEquals(1000, c.getLong(c.getColumnIndex("duration")));
            // Alpha's album_id is kept so Beta can be checked against it: both files sit in Music
            // and so share one album, named after the folder.
            long albumId = c.getLong(c.getColumnIndex("album_id"));
            c.moveToNext();
            assertEquals("Beta", c.getString(c.getColumnIndex("title")));
            assertEquals(2000, c.getLong(c.getColumnIndex("duration")));
            assertEquals(albumId, c.getLong(c.getColumnIndex("album_id")));
            assertEquals("Music", c.getString(c.getColumnIndex("album")));
        }
    }

    @Test
    public void albumsTableCountsSongsPerAlbum() {
        try (Cursor c = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, "album ASC")) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getCount());
            assertEquals(2, c.getInt(c.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS)));
        }
    }

    @Test
    public void videoRowsHangUnderTheirFolderRow() {
        // Media type 3 is MediaStore's video type. The second cursor finds the Movies directory
        // row by its _data path, and the video row's parent must equal that row's _id.
        try (Cursor c = resolver.query(MediaStore.Files.getContentUri("external"), null, "media_type = ?", new String[]{"3"}, null);
             Cursor dir = resolver.query(MediaStore.Files.getContentUri("external"), new String[]{"_id"}, "_data = ?",
                     new String[]{new File(folder.getRoot(), "Movies").getPath()}, null)) {
            assertTrue(c.moveToFirst() && dir.moveToFirst());
            assertEquals(dir.getLong(0), c.getLong(c.getColumnIndex("parent")));
        }
    }

    @Test
    public void renameUpdatesTitleAndKeepsTheFile() {
        long id = idOf("Alpha");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, "Gamma");
        // The update matches exactly one row by _ID and reports 1. The row keeps its id under the
        // new title, and the file on disk keeps its old name.
        assertEquals(1, resolver.update(SONGS, values, MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)}));
        assertEquals(id, idOf("Gamma"));
        assertTrue(new File(music, "Alpha.wav").exists());
    }

    @Test
    public void confirmedDeleteRequestRemovesRowAndFile() {
        Uri uri = ContentUris.withAppendedId(SONGS, idOf("Beta"));
        // shadowOf(request).getSavedIntent pulls out the intent wrapped by the PendingIntent.
        // confirmDeleteRequest acts on it as a user's confirmation would, and is expected to
        // report one deleted row.
        android.app.PendingIntent request = MediaStore.createDeleteRequest(resolver, Collections.singletonList(uri));
        assertEquals(1, FolderMediaStoreProvider.confirmDeleteRequest(RuntimeEnvironment.getApplication(),
                shadowOf(request).getSavedIntent()));
        assertFalse(new File(music, "Beta.wav").exists());
        // Querying the deleted row's own id URI must then return an empty cursor, not null.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void insertedRingtoneIsWrittenThroughItsUri() throws Exception {
        ContentValues values = new ContentValues();
        // The display name clashes with the existing Alpha.wav, so the new file is expected at
        // "Alpha (1).wav". IS_RINGTONE set to true goes with an expected is_music of 0.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "Alpha.wav");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        Uri uri = resolver.insert(SONGS, values);
        // The duration is checked only after the bytes land: 1500 must be read from the header
        // written here, since the insert itself gave none.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(wav(1500));
        }
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(new File(music, "Alpha (1).wav").getPath(), c.getString(c.getColumnIndex("_data")));
            assertEquals(1500, c.getLong(c.getColumnIndex("duration")));
            assertEquals(0, c.getInt(c.getColumnIndex("is_music")));
        }
    }

    /**
     * Fails the calling test when no row has the title; with several matches the first row's _id
     * is returned.
     */
    private long idOf(String title) {
        try (Cursor c = resolver.query(SONGS, new String[]{"_id"}, "title = ?", new String[]{title}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /** A mono 16-bit 8 kHz PCM WAV of silence. */
    private static byte[] wav(int millis) {
        // At 8000 samples per second and 2 bytes per sample, each millisecond takes 16 bytes:
        // wav(1000) gives 16000 data bytes plus the 44-byte header.
        int data = 16 * millis;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, which is 36 + data. The fields then give a
        // 16-byte fmt chunk, format 1 (PCM), 1 channel, 8000 Hz, 16000 bytes per second, 2-byte
        // frames and 16 bits, followed by the data size. Samples stay zero because allocate
        // zero-fills the buffer.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        return b.array();
    }
}
