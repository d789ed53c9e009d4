/*
 * One settings row: a label and an optional resource id, which may be null.
 */
package com.lanbefen.musicvideoplayer.models;

public class SettingItem {
    public String settingName;
    public Integer resourceId;

    public SettingItem(String settingName, Integer resourceId) {
        this.settingName = settingName;
        this.resourceId = resourceId;
    }
}
