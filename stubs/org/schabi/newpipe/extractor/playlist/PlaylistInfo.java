// Stand-in for NewPipe extractor's PlaylistInfo (not served): only its playlist kinds are used.
package org.schabi.newpipe.extractor.playlist;

public final class PlaylistInfo {
    private PlaylistInfo() {
    }

    /**
     * Only NORMAL; the library also has mix kinds.
     */
    public enum PlaylistType { NORMAL }
}
