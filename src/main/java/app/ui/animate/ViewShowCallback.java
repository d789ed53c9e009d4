/*
 * YoYo animation callback that sets the TemplateSmallView given at construction to VISIBLE each
 * time it is called, so the view appears at the point in the animation where this callback is
 * registered.
 */
package app.ui.animate;

import android.animation.Animator;
import android.view.View;

import com.daimajia.androidanimations.library.YoYo;
import com.lanbefen.customnativeads.TemplateSmallView;

public final class ViewShowCallback implements YoYo.AnimatorCallback {

    public final TemplateSmallView templateView;

    public ViewShowCallback(TemplateSmallView templateSmallView) {
        this.templateView = templateSmallView;
    }

    @Override // com.daimajia.androidanimations.library.YoYo.AnimatorCallback
    public final void call(Animator animator) {
        // The animator argument is ignored.
        this.templateView.setVisibility(View.VISIBLE);
    }
}
