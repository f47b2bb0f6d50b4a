package com.selnebex.SMSAddict.animation.flip;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Card flips between the children of a ViewAnimator (e.g. a like button and its "liked" back).
 */
public class AnimationFactory {

    private static final long FLIP_DURATION = 500;

    public enum FlipDirection {
        // The front turns away to the right and the back comes in from the left.
        LEFT_RIGHT(90f);

        private final float degrees;

        FlipDirection(float degrees) {
            this.degrees = degrees;
        }
    }

    /**
     * Flips the shown child of viewAnimator over to the next one (the last child flips back to the
     * first): the shown child turns edge-on in the first half, the next one turns in from edge-on
     * in the second half.
     */
    public static void flipTransition(final ViewAnimator viewAnimator, FlipDirection dir) {
        if (viewAnimator.getChildCount() < 2) {
            return;
        }
        long half = FLIP_DURATION / 2;

        Animation out = new FlipAnimation(0f, dir.degrees);
        out.setDuration(half);
        out.setInterpolator(new AccelerateInterpolator());

        Animation in = new FlipAnimation(-dir.degrees, 0f);
        in.setDuration(half);
        in.setStartOffset(half);
        // Keeps the incoming child edge-on (unseen) until its half begins.
        in.setFillEnabled(true);
        in.setFillBefore(true);
        in.setInterpolator(new DecelerateInterpolator());

        viewAnimator.setOutAnimation(out);
        viewAnimator.setInAnimation(in);
        viewAnimator.setDisplayedChild((viewAnimator.getDisplayedChild() + 1) % viewAnimator.getChildCount());
    }

    /**
     * Turns a view about its vertical centre line, in perspective.
     */
    private static class FlipAnimation extends Animation {
        private final float fromDegrees;
        private final float toDegrees;
        private Camera camera;
        private float centerX;
        private float centerY;

        FlipAnimation(float fromDegrees, float toDegrees) {
            this.fromDegrees = fromDegrees;
            this.toDegrees = toDegrees;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            centerX = width / 2f;
            centerY = height / 2f;
            camera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
            Matrix matrix = t.getMatrix();
            camera.save();
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
