// Stand-in for NewPipe extractor's NewPipe (not served): holds the downloader every extractor request goes through.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {
    private static Downloader downloader;

    private NewPipe() {
    }

    /** The stand-in service answers the same in every language and country, so only the downloader is kept. */
    public static void init(Downloader d, Localization localization, ContentCountry contentCountry) {
        downloader = d;
    }

    public static Downloader getDownloader() {
        return downloader;
    }

    /**
     * Unknown ids throw IllegalArgumentException here; the library throws the checked
     * ExtractionException.
     */
    public static StreamingService getService(int serviceId) {
        if (serviceId != ServiceList.YouTube.getServiceId()) {
            throw new IllegalArgumentException("No service with id " + serviceId);
        }
        return ServiceList.YouTube;
    }
}
