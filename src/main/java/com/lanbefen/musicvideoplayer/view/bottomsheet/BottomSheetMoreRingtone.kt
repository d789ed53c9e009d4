package com.lanbefen.musicvideoplayer.view.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lanbefen.musicvideoplayer.R

/**
 * Each action forwards to the listener passed in here and then closes the sheet, so every tap
 * produces exactly one callback. A sheet the system rebuilds (rotation, process restore) has no
 * listener, and its taps only close it.
 */
class BottomSheetMoreRingtone(private val mListener: OnDialogMoreRingtoneListener? = null) :
    BottomSheetDialogFragment() {

    /**
     * The callbacks take no arguments, so the caller must already know which ringtone the sheet
     * was opened for.
     */
    interface OnDialogMoreRingtoneListener {
        fun onSetRingtone()
        fun onDeleteRingtone()
        fun onShareRingtone()
    }

    override fun getTheme(): Int {
        return R.style.CustomBottomSheetDialogTheme
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.layout_bottom_sheet_ringtone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.btnSetRingtone).setOnClickListener {
            onSetRingtoneClick(it)
        }

        view.findViewById<TextView>(R.id.btnDeleteRingtone).setOnClickListener {
            onDeleteRingtoneClick(it)
        }

        view.findViewById<TextView>(R.id.btnShareRingtone).setOnClickListener {
            onShareRingtoneClick(it)
        }
    }

    private fun onSetRingtoneClick(view: View) {
        // The listener runs before dismiss(), while the sheet is still attached.
        mListener?.onSetRingtone()
        dismiss()
    }

    private fun onDeleteRingtoneClick(view: View) {
        mListener?.onDeleteRingtone()
        dismiss()
    }

    private fun onShareRingtoneClick(view: View) {
        mListener?.onShareRingtone()
        dismiss()
    }


}
