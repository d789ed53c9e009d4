/*
 * Plain named holder of five band gains, with no range checks or behaviour of its own.
 */
package com.lanbefen.musicvideoplayer.models;

/**
 * An equalizer preset: a name and the gains of the five bands in millibels, band 0 in slider0.
 */
public class PresetEqualizerItem {
    public String name;
    /**
     * Values are stored as given; nothing here clamps them to an equalizer's band range.
     */
    public int slider0;
    public int slider1;
    public int slider2;
    public int slider3;
    public int slider4;

    public PresetEqualizerItem(String name, int slider0, int slider1, int slider2, int slider3, int slider4) {
        this.name = name;
        this.slider0 = slider0;
        this.slider1 = slider1;
        this.slider2 = slider2;
        this.slider3 = slider3;
        this.slider4 = slider4;
    }
}
