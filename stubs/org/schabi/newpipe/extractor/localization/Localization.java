// Stand-in for NewPipe extractor's Localization (not served): a language and a country.
package org.schabi.newpipe.extractor.localization;

public class Localization {
    /**
     * No getLanguageCode here, unlike the library.
     */
    private final String languageCode;
    private final String countryCode;

    public Localization(String languageCode, String countryCode) {
        this.languageCode = languageCode;
        this.countryCode = countryCode;
    }

    /** Empty when no country was given. */
    public String getCountryCode() {
        return countryCode == null ? "" : countryCode;
    }
}
