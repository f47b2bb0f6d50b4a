package com.selnebex.SMSAddict;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import com.selnebex.SMSAddict.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Job 24: on a fresh install the banner stays hidden until the server's global params say ads are
 * on (tempPur 0); AdsManager stores that flag and shows the banner.
 */
@RunWith(AppTestRunner.class)
public class AdsTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void serverFlagSwitchesTheBannerOn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View banner = activity.findViewById(R.id.appodealBannerView);
        ServerRule.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(0, activity.getSharedPreferences("myPref", Context.MODE_PRIVATE).getInt("tempPur", -1));
    }
}
