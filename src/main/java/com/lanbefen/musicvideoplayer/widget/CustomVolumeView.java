package com.lanbefen.musicvideoplayer.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.lanbefen.musicvideoplayer.R;

/**
 * Vertical level bar with a rounded track, a filled bar that grows upward, and an icon at the
 * bottom that can tilt with the level.
 */
public class CustomVolumeView extends View {
    public Paint iconPaint;
    public Paint progressPaint;
    public Paint trackPaint;
    public int margin = 25;
    public int progressRadius = 12;
    public int trackInset = 12;
    public int viewHeight = 0;
    public int viewWidth = 0;
    public int spacing = 8;
    public float progress = 0;
    public float max = 0;
    public float travelRange = 0;
    public Bitmap icon = null;
    public float rotationAngle = 0f;
    public boolean rotating = true;
    public RectF progressRect;
    public RectF trackRect;
    public Matrix iconMatrix = new Matrix();

    public CustomVolumeView(Context context, AttributeSet attr) {
        super(context, attr);
        TypedArray ta = getContext().obtainStyledAttributes(attr, R.styleable.VolumeView, 0, 0);
        // Attribute 1 is the icon resource and attribute 0 the rotate flag. A missing flag reads
        // as false, which overrides the field's initial true.
        int resourceId = ta.getResourceId(1, -1);
        if (resourceId != -1) {
            icon = BitmapFactory.decodeResource(getResources(), resourceId);
        }
        rotating = ta.getBoolean(0, false);
        initDrawing();
    }

    public final void initDrawing() {
        trackPaint = new Paint();
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(Color.BLACK);
        trackPaint.setAntiAlias(true);
        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(Color.parseColor("#03A9F4"));
        progressPaint.setAntiAlias(true);
        iconPaint = new Paint();
        iconPaint.setStyle(Paint.Style.FILL);
        iconPaint.setAntiAlias(true);
        // This fallback keeps icon non-null, which onSizeChanged, onDraw and setProgress rely on.
        if (this.icon == null) {
            this.icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_brightness);
        }
        // the icon sits centred at the bottom of the view
        float iconX = (((float) viewWidth) / 2.0f) - (((float) this.icon.getWidth()) / 2.0f);
        float iconY = (float) (this.viewHeight - this.icon.getHeight());
        this.iconMatrix.setTranslate(iconX, iconY - ((float) this.margin));
        this.progress = 0f;
        this.trackRect = new RectF((float) this.trackInset, (float) this.trackInset, (float) (this.viewWidth - this.trackInset), (float) (this.viewHeight - this.trackInset));
        int height = this.viewHeight;
        // Top and bottom come out equal, the empty bar of level 0; onLayout then lays the current
        // level out again. For example, height 500 and icon 60 give travelRange 374, with top and
        // bottom both at 407.
        this.progressRect = new RectF(((float) this.margin) + ((float) this.spacing), ((float) height) - (((float) height) - ((this.travelRange + ((float) this.margin)) + ((float) this.spacing))), (float) ((this.viewWidth - this.margin) - this.spacing), (((float) (this.viewHeight - this.margin)) - ((float) this.spacing)) - ((float) this.icon.getHeight()));
    }

    public void animateVisibility(boolean show, long duration) {
        if (show) {
            animate().setInterpolator(new FastOutSlowInInterpolator()).alpha(1.0f).setDuration(duration).setStartDelay(0).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationStart(Animator animator) {
                    // Set at start so the fade-in can be seen.
                    CustomVolumeView.this.setVisibility(View.VISIBLE);
                    super.onAnimationStart(animator);
                }
            }).start();
            return;
        }
        animate().setInterpolator(new FastOutSlowInInterpolator()).alpha(0.0f).setDuration(duration).setStartDelay(0).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animator) {
                // Hidden after the fade but still takes layout space.
                CustomVolumeView.this.setVisibility(View.INVISIBLE);
            }
        }).start();
    }

    public float getMax() {
        return this.max;
    }

    public float getProgress() {
        return this.progress;
    }

    @Override
    @SuppressLint({"DrawAllocation"})
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(this.trackRect, (float) this.margin, (float) this.margin, this.trackPaint);
        canvas.drawRoundRect(this.progressRect, (float) this.progressRadius, (float) this.progressRadius, this.progressPaint);
        // The tilt goes on a copy, so iconMatrix keeps only the translation and every draw shows
        // the icon turned by rotationAngle once.
        Matrix drawMatrix = new Matrix(this.iconMatrix);
        if (this.rotating) {
            // rotate around the centre of the icon
            drawMatrix.postRotate(this.rotationAngle, ((float) this.viewWidth) / 2.0f, ((float) this.viewHeight) - (((float) this.icon.getHeight()) / 2.0f) - ((float) this.margin));
        }
        canvas.drawBitmap(this.icon, drawMatrix, this.iconPaint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rebuilds the geometry from the size stored by onSizeChanged, which runs before layout,
        // and keeps the level that was set.
        float level = this.progress;
        initDrawing();
        setProgress(level);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.viewHeight = height;
        this.viewWidth = width;
        // Vertical travel equals height minus margin and spacing at both ends minus the icon
        // height, e.g. 500 - 2*33 - 60 = 374.
        this.travelRange = (float) ((height - ((this.margin + this.spacing) * 2)) - this.icon.getHeight());
    }

    public void setBitmapIcon(int resourceId) {
        this.icon = BitmapFactory.decodeResource(getResources(), resourceId);
        // Only re-centres the icon. travelRange and progressRect keep the old icon height until
        // the next size change and layout.
        float iconX = (((float) this.viewWidth) / 2.0f) - (((float) this.icon.getWidth()) / 2.0f);
        float iconY = (float) (this.viewHeight - this.icon.getHeight());
        this.iconMatrix.setTranslate(iconX, iconY - ((float) this.margin));
        invalidate();
    }

    public void setMax(float max) {
        this.max = max;
    }

    /**
     * max must be set to a non-zero value first. With max 0 the ratio is infinite or NaN, and
     * every call is dropped.
     */
    public void setProgress(float progress) {
        float range = this.travelRange;
        // top edge of the filled bar; only applied while it stays inside the track
        float barTop = ((range - ((progress / this.max) * range)) + ((float) this.margin)) + ((float) this.spacing);
        // Both bounds are inclusive, so progress of exactly 0 or exactly max shows an empty or full
        // bar. For example, travelRange 374, max 100 and progress 50 give barTop
        // 374 - 187 + 33 = 220.
        if (barTop >= ((float) (this.margin + this.spacing)) && barTop <= ((float) ((this.viewHeight - this.margin) - this.spacing)) - ((float) this.icon.getHeight())) {
            this.progress = progress;
            // Tilt grows linearly with the level, up to 5 degrees at max.
            this.rotationAngle = (progress / this.max) * 5.0f;
            this.progressRect = new RectF(((float) this.margin) + ((float) this.spacing), barTop, (float) ((this.viewWidth - this.margin) - this.spacing), (((float) (this.viewHeight - this.margin)) - ((float) this.spacing)) - ((float) this.icon.getHeight()));
            invalidate();
        }
    }

    public void setRotate(boolean rotate) {
        this.rotating = rotate;
        invalidate();
    }
}
