/*
 * Hosts either a profile or a login fragment in the frgmCont container. onCreate picks the profile
 * when a user id is stored or a user number comes through the launching link or the userNo extra,
 * and the login screen otherwise. userLoggedIn and userLoggedOut later swap the fragment and set
 * the main-activity update flag. Back presses go to a shown ProfileFragment first.
 */
package com.selnebex.SMSAddict.activities;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.fragment.LoginFragment;
import com.selnebex.SMSAddict.fragment.ProfileFragment;

public class ProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        adsLayout = (FrameLayout)findViewById(R.id.adsLayout);
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if(Build.VERSION.SDK_INT >= 21 ) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark));
        }
        Fragment fragment;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        String userNo = null;
        Uri data = getIntent().getData();
        if(data != null) {
            // The user number follows the "//" of the link
            String[] strings = data.toString().split("//");
            userNo = strings[1];
        }
        // The userNo extra is read only when the link supplied no number.
        if(userNo == null) {
            userNo = getIntent().getStringExtra("userNo");
        }

        // Even with no stored user id, a given user number is enough to open the profile fragment.
        if(!TextUtils.isEmpty(GlobalVariables.getUserId(this)) || !TextUtils.isEmpty(userNo)) {
            fragment = new ProfileFragment();
        } else {
            fragment = new LoginFragment();
        }
        // A recreated activity gets its fragment back from the saved state.
        if(savedInstanceState == null) {
            ft.add(R.id.frgmCont, fragment);
            ft.commit();
        }
        initBaseViews();
    }

    public void userLoggedIn() {
        Fragment fragment = new ProfileFragment();
        // The replace is skipped when the activity is finishing, yet the update flag below is
        // still set.
        if(!isFinishing()) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.frgmCont, fragment);
            ft.commit();
        }
        GlobalVariables.setMainActivityUpdate(true, this);
    }

    public void userLoggedOut() {
        Fragment fragment = new LoginFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frgmCont, fragment);
        ft.commit();
        GlobalVariables.setMainActivityUpdate(true, this);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.frgmCont);
        // A ProfileFragment whose onBackPressed returns true keeps the activity open; any other
        // fragment, or a false result, falls through to the default back handling.
        if(f instanceof ProfileFragment) {
            if(((ProfileFragment)f).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }
}
