/*
 * Draws five stars as ten-point paths and fills as many as the rounded rating. Touches become
 * whole-star ratings clamped to 0..5. Touch input and the AnimationBuilder's value animator both
 * go through setRating, which redraws and tells the listener whether the change came from the
 * user.
 */
package galsavio.funny_photo_editor;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A row of five stars: the user taps or drags to rate; the exit page's hint animates it. */
public class SimpleRatingBar extends View {

    public interface OnRatingBarChangeListener {
        void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser);
    }

    private static final int STARS = 5;
    private final Paint filled = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint empty = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float rating;
    private OnRatingBarChangeListener listener;

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        filled.setColor(Color.rgb(255, 193, 7));
        empty.setColor(Color.LTGRAY);
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    public void setRating(float rating) {
        setRating(rating, false);
    }

    private void setRating(float value, boolean fromUser) {
        // The clamp keeps drags outside the view and overshooting interpolators within 0..5. The
        // listener hears every change, and programmatic ones carry fromUser false.
        rating = Math.max(0, Math.min(STARS, value));
        invalidate();
        if (listener != null) {
            listener.onRatingChanged(this, rating, fromUser);
        }
    }

    public AnimationBuilder getAnimationBuilder() {
        return new AnimationBuilder();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
            // The touched fifth of the width, rounded up, becomes the rating: width 500 and x 230
            // give 2.3, so 3 stars. A drag left of the view goes negative and clamps to 0.
            // Returning true on down keeps the move and up events coming.
            setRating((float) Math.ceil(event.getX() * STARS / Math.max(1, getWidth())), true);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 40dp per star, five wide and one high, unless the parent's spec overrides it.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * STARS, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) STARS;
        float r = Math.min(cell, getHeight()) / 2f * 0.9f;
        for (int i = 0; i < STARS; i++) {
            star.reset();
            for (int p = 0; p < 10; p++) {
                // Ten vertices 36 degrees apart, starting straight up at -90 degrees, alternate
                // between radius r and 0.45r to make a five-pointed star.
                double a = Math.PI / 5 * p - Math.PI / 2;
                float len = p % 2 == 0 ? r : r * 0.45f;
                float x = cell * i + cell / 2 + (float) Math.cos(a) * len;
                float y = getHeight() / 2f + (float) Math.sin(a) * len;
                if (p == 0) star.moveTo(x, y); else star.lineTo(x, y);
            }
            star.close();
            // Stars fill by the rounded rating, so 2.4 shows two and 2.5 shows three; part stars
            // are never drawn.
            canvas.drawPath(star, i < Math.round(rating) ? filled : empty);
        }
    }

    /** Animates the rating from 0 to a target, as the rate dialog's hint does. */
    public class AnimationBuilder {
        private final ValueAnimator animator = ValueAnimator.ofFloat(0f, STARS);

        /** Sets how often the animation repeats. */
        public AnimationBuilder i(int repeatCount) {
            animator.setRepeatCount(repeatCount);
            return this;
        }

        public AnimationBuilder setInterpolator(TimeInterpolator interpolator) {
            animator.setInterpolator(interpolator);
            return this;
        }

        public AnimationBuilder setRatingTarget(float target) {
            animator.setFloatValues(0f, target);
            return this;
        }

        public void start() {
            animator.setDuration(1000);
            // Each animated value goes through setRating without the user flag, so the listener
            // sees every step from 0 to the target over one second.
            animator.addUpdateListener(a -> setRating((Float) a.getAnimatedValue()));
            animator.start();
        }
    }
}
