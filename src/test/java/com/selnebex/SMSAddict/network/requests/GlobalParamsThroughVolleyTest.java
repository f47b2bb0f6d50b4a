/*
 * Sends a GetGlobalParamsRequest for a signed-in user through the app's real request queue to the
 * server that ServerRule provides. It then checks the badge count and ads flag in the entity the
 * listener receives.
 */
package com.selnebex.SMSAddict.network.requests;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.selnebex.SMSAddict.AppTestRunner;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.ServerRule;
import com.selnebex.SMSAddict.entities.json.GlobalParamsResult;
import com.selnebex.SMSAddict.network.API;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** A request class sent through the app's Volley queue to the server stand-in, its entity read back. */
@RunWith(AppTestRunner.class)
public class GlobalParamsThroughVolleyTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void theSignedInUsersBadgesAndTheAdsFlagComeBack() {
        Context context = RuntimeEnvironment.getApplication();
        GlobalVariables.setUserData(1L, "ana@mail.example", "tok-ana", context);
        Map<String, String> params = GlobalVariables.getBasicParamsMap(context);
        // secBack, the time since the last params update, is added on top of the basic parameters
        // map built for the signed-in user.
        params.put("secBack", String.valueOf(GlobalVariables.getTimeFromParamsUpdate(context)));
        // A one-element array lets the lambda hand the result out; the error listener throws, so
        // any request failure fails the test.
        final GlobalParamsResult[] result = new GlobalParamsResult[1];
        API.getInstance(context).addToRequestQueue(new GetGlobalParamsRequest<>(params, GlobalParamsResult.class,
                response -> result[0] = response, error -> { throw new AssertionError(error); }));
        // Delivery is asynchronous, so the test polls until the success listener has stored the
        // result.
        ServerRule.waitFor(() -> result[0] != null);
        // These are the values the server returns for user 1.
        assertEquals(2, result[0].getBadges().getNotifications());
        assertEquals(0, result[0].getGlobalParams().getAdsEnabling());
    }
}
