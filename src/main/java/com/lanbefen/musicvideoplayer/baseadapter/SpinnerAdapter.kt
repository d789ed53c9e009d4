/*
 * Adapts a list of equalizer presets to a Spinner. It uses the platform's stock spinner layouts
 * for both the closed view and the drop-down rows, and writes each preset's name into the TextView
 * that those layouts provide.
 */
package com.lanbefen.musicvideoplayer.baseadapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.lanbefen.musicvideoplayer.models.PresetEqualizerItem

/**
 * The equalizer's preset spinner: one row per preset, showing its name.
 */
class SpinnerAdapter(context: Context, presets: ArrayList<PresetEqualizerItem>) :
    ArrayAdapter<PresetEqualizerItem>(context, android.R.layout.simple_spinner_item, presets) {

    init {
        // Without this, the drop-down rows would reuse the closed spinner's compact layout.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    /**
     * The cast holds because the root of the stock spinner layouts is a TextView. Setting text
     * replaces ArrayAdapter's default toString text, and a null item or name leaves the row blank.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply { text = getItem(position)?.name }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getDropDownView(position, convertView, parent) as TextView).apply { text = getItem(position)?.name }
}
