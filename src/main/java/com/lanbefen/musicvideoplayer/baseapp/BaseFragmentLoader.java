/*
 * Extends BaseFragment with a map of views keyed by integer, kept in insertion order and emptied
 * once the base class has torn down the fragment's view.
 */
package com.lanbefen.musicvideoplayer.baseapp;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseFragmentLoader extends BaseFragment {
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }
}
