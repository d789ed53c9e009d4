// Stand-in for NewPipe extractor's Page (not served): the service's token for the next page of a list.
package org.schabi.newpipe.extractor;

public class Page {
    private final String id;

    public Page(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
