// Stand-in for NewPipe extractor's ServiceList (not served): YouTube is the only service.
package org.schabi.newpipe.extractor;

public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService(0);

    private ServiceList() {
    }
}
