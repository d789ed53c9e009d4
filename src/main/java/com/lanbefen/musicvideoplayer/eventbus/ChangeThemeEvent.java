package com.lanbefen.musicvideoplayer.eventbus;

/**
 * Carries no data: the constructor accepts a flag but keeps nothing of it.
 */
public class ChangeThemeEvent {

    public ChangeThemeEvent(boolean isDarkTheme) {
    }
}
