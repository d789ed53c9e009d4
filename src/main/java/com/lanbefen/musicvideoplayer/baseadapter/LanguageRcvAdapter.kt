/*
 * Lists locales for the user to pick a language. The entry whose language code matches the current
 * locale from ContextUtils gets a checked radio icon and blue text. submitList swaps in a new list
 * and redraws. Each bind builds the label from the locale's own display names and wires a tap to
 * the listener with the position and the locale. The adapter never moves the check itself; the new
 * choice shows only after the current locale changes and the rows are bound again.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.utils.ContextUtils
import java.util.Locale

class LanguageRcvAdapter(
    private val context: Context?,
    private var listener: OnItemLanguageChose
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the very list passed to submitList, not a copy.
     */
    var locales = ArrayList<Locale>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return ChoseLanguageViewHolder(inflater, parent)
    }
    
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ChoseLanguageViewHolder).apply {
            initData(position)
        }
    }

    private fun ChoseLanguageViewHolder.initData(position: Int) {
        val item = locales[position]
        apply {
            // Names are given in the locale's own language; for example, Locale("fr", "FR") gives
            // "français (France)".
            nameView.text = "${item.getDisplayLanguage(item)} (${item.getDisplayCountry(item)})"
            itemView.setOnClickListener {
                listener.onLanguageChose(position, item)
            }
            // Only language codes are compared, so every locale sharing the current language is
            // checked, whatever its country.
            if(item.language == ContextUtils.getCurrentLocale().language) {
                checkView.setImageResource(R.drawable.icon_radio_checked)
                // When context is null the method returns here, after the checked icon is set but
                // before the text color changes.
                nameView.setTextColor(context?.resources?.getColor(R.color.blue) ?: return)
            } else {
                checkView.setImageResource(R.drawable.icon_radio_uncheck)
                nameView.setTextColor(Color.WHITE)

            }

        }
    }

    fun submitList(list: ArrayList<Locale>) {
        locales = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return locales.size
    }

    class ChoseLanguageViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ) : RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_item_language, parent, false)) {
        val nameView: TextView = itemView.findViewById(R.id.tvLanguage)
        val checkView: ImageView = itemView.findViewById(R.id.imgChecker)
    }

    interface OnItemLanguageChose {
        fun onLanguageChose(position: Int, locale: Locale)
    }
}
