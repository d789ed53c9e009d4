// Stand-in for NewPipe extractor's Info (not served): what every loaded page of a service has.
package org.schabi.newpipe.extractor;

/**
 * Lacks the library's original URL and error list.
 */
public abstract class Info {
    private final int serviceId;
    private final String id;
    private final String url;
    private final String name;

    protected Info(int serviceId, String id, String url, String name) {
        this.serviceId = serviceId;
        this.id = id;
        this.url = url;
        this.name = name;
    }

    public int getServiceId() {
        return serviceId;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }
}
