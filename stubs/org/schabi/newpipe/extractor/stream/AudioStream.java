// Stand-in for NewPipe extractor's AudioStream (not served): where one audio track of a stream is.
package org.schabi.newpipe.extractor.stream;

public class AudioStream {
    /**
     * Only the URL; no format or bitrate.
     */
    private final String url;

    public AudioStream(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
