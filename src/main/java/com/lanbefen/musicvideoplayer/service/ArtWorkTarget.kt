package com.lanbefen.musicvideoplayer.service

import android.annotation.SuppressLint
import android.graphics.Bitmap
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

/**
 * Glide target for album art; on success or failure it updates the background, session metadata
 * and notification icon.
 */
class ArtWorkTarget(private val service: MusicPlayerService) :
    CustomTarget<Any>() {
    override fun onResourceReady(resource: Any, transition: Transition<in Any>?) {
        // The request must deliver a Bitmap; any other resource type throws ClassCastException
        // here.
        val bitmap = resource as Bitmap
        //set palette for notification
        service.generatePalette(bitmap)
        //set full background
        service.albumBitmap = AppUtils.blurBitmap(bitmap, 255, false)
        // Posted after albumBitmap is set, so subscribers read the new background.
        EventBus.getDefault().post(UpdateBackgroundEvent(true))
        service.updateMediaMetadata(bitmap)
        service.notificationBuilder?.setLargeIcon(bitmap)
        // Notifying again with the same id replaces the shown notification, so the new large icon
        // appears.
        service.getNotificationManager()
            .notify(service.notificationId, service.notificationBuilder?.build())
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onLoadFailed(errorDrawable: Drawable?) {
        // A failed load clears the background and falls back to the app logo, drawn onto a bitmap
        // at its intrinsic size.
        service.albumBitmap = null
        EventBus.getDefault().post(UpdateBackgroundEvent(true))
        val vectorDrawable = ContextCompat.getDrawable(service, R.drawable.logo)
        val bitmap = vectorDrawable?.intrinsicWidth?.let {
            Bitmap.createBitmap(
                it,
                vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888
            )
        }

        val canvas = bitmap?.let { Canvas(it) }
        if (canvas != null) {
            vectorDrawable?.setBounds(0, 0, canvas.width, canvas.height)
        }
        if (canvas != null) {
            vectorDrawable?.draw(canvas)
        }

        service.updateMediaMetadata(bitmap)
        service.notificationBuilder?.setLargeIcon(bitmap)
        service.getNotificationManager().notify(service.notificationId, service.notificationBuilder?.build())
        val albumBitmap = BaseApplication.getInstance().backgroundBitmap
        if (albumBitmap != null) {
            Palette.Builder(albumBitmap).generate()
        }
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
    
}
