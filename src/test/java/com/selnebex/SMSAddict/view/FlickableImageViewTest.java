/*
 * Checks that FlickableImageView reports a finished flick only after a long downward drag. The
 * view is laid out at 1000 by 1600 px. A 200 px drag must leave the listener uncalled and the
 * view's translation back at 0. A 600 px drag must call onFinishFlick exactly once.
 */
package com.selnebex.SMSAddict.view;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selnebex.SMSAddict.AppTestRunner;
import com.selnebex.SMSAddict.view.flickableimage.FlickableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class FlickableImageViewTest {

    @Test
    public void closesOnALongDownwardDragButNotOnAShortOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlickableImageView image = new FlickableImageView(activity);
        // A one-element array lets the anonymous listener count calls that the test can read.
        final int[] finished = {0};
        image.setOnFlickListener(new FlickableImageView.OnFlickableImageViewFlickListener() {
            @Override
            public void onStartFlick() {
            }

            @Override
            public void onFinishFlick() {
                finished[0]++;
            }
        });
        activity.setContentView(image);
        image.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 1000, 1600);

        drag(image, 200);
        assertEquals(0, finished[0]);
        assertEquals(0f, image.getTranslationY(), 0.1f);

        drag(image, 600);
        assertEquals(1, finished[0]);
    }

    /** A slow drag straight down by dy pixels, released in place. */
    private static void drag(View view, int dy) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at (500, 400). Ten moves, 100 ms apart, each add dy/10, so for dy 200
        // they reach 20, 40, and so on up to 200. The release comes 1200 ms after the start.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 400, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 500, 400 + dy * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 500, 400 + dy, 0));
        // Advancing the main looper by one second lets any return or close animation run before
        // the asserts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
