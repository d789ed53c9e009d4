/*
 * Shows a bottom sheet listing the locales returned by ContextUtils.getLocales() and applies the
 * one the user taps. When the view is created, the list is filled, handed to LanguageRcvAdapter
 * and scrolled to the row of the current language. A tap stores the locale's language and country
 * codes in shared preferences, calls ContextUtils.updateLocale, dismisses the sheet and then tells
 * the optional listener.
 */
package com.lanbefen.musicvideoplayer.view.bottomsheet

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.LanguageRcvAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseApplication
import com.lanbefen.musicvideoplayer.utils.ContextUtils
import java.util.Locale

/**
 * The listener is optional and defaults to null, so a sheet built without one still saves and
 * applies the language but notifies no one.
 */
class BottomSheetSelectLanguage(private val mListener: OnChangeLanguageListener? = null) :
    BottomSheetDialogFragment() {
    lateinit var choseLanguageAdapter: LanguageRcvAdapter
    /**
     * Filled in onViewCreated and then passed to the adapter as its list.
     */
    private val locales = ArrayList<Locale>()

    interface OnChangeLanguageListener {
        fun onLanguageChanged(locale: Locale)
    }

    override fun getTheme(): Int {
        return R.style.CustomBottomSheetDialogTheme
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_bottom_sheet_language, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Appends every locale from ContextUtils; the order here is the row order in the sheet.
        locales.addAll(ContextUtils.getLocales())

        choseLanguageAdapter =
            LanguageRcvAdapter(requireContext(),
                object : LanguageRcvAdapter.OnItemLanguageChose {
                    override fun onLanguageChose(position: Int, item: Locale) {
                        // Both codes go into the same preferences file under separate keys, so a
                        // language such as "en" and a country such as "US" are read back
                        // independently.
                        val languagePref: SharedPreferences = BaseApplication.getInstance()
                            .getSharedPreferences("NekoMusicVideo", Context.MODE_PRIVATE)
                        val languageEditor = languagePref.edit()
                        languageEditor.putString("PREF_LANGUAGE_CODE", item.language)
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background, so any read of them from here on already sees the new
                        // code.
                        languageEditor.apply()
                        val countryPref: SharedPreferences = BaseApplication.getInstance()
                            .getSharedPreferences("NekoMusicVideo", Context.MODE_PRIVATE)
                        val countryEditor = countryPref.edit()
                        countryEditor.putString("PREF_COUNTRY_CODE", item.country)
                        countryEditor.apply()
                        // Runs only after both codes are put, so the preferences already hold the
                        // full chosen locale when the context is updated.
                        ContextUtils.updateLocale(requireContext())
                        dismiss()
                        // Called after dismiss(), with the chosen Locale as it came from the
                        // adapter; a sheet the system rebuilt has no listener to call.
                        mListener?.onLanguageChanged(item)
                    }

                })
        // Fixed size lets the RecyclerView skip re-measuring itself when the rows change.
        requireView().findViewById<RecyclerView>(R.id.rvLanguage).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.rvLanguage).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rvLanguage).adapter = choseLanguageAdapter
        choseLanguageAdapter.submitList(locales)
        // Scrolls so the row whose language matches the current locale is visible;
        // ContextUtils.getLanguagePosition maps that language code to an index in the list.
        requireView().findViewById<RecyclerView>(R.id.rvLanguage)
            .scrollToPosition(ContextUtils.getLanguagePosition(ContextUtils.getCurrentLocale().language))
    }
}
