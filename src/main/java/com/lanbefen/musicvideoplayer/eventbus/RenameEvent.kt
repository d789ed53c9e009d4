package com.lanbefen.musicvideoplayer.eventbus

/** A song was renamed in the media store. */
class RenameEvent
