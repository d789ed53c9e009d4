/*
 * Keeps the app's language choice. It holds a fixed list of ten language-and-country locales for
 * pickers and a lookup from a saved language code to its list position. updateLocale reads the
 * saved codes through PreferenceUtils and pushes the resulting locale into both a context's
 * resources and the application's resources.
 */
package com.lanbefen.musicvideoplayer.utils

import android.content.Context
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication
import java.util.Locale

/**
 * The app's language: the locale saved as PREF_LANGUAGE_CODE / PREF_COUNTRY_CODE, applied to a
 * context's resources.
 */
object ContextUtils {
    private val LOCALES = listOf(
        Locale("en", "US"), Locale("vi", "VN"), Locale("es", "ES"), Locale("fr", "FR"), Locale("de", "DE"),
        Locale("pt", "BR"), Locale("ru", "RU"), Locale("ja", "JP"), Locale("ko", "KR"), Locale("zh", "CN")
    )

    /** The languages offered, each with its country (saved as PREF_COUNTRY_CODE, e.g. "US"). */
    fun getLocales(): ArrayList<Locale> = ArrayList(LOCALES)

    /**
     * Matches on language alone, so "ja" gives 7; a null or unlisted code gives 0, the en-US
     * entry, instead of -1.
     */
    fun getLanguagePosition(languageCode: String?): Int = LOCALES.indexOfFirst { it.language == languageCode }.coerceAtLeast(0)

    /** The saved locale, or the device's when none is saved. */
    fun getCurrentLocale(): Locale {
        val pref = PreferenceUtils()
        val language = pref.getString("PREF_LANGUAGE_CODE") ?: return Locale.getDefault()
        return Locale(language, pref.getString("PREF_COUNTRY_CODE") ?: "")
    }

    /** Applies the saved locale to the context's resources (and the application's). */
    fun updateLocale(context: Context) {
        val locale = getCurrentLocale()
        Locale.setDefault(locale)
        // Both resource sets are updated so that strings looked up through the application context
        // follow the same locale as the given context.
        for (resources in listOf(context.resources, BaseApplication.getInstance().resources)) {
            val configuration = resources.configuration
            configuration.setLocale(locale)
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }
}
