/*
 * Checks two GlobalVariables helpers against a Robolectric application context: how stored sign-in
 * data shapes the basic request parameter map, and the password format rule. The first test is one
 * chain over shared state, so each step depends on the ones before it: anonymous map, sign-in,
 * sign-out, then a string-id sign-in cleared with nulls.
 */
package com.selnebex.SMSAddict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(AppTestRunner.class)
public class GlobalVariablesTest {

    @Test
    public void signInAddsTheUserToTheBasicParamsAndSignOutRemovesHim() {
        Context context = RuntimeEnvironment.getApplication();

        // Before any setUserData call, the map holds the OS code "2" and the app version, but no
        // user keys.
        Map<String, String> anonymous = GlobalVariables.getBasicParamsMap(context);
        assertEquals("2", anonymous.get("OS"));
        assertEquals(GlobalVariables.VersionName(context), anonymous.get("version"));
        assertFalse(anonymous.containsKey("userID"));
        assertFalse(anonymous.containsKey("loginToken"));

        GlobalVariables.setUserData(42L, "me@example.org", "tok", context);
        assertEquals("42", GlobalVariables.getUserId(context));
        Map<String, String> signedIn = GlobalVariables.getBasicParamsMap(context);
        assertEquals("42", signedIn.get("userID"));
        assertEquals("tok", signedIn.get("loginToken"));

        // ProfileFragment's sign-out
        GlobalVariables.setUserData(-1L, "", "", context);
        assertEquals("", GlobalVariables.getUserId(context));
        assertFalse(GlobalVariables.getBasicParamsMap(context).containsKey("userID"));

        // setUserData also takes a String id here, not only the long used above. Clearing with all
        // nulls must read back as empty strings, not null.
        GlobalVariables.setUserData("7", "x@example.org", "t", context);
        GlobalVariables.setUserData(null, null, null, context);
        assertEquals("", GlobalVariables.getUserId(context));
        assertEquals("", GlobalVariables.getToken(context));
    }

    @Test
    public void passwordIsFiveToFifteenLettersOrDigits() {
        // These cases pin both length bounds: 5 and 15 characters pass, 4 and 16 fail. A space, an
        // underscore or null also fail.
        assertTrue(GlobalVariables.isPasswordValid("abc12"));
        assertTrue(GlobalVariables.isPasswordValid("ABCdef123456789"));
        assertFalse(GlobalVariables.isPasswordValid("abc1"));
        assertFalse(GlobalVariables.isPasswordValid("abcdef1234567890"));
        assertFalse(GlobalVariables.isPasswordValid("abc 12"));
        assertFalse(GlobalVariables.isPasswordValid("abc_12"));
        assertFalse(GlobalVariables.isPasswordValid(null));
    }
}
