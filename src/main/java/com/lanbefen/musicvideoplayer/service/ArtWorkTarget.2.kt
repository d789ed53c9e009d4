package com.lanbefen.musicvideoplayer.service

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import com.lanbefen.musicvideoplayer.R

/**
 * Sets the loaded frame as the notification's large icon and reposts it under the same id. If
 * loading fails, a bundled icon is used instead.
 */
class ArtWorkTarget(
    private val service: VideoPlayerService, private val notificationManager: NotificationManager
) : CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        service.notificationBuilder?.setLargeIcon(resource)
        notificationManager.notify(service.notificationId, service.notificationBuilder?.build())
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        service.notificationBuilder?.setLargeIcon(
            BitmapFactory.decodeResource(service.resources, R.drawable.icon_song_transparent)
        )
        notificationManager.notify(service.notificationId, service.notificationBuilder?.build())
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
}
