/*
 * Reports every playlist as PlaylistInfo.PlaylistType.NORMAL, whatever extractor is passed in,
 * including null.
 */
package playlist.info;

import org.schabi.newpipe.extractor.playlist.PlaylistInfo;
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItemExtractor;

public final class PlaylistTypes
{
    public static PlaylistInfo.PlaylistType getPlaylistType(final PlaylistInfoItemExtractor playlistInfoItemExtractor) {
        return PlaylistInfo.PlaylistType.NORMAL;
    }
}
