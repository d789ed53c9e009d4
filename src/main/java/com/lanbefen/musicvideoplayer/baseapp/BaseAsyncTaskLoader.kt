package com.lanbefen.musicvideoplayer.baseapp

import android.content.Context

import androidx.loader.content.AsyncTaskLoader

/**
 * A null context throws NullPointerException here despite the nullable parameter type.
 */
abstract class BaseAsyncTaskLoader<D>(context: Context?) : AsyncTaskLoader<D>(context!!) {
    protected var data: D? = null
    override fun i(data: D) {
    }

    override fun a(data: D) {
        this.data = data
        if (this.c) super.a(data)
    }

    override fun d() {
        b()
        if (data != null) {
            data = null
        }
    }
}
