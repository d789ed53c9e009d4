package com.lanbefen.musicvideoplayer.eventbus;

/**
 * An empty event type whose only meaning is that it was posted.
 */
public final class ChangePageEvent {}
