/*
 * Carries a single mutable action string as an event payload.
 */
package com.lanbefen.musicvideoplayer.eventbus

data class ControlEvent(var action: String)
