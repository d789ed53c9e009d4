// Stand-in for the native-ad template view TemplateView of the app's customnativeads module (not in the sources); stays empty since no ad fills.
package com.lanbefen.customnativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {
    public TemplateView(Context context) {
        super(context);
    }

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The stand-in ads SDK never loads a native ad, so there is nothing to bind. */
    public void setNativeAd(NativeAd nativeAd) {
    }
}
