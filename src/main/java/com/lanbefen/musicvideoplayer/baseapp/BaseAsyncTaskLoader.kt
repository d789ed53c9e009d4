/*
 * Caches the latest result for AsyncTaskLoader subclasses: deliverResult stores it and forwards it
 * only while the loader is started, and onReset stops loading and drops it.
 */
package com.lanbefen.musicvideoplayer.baseapp

import android.content.Context

import androidx.loader.content.AsyncTaskLoader

/**
 * context!! throws if a null context is passed.
 */
abstract class BaseAsyncTaskLoader<D>(context: Context?) : AsyncTaskLoader<D>(context!!) {
    protected var data: D? = null
    override fun onCanceled(data: D?) {
    }

    override fun deliverResult(data: D?) {
        this.data = data
        if (isStarted) super.deliverResult(data)
    }

    override fun onReset() {
        onStopLoading()
        if (data != null) {
            data = null
        }
    }
}
