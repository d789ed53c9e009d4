// Stand-in for NewPipe extractor's Downloader (not served): the app's HTTP client that every extractor request uses.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
