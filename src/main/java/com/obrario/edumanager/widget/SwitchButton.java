/*
 * Two-state toggle built from two stacked image children, one for the on drawable and one for the
 * off drawable, both read from the switchButton styleable. Clicks and the public reset and switch
 * methods set the status, then updateSwitchBtnView either swaps visibility at once or slides the
 * outgoing image aside, and finally the listener hears the new state. The isAnimate flag is set
 * when a slide starts and cleared in onAnimationEnd; while it is set, every state-changing call
 * returns without effect. The slide distance comes from the size recorded in onLayout.
 */
package com.obrario.edumanager.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.obrario.edumanager.R;

public class SwitchButton extends FrameLayout implements View.OnClickListener, Animator.AnimatorListener {
    enum Status {
        ON,
        OFF
    }
    /**
     * Told after every accepted state change; the current status picks which method runs, even
     * when the status did not actually change.
     */
    public interface SwitchButtonListener {
        void switchButtonSwitchOn(SwitchButton switchButton);

        void switchButtonSwitchOff(SwitchButton switchButton);
    }

    private View offImageView, onImageView;
    private int width, height;
    private Status status = Status.OFF;
    private boolean animate = true;
    private Context context;
    private SwitchButtonListener listener;
    private int duration = 200;
    /**
     * True from the start of a slide until onAnimationEnd, and blocks new state changes meanwhile.
     */
    private boolean isAnimate = false;

    public SwitchButton(Context context) {
        super(context);
        init(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.switchButton);
        // Styleable index 1 holds the off drawable and index 0 the on drawable.
        Drawable offImageDrawble = typedArray.getDrawable(1);
        Drawable onImageDrawable = typedArray.getDrawable(0);

        // Without both drawables no children are added and clicks are not handled.
        if (offImageDrawble == null || onImageDrawable == null) {
            return;
        }

        this.context = context;
        setBackgroundColor(android.graphics.Color.TRANSPARENT);
        setOnClickListener(this);

        onImageView = new ImageView(context);
        onImageView.setBackgroundDrawable(onImageDrawable);
        this.addView(onImageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The on image starts hidden because status starts OFF; the off image, added last, sits on
        // top.
        onImageView.setVisibility(INVISIBLE);

        offImageView = new ImageView(context);
        offImageView.setBackgroundDrawable(offImageDrawble);
        this.addView(offImageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Kept for the slide distance width - height, so a 120x60 switch slides 60 pixels.
        width = this.getWidth();
        height = this.getHeight();
    }

    private Rect sRect;
    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        if (sRect == null) {
            // Bounds are taken on the first draw only and reused on every later draw.
            sRect = canvas.getClipBounds();
        }
        // Radius is half the height, so a 60-pixel-tall area gets 30-pixel rounded ends, a pill
        // shape when it is wider than tall.
        int radius = sRect.height() / 2;
        path.addRoundRect(new RectF(sRect), radius, radius, Path.Direction.CW);
        canvas.clipPath(path);
    }

    public void setOnSwitchListener(SwitchButtonListener listener) {
        this.listener = listener;
    }

    public boolean isOFF() {
        return status == Status.OFF;
    }

    public boolean isON() {
        return status == Status.ON;
    }

    public boolean isAnimate() {
        return animate;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public void resetOFF(boolean animate) {
        if (isAnimate) {return;}

        // Notifies the listener even if the switch was already off.
        status = Status.OFF;
        updateSwitchBtnView(animate);
        notifySwitchListener();
    }

    public void resetON(boolean animate) {
        if (isAnimate) {return;}

        status = Status.ON;
        updateSwitchBtnView(animate);
        notifySwitchListener();
    }

    public void switchBtn(boolean animate) {
        if (isAnimate) {return;}

        if (status == Status.OFF) {
            status = Status.ON;
        } else {
            status = Status.OFF;
        }
        updateSwitchBtnView(animate);
        notifySwitchListener();
    }

    @Override
    public void onClick(View v) {
        // Uses the animate field set by setAnimate rather than a per-call choice.
        if (isAnimate) {return;}

        if (status == Status.OFF) {
            status = Status.ON;
            updateSwitchBtnView(animate);
        } else {
            status = Status.OFF;
            updateSwitchBtnView(animate);
        }
        notifySwitchListener();
    }

    private void notifySwitchListener() {
        if (listener != null) {
            if (status == Status.OFF) {
                listener.switchButtonSwitchOff(this);
            } else {
                listener.switchButtonSwitchOn(this);
            }
        }
    }

    private void updateSwitchBtnView(boolean animate) {
        // Clears any offset left from an earlier slide before choosing the new display.
        offImageView.setX(0);
        onImageView.setX(0);

        // Both images stay visible during the slide, so the one underneath is revealed as the
        // front one moves away.
        if (animate && !isAnimate) {
            isAnimate = true;
            offImageView.setVisibility(VISIBLE);
            onImageView.setVisibility(VISIBLE);
            if (status == Status.OFF) {
                onImageView.bringToFront();
                // Turning off: the on image moves right by width - height, uncovering the off
                // image behind it.
                ObjectAnimator animator = ObjectAnimator.ofFloat(onImageView, "x", 0, width - height);
                animator.setDuration(duration);
                animator.addListener(this);
                animator.start();
            } else {
                offImageView.bringToFront();
                // Turning on: the off image moves left by the same distance, uncovering the on
                // image.
                ObjectAnimator animator = ObjectAnimator.ofFloat(offImageView, "x", 0, -(width - height));
                animator.setDuration(duration);
                animator.addListener(this);
                animator.start();
            }
        } else {
            // Without animation, only the image for the current status is shown.
            if (status == Status.OFF) {
                offImageView.setVisibility(VISIBLE);
                onImageView.setVisibility(INVISIBLE);
            } else {
                offImageView.setVisibility(INVISIBLE);
                onImageView.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Hides the image that slid away and returns it to x = 0 so it is in place for the next
        // change.
        if (status == Status.OFF) {
            onImageView.setVisibility(INVISIBLE);
            onImageView.setX(0);
        } else {
            offImageView.setVisibility(INVISIBLE);
            offImageView.setX(0);
        }
        isAnimate = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
