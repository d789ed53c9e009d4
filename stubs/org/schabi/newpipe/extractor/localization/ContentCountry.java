// Stand-in for NewPipe extractor's ContentCountry (not served): the country whose content is asked for.
package org.schabi.newpipe.extractor.localization;

public class ContentCountry {
    public static final ContentCountry DEFAULT = new ContentCountry("US");

    /**
     * No getter, unlike the library's getCountryCode.
     */
    private final String countryCode;

    public ContentCountry(String countryCode) {
        this.countryCode = countryCode;
    }
}
