package com.lanbefen.musicvideoplayer.view.activity.audiocutter

import android.app.AlertDialog
import android.content.ContentValues
import android.media.MediaScannerConnection
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.widget.TextView

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.eventbus.RingtoneCreateEvent
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.utils.CheapAAC
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.utils.CheapAMR
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.utils.CheapWAV

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

import org.greenrobot.eventbus.EventBus

/**
 * Runs off the main thread. It writes the selection in the source's own format (named by it), falls
 * back to the AAC writer's m4a, then hands the file to saveRingtoneFile on the main thread through
 * the activity's handler. numFrames is a frame count from startFrame, and fadeFrames receives the
 * caller's five-second frame count.
 */
class SaveRingtoneThread(
    private val activity: ActivityEditorAudio,
    private val startFrame: Int,
    private val numFrames: Int,
    private val fadeFrames: Int,
    private val durationMs: Int,
    private val durationSecs: Double
) : Thread() {

    override fun run() {
        var outPath: String? = ActivityEditorAudio.buildOutputPath(
            activity,
            activity.findViewById<TextView>(R.id.Editor_song_title).text.toString(),
            when (activity.soundFile) {
                is CheapAAC -> ".m4a"
                is CheapWAV -> ".wav"
                is CheapAMR -> ".amr"
                else -> ".mp3"
            }
        )
        // null means all 100 candidate names are taken.
        if (outPath == null) {
            handleError()
            return
        }
        activity.outputFile = File(outPath)
        var fall = false
        try {
            activity.soundFile!!.writeFile(
                activity.outputFile,
                startFrame, numFrames, false, false, fadeFrames
            )
        } catch (e: Exception) {
            // FALL ON TO M4A

            // Try to delete the outputFile if it exists
            if (activity.outputFile!!.exists())
                activity.outputFile!!.delete()
            // Print the stack trace into a string
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            // Indicate that we need to fall back on M4A
            fall = true
        }

        if (fall) {
            // Rebuild the output path with a different file extension
            outPath = ActivityEditorAudio.buildOutputPath(
                activity,
                activity.findViewById<TextView>(R.id.Editor_song_title).text.toString(),
                ".m4a"
            )
            // If the output path is null, handle the error
            if (outPath == null) {
                handleError()
                return
            }
            // Create a new output file with the updated path
            activity.outputFile = File(outPath)
            // Try again with the AAC writer, which writes m4a
            try {
                (activity.soundFile as CheapAAC).writeFile(activity.outputFile!!,
                    startFrame,
                    numFrames,
                    false,
                    false,
                    fadeFrames
                )
            } catch (e: Exception) {
                // Hide the progress dialog
                activity.progressDialog?.dismiss()
                // Try to delete the outputFile if it exists
                if (activity.outputFile!!.exists()) activity.outputFile!!.delete()
                return
            }
        }
        // saveRingtoneFile touches views and shows dialogs, so it runs through the main-thread
        // handler.
        val p: Runnable =
            Runnable { saveRingtoneFile(activity, outPath, durationMs, durationSecs) }
        // Post the Runnable to the handler thread
        activity.handler?.post(p)
        activity.progressDialog?.dismiss()
    }

    private fun handleError() {
        activity.handler?.post { activity.progressDialog?.dismiss() }
    }

    companion object {
        private fun saveRingtoneFile(
            activity: ActivityEditorAudio, outPath: String?,
            durationMs: Int, durationSecs: Double
        ) {
            val title =
                activity.findViewById<TextView>(R.id.Editor_song_title).text.toString()
            val infile = File(outPath!!)
            val filesize = infile.length()
            // Outputs of 512 bytes or less are deleted and reported as too small.
            if (filesize <= 512) {
                infile.delete()
                AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.txt_error))
                    .setMessage(activity.getString(R.string.txt_file_too_small))
                    .setPositiveButton(activity.getString(R.string.txt_accept), null)
                    .setCancelable(false)
                    .show()
                return
            }
            // The MIME type follows the extension, and anything other than .m4a or .wav is filed
            // as mp3.
            val mimeType = when {
                outPath.endsWith(".m4a") -> "audio/mp4a-latm"
                outPath.endsWith(".wav") -> "audio/wav"
                outPath.endsWith(".amr") -> "audio/amr"
                else -> "audio/mpeg"
            }
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DATA, outPath)
            values.put(MediaStore.MediaColumns.TITLE, title)
            values.put(MediaStore.MediaColumns.SIZE, filesize)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            values.put(MediaStore.Audio.Media.ARTIST, "Sample Studio")
            values.put(MediaStore.Audio.Media.DURATION, durationMs)
            Log.e("Duration",durationMs.toString())
            values.put(MediaStore.Audio.Media.IS_RINGTONE, 1)
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 0)
            var scan = true
            try {
                val mediaStoreUri =
                    MediaStore.Audio.Media.getContentUriForPath(outPath)
                val newUri = activity.contentResolver.insert(mediaStoreUri!!, values)
                @Suppress("DEPRECATION", "KotlinConstantConditions")
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    RingtoneManager.setActualDefaultRingtoneUri(
                        activity,
                        RingtoneManager.TYPE_RINGTONE,
                        newUri
                    )
                    // The ringtone is already set here, so no media scan follows
                    scan = false
                } else {
                    try {
                        // Read first: the row's file may be infile itself, which opening for
                        // writing empties.
                        val bytes = infile.readBytes()
                        activity.contentResolver.openOutputStream(newUri!!).use { outputStream ->
                            outputStream!!.write(bytes)
                        }
                    } catch (e: Exception) {
                    }
                }
            } catch (e: Exception) {
                // A failed insert or ringtone change is reported, and the editor stays open.
                activity.showToast(activity.getString(R.string.txt_error))
                return
            }
            if (scan) {
                try {
                    MediaScannerConnection.scanFile(
                        activity, arrayOf(infile.path),
                        null
                    ) { path: String?, uri: Uri? ->
                        ActivityEditorAudio.onRingtoneScanned(
                            activity,
                            title,
                            path,
                            uri
                        )
                    }
                } catch (e: Exception) {
                }
            }
            activity.showToast(
                activity.getString(R.string.txt_set_ringtone_success) +
                        "\n" + activity.getString(R.string.txt_songss) + ": " + title)

            // Announces the new ringtone on the default EventBus, then closes the editor.
            EventBus.getDefault().post(RingtoneCreateEvent(true))
            activity.finish()
        }
    }
}
