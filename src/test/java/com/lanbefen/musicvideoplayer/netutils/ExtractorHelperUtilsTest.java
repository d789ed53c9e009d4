/*
 * Checks that ExtractorHelperUtils turns a watch URL into a StreamInfo built from the catalog the
 * YoutubeStandInServer serves, and that its cache holds that info only after onInfoLoaded has been
 * called. Both tests use the shared INSTANCE directly rather than a new helper.
 */
package com.lanbefen.musicvideoplayer.netutils;

import com.lanbefen.musicvideoplayer.netutils.newpipe_search.ExtractorHelperUtils;

import org.junit.Test;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

public class ExtractorHelperUtilsTest extends StandInServiceBase {
    private static final int YOUTUBE = ServiceList.YouTube.getServiceId();
    private static final String URL = "https://www.youtube.com/watch?v=lofi001";

    @Test
    public void streamInfoHasItsRelatedItemsAndIsCached() {
        ExtractorHelperUtils helper = ExtractorHelperUtils.INSTANCE;
        StreamInfo info = helper.getStreamInfo(YOUTUBE, URL);
        assertEquals("lofi001", info.getId());
        assertEquals(URL, info.getUrl());
        assertEquals("Lofi Beats to Study", info.getName());
        assertEquals(215, info.getDuration());
        assertFalse(info.getAudioStreams().isEmpty());
        List<String> related = new ArrayList<>();
        for (InfoItem item : info.getRelatedItems()) {
            // Each related item is read as a StreamInfoItem and reduced to "url duration", so the
            // list comparison below checks order and durations together, e.g. "…lofi002 184".
            related.add(item.getUrl() + " " + ((StreamInfoItem) item).getDuration());
        }
        assertEquals(List.of("https://www.youtube.com/watch?v=lofi002 184",
                "https://www.youtube.com/watch?v=jazz001 302", "https://www.youtube.com/watch?v=lofi003 240"), related);

        // An empty cache lookup gives null from blockingGet; this holds only while nothing has
        // stored URL in the singleton yet.
        assertNull(helper.loadFromCache(YOUTUBE, URL, InfoItem.InfoType.STREAM).blockingGet());
        // setServiceId comes before onInfoLoaded, and the lookup below uses the same YOUTUBE id,
        // so the stored info is found under it.
        helper.setServiceId(YOUTUBE);
        helper.onInfoLoaded(info);
        // assertSame proves the cache hands back the very instance passed in.
        assertSame(info, helper.loadFromCache(YOUTUBE, URL, InfoItem.InfoType.STREAM).blockingGet());
    }

    @Test
    public void unknownVideoFails() {
        // A mobile-host URL whose id "nope" is not in the catalog must end in IOException rather
        // than a result.
        assertThrows(IOException.class,
                () -> ExtractorHelperUtils.INSTANCE.getStreamInfo(YOUTUBE, "https://m.youtube.com/watch?v=nope&t=3"));
    }
}
