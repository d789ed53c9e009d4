/*
 * Loads an audio file, draws it as a scrollable, zoomable waveform and lets the user set a start
 * and end range to play and save as a ringtone. onCreate reads the path from the intent extras and
 * calls loadAudioFile. That method prepares a MediaPlayer on one thread and decodes a
 * CheapSoundFile on another, and the decode result is posted back through handler to
 * finishLoadingSound. The range and the view position are kept as waveform pixel offsets in
 * startPos, endPos and scrollOffset. Every touch, marker, zoom and playback callback changes them
 * and then calls updateDisplay, which pushes them into WaveformView and positions the two
 * MarkerViews. The save button turns the range into frames and hands it to SaveRingtoneThread.
 */
package com.lanbefen.musicvideoplayer.view.activity.audiocutter

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.loader.content.CursorLoader

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.utils.CheapSoundFile
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.widget.MarkerView
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.widget.PlayPauseView
import com.lanbefen.musicvideoplayer.view.activity.audiocutter.widget.WaveformView

import app.ui.touch.ViewTouchListener

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile

class ActivityEditorAudio : BaseActivity(), MarkerView.MarkerListener,
    WaveformView.WaveformListener, View.OnClickListener {

    /**
     * Decode, player-preparation and save threads, each started on demand; none of them is joined.
     */
    private var soundFileThread: Thread? = null
    private var mediaPrepareThread: Thread? = null
    private var saveThread: Thread? = null
    /**
     * Set to 13 dp in pixels in onCreate; updateDisplay subtracts it from the start marker's x and
     * adds it to the end marker's x.
     */
    private var startMarkerPadding = 0
    private var endMarkerPadding = 0
    /**
     * Timestamp of the last progress-bar update, used by onLoadProgress to update at most once
     * every 100 ms.
     */
    private var lastProgressUpdate: Long = 0
    /**
     * Set when loading starts and cleared in onDestroy. The decode thread shows its result only
     * while it is true, and the progress listener returns it.
     */
    private var loadingInProgress = false
    /**
     * Shared by the loading dialog and the saving dialog; whichever was created last is the one
     * that gets dismissed.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Public so SaveRingtoneThread can pick the output format by its type and call writeFile on
     * it.
     */
    var soundFile: CheapSoundFile? = null
    private var inputFile: File? = null
    private var inputPath: String? = null
    private var waveformView: WaveformView? = null
    private var startMarker: MarkerView? = null
    private var endMarker: MarkerView? = null
    private var startTimeText: TextView? = null
    private var endTimeText: TextView? = null
    /**
     * Set while a marker is nudged by onMarkerMovedLeft/Right and cleared on focus or key release;
     * while set, onWaveformLayoutChanged does not redraw for pending scroll easing.
     */
    private var isMarkerDragging = false
    /**
     * Measured width of the waveform, updated on each layout change; half of it is used to centre
     * a position on screen.
     */
    private var waveformWidth = 0
    /**
     * Largest pixel offset in the waveform at the current zoom, the upper bound for clampOffset
     * and the default end of the range.
     */
    private var maxPosition = 0
    /**
     * Both stay -1 until a sound is loaded; onWaveformPositionChanged ignores calls while both are
     * still -1.
     */
    private var startPos = -1
    private var endPos = -1
    private var startMarkerShown = false
    private var endMarkerShown = false
    /**
     * Values last written to the time labels; -1 forces timerRunnable to rewrite both labels on
     * its next tick.
     */
    private var lastStartPos = 0
    private var lastEndPos = 0
    /**
     * scrollOffset is the pixel offset currently shown, and targetOffset is where updateDisplay
     * moves it, step by step.
     */
    private var scrollOffset = 0
    private var targetOffset = 0
    /**
     * Pixels per second of an active fling, negated from the gesture; it decays by 80 on each
     * updateDisplay call until it reaches 0.
     */
    private var flingVelocity = 0
    /**
     * Start and end of the current playback in milliseconds. playOffset is reset to 0 on each play
     * and added to the player position.
     */
    private var playStartMsec = 0
    private var playOffset = 0
    private var playEndMsec = 0
    var handler: Handler? = null
    private var isPlaying = false
    private var mediaPlayer: MediaPlayer? = null
    /**
     * True between a touch down and its release; scrollTo ignores requests while it is set, so
     * auto-scrolling does not fight the finger.
     */
    private var isTouching = false
    /**
     * Screen x and scroll state captured at touch down or marker press, so drags are applied
     * relative to where they began.
     */
    private var touchDownX = 0f
    private var dragStartOffset = 0
    private var startMarkerDragStart = 0
    private var endMarkerDragStart = 0
    private var touchDownTime: Long = 0
    private var screenDensity = 0f
    /**
     * Assigned by SaveRingtoneThread to the file it is writing.
     */
    var outputFile: File? = null
    /**
     * Extra left margin, in pixels, added to the marker positions; set to 12 dp.
     */
    private var markerMargin = 0
    /**
     * True when updateDisplay had to cap scrollOffset at the waveform's scrollable width.
     */
    private var scrolledPastEnd = false
    private var durationSeconds = 0
    private var audioManager: AudioManager? = null
    /**
     * Only files whose lowercased name ends with one of these suffixes are loaded; for example
     * "Song.MP3" passes and "song.ogg" does not.
     */
    private val audioExtensions =
        arrayOf(".aac", ".amr", ".mp3", ".wav", ".m4a")
    /**
     * Re-posts itself every 100 ms while handler is not null, and onDestroy removes it. A label
     * that has focus is not overwritten, and its last* value stays unchanged so the label is
     * retried on the next tick.
     */
    private val timerRunnable: Runnable = object : Runnable {
        override fun run() {
            if (startPos != lastStartPos) {
                if (!startTimeText!!.hasFocus()) {
                    startTimeText!!.text =
                        formatTime(formatSeconds(this@ActivityEditorAudio, startPos))
                    lastStartPos = startPos
                }
            }
            if (endPos != lastEndPos) if (!endTimeText!!.hasFocus()) {
                endTimeText!!.text = formatTime(formatSeconds(this@ActivityEditorAudio, endPos))
                lastEndPos = endPos
            }
            if (handler != null) handler!!.postDelayed(this, 100)
        }
    }
    /**
     * Reacts only to AUDIOFOCUS_LOSS, the permanent loss. Playback is paused rather than stopped,
     * so the player stays prepared; transient focus losses are ignored.
     */
    private val audioFocusListener =
        AudioManager.OnAudioFocusChangeListener { focusChange: Int ->
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                try {
                    if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                        if (mediaPlayer!!.isPlaying) mediaPlayer!!.pause()
                        waveformView!!.setPlayback(-1)
                        isPlaying = false
                        updatePlayPauseState()
                    }
                } catch (ignored: Exception) {
                }
            }
        }

    /**
     * Clamps a pixel offset to [0, maxPosition]; with maxPosition 500, -20 becomes 0 and 600
     * becomes 500.
     */
    private fun clampOffset(o: Int): Int {
        var o = o
        if (o < 0) o = 0
        if (o > maxPosition) o = maxPosition
        return o
    }

    /**
     * Asks for the start marker to be centred on screen; the actual scroll happens gradually in
     * updateDisplay.
     */
    private fun scrollToStart() {
        scrollTo(startPos - waveformWidth / 2)
        updateDisplay()
    }

    private fun scrollToEnd() {
        scrollTo(endPos - waveformWidth / 2)
        updateDisplay()
    }

    /**
     * Sets only the target. The offset is capped so the screen centre does not go past
     * maxPosition: with maxPosition 1000 and waveformWidth 400, a request of 900 becomes 800. A
     * waveform narrower than half the view ends at 0.
     */
    private fun scrollTo(offset: Int) {
        if (isTouching) return
        targetOffset = offset
        if (targetOffset + waveformWidth / 2 > maxPosition) targetOffset = maxPosition - waveformWidth / 2
        if (targetOffset < 0) targetOffset = 0
    }

    /**
     * Synchronized because it runs from touch callbacks, handler posts, the animator and
     * startPlayback; each call moves the scroll by one step, so repeated calls animate.
     */
    @SuppressLint("NewApi")
    @Synchronized
    private fun updateDisplay() {
        // MediaPlayer reports its duration in milliseconds, so for example 95400 becomes 95
        // seconds.
        if (mediaPlayer != null) durationSeconds = mediaPlayer!!.duration / 1000
        if (isPlaying) {
            // Player position in milliseconds plus playOffset, which startPlayback resets to 0.
            // playEndMsec is also in milliseconds.
            val now = if (mediaPlayer != null) (mediaPlayer!!.currentPosition + playOffset).toFloat() else 0f
            // Converts the played milliseconds to a waveform pixel so the playhead can be drawn
            // and kept centred through scrollTo.
            val frames = waveformView!!.millisecsToPixels(now.toInt())
            waveformView!!.setPlayback(frames)
            scrollTo(frames - waveformWidth / 2)
            // Playback stops once the position reaches playEndMsec, which is how a range play ends
            // before the end of the file.
            if (now >= playEndMsec) {
                stopPlayback()
            }
        }
        if (!isTouching) {
            // One step of the fling: it moves velocity/30 pixels and then reduces the velocity by
            // 80 toward 0. For example, 400 moves 13 pixels and leaves 320, then 10 pixels and
            // leaves 240.
            if (flingVelocity != 0) {
                val deltaPerCycle = flingVelocity / 30
                if (flingVelocity > 80) {
                    flingVelocity -= 80
                } else if (flingVelocity < -80) {
                    flingVelocity += 80
                } else {
                    flingVelocity = 0
                }
                scrollOffset += deltaPerCycle
                // Hitting either scroll limit ends the fling immediately, so it does not keep
                // pushing against the edge.
                if (scrollOffset + waveformWidth / 2 > maxPosition) {
                    scrollOffset = maxPosition - waveformWidth / 2
                    flingVelocity = 0
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0
                    flingVelocity = 0
                }
                targetOffset = scrollOffset
            } else {
                // Without a fling, the offset eases toward targetOffset: a tenth of the gap when
                // it is more than 10 pixels, otherwise 1 pixel. A gap of 250 moves 25, and a gap
                // of 7 moves 1.
                val delta = targetOffset - scrollOffset
                val deltaStep: Int

                if (delta > 10) {
                    deltaStep = delta / 10
                } else if (delta > 0) deltaStep = 1 else if (delta < -10) {
                    deltaStep = delta / 10
                } else if (delta < 0) deltaStep = -1 else deltaStep = 0
                scrollOffset += deltaStep
            }
        }
        // When scrollableWidth() is nonzero, the visible right edge (scrollOffset +
        // measuredWidth) is held at that value. scrolledPastEnd records the cap and suppresses
        // layout-driven redraws.
        if (waveformView != null && waveformView!!.scrollableWidth() != 0) {
            val endOffset = waveformView!!.measuredWidth + scrollOffset
            if (endOffset >= waveformView!!.scrollableWidth()) {
                scrollOffset = waveformView!!.scrollableWidth() - waveformView!!.measuredWidth
                scrolledPastEnd = true
            } else {
                scrolledPastEnd = false
            }
        }
        // The view draws from these values, so they must be set before invalidate for the frame to
        // match the activity state.
        waveformView!!.selectionStart = startPos
        waveformView!!.selectionEnd = endPos
        waveformView!!.scrollOffset = scrollOffset
        waveformView!!.durationSeconds = durationSeconds
        waveformView!!.invalidate()
        // Start marker x relative to the visible area. Once the marker is entirely off the left
        // edge it is hidden and parked at 0.
        var startX = startPos - scrollOffset - startMarkerPadding
        if (startX + startMarker!!.width >= 0) {
            if (!startMarkerShown) {
                // Showing is posted to the handler rather than done inline, so the alpha change
                // runs after the current call finishes.
                handler?.postDelayed({
                    // Show the start marker
                    startMarkerShown = true
                    startMarker!!.alpha = 1f
                    startMarker!!.alpha = 1f
                }, 0)
            }
        } else {
            if (startMarkerShown) {
                startMarker!!.alpha = 0f
                startMarkerShown = false
            }
            startX = 0
        }
        // The end marker's width is subtracted so its right side lines up with endPos; like the
        // start marker, it is hidden and parked at 0 once fully off the left edge.
        var endX = endPos - scrollOffset - endMarker!!.width + endMarkerPadding
        if (endX + endMarker!!.width >= 0) {
            if (!endMarkerShown) {
                handler?.postDelayed({
                    // Show the end marker
                    endMarkerShown = true
                    endMarker!!.alpha = 1f
                }, 0)
            }
        } else {
            if (endMarkerShown) {
                endMarker!!.alpha = 0f
                endMarkerShown = false
            }
            endX = 0
        }
        // A top margin equal to the waveform height places the markers just below the waveform,
        // and the left margin carries their x.
        val startParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        startParams.setMargins(startX + markerMargin, waveformView!!.measuredHeight, 0, 0)
        startMarker!!.layoutParams = startParams
        val endParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Past the right edge, an end marker whose x is still within the width is pinned to the
        // width. Further out, it uses its x without markerMargin.
        if (endX + markerMargin > waveformView!!.measuredWidth) {
            if (endX <= waveformView!!.measuredWidth) endParams.setMargins(waveformView!!.measuredWidth, waveformView!!.measuredHeight, 0, 0) else endParams.setMargins(endX, waveformView!!.measuredHeight, 0, 0)
        } else endParams.setMargins(endX + markerMargin, waveformView!!.measuredHeight, 0, 0)
        endMarker!!.layoutParams = endParams
        endMarker!!.alpha
    }

    /**
     * Runs on the main thread once decoding has succeeded. It resets the range to the whole file
     * (0 to maxPosition) and the scroll to 0, and sets last* to -1 so the time labels are
     * rewritten. With a density of 2.75, the text size becomes 33.
     */
    private fun finishLoadingSound() {
        if (waveformView != null) waveformView!!.setSoundFile(soundFile)
        if (waveformView != null) {
            waveformView!!.density = screenDensity
            waveformView!!.textPaint.textSize = (screenDensity * 12f).toInt().toFloat()
            waveformView!!.invalidate()
        }
        maxPosition = waveformView!!.maxPos()
        lastStartPos = -1
        lastEndPos = -1
        isTouching = false
        scrollOffset = 0
        targetOffset = 0
        flingVelocity = 0
        startPos = 0
        endPos = maxPosition
        updateDisplay()
        progressDialog?.dismiss()
    }

    /**
     * May be called from non-UI threads, such as the focus listener, so the view update is moved
     * to the UI thread.
     */
    private fun updatePlayPauseState() {
        runOnUiThread { updatePlayPauseView(this) }
    }

    /**
     * Pauses instead of stopping, which keeps the player prepared so a later startPlayback can
     * seek and start again; -1 is passed to the waveform as the playback position.
     */
    @Synchronized
    private fun stopPlayback() {
        if (mediaPlayer != null) if (mediaPlayer!!.isPlaying) mediaPlayer!!.pause()
        waveformView!!.setPlayback(-1)
        isPlaying = false
        updatePlayPauseState()
    }

    /**
     * Needs inputPath to be set. An unsupported suffix shows a toast and finishes the activity
     * before any dialog or thread is created.
     */
    private fun loadAudioFile() {
        inputFile = File(inputPath!!)
        var isCanPlay = false
        for (extension in audioExtensions) {
            if (inputFile!!.name.lowercase().endsWith(extension)) {
                isCanPlay = true
                break
            }
        }

        if (!isCanPlay) {
            Toast.makeText(
                this@ActivityEditorAudio,
                getString(R.string.txt_not_suport_format),
                Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        }
        // Starting the timer now means the first progress update waits at least 100 ms.
        lastProgressUpdate = System.currentTimeMillis()
        loadingInProgress = true
        progressDialog = ProgressDialog(this)
        progressDialog?.setCancelable(false)
        progressDialog?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog?.setTitle(getString(R.string.txt_loading_data))
        progressDialog?.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(R.string.txt_cancel)
        ) { dialog, which ->
            onLoadCancelled(
                this,
                dialog,
                which
            )
        }
        progressDialog?.show()
        // When the loading dialog goes away, on success or on a load error, both markers are made
        // visible.
        progressDialog!!.setOnDismissListener {
            onProgressDismissed(
                this,
                it
            )
        }
        // Player preparation and waveform decoding run on separate threads. If preparing from the
        // file Uri fails, the same file is retried through a file descriptor, and only if that
        // fails too the error dialog is shown, which finishes the activity on confirm.
        mediaPrepareThread = object : Thread() {
            override fun run() {
                try {
                    mediaPlayer = MediaPlayer()
                    mediaPlayer?.setDataSource(this@ActivityEditorAudio, Uri.fromFile(inputFile))
                    mediaPlayer?.prepare()
                    mediaPrepareThread?.interrupt()
                } catch (e: IOException) {
                    try {
                        val f = File(inputFile!!.absolutePath)
                        val fis = FileInputStream(f)
                        mediaPlayer = MediaPlayer()
                        mediaPlayer?.setDataSource(fis.fd)
                        mediaPlayer?.prepare()
                        mediaPrepareThread?.interrupt()
                    } catch (ignored: IOException) {
                        runOnUiThread { showFileNameError(this@ActivityEditorAudio) }
                    }
                }
            }

            private fun showFileNameError(activity: ActivityEditorAudio) {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.txt_change_file_name),
                    Toast.LENGTH_LONG
                ).show()
                AlertDialog.Builder(activity)
                    .setTitle(R.string.txt_error)
                    .setMessage(R.string.txt_file_name_error)
                    .setPositiveButton(
                        android.R.string.yes,
                        DialogInterface.OnClickListener { dialog, whichButton -> activity.finish() })
                    .show()
            }
        }
        mediaPrepareThread?.start()
        // Runs on the decode thread for each progress report; the value it returns is
        // loadingInProgress.
        val progressListener =
            CheapSoundFile.ProgressListener { fractionComplete ->
                onLoadProgress(
                    this,
                    fractionComplete
                )
            }
        soundFileThread = object : Thread() {
            override fun run() {
                try {
                    soundFile =
                        CheapSoundFile.create(inputFile!!.absolutePath, progressListener)
                } catch (e: Exception) {
                    // An unreadable file leaves soundFile null, so the error dialog below is shown.
                }
                // The result is shown on the main thread only while loadingInProgress is set;
                // onDestroy clears it.
                handler?.post { if (loadingInProgress) showLoadResult(this@ActivityEditorAudio) }
                soundFileThread?.interrupt()
            }

            private fun showLoadResult(activity: ActivityEditorAudio) {
                // Called inside the handler post on the main thread. Success goes to
                // finishLoadingSound; failure closes the progress dialog and shows an error whose
                // button finishes the activity.
                if (soundFile != null) runOnUiThread { refreshWaveform(activity) } else {
                    progressDialog?.dismiss()
                    AlertDialog.Builder(activity).setTitle(R.string.txt_error)
                        .setMessage(R.string.txt_error_cutter_msg)
                        .setPositiveButton(
                            android.R.string.yes,
                            DialogInterface.OnClickListener { dialog, whichButton -> activity.finish() })
                        .show()
                }
            }
        }
        soundFileThread?.start()
    }

    /**
     * Acts as a toggle: a call while playing only stops. offset is a waveform pixel. The stop
     * point depends on where offset lies: with a range of 100 to 400, a tap at 50 plays to 100, a
     * tap at 200 plays to 400, and a tap at 450 plays to maxPosition.
     */
    @Synchronized
    private fun startPlayback(offset: Int) {
        if (isPlaying) {
            stopPlayback()
            return
        }
        if (mediaPlayer == null) return
        try {
            playStartMsec = waveformView!!.pixelsToMillisecs(offset)
            playEndMsec = waveformView!!.pixelsToMillisecs(
                if (offset < startPos) startPos else if (offset > endPos) maxPosition else endPos
            )
            playOffset = 0
            // Playback needs the waveform and the decoded sound file
            waveformView!!
            soundFile!!
            // Reaching the end of the file stops playback through the same path as a manual stop,
            // which updates the playhead and the button.
            mediaPlayer!!.setOnCompletionListener {
                onPlaybackCompleted(
                    this
                )
            }
            isPlaying = true
            if (playOffset == 0) {
                mediaPlayer!!.seekTo(playStartMsec)
            }
            // The player is started only when focus is granted; the focus listener pauses it again
            // on a permanent loss.
            val result = audioManager!!.requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN
            )
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) mediaPlayer!!.start()
            updateDisplay()
            updatePlayPauseState()
        } catch (ignored: Exception) {
        }
    }

    /**
     * A touch shorter than 300 ms counts as a tap. touchDownX plus scrollOffset turns the screen x
     * into a waveform pixel: x 120 at scroll 300 is pixel 420. While playing, a tap inside the
     * playing span seeks and a tap outside stops; otherwise it starts playback there.
     */
    override fun onWaveformTouchUp() {
        isTouching = false
        targetOffset = scrollOffset
        val totalTime = System.currentTimeMillis() - touchDownTime
        if (totalTime < 300) {
            if (isPlaying) {
                val seekMsec = waveformView!!.pixelsToMillisecs((touchDownX + scrollOffset).toInt())
                if (seekMsec >= playStartMsec && seekMsec < playEndMsec) {
                    mediaPlayer!!.seekTo(seekMsec - playOffset)
                } else {
                    stopPlayback()
                }
            } else {
                startPlayback((touchDownX + scrollOffset).toInt())
            }
        }
    }

    /**
     * Raises the zoom level by one when possible, scaling the selection and scroll by the ratio of
     * the new zoom factor to the old one. With ratio 2, a selection edge at 100 becomes 200. With
     * width 400 and offset 100, the scroll becomes (100 + 200) * 2 - 200 = 400.
     */
    override fun zoomIn() {
        if (waveformView!!.canZoomOut()) {
            markerMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                12f,
                resources.displayMetrics
            )
                .toInt()
            val wvParam = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            wvParam.setMargins(
                (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    12f,
                    resources.displayMetrics
                )).toInt(),
                0,
                (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    12f,
                    resources.displayMetrics
                )).toInt(),
                (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    20f,
                    resources.displayMetrics
                )).toInt()
            )
            waveformView!!.layoutParams = wvParam
        }
        if (waveformView!!.zoomLevel < waveformView!!.numZoomLevels - 1) {
            waveformView!!.zoomLevel = waveformView!!.zoomLevel + 1
            val ratio = waveformView!!.zoomFactors[waveformView!!.zoomLevel]
                .toFloat() / waveformView!!.zoomFactors[waveformView!!.zoomLevel - 1]
            waveformView!!.selectionStart = (waveformView!!.selectionStart * ratio).toInt()
            waveformView!!.selectionEnd = (waveformView!!.selectionEnd * ratio).toInt()
            waveformView!!.scrollOffset += (waveformView!!.measuredWidth / ratio).toInt()
            waveformView!!.scrollOffset =
                (waveformView!!.scrollOffset * ratio).toInt() - (waveformView!!.measuredWidth / ratio).toInt()
            if (waveformView!!.scrollOffset < 0) waveformView!!.scrollOffset = 0
            waveformView!!.invalidate()
        }
        // The view's start, end and offset are read back, so the activity's pixel state matches
        // the rescaled view before the redraw.
        startPos = waveformView!!.start
        endPos = waveformView!!.end
        maxPosition = waveformView!!.maxPos()
        scrollOffset = waveformView!!.offset
        targetOffset = scrollOffset
        updateDisplay()
    }

    /**
     * Lowers the zoom level by one, dividing by the ratio of the old factor to the new one, the
     * inverse of zoomIn. With width 400, offset 400 and ratio 2, the scroll becomes (400 + 200) /
     * 2 - 200 = 100, which undoes the zoomIn example.
     */
    override fun zoomOut() {
        if (!waveformView!!.canZoomOut()) {
            markerMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                12f,
                resources.displayMetrics
            )
                .toInt()
            val wvParam = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            wvParam.setMargins(
                (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    12f,
                    resources.displayMetrics
                )).toInt(),
                0,
                (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    12f,
                    resources.displayMetrics
                )).toInt(),
                (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    20f,
                    resources.displayMetrics
                )).toInt()
            )
            waveformView!!.layoutParams = wvParam
        }
        if (waveformView!!.canZoomOut()) {
            waveformView!!.zoomLevel = waveformView!!.zoomLevel - 1
            val ratio = waveformView!!.zoomFactors[waveformView!!.zoomLevel + 1]
                .toFloat() / waveformView!!.zoomFactors[waveformView!!.zoomLevel]
            waveformView!!.selectionStart = (waveformView!!.selectionStart / ratio).toInt()
            waveformView!!.selectionEnd = (waveformView!!.selectionEnd / ratio).toInt()
            waveformView!!.scrollOffset += (waveformView!!.measuredWidth / ratio).toInt()
            waveformView!!.scrollOffset =
                (waveformView!!.scrollOffset / ratio).toInt() - (waveformView!!.measuredWidth / ratio).toInt()
            if (waveformView!!.scrollOffset < 0) waveformView!!.scrollOffset = 0
            waveformView!!.invalidate()
        }
        startPos = waveformView!!.start
        endPos = waveformView!!.end
        maxPosition = waveformView!!.maxPos()
        scrollOffset = waveformView!!.offset
        targetOffset = scrollOffset
        updateDisplay()
    }

    override fun attachVideoService() {
        videoService?.setBottomPlayer(videoBottomPlayer)
        videoService?.updateBottomPlayer()
    }

    override fun attachMusicService() {
        musicService?.setBottomPlayerView(musicBottomPlayer)
        musicService?.updateBottomPlayer()
    }

    override fun updateBottomPlayer() {
        initYoutubeBottomPlayer()
        // This bottom player is shown and bound only while its service reports isInBackground;
        // otherwise it is set to GONE.
        if (youtubeService != null && youtubeService!!.isInBackground) {
            youtubeBottomPlayer?.visibility = View.VISIBLE
            youtubeBottomPlayer?.let { youtubeService?.setBottomPlayerView(it) }
            youtubeBottomPlayer?.frameVideo?.let { attachYoutubePlayerView(it) }
        } else youtubeBottomPlayer?.visibility = View.GONE
    }

    /**
     * Centres the focused marker and calls updateDisplay 100 ms later, so the scroll eases toward
     * the new target.
     */
    override fun onMarkerFocused(marker: MarkerView) {
        isMarkerDragging = false
        if (marker == startMarker) scrollTo(startPos - waveformWidth / 2) else scrollTo(endPos - waveformWidth / 2)
        handler?.postDelayed(
            { refreshLayout(this@ActivityEditorAudio) },
            100
        )
    }

    /**
     * Since && binds tighter than ||, this redraws when the scroll still differs from its target
     * with no marker nudge or end cap active, or at any time during playback or a fling.
     */
    override fun onWaveformLayoutChanged() {
        if (waveformView != null) waveformWidth = waveformView!!.measuredWidth
        if (targetOffset != scrollOffset &&
            !isMarkerDragging && !scrolledPastEnd ||
            isPlaying || flingVelocity != 0
        ) {
            updateDisplay()
        }
    }

    /**
     * Animates both markers from their current positions, in seconds, to the new start and end
     * through the properties "phase" and "phase2". The per-frame work is done by
     * updateAnimatedMarkers. Label minutes and seconds are not zero-padded: 75.4 s shows "1:15"
     * and 65 s shows "1:5".
     */
    override fun onWaveformPositionChanged(start: Double, end: Double) {
        if (endPos != -1 || startPos != -1) {
            val endPhaseValue = PropertyValuesHolder.ofFloat(
                "phase",
                waveformView!!.pixelsToSeconds(endPos).toString()
                    .toFloat(), end.toString().toFloat()
            )
            val startPhaseValue = PropertyValuesHolder.ofFloat(
                "phase2",
                waveformView!!.pixelsToSeconds(startPos).toString()
                    .toFloat(), start.toString().toFloat()
            )
            val animation = ObjectAnimator.ofPropertyValuesHolder(
                this,
                endPhaseValue,
                startPhaseValue
            )
            animation.addUpdateListener { valueAnimator ->
                updateAnimatedMarkers(
                    endPhaseValue,
                    this,
                    startPhaseValue,
                    valueAnimator
                )
            }
            animation.start()
            startTimeText!!.text = (start % 3600 / 60).toInt()
                .toString() + ":" + (start % 60).toInt()
            endTimeText!!.text = (end % 3600 / 60).toInt()
                .toString() + ":" + (end % 60).toInt()
            // The targets are stored right away; the animation frames that follow overwrite them
            // with the in-between values.
            endPos = waveformView!!.secondsToPixels(end)
            startPos = waveformView!!.secondsToPixels(
                start
            )
            updateDisplay()
        }
    }

    /**
     * Releasing a marker ends the touch state and re-centres on the marker that moved.
     */
    override fun onMarkerReleased(marker: MarkerView) {
        isTouching = false
        if (marker == startMarker) scrollToStart() else scrollToEnd()
    }

    override fun onMarkerDrawn() {
    }

    /**
     * Dragging the finger left scrolls forward: touching down at 300 and moving to 250 with
     * dragStartOffset 100 gives an offset of 150.
     */
    override fun onWaveformScroll(currentX: Float) {
        val delta = touchDownX - currentX
        scrollOffset = clampOffset((delta + dragStartOffset).toInt())
        updateDisplay()
    }

    /**
     * Records the drag origin and stops any fling, so the finger takes over the scroll at once.
     */
    override fun onWaveformTouchDown(x: Float) {
        isTouching = true
        touchDownX = x
        dragStartOffset = scrollOffset
        flingVelocity = 0
        touchDownTime = System.currentTimeMillis()
    }

    /**
     * Moving the start marker shifts both ends by the same clamped amount, which keeps the length
     * unless a bound is hit. Start 100 and end 300 moved by 20 become 80 and 280. Start 10 moved
     * by 20 becomes 0, and end 300 becomes 290. When both ends coincide, the end marker moves them
     * together.
     */
    override fun onMarkerMovedLeft(marker: MarkerView, velocity: Int) {
        isMarkerDragging = true
        if (marker == startMarker) {
            val oldOffset = startPos
            startPos = clampOffset(startPos - velocity)
            endPos = clampOffset(endPos - (oldOffset - startPos))
            scrollToStart()
        }
        if (marker == endMarker) {
            if (endPos == startPos) {
                startPos = clampOffset(startPos - velocity)
                endPos = startPos
            } else {
                endPos = clampOffset(endPos - velocity)
            }
            scrollToEnd()
        }
        updateDisplay()
    }

    override fun onWaveformTap() {
    }

    override fun onWaveformFling() {
    }

    /**
     * Ends a marker nudge and redraws, letting the scroll easing resume.
     */
    override fun onKeyReleased() {
        isMarkerDragging = false
        updateDisplay()
    }

    override fun onMarkerCenterPressed(marker: MarkerView) {
    }

    /**
     * Saves both range ends as the base for onMarkerDragged, which adds the finger's x delta to
     * them.
     */
    override fun onMarkerPressed(marker: MarkerView, pos: Float) {
        isTouching = true
        touchDownX = pos
        startMarkerDragStart = startPos
        endMarkerDragStart = endPos
    }

    /**
     * Keeps the range at least one start-marker width long. With width 40 and end at 300, dragging
     * the start to 280 leaves it at 260. With the start at 230, dragging the end to 250 puts it at
     * 270.
     */
    override fun onMarkerDragged(marker: MarkerView, pos: Float) {
        val delta = pos - touchDownX
        if (marker == startMarker) {
            startPos = clampOffset((delta + startMarkerDragStart).toInt())
            if (startPos + startMarker!!.width >= endPos) startPos = endPos - startMarker!!.width
        } else {
            endPos = clampOffset((delta + endMarkerDragStart).toInt())
            if (endPos < startPos + startMarker!!.width) endPos = startPos + startMarker!!.width
        }
        updateDisplay()
    }

    /**
     * The gesture velocity is negated because content scrolls opposite to the finger; from here
     * updateDisplay applies and decays it.
     */
    override fun onWaveformFlingStart(velocity: Float) {
        isTouching = false
        targetOffset = scrollOffset
        flingVelocity = (-velocity).toInt()
        updateDisplay()
    }

    /**
     * The start marker again moves both ends; only the upper bound is checked. With maxPosition
     * 500, start 480 and end 495 moved by 30 give start 500 and end 515, capped to 500.
     */
    override fun onMarkerMovedRight(marker: MarkerView, velocity: Int) {
        isMarkerDragging = true
        if (marker == startMarker) {
            val oldOffset = startPos
            startPos += velocity
            if (startPos > maxPosition) startPos = maxPosition
            endPos += startPos - oldOffset
            if (endPos > maxPosition) endPos = maxPosition
            scrollToStart()
        }
        if (marker == endMarker) {
            endPos += velocity
            if (endPos > maxPosition) endPos = maxPosition
            scrollToEnd()
        }
        updateDisplay()
    }

    override fun onMusicServiceDisconnected() {
    }

    override fun onVideoServiceDisconnected() {}

    override fun onYoutubeServiceDisconnected() {}

    /**
     * handler must exist before loadAudioFile, because the decode thread posts its result through
     * it. That post runs on the main thread after onCreate returns, by which time waveformView and
     * the markers are assigned.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.audio_editor_activity)
        // Content is laid out behind the system bars.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        loadBannerAd(findViewById(R.id.ad_view_container))

        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { onBackButtonClick(this,it) }
        findViewById<ImageView>(R.id.zoom_in).setOnClickListener(this)
        findViewById<ImageView>(R.id.zoom_out).setOnClickListener(this)
        findViewById<Button>(R.id.btnSetRingTone).setOnClickListener(this)
        findViewById<Button>(R.id.btnSetRingTone).setOnTouchListener(ViewTouchListener.INSTANCE)
        // The play/pause view is kept invisible and made visible 400 ms later by
        // showPlayPauseLater.
        findViewById<PlayPauseView>(R.id.Play_Pause_View).visibility = View.INVISIBLE
        findViewById<PlayPauseView>(R.id.Play_Pause_View).setPlaying(!isPlaying)
        findViewById<PlayPauseView>(R.id.Play_Pause_View).setOnClickListener(this)
        findViewById<PlayPauseView>(R.id.Play_Pause_View).postDelayed(
            { showPlayPauseLater(this) },
            400
        )
        markerMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            12f,
            resources.displayMetrics
        )
            .toInt()
        mediaPlayer = null
        isPlaying = false
        soundFile = null
        isMarkerDragging = false
        // Created on the main thread, so both timerRunnable and the posts from worker threads run
        // on the UI thread.
        handler = Handler()
        handler!!.postDelayed(timerRunnable, 100)

        // Takes the extras "path", "title" and "artist". Without a path, a toast is shown and
        // nothing is loaded. The shown title drops the ".mp3" suffix: "Song.mp3" shows "Song".
        inputPath = intent.extras?.getString("path", null)
        val title = intent.extras?.getString("title", null)
        val artist = intent.extras?.getString("artist", "")
        findViewById<TextView>(R.id.tvArtist).text = artist
        if (inputPath == null) {
            showToast(getString(R.string.txt_cant_cut_this_song))
        } else {
            findViewById<TextView>(R.id.Editor_song_title).text = if (title!!.endsWith(
                    EXTENSION
                )
            )
                title.replace(EXTENSION, "") else title
            if (soundFile == null) loadAudioFile() else handler?.post {
                initWaveformView(this)
            }
        }
        // A density of 3 gives 39-pixel marker paddings.
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        screenDensity = metrics.density
        startMarkerPadding = (13 * screenDensity).toInt()
        endMarkerPadding = startMarkerPadding
        startTimeText = findViewById(R.id.startText)
        endTimeText = findViewById(R.id.endText)
        findViewById<TextView>(R.id.mark_start).setOnClickListener(this)
        findViewById<TextView>(R.id.mark_end).setOnClickListener(this)
        updatePlayPauseState()
        waveformView = findViewById(R.id.waveform)
        waveformView!!.setListener(this)
        maxPosition = 0
        lastStartPos = -1
        lastEndPos = -1
        if (soundFile != null && waveformView!!.soundFile == null) {
            waveformView!!.setSoundFile(soundFile)
            waveformView!!.density = screenDensity
            waveformView!!.textPaint.textSize = (screenDensity * 12f).toInt().toFloat()
            waveformView!!.invalidate()
            maxPosition = waveformView!!.maxPos()
        }
        // The markers are made focusable so they can take focus, and both are shown with full
        // alpha at first.
        startMarker = findViewById(R.id.startmarker)
        startMarker!!.setListener(this)
        startMarker!!.alpha = 1f
        startMarker!!.isFocusable = true
        startMarker!!.isFocusableInTouchMode = true
        startMarkerShown = true
        endMarker = findViewById(R.id.endmarker)
        endMarker!!.setListener(this)
        endMarker!!.alpha = 1f
        endMarker!!.isFocusable = true
        endMarker!!.isFocusableInTouchMode = true
        endMarkerShown = true
        updateDisplay()
    }

    /**
     * Views are matched by looking them up on each click. Play toggles from startPos. mark_start
     * and mark_end work only during playback and set the range edge at the current playback pixel;
     * mark_end also stops playback.
     */
    override fun onClick(v: View) {
        if (v === findViewById<ImageView>(R.id.zoom_in)) {
            zoomIn()
        } else if (v === findViewById<ImageView>(R.id.zoom_out)) {
            zoomOut()
        } else if (v == findViewById<PlayPauseView>(R.id.Play_Pause_View)) {
            startPlayback(startPos)
        } else if (v == findViewById<TextView>(R.id.mark_start)) {
            if (!isPlaying) return
            startPos = waveformView!!.millisecsToPixels(mediaPlayer!!.currentPosition + playOffset)
            updateDisplay()
        } else if (v == findViewById<TextView>(R.id.mark_end)) {
            if (!isPlaying) return
            endPos = waveformView!!.millisecsToPixels(mediaPlayer!!.currentPosition + playOffset)
            updateDisplay()
            stopPlayback()
        } else if (v.id == R.id.btnSetRingTone) {
            // endTime, in seconds, is passed on as durationSecs. With the range at 2000 to 12000
            // ms, durationMs is 10000.
            val endTime = waveformView!!.pixelsToSeconds(endPos)
            val startMsec = waveformView!!.pixelsToMillisecs(startPos)
            val endMsec = waveformView!!.pixelsToMillisecs(endPos)
            // startFrame is the first frame of the selection and numFrames its frame count, not an
            // end index. fadeFrames is the number of frames in 5 seconds and is passed as the
            // writer's fade length.
            val startFrame = waveformView!!.secondsToFrames(startMsec * 0.001)
            val numFrames = (waveformView!!.secondsToFrames(endMsec * 0.001)) - startFrame
            val fadeFrames = waveformView!!.secondsToFrames(5.0)
            val durationMs = endMsec - startMsec
            // A non-cancelable spinner covers the save; SaveRingtoneThread dismisses it when it
            // finishes or fails.
            progressDialog = ProgressDialog(this)
            progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog?.setTitle(getString(R.string.txt_dialog_saving))
            progressDialog?.isIndeterminate = true
            progressDialog?.setCancelable(false)
            progressDialog?.show()
            saveThread =
                SaveRingtoneThread( // Start the save thread
                    this, startFrame, numFrames, fadeFrames, durationMs,
                    endTime
                ).also { it.start() }
        }
    }

    /**
     * Handles any result with RESULT_OK by reading the returned audio Uri and loading that track
     * in place of the current one.
     */
    public override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        dataIntent: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, dataIntent)
        if (resultCode != RESULT_OK) return
        val uri = dataIntent?.data
        val cursor: Cursor? = managedQuery(
            uri,
            arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST
            ),
            null,
            null,
            null
        )
        // Every returned row is read, so extractedTitle ends up holding the last row's title.
        cursor!!.moveToFirst()
        var extractedTitle: String
        do {
            extractedTitle =
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))
            val albumId =
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID))
            val albumArtUri =
                ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), 
                    albumId
                )
            albumArtUri.toString()
        } while (cursor.moveToNext())
        try {
            assert(uri != null)
            // A path under /storage/ is used as it is; any other Uri is resolved to its DATA
            // column through CursorLoader.loadInBackground, which runs on the calling thread.
            var path: String? = uri!!.path!!
            if (!path!!.startsWith("/storage/")) {
                path = CursorLoader(
                    applicationContext,
                    dataIntent!!.data!!, arrayOf(MediaStore.Audio.Media.DATA), null,
                    null, null
                ).loadInBackground()!!.let {
                    val columnIndex = it.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                    val count = it.count
                    var itemPath: String? = null
                    if (count > 0) {
                        it.moveToFirst()
                        itemPath = it.getString(columnIndex)
                    }
                    itemPath
                }
            }
            assert(path != null)
            val selectedTrackFile = File(path!!)
            // A title ending in ".mp3" is replaced by the file name without that suffix.
            val trackTitle = if (extractedTitle.endsWith(EXTENSION))
                selectedTrackFile.name.replace(EXTENSION, "") else extractedTitle
            findViewById<TextView>(R.id.Editor_song_title).text = trackTitle
            inputPath = selectedTrackFile.absolutePath
            // The chosen track replaces the loaded one, so its player is released first.
            mediaPlayer?.release()
            mediaPlayer = null
            loadAudioFile()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Pausing keeps the player prepared, so playback can resume once the activity returns.
     */
    override fun onPause() {
        super.onPause()
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            mediaPlayer!!.pause()
            waveformView!!.setPlayback(-1)
            isPlaying = false
            updatePlayPauseState()
        }
    }

    /**
     * Releases the player and clears loadingInProgress, so a decode that finishes later does not
     * show its result. It also stops timerRunnable.
     */
    public override fun onDestroy() {
        super.onDestroy()
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
        }
        loadingInProgress = false
        if (progressDialog != null) {
            progressDialog = null
        }
        finish()
        soundFile = null
        waveformView = null
        handler?.removeCallbacks(timerRunnable)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        super.onBackPressed()
    }

    companion object {
        /**
         * Suffix removed from track titles shown in the editor.
         */
        private val EXTENSION = ".mp3"

        /**
         * Seconds rounded to hundredths: 12.345 gives 12 and 35, so "12.35"; 12.05 gives "12.05".
         * If rounding reaches 100, as for 12.996, the second is carried, giving "13.00". Returns
         * an empty string until the waveform is ready.
         */
        fun formatSeconds(activity: ActivityEditorAudio, offset: Int): String {
            if (activity.waveformView == null || !activity.waveformView!!.isReady) return ""
            val valueSeconds = activity.waveformView!!.pixelsToSeconds(offset)
            var seconds: Int = valueSeconds.toInt()
            var decimalsInt: Int = ((valueSeconds - seconds) * 100 + 0.5).toInt()
            if (decimalsInt >= 100) {
                seconds++
                decimalsInt -= 100
                if(decimalsInt<10)  decimalsInt *= 10
            }


            val builder = StringBuilder()
            if (decimalsInt < 10) {
                builder.append(seconds).append(".0").append(decimalsInt)
            } else {
                builder.append(seconds).append(".").append(decimalsInt)
            }
            return builder.toString()
        }


        /**
         * Turns the seconds string into zero-padded mm:ss by truncation: "75.40" becomes "01:15".
         * An empty input, as returned by formatSeconds before the waveform is ready, gives an
         * empty result.
         */
        private fun formatTime(seconds: String): String {
            if (seconds.isEmpty() || seconds.endsWith("-")) return ""
            var time = ""
            val secs = seconds.toDouble()
            val minute: String = if (secs % 3600 / 60 < 10) "0" + (secs % 3600 / 60).toInt() else (secs % 3600 / 60).toInt().toString()
            val second: String = if (secs % 60 < 10) "0" + (secs % 60).toInt() else (secs % 60).toInt().toString()
            time += minute
            time += ":$second"
            return time
        }

        /**
         * Builds a free file path in a subfolder of the public Ringtones directory. Only letters
         * and digits of the title are kept: "My Song-1" becomes "MySong1".
         */
        fun buildOutputPath(
            activity: ActivityEditorAudio,
            title: CharSequence,
            extension: String
        ): String? {
            val parentDir =
                File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                    "MYPLAYER Ringtone"
                )
            var storagePath = parentDir.path
            // A slash is appended unless the directory path already ends at the root, so the file
            // name can be concatenated directly.
            val endsWithRoot = parentDir.endsWith(File("/"))
            if (!endsWithRoot) {
                storagePath += "/"
            }
            val dir = File(storagePath)
            dir.mkdirs()
            if (!dir.isDirectory) storagePath = parentDir.path
            var sanitizedTitle = ""
            for (element in title) if (element.isLetterOrDigit()) sanitizedTitle += element
            val maxAttempts = 100
            var attempt = 0
            var resultPath: String? = null
            // Tries the plain name and then numbered ones. A name counts as taken if it can be
            // opened for reading. If "MySong.mp3" exists, "MySong1.mp3" is returned. After 100
            // taken names the result is null.
            while (attempt < maxAttempts) {
                val potentialPath = storagePath + sanitizedTitle +
                        (if (attempt > 0) attempt.toString() else "") + extension
                try {
                    val potentialFile = File(potentialPath)
                    RandomAccessFile(potentialFile, "r").close()
                    attempt++
                } catch (e: Exception) {
                    resultPath = potentialPath
                    break
                }
            }
            return resultPath
        }

        /**
         * Called with the scanner's result; it makes the scanned Uri the default ringtone and
         * reports the title.
         */
        fun onRingtoneScanned(
            activity: ActivityEditorAudio,
            title: CharSequence,
            path: String?,
            uri: Uri?
        ) {
            RingtoneManager.setActualDefaultRingtoneUri(
                activity,
                RingtoneManager.TYPE_RINGTONE, uri
            )
            activity.showToast(activity.getString(R.string.txt_set_ringtone_success) + "\n" + activity.getString(R.string.txt_songss) + ": " + title)
        }

        /**
         * Runs on each animation frame. Both animated values, in seconds, are converted to pixels
         * and unpadded m:s labels, and then the display is redrawn.
         */
        private fun updateAnimatedMarkers(
            endPhaseValue: PropertyValuesHolder,
            activity: ActivityEditorAudio,
            startPhaseValue: PropertyValuesHolder,
            animationValue: ValueAnimator
        ) {
            val endPhase =
                animationValue.getAnimatedValue(endPhaseValue.propertyName).toString().toFloat()
            activity.endPos = activity.waveformView!!.secondsToPixels(endPhase.toDouble())
            val startPhase =
                animationValue.getAnimatedValue(startPhaseValue.propertyName).toString().toFloat()
            activity.startPos = activity.waveformView!!.secondsToPixels(startPhase.toDouble())
            activity.startTimeText!!.text = (startPhase % 3600 / 60).toInt()
                .toString() + ":" + (startPhase % 60).toInt()
            activity.endTimeText!!.text = (endPhase % 3600 / 60).toInt()
                .toString() + ":" + (endPhase % 60).toInt()
            activity.updateDisplay()
        }

        /**
         * Reached from the decode thread's result through runOnUiThread.
         */
        private fun refreshWaveform(activity: ActivityEditorAudio) {
            activity.finishLoadingSound()
        }

        private fun onPlaybackCompleted(activity: ActivityEditorAudio) {
            // Called when the media player finishes playing
            activity.stopPlayback()
        }

        private fun updatePlayPauseView(activity: ActivityEditorAudio) {
            // Update the play/pause button view
            activity.findViewById<PlayPauseView>(R.id.Play_Pause_View).animatePlayPause()
        }

        private fun onProgressDismissed(activity: ActivityEditorAudio, dialog: DialogInterface) {
            // Show the endMarker and startMarker when the progress dialog is dismissed
            activity.runOnUiThread { showMarkers(activity) }
        }

        private fun showMarkers(activity: ActivityEditorAudio) {
            // Show the endMarker and startMarker views
            activity.endMarker!!.visibility = View.VISIBLE
            activity.startMarker!!.visibility = View.VISIBLE
        }

        private fun onLoadProgress(
            activity: ActivityEditorAudio,
            fractionComplete: Double
        ): Boolean {
            // With the dialog's maximum at 100, a fraction of 0.42 sets the bar to 42.
            val now = System.currentTimeMillis()
            // Check if 100 milliseconds have passed since the last progress update
            if (now - activity.lastProgressUpdate > 100) {
                // Update the progress bar based on the completion fraction
                activity.progressDialog!!.progress =
                    (activity.progressDialog!!.max * fractionComplete).toInt()
                activity.lastProgressUpdate = now
            }
            // Return whether loading is still in progress
            return activity.loadingInProgress
        }

        private fun onLoadCancelled(activity: ActivityEditorAudio, dialog: DialogInterface, which: Int) {
            // Finish the activity when the cancel button is clicked
            activity.finish()
        }

        /**
         * Posted by onMarkerFocused with a 100 ms delay.
         */
        private fun refreshLayout(activity: ActivityEditorAudio) {
            // Update the display of the activity
            activity.updateDisplay()
        }

        private fun loadWaveformView(activity: ActivityEditorAudio) {
            // Finish loading the sound and update the waveform view
            activity.finishLoadingSound()
        }

        private fun onBackButtonClick(activity: ActivityEditorAudio,v:View) {
            // Call the default onBackPressed method of the activity
            activity.onBackPressed()
        }

        private fun showPlayPauseLater(activity: ActivityEditorAudio) {
            // Make the play/pause view visible after a delay
            activity.runOnUiThread { showPlayPauseView(activity) }
        }

        private fun showPlayPauseView(activity: ActivityEditorAudio) {
            // Make the play/pause view visible
            activity.findViewById<PlayPauseView>(R.id.Play_Pause_View).visibility = View.VISIBLE
        }

        /**
         * Posted from onCreate when a sound file is already present.
         */
        private fun initWaveformView(activity: ActivityEditorAudio) {
            // Finish loading the sound and update the waveform view
            activity.finishLoadingSound()
        }


    }
}
