/*
 * Lets the user tune a five-band equalizer, a bass knob and a virtualizer knob, pick stored
 * presets from a spinner, and save, update or delete custom presets. Slider and knob moves are
 * turned into gains, kept through preferenceUtils or the preset database, and passed on through
 * sendMusicIntExtra and sendMusicBooleanExtra. The spinner's list and currentPreset are shared
 * state. A spinner selection loads a preset into the sliders and points currentPreset at it. Any
 * band move first switches to the last entry, Custom, so band edits land on Custom. The database
 * objects must exist before refreshPresetSpinner runs, and custom presets sit after the first ten
 * rows.
 */
package com.lanbefen.musicvideoplayer.view.activity.equalizer

import android.app.Dialog
import android.database.Cursor
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanbefen.musicvideoplayer.R
import com.lanbefen.musicvideoplayer.baseadapter.EqualizerRcvAdapter
import com.lanbefen.musicvideoplayer.baseadapter.SpinnerAdapter
import com.lanbefen.musicvideoplayer.baseapp.BaseActivity
import com.lanbefen.musicvideoplayer.databases.equalizer_databases.EqualizerDaoDatabase
import com.lanbefen.musicvideoplayer.databases.equalizer_databases.EqualizerHelperDatabase
import com.lanbefen.musicvideoplayer.models.PresetEqualizerItem
import com.lanbefen.musicvideoplayer.widget.CustomTitleBarEqualizer
import com.lanbefen.musicvideoplayer.widget.SeekBarEqualizer
import com.lanbefen.musicvideoplayer.widget.bassview.Croller

/**
 * Holds the preset list behind the spinner and the entry now shown, so the slider callbacks, the
 * spinner listener and the save dialogs all act on the same objects.
 */
class ActivityEqualizer : BaseActivity() {

    /**
     * Created in onCreate from equalizerHelper; it reads and writes the preset table and is reused
     * by the dialogs.
     */
    private lateinit var equalizerDao: EqualizerDaoDatabase
    private lateinit var equalizerHelper: EqualizerHelperDatabase
    /**
     * Rebuilt by refreshPresetSpinner each time the preset list is reloaded.
     */
    private lateinit var spinnerAdapter: SpinnerAdapter

