package com.selnebex.SMSAddict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.selnebex.SMSAddict.activities.EmailLoginActivity;
import com.selnebex.SMSAddict.activities.ProfileActivity;
import com.selnebex.SMSAddict.fragment.LoginFragment;
import com.selnebex.SMSAddict.fragment.ProfileFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-in and the profile screen (ProfileActivity, LoginFragment, EmailLoginActivity, ProfileFragment). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Rule
    public ServerRule server = new ServerRule();

    static Object shown(ProfileActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frgmCont);
    }

    static TextView text(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    @Test
    public void signInByEmail() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertTrue(shown(profile) instanceof LoginFragment);
        profile.findViewById(R.id.rlLogInEmail).performClick();
        Intent started = shadowOf(profile).getNextStartedActivityForResult().intent;
        EmailLoginActivity email = Robolectric.buildActivity(EmailLoginActivity.class, started).setup().get();

        ((EditText) email.findViewById(R.id.email)).setText("ana@mail.example");
        ((EditText) email.findViewById(R.id.password)).setText("wrong1");
        email.findViewById(R.id.sign_in_button).performClick();
        ServerRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("", GlobalVariables.getUserId(email));

        ((EditText) email.findViewById(R.id.password)).setText("secret1");
        email.findViewById(R.id.sign_in_button).performClick();
        ServerRule.waitFor(email::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(email).getResultCode());
        assertEquals("1", GlobalVariables.getUserId(email));
        assertEquals("tok-ana", GlobalVariables.getToken(email));

        shadowOf(profile).receiveResult(started, Activity.RESULT_OK, null);
        ServerRule.waitFor(() -> shown(profile) instanceof ProfileFragment
                && "Ana".equals(text(profile, R.id.tvUserName).getText().toString()));
        assertEquals("Texts all day", text(profile, R.id.tvStatus).getText().toString());
    }
}
