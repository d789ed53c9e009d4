package com.lanbefen.musicvideoplayer.eventbus

/** The screen went off: the music service may show the lock screen. */
class ShowLockScreenEvent