    /**
     * Both dialogs are rebuilt on every showSavePresetDialog call; the edit dialog is shown later
     * from the list dialog's New button.
     */
    private var presetListDialog: Dialog? = null
    private var editPresetDialog: Dialog? = null
    /**
     * Last knob values in the stored scale (knob progress times 100). They start at 0, and a knob
     * change goes through only when its value differs from them.
     */
    private var bassStrength = 0
    private var virtualizerStrength = 0
    /**
     * After a spinner selection this points at an object inside presets, so assigning its slider
     * fields changes that list entry itself.
     */
    private var currentPreset: PresetEqualizerItem? = null
    /**
     * Spinner entries as loaded from the database; the last one is the Custom entry.
     */
    private var presets = ArrayList<PresetEqualizerItem>()
    /**
     * Used only by the dialog's list: rows after the first ten, without Custom, so an index here
     * plus 10 gives the spinner index.
     */
    private var customPresets = ArrayList<PresetEqualizerItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.equalizer_activity)
        loadBannerAd(findViewById<FrameLayout>(R.id.ad_view_container))
        applyThemeOverlay(findViewById<ImageView>(R.id.imgTheme), findViewById<View>(R.id.blackTspView))
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { onBackButtonClick() }
        findViewById<ImageView>(R.id.btnDropDown).setOnClickListener { onDropDownClick() }
        // The stored strength is 100 times the knob scale: a stored 700 shows as knob progress 7,
        // and onBassStrengthChanged multiplies back by 100.
        findViewById<Croller>(R.id.bassSlider).setProgress(preferenceUtils.getInt("const.bassboster_strength") / 100)
        findViewById<Croller>(R.id.bassSlider).setOnProgressChangedListener { progress ->
            onBassStrengthChanged(progress)
        }
        // Uses the same scaling as the bass knob.
        findViewById<Croller>(R.id.virtualSlider)
            .setProgress(preferenceUtils.getInt("const.virtualizer_strength") / 100)
        findViewById<Croller>(R.id.virtualSlider).setOnProgressChangedListener { progress ->
            onVirtualizerStrengthChanged(progress)
        }
        // The helper and the dao must exist before refreshPresetSpinner, which loads presets from
        // the dao.
        equalizerHelper = EqualizerHelperDatabase(this)
        equalizerDao = EqualizerDaoDatabase(equalizerHelper)
        // This placeholder gives the slider callbacks a target before the spinner reports a
        // selection.
        currentPreset = PresetEqualizerItem("Custom", 0, 0, 0, 0, 0)
        // Runs before the spinner selection further down, so the stored preset index has an
        // adapter and a listener to act on.
        refreshPresetSpinner()
        // Each band slider turns its position into a gain and shows gain / 100 with integer
        // division: a gain of 500 shows "5db" and -150 shows "-1db".
        findViewById<SeekBarEqualizer>(R.id.slider1).setOnSeekChangeListener(object : SeekBarEqualizer.OnSeekChange {
            override fun onSeekChanged(progress: Int) {
                val gain = progressToGain(progress)
                findViewById<CustomTitleBarEqualizer>(R.id.titleTop).setTitleAt(
                    (gain / 100).toString() + "db",
                    0
                )
                // Switching to Custom comes before the gain is written, so the write lands on the
                // Custom entry and not on the preset that was showing.
                selectLastPreset()
                if (currentPreset != null) this@ActivityEqualizer.currentPreset!!.slider0 = gain
                sendEqualizerSliderChange(0, gain)
                // Saves Custom after every band move; other presets keep their stored values.
                saveCustomPresetIfNeeded()
            }
        })
        // Same flow as the first band, for band index 1.
        findViewById<SeekBarEqualizer>(R.id.slider2).setOnSeekChangeListener(object : SeekBarEqualizer.OnSeekChange {
            override fun onSeekChanged(progress: Int) {
                val gain = progressToGain(progress)
                findViewById<CustomTitleBarEqualizer>(R.id.titleTop).setTitleAt(
                    (gain / 100).toString() + "db",
                    1
                )
                selectLastPreset()
                if (currentPreset != null) this@ActivityEqualizer.currentPreset!!.slider1 = gain
                sendEqualizerSliderChange(1, gain)
                saveCustomPresetIfNeeded()
            }
        })
        // Same flow as the first band, for band index 2.
        findViewById<SeekBarEqualizer>(R.id.slider3).setOnSeekChangeListener(object : SeekBarEqualizer.OnSeekChange {
            override fun onSeekChanged(progress: Int) {
                val gain = progressToGain(progress)
                findViewById<CustomTitleBarEqualizer>(R.id.titleTop).setTitleAt(
                    (gain / 100).toString() + "db",
                    2
                )
                selectLastPreset()
                if (currentPreset != null) this@ActivityEqualizer.currentPreset!!.slider2 = gain
                sendEqualizerSliderChange(2, gain)
                saveCustomPresetIfNeeded()
            }
        })
        // Same flow as the first band, for band index 3.
        findViewById<SeekBarEqualizer>(R.id.slider4).setOnSeekChangeListener(object : SeekBarEqualizer.OnSeekChange {
            override fun onSeekChanged(progress: Int) {
                val gain = progressToGain(progress)
                findViewById<CustomTitleBarEqualizer>(R.id.titleTop).setTitleAt(
                    (gain / 100).toString() + "db",
                    3
                )
                selectLastPreset()
                if (currentPreset != null) this@ActivityEqualizer.currentPreset!!.slider3 = gain
                sendEqualizerSliderChange(3, gain)
                saveCustomPresetIfNeeded()
            }
        })
        // Same flow as the first band, for band index 4.
        findViewById<SeekBarEqualizer>(R.id.slider5).setOnSeekChangeListener(object : SeekBarEqualizer.OnSeekChange {
            override fun onSeekChanged(progress: Int) {
                val gain = progressToGain(progress)
                findViewById<CustomTitleBarEqualizer>(R.id.titleTop).setTitleAt(
                    (gain / 100).toString() + "db",
                    4
                )
                selectLastPreset()
                if (currentPreset != null) this@ActivityEqualizer.currentPreset!!.slider4 = gain
                sendEqualizerSliderChange(4, gain)
                saveCustomPresetIfNeeded()
            }
        })
        findViewById<TextView>(R.id.btn_save_preset)
            .setOnClickListener { showSavePresetDialog() }
        // Restores the saved preset index; the listener set in refreshPresetSpinner then loads
        // that preset's gains into the sliders.
        findViewById<Spinner>(R.id.spinner).setSelection(preferenceUtils.getInt("const.preset_number"))
        findViewById<Switch>(R.id.swEqualizer)
            .setChecked(preferenceUtils.getBoolean("const.equalizer_status"))
        // The stored state is applied before the listener is attached, and the knobs below are
        // enabled to match it.
        findViewById<Switch>(R.id.swEqualizer)
            .setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                onEqualizerSwitchChanged(buttonView, isChecked)
            })
        findViewById<Croller>(R.id.bassSlider).setEnabled(findViewById<Switch>(R.id.swEqualizer).isChecked())
        findViewById<Croller>(R.id.virtualSlider).setEnabled(findViewById<Switch>(R.id.swEqualizer).isChecked())
        findViewById<SeekBarEqualizer>(R.id.slider1).refresh()
        findViewById<SeekBarEqualizer>(R.id.slider2).refresh()
        findViewById<SeekBarEqualizer>(R.id.slider3).refresh()
        findViewById<SeekBarEqualizer>(R.id.slider4).refresh()
        findViewById<SeekBarEqualizer>(R.id.slider5).refresh()
        // The sliders, spinner and save button follow the stored on/off state.
        setControlsEnabled(preferenceUtils.getBoolean("const.equalizer_status"))
    }

    private fun onBackButtonClick() {
        // The screen's back button acts like the system back key.
        super.onBackPressed()
    }

    /**
     * Nothing needs doing here when any of the three services disconnects.
     */
    override fun onYoutubeServiceDisconnected() {}
    override fun onMusicServiceDisconnected() {}
    override fun onVideoServiceDisconnected() {}

    /**
     * The drop-down arrow opens the same spinner popup.
     */
    private fun onDropDownClick() {
        findViewById<Spinner>(R.id.spinner).performClick()
    }

    /**
     * Knob progress 5 becomes 500. The value is stored and sent only when it differs from the last
     * one, so repeated callbacks with the same progress do nothing.
     */
    private fun onBassStrengthChanged(progress: Int) {
        val newBass = progress * 100
        if (bassStrength != newBass) {
            preferenceUtils.putInt("const.bassboster_strength", newBass)
            sendMusicIntExtra("const.bassboster_strength", newBass)
            bassStrength = newBass
        }
    }

    /**
     * Uses the same scaling and change check as the bass knob, for the virtualizer.
     */
    private fun onVirtualizerStrengthChanged(progress: Int) {
        val newVirtualizerStrength = progress * 100
        if (virtualizerStrength != newVirtualizerStrength) {
            preferenceUtils.putInt("const.virtualizer_strength", newVirtualizerStrength)
            sendMusicIntExtra("const.virtualizer_strength", newVirtualizerStrength)
            virtualizerStrength = newVirtualizerStrength
        }
    }

    /**
     * The knobs follow the switch here, while setControlsEnabled handles the sliders, spinner and
     * save button.
     */
    private fun onEqualizerSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
        findViewById<Croller>(R.id.bassSlider).setEnabled(isChecked)
        findViewById<Croller>(R.id.virtualSlider).setEnabled(isChecked)
        preferenceUtils.putBoolean("const.equalizer_status", isChecked)
        sendMusicBooleanExtra("const.equalizer_status", isChecked)
        // One switch drives the equalizer, bass boost and virtualizer statuses together; the
        // service reads the two effect statuses from the preferences.
        preferenceUtils.putBoolean("const.bassboster_status", isChecked)
        preferenceUtils.putBoolean("const.virtualizer_status", isChecked)
        sendMusicBooleanExtra("const.bassboster_status", isChecked)
        sendMusicBooleanExtra("const.virtualizer_status", isChecked)
        setControlsEnabled(isChecked)
    }

    /**
     * Builds the preset list dialog and the name entry dialog together. selectedPosition is a
     * local shared by the adapter's tap and delete callbacks and the Update button, so it lasts
     * only as long as this pair of dialogs; -1 means nothing is chosen.
     */
    private fun showSavePresetDialog() {
        var selectedPosition = -1
        presetListDialog = Dialog(this)
        presetListDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        presetListDialog!!.setContentView(R.layout.dialog_list_preset)
        val window = presetListDialog!!.window
        val wlp = window!!.attributes
        wlp.gravity = Gravity.CENTER
        // Clears the blur flag and keeps every other window flag as it was.
        wlp.flags = wlp.flags and WindowManager.LayoutParams.FLAG_BLUR_BEHIND.inv()
        window.attributes = wlp
        window.setBackgroundDrawableResource(android.R.color.transparent)
        window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        val rcvPresets = presetListDialog!!.findViewById<RecyclerView>(R.id.rcvPresets)
        val tvNoPreset = presetListDialog!!.findViewById<TextView>(R.id.tv_nopreset)
        val btnUpdate = presetListDialog!!.findViewById<Button>(R.id.btnUpdate)
        val btnNewPreset = presetListDialog!!.findViewById<Button>(R.id.btnNewPreset)
        editPresetDialog = Dialog(this)
        editPresetDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        editPresetDialog!!.setContentView(R.layout.dialog_editext_border)
        editPresetDialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        editPresetDialog!!.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        val btnCancel = editPresetDialog!!.findViewById<Button>(R.id.btnCancel)
        val btnOk = editPresetDialog!!.findViewById<Button>(R.id.btnOk)
        val editTextPreset = editPresetDialog!!.findViewById<EditText>(R.id.edt_content)
        // Loaded fresh from the database each time the dialog opens, so it shows earlier saves and
        // deletes.
        customPresets = getCustomPresets()
        // The first callback records the tapped row; the second deletes a row.
        val rcvAdapter = EqualizerRcvAdapter(this, { position ->
            selectedPosition = position
        }, { position ->
            selectedPosition = -1
            // The choice is reset first because removing a row shifts the later indexes. The row
            // is deleted by name from the table, then from the list, and the spinner is reloaded
            // and moved to its last entry, Custom.
            val presetName = customPresets[position].name
            val db = equalizerDao.helper.writableDatabase
            equalizerDao.database = db
            db.delete("TABLE_MAME", "CL_NAME = ?", arrayOf(presetName))
            customPresets.removeAt(position)
            refreshPresetSpinner()
            findViewById<Spinner>(R.id.spinner).setSelection(presets.size - 1)
        })
        // The empty message shows only when there are no custom rows.
        if (customPresets.size > 0) {
            tvNoPreset.visibility = View.GONE
        } else {
            tvNoPreset.visibility = View.VISIBLE
        }
        btnNewPreset.setOnClickListener { showEditPresetDialog(editTextPreset) }
        // The lambda captures the variable, so selectedPosition is read when the button is
        // clicked, not when the listener is set.
        btnUpdate.setOnClickListener { updateCustomPreset(selectedPosition) }
        rcvAdapter.addItems(customPresets)
        rcvPresets.setHasFixedSize(true)
        rcvPresets.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rcvPresets.adapter = rcvAdapter
        btnOk.setOnClickListener { saveNewPreset(editTextPreset) }
        btnCancel.setOnClickListener { dismissEditPresetDialog() }
        presetListDialog!!.show()
    }

    /**
     * Overwrites the chosen custom preset with the bands now showing: currentPreset takes that
     * preset's name and is passed to updatePreset. On success Custom is removed and inserted
     * again, and the spinner moves to the updated entry, so selectedPosition 0 becomes spinner
     * index 10.
     */
    private fun updateCustomPreset(selectedPosition: Int) {
        if (selectedPosition == -1) {
            showToastResource(R.string.txt_please_chose_preset_to_update)
        } else {
            val preset = customPresets[selectedPosition]
            val newName = preset.name
            // Renames whatever object currentPreset points at, which may be an entry inside
            // presets until the reload below.
            currentPreset!!.name = newName
            val isUpdate = equalizerDao.updatePreset(currentPreset)
            if (!isUpdate) {
                showToastResource(R.string.txt_cant_update)
            } else {
                equalizerDao.deleteCustomPreset()
                showToastResource(R.string.txt_preset_update_successfully)
                equalizerDao.insertCustomPreset()
                refreshPresetSpinner()
                // Custom presets come after the first ten spinner entries.
                findViewById<Spinner>(R.id.spinner).setSelection(selectedPosition + 10)
            }
            // The list dialog closes on success and on failure, but not when no preset was chosen.
            presetListDialog?.dismiss()
        }
    }

    /**
     * Asks for the soft keyboard to show with the dialog so the name can be typed at once.
     */
    private fun showEditPresetDialog(editTextPreset: EditText) {
        editTextPreset.requestFocus()
        editPresetDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        editPresetDialog?.show()
    }

    private fun dismissEditPresetDialog() {
        editPresetDialog?.dismiss()
    }

    /**
     * An empty name only raises a toast. A name equal to any spinner entry, whether built-in,
     * custom or Custom itself, is refused before the database is touched.
     */
    private fun saveNewPreset(editTextPreset: EditText) {
        val customName = editTextPreset.text.toString()
        if (customName.isNotEmpty()) {
            var checkExist = false
            for (equalizerItem in presets) {
                if (customName == equalizerItem.name) {
                    checkExist = true
                    break
                }
            }
            if (!checkExist) {
                // Custom is removed before the new row goes in and is added again afterwards, so
                // the new preset comes just before Custom. With 13 entries after the reload, index
                // 11 is the new preset and index 12 is Custom.
                equalizerDao.deleteCustomPreset()
                // The new row takes the gains held by currentPreset under the typed name.
                currentPreset?.name = customName
                val isInsert = equalizerDao.insertPreset(currentPreset)
                if (!isInsert) {
                    showToastResource(R.string.txt_new_preset_duplicate)
                } else {
                    showToastResource(R.string.txt_save_preset_success)
                    equalizerDao.insertCustomPreset()
                    refreshPresetSpinner()
                    findViewById<Spinner>(R.id.spinner).setSelection(presets.size - 2)
                }
                // Both dialogs close whether the insert succeeded or not.
                editPresetDialog?.dismiss()
                presetListDialog?.dismiss()
            } else {
                showToastResource(R.string.txt_new_preset_duplicate)
            }
        } else {
            showToast(getString(R.string.txt_empty_name))
        }
    }

    /**
     * Any band change moves the selection to the last spinner entry, "Custom". Coming from another
     * preset, Custom first takes that preset's values, which stay as they are stored; the band
     * then edits Custom, which the slider saves.
     */
    private fun selectLastPreset() {
        // This is an identity check: the copy runs only when currentPreset is not already this
        // exact object.
        val custom = presets[presets.size - 1]
        if (currentPreset !== custom) {
            currentPreset?.let {
                custom.slider0 = it.slider0
                custom.slider1 = it.slider1
                custom.slider2 = it.slider2
                custom.slider3 = it.slider3
                custom.slider4 = it.slider4
            }
            currentPreset = custom
        }
        // The stored index and the spinner selection change only when they differ, so the
        // preference is not rewritten on every move.
        if (preferenceUtils.getInt("const.preset_number") != presets.size - 1) {
            preferenceUtils.putInt("const.preset_number", presets.size - 1)
        }
        if (findViewById<Spinner>(R.id.spinner).selectedItemPosition != presets.size - 1) {
            findViewById<Spinner>(R.id.spinner).setSelection(presets.size - 1)
        }
    }

    /**
     * Kotlin's equals on a nullable String returns false for null, so nothing is saved when no
     * preset is current; only the entry named Custom is written back.
     */
    private fun saveCustomPresetIfNeeded() {
        if (currentPreset?.name.equals("Custom")) {
            equalizerDao.updatePreset(currentPreset)
        }
    }

    /**
     * Reloads presets from the dao and replaces both the adapter and the listener, so callers can
     * then select by index in the new list.
     */
    private fun refreshPresetSpinner() {
        presets = equalizerDao.presets
        spinnerAdapter = SpinnerAdapter(this, presets)
        findViewById<Spinner>(R.id.spinner).setAdapter(spinnerAdapter)
        findViewById<Spinner>(R.id.spinner).setOnItemSelectedListener(object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                position: Int,
                l: Long,
            ) {
                // Each band gets the stored gain turned back into a slider position, and the title
                // shows gain / 100 in whole dB.
                val preset = presetAt(position)
                findViewById<SeekBarEqualizer>(R.id.slider1)
                    .setProgress(gainToProgress(preset.slider0))
                findViewById<CustomTitleBarEqualizer>(R.id.titleTop)
                    .setTitleAt((preset.slider0 / 100).toString() + "db", 0)
                findViewById<SeekBarEqualizer>(R.id.slider2)
                    .setProgress(gainToProgress(preset.slider1))
                findViewById<CustomTitleBarEqualizer>(R.id.titleTop)
                    .setTitleAt((preset.slider1 / 100).toString() + "db", 1)
                findViewById<SeekBarEqualizer>(R.id.slider3)
                    .setProgress(gainToProgress(preset.slider2))
                findViewById<CustomTitleBarEqualizer>(R.id.titleTop)
                    .setTitleAt((preset.slider2 / 100).toString() + "db", 2)
                findViewById<SeekBarEqualizer>(R.id.slider4)
                    .setProgress(gainToProgress(preset.slider3))
                findViewById<CustomTitleBarEqualizer>(R.id.titleTop)
                    .setTitleAt((preset.slider3 / 100).toString() + "db", 3)
                findViewById<SeekBarEqualizer>(R.id.slider5)
                    .setProgress(gainToProgress(preset.slider4))
                findViewById<CustomTitleBarEqualizer>(R.id.titleTop)
                    .setTitleAt((preset.slider4 / 100).toString() + "db", 4)
                // currentPreset points at the entry inside presets; slider moves edit it only once
                // selectLastPreset has made it the Custom entry.
                currentPreset = presetAt(position)
                // The chosen index is stored for the next onCreate and sent with the change-preset
                // action.
                preferenceUtils.putInt("const.preset_number", position)
                sendMusicIntExtra("const.action_change_preset_equalizer", position)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Saves Custom one last time when the screen closes.
        saveCustomPresetIfNeeded()
    }

    private fun presetAt(position: Int): PresetEqualizerItem {
        // Like any ArrayList access, this throws for an index outside presets.
        return presets[position]
    }

    // Reads the presets stored after the first ten rows, leaving out the "Custom" row.
    private fun getCustomPresets(): ArrayList<PresetEqualizerItem> {
        val customPresets = ArrayList<PresetEqualizerItem>()
        var cursor: Cursor? = null
        val db = equalizerDao.helper.readableDatabase
        equalizerDao.database = db
        try {
            cursor = db.rawQuery("SELECT * FROM TABLE_MAME", null)
            if (cursor != null) {
                if (cursor.count > 0) {
                    // index counts every row read, skipped ones included, so rows 0 to 9 are
                    // passed over. With 13 rows, rows 10 to 12 are read, and a Custom row among
                    // them is dropped.
                    var index = 0
                    while (cursor.moveToNext()) {
                        if (index > 9) {
                            val name = cursor.getString(cursor.getColumnIndex("CL_NAME"))
                            if (name == "Custom") {
                                index++
                                continue
                            }
                            // Columns CL_SLIDER0 to CL_SLIDER4 fill the five gains in order; the
                            // local names run one number higher.
                            val slider1 = cursor.getInt(cursor.getColumnIndex("CL_SLIDER0"))
                            val slider2 = cursor.getInt(cursor.getColumnIndex("CL_SLIDER1"))
                            val slider3 = cursor.getInt(cursor.getColumnIndex("CL_SLIDER2"))
                            val slider4 = cursor.getInt(cursor.getColumnIndex("CL_SLIDER3"))
                            val slider5 = cursor.getInt(cursor.getColumnIndex("CL_SLIDER4"))
                            customPresets.add(PresetEqualizerItem(
                                name,
                                slider1,
                                slider2,
                                slider3,
                                slider4,
                                slider5
                            ))
                        }
                        index++
                    }
                }
                cursor.close()
                equalizerDao.helper.close()
            }
        } finally {
            // Closes the cursor even if reading throws.
            cursor?.close()
        }
        return customPresets
    }

    /**
     * The YouTube bottom player shows only when the service exists and reports isInBackground;
     * then the player view is attached to it and it is handed to the service.
     */
    override fun updateBottomPlayer() {
        initYoutubeBottomPlayer()
        if (youtubeService != null && youtubeService!!.isInBackground) {
            youtubeBottomPlayer?.visibility = View.VISIBLE
            youtubeBottomPlayer?.frameVideo?.let { attachYoutubePlayerView(it) }
            youtubeBottomPlayer?.let { youtubeService?.setBottomPlayerView(it) }
        } else {
            youtubeBottomPlayer?.visibility = View.GONE
        }
    }

    /**
     * Hands the music bottom player to the service and has it refresh.
     */
    override fun attachMusicService() {
        musicService?.setBottomPlayerView(musicBottomPlayer)
        musicService?.updateBottomPlayer()
    }

    /**
     * Same for the video service and its bottom player.
     */
    override fun attachVideoService() {
        videoService?.setBottomPlayer(videoBottomPlayer)
        videoService?.updateBottomPlayer()
    }

    // Maps a slider position (0..3000) to a gain centred on 1500.
    private fun progressToGain(progress: Int): Int {
        return when {
            progress == -1500 -> {
                -1500
            }
            // Above 1500 the result equals progress - 1500: 2000 gives 3000 - 2000 = 1000, then
            // 1500 - 1000 = 500. Below 1500, a position of 500 gives -1000, and exactly 1500 gives
            // 0.
            progress > 1500 -> {
                val result = 3000 - progress
                1500 - result
            }
            progress < 1500 -> {
                progress - 1500
            }
            else -> {
                0
            }
        }
    }

    /**
     * Works the other way from progressToGain: a gain of 500 gives position 2000, -1000 gives 500,
     * and 0 gives the centre, 1500.
     */
    private fun gainToProgress(gain: Int): Int {
        if (gain != 0) {
            return 1500 + gain
        }
        return 1500
    }

    /**
     * The two knobs are not included; onCreate and the switch handler enable them separately.
     */
    private fun setControlsEnabled(status: Boolean) {
        findViewById<SeekBarEqualizer>(R.id.slider1).setEnable(status)
        findViewById<SeekBarEqualizer>(R.id.slider2).setEnable(status)
        findViewById<SeekBarEqualizer>(R.id.slider3).setEnable(status)
        findViewById<SeekBarEqualizer>(R.id.slider4).setEnable(status)
        findViewById<SeekBarEqualizer>(R.id.slider5).setEnable(status)
        findViewById<Spinner>(R.id.spinner).setEnabled(status)
        findViewById<TextView>(R.id.btn_save_preset).setEnabled(status)
    }
}
