package com.lanbefen.musicvideoplayer.eventbus

/** A cut was saved as a ringtone (isCreate); the ringtone list reloads. */
data class RingtoneCreateEvent(val isCreate: Boolean)
