/*
 * Holds one global mutable int that stays zero until some code assigns it.
 */
package com.lanbefen.musicvideoplayer.utils;

public final class Pixels {
    public static int pixelSize;
}
