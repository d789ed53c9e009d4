/*
 * Glide bitmap targets that put loaded artwork into the player services' media notifications.
 * ArtWorkTarget serves VideoPlayerService through an injected NotificationManager and only swaps
 * the notification's large icon, falling back to a bundled drawable when loading fails.
 * MusicArtWorkTarget serves MusicPlayerService and also feeds the palette, the blurred full-screen
 * background, an EventBus background refresh and the media session metadata. The builder is read
 * from the service on every callback, so the service must create it before a load finishes for the
 * icon to be applied.
 */
package com.lanbefen.musicvideoplayer.service

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication
import com.lanbefen.musicvideoplayer.eventbus.UpdateBackgroundEvent
import com.lanbefen.musicvideoplayer.utils.AppUtils
import org.greenrobot.eventbus.EventBus

class ArtWorkTarget(
    private val service: VideoPlayerService, private val notificationManager: NotificationManager
) : CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        service.notificationBuilder?.setLargeIcon(resource)
        // Reusing service.notificationId makes the system replace the notification already shown
        // instead of adding a second one.
        notificationManager.notify(service.notificationId, service.notificationBuilder?.build())
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        // On failure the large icon becomes a bitmap decoded from
        // R.drawable.icon_song_transparent, so the notification still shows an image.
        service.notificationBuilder?.setLargeIcon(
            BitmapFactory.decodeResource(service.resources, R.drawable.icon_song_transparent)
        )
        notificationManager.notify(service.notificationId, service.notificationBuilder?.build())
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
}

/**
 * Glide target for the music album art (loaded asBitmap); on success or failure it updates the
 * background, session metadata and notification icon.
 */
class MusicArtWorkTarget(private val service: MusicPlayerService) : CustomTarget<Bitmap>() {
    override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
        //set palette for notification
        service.generatePalette(bitmap)
        //set full background
        service.albumBitmap = AppUtils.blurBitmap(bitmap, 255, false)
        // albumBitmap is assigned before the event is posted, so a subscriber that reads it on
        // receipt gets the new blurred image.
        EventBus.getDefault().post(UpdateBackgroundEvent(true))
        // Metadata and the notification get the original bitmap; only the background uses the
        // blurred copy.
        service.updateMediaMetadata(bitmap)
        service.notificationBuilder?.setLargeIcon(bitmap)
        service.notificationManager
            .notify(service.notificationId, service.notificationBuilder?.build())
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onLoadFailed(errorDrawable: Drawable?) {
        // albumBitmap is cleared before the event is posted, so a subscriber reading it sees null
        // rather than the previous track's art.
        service.albumBitmap = null
        EventBus.getDefault().post(UpdateBackgroundEvent(true))
        val vectorDrawable = ContextCompat.getDrawable(service, R.drawable.logo)
        // The logo is rasterised at its intrinsic size into an ARGB_8888 bitmap; if the drawable
        // cannot be loaded, bitmap and canvas stay null and null is passed on to the metadata and
        // the large icon.
        val bitmap = vectorDrawable?.intrinsicWidth?.let {
            Bitmap.createBitmap(
                it,
                vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888
            )
        }

        val canvas = bitmap?.let { Canvas(it) }
        if (canvas != null) {
            // Bounds must be set before draw(), because a drawable paints only inside its bounds,
            // which are otherwise empty.
            vectorDrawable?.setBounds(0, 0, canvas.width, canvas.height)
        }
        if (canvas != null) {
            vectorDrawable?.draw(canvas)
        }

        service.updateMediaMetadata(bitmap)
        service.notificationBuilder?.setLargeIcon(bitmap)
        service.notificationManager.notify(service.notificationId, service.notificationBuilder?.build())
        val albumBitmap = BaseApplication.getInstance().backgroundBitmap
        if (albumBitmap != null) {
            Palette.Builder(albumBitmap).generate()
        }
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
}
