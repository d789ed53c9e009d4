// Stand-in for NewPipe extractor's PlaylistInfoItemExtractor (not served): the app only names the type.
package org.schabi.newpipe.extractor.playlist;

/**
 * Declares none of the library's methods.
 */
public interface PlaylistInfoItemExtractor {
}
