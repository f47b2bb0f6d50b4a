/*
 * Base screen that other screens build on: on creation it registers with Google Cloud Messaging
 * and a push receiver, starts the ad SDK, and tints the navigation bar. Once a subclass has set
 * its layout it must call initBaseViews, which wires a right-side drawer holding a command bar: a
 * spinner chooses the command type, an autocomplete field offers past entries for that type from
 * the database, and a chevron icon or the keyboard Go action submits. performCommand saves the
 * entry to history, then opens a profile, image or text screen, or posts free text to the server
 * and shows the reply in a dialog. The receiver registered in onCreate is removed in onDestroy.
 */
package com.selnebex.SMSAddict.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.appodeal.ads.Appodeal;
import com.google.android.gcm.GCMRegistrar;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.selnebex.SMSAddict.GlobalVariables;
import com.selnebex.SMSAddict.R;
import com.selnebex.SMSAddict.ServerUtilities;
import com.selnebex.SMSAddict.adapters.CommandsSpinnerAdapter;
import com.selnebex.SMSAddict.db.DBHelperFactory;
import com.selnebex.SMSAddict.entities.SearchHistory;
import com.selnebex.SMSAddict.entities.json.DefaultResponse;
import com.selnebex.SMSAddict.managers.AdsManager;
import com.selnebex.SMSAddict.network.API;
import com.selnebex.SMSAddict.network.listeners.DefaultResponseListener;
import com.selnebex.SMSAddict.network.requests.CommandRequest;
import com.selnebex.SMSAddict.view.DynamicWidthSpinner;
import com.selnebex.SMSAddict.view.InstantAutoComplete;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Subclasses get the push registration, ad setup and banner display automatically, but the drawer
 * methods depend on initBaseViews having run first.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * When a subclass assigns this before onResume, the banner is shown inside it; while it stays
     * null the ad manager's default placement is used.
     */
    protected FrameLayout adsLayout;

    protected DrawerLayout drawerLayout;
    protected LinearLayout llDrawerContent;
    protected InstantAutoComplete etIdCommand;
    protected DynamicWidthSpinner spCommand;
    protected ImageView ivSearchCommand;
    /**
     * The adapter is built over the history list, and updateSearchHistory refills the list through
     * the adapter rather than directly.
     */
    private ArrayAdapter<String> commandsHistoryAdapter;
    private List<String> history = new ArrayList<>();


    /**
     * Used only for the re-registration with the app server, when GCM already has an id but the
     * server does not.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;
    /**
     * Starts empty and is overwritten with the id stored by GCMRegistrar, or by AsyncRegister on a
     * background thread.
     */
    String regId = "";
    private boolean registeredOnServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver registered here is unregistered in onDestroy, so the two must stay paired.
        googleCloudMessageVerification();
        initAppodeal();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.primary_dark));
        }
    }

    /**
     * Must run after setContentView with a layout that contains all five ids; any missing view is
     * null and the first listener call on it throws.
     */
    public void initBaseViews() {
        spCommand = (DynamicWidthSpinner) findViewById(R.id.spCommand);
        etIdCommand = (InstantAutoComplete) findViewById(R.id.etIdCommand);
        ivSearchCommand = (ImageView) findViewById(R.id.ivSearchCommand);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        llDrawerContent = (LinearLayout) findViewById(R.id.navigation);
        // A tap on the drawer's own background closes the right-hand drawer.
        llDrawerContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        // Locked closed stops the user from swiping the drawer open; updateCommandBarState can
        // change this later.
        if (GlobalVariables.isCommandsEnabled(this)) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }


        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Focusing the field and forcing the soft keyboard open lets the user type at
                // once; onDrawerClosed hides it again.
                etIdCommand.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                hideKeyboard();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // The text before the first space, such as "@:" from "@: " plus the description, becomes
        // the history key for that command type.
        final String userNoDesc = "@: " + getString(R.string.command_user_no_desc);
        final String imgIdDesc = "!: " + getString(R.string.command_img_desc);
        final String textIdDesc = "#: " + getString(R.string.command_text_id_desc);
        final String moreDesc = getString(R.string.more_command_desc);

        // Parallel arrays: spinner position 0 to 3 picks both the command and its sample hint, and
        // position 3 is the free-text command with no hint.
        final String[] commands = {userNoDesc, imgIdDesc, textIdDesc, moreDesc};
        final String[] hints = {"640", "1234", "12345", ""};

        CommandsSpinnerAdapter adapter = new CommandsSpinnerAdapter(BaseActivity.this, android.R.layout.simple_spinner_item, commands);
        spCommand.setAdapter(adapter);

        spCommand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reloads the suggestions for the newly chosen prefix and clears the old input,
                // since an entry for one command type means nothing for another.
                updateSearchHistory();
                etIdCommand.setText("");
                etIdCommand.setHint(hints[position]);

                // The three id commands get a numeric keypad; only the free-text command accepts
                // letters.
                if (position != 3)
                    etIdCommand.setInputType(InputType.TYPE_CLASS_NUMBER);
                else
                    etIdCommand.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ivSearchCommand.setImageDrawable(new IconDrawable(this, Iconify.IconValue.fa_chevron_right).colorRes(R.color.search_text));
        ivSearchCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performCommand(userNoDesc, imgIdDesc, textIdDesc, moreDesc);
            }
        });

        // The adapter must exist before updateSearchHistory runs, because that method clears and
        // fills it.
        commandsHistoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, history);
        updateSearchHistory();
        etIdCommand.setAdapter(commandsHistoryAdapter);

        etIdCommand.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action submits; returning false for any other action leaves it to
                // the default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    performCommand(userNoDesc, imgIdDesc, textIdDesc, moreDesc);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The four descriptions are passed in so the selected spinner text can be matched by string
     * equality to decide what to do.
     */
    private void performCommand(String userNoDesc, String imgIdDesc, String textIdDesc, String moreDesc) {
        // Empty input shows a warning and stops before anything is stored or sent.
        if (TextUtils.isEmpty(etIdCommand.getText())) {
            Toast.makeText(BaseActivity.this, getString(R.string.empty_field_warning), Toast.LENGTH_LONG).show();
            return;
        }

        final String commandData = etIdCommand.getText().toString();
        hideKeyboard();

        String command = spCommand.getSelectedItem().toString();

        // The entry is saved under the selected prefix, e.g. "640" under "@:"; a database error is
        // only printed, so navigation still goes ahead.
        try {
            String commandPrefix = command.split(" ")[0];
            DBHelperFactory.getHelper().getSearchHistoryDBManager().createOrUpdate(etIdCommand.getText().toString(), commandPrefix);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reloads suggestions so the entry just saved appears in the dropdown.
        updateSearchHistory();

        // The profile screen receives the value under "userNo"; the image and text screens below
        // receive it under "id", always as the raw string typed.
        if (command.equals(userNoDesc)) {
            Intent i = new Intent(BaseActivity.this, ProfileActivity.class);
            i.putExtra("userNo", commandData);
            startActivity(i);
        }
        if (command.equals(imgIdDesc)) {
            Intent i = new Intent(BaseActivity.this, ImageActivity.class);
            i.putExtra("id", commandData);
            startActivity(i);
        }
        if (command.equals(textIdDesc)) {
            Intent i = new Intent(BaseActivity.this, SMSActivity.class);
            i.putExtra("id", commandData);
            startActivity(i);
        }
        // The free-text command opens no screen; the text goes to the server instead.
        if (command.equals(moreDesc)) {
            sendCommand(commandData);
        }
    }

    /**
     * Pulls all stored entries for the selected command's prefix and replaces the dropdown
     * contents; if the query throws, the previous suggestions stay.
     */
    private void updateSearchHistory() {
        try {
            String command = spCommand.getSelectedItem().toString().split(" ")[0];
            List<SearchHistory> historyList = DBHelperFactory.getHelper().getSearchHistoryDBManager().getAll(command);
            commandsHistoryAdapter.clear();
            for (SearchHistory searchHistory : historyList) {
                commandsHistoryAdapter.add(searchHistory.getSearchRequest());
            }
            commandsHistoryAdapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the banner on every resume, in adsLayout when a subclass has set it.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("SEARCH", "onResume");
        if (adsLayout != null)
            AdsManager.getInstance().show(this, Appodeal.BANNER_VIEW, adsLayout);
        else
            AdsManager.getInstance().show(this, Appodeal.BANNER_VIEW);
        GlobalVariables.checkFsTrigger(BaseActivity.this);
    }

    /**
     * The same numeric ad-type value is passed to setAutoCache, initialize and cache, so those ads
     * are loaded by the explicit cache call rather than automatically.
     */
    private void initAppodeal() {
        Appodeal.disableNetwork(this, "cheetah");
        Appodeal.disableNetwork(this, "adcolony");
        Appodeal.disableLocationPermissionCheck();
        Appodeal.setAutoCache(519, false);
        Appodeal.initialize(this,
                "YOUR_APPODEAL_APP_KEY",
                519);
        Appodeal.cache(this, 519);
    }

    /**
     * The font is applied after the title is set, because applyFontForToolbarTitle finds the title
     * view by matching its text; it needs a support action bar set on this screen.
     */
    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
        applyFontForToolbarTitle(this);
    }

    /**
     * Scans the toolbar's children for the first TextView whose text equals the toolbar title and
     * gives only that one the bold typeface; it needs a view with id toolbar in the given
     * activity.
     */
    public void applyFontForToolbarTitle(Activity context){
        Toolbar toolbar = (Toolbar)context.findViewById(R.id.toolbar);
        for(int i = 0; i < toolbar.getChildCount(); i++){
            View view = toolbar.getChildAt(i);
            if(view instanceof TextView){
                TextView tv = (TextView) view;
                if(tv.getText().equals(toolbar.getTitle())){
                    tv.setTypeface(GlobalVariables.getSignikaBoldTypeface(BaseActivity.this));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            // The toolbar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Google Cloud Messaging. Registering Android with GCM and getting device ID
     * from google cloud
     */
    protected void googleCloudMessageVerification() {
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(this);

        // Make sure the manifest was properly set.
        GCMRegistrar.checkManifest(this);

        // Listens for the display-message broadcast; registering again in each onCreate is
        // balanced by the unregister in onDestroy, since unregistering a receiver that was never
        // registered throws.
        registerReceiver(mHandleMessageReceiver, new IntentFilter(
                "com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));

        // Get GCM registration id
        regId = GCMRegistrar.getRegistrationId(this);

        // An empty id means the device has no GCM registration yet; otherwise only the app server
        // registration may still be missing.
        Log.d("GCM ID", "id=" + regId);
        // Check if regid already presents
        if (regId.equals("")) {
            // Registration is not present, register now with GCM
            new AsyncRegister().execute();

        } else {
            // Device is already registered on GCM
            System.out.println("URL : 2");
            // GCMRegistrar keeps a flag recording whether the server registration succeeded; when
            // set, nothing more is done.
            if (GCMRegistrar.isRegisteredOnServer(this)) {
                // Skips registration.

                System.out.println("URL : 3");
            } else {
                // Try to register again, but not in the UI thread.
                final Context context = this;
                // The server call is a network request, so it runs in doInBackground rather than
                // on the UI thread.
                mRegisterTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        boolean registered = ServerUtilities.register(context,
                                regId);
                        // The outcome is only stored in registeredOnServer; onPostExecute does not
                        // read it.
                        registeredOnServer = registered;

                        return null;
                    }

                    protected void onPostExecute(Void result) {
                        System.out.println("URL : Register");
                    }

                };
                // The three nulls fill the Void varargs parameter of execute.
                mRegisterTask.execute(null, null, null);
            }
        }

    }

    /**
     * Receiving push messages
     * */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        // Push broadcasts are only logged; nothing on screen changes.
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without extras or without a "message" entry logs "null".
            Log.i("Broadcast Receive : ", String.valueOf(intent
                    .getStringExtra("message")));
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call made in onCreate via googleCloudMessageVerification.
        unregisterReceiver(mHandleMessageReceiver);
    }

    /**
     * Uses the decor view's window token, so the keyboard is hidden no matter which view holds
     * focus.
     */
    public void hideKeyboard() {
        if (getWindow() != null && getWindow().getDecorView() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    public void showCommandBar() {
        // Requires initBaseViews to have set drawerLayout.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Uses the same two lock modes as initBaseViews, so subclasses can enable or disable the
     * command bar at runtime.
     */
    public void updateCommandBarState(boolean enabled) {
        if (enabled)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        else
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Background asynchronous task for GCM registration
     * */
    private class AsyncRegister extends AsyncTask<Void, Void, Void> {
        boolean registered;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Any exception is caught and ignored, leaving regId as it was.
            try {
                GCMRegistrar.register(BaseActivity.this, "YOUR_GCM_SENDER_ID");
                regId = GCMRegistrar.getRegistrationId(BaseActivity.this);
                System.out.println("URL : " + regId);
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Builds the request body from the shared basic parameters, then adds the typed text as
     * actionString; a basic parameter of that name would be replaced.
     */
    private void sendCommand(String actionString) {
        Map<String, String> params = new HashMap<String, String>();
        for (NameValuePair param : GlobalVariables.getBasicParams(this)) {
            params.put(param.getName(), param.getValue());
        }
        params.put("actionString", actionString);

        // On success a dialog is shown only for a non-null response, with title and message each
        // set only when non-empty; the OK button has an empty handler, so it only closes the
        // dialog.
        CommandRequest request = new CommandRequest<>(params, DefaultResponse.class, new DefaultResponseListener<DefaultResponse>(this){
            @Override
            public void onResponse(DefaultResponse response) {
                if (response != null) {
                    AlertDialog ad = new AlertDialog.Builder(BaseActivity.this).create();
                    if (! TextUtils.isEmpty(response.getAlertTitle()))
                        ad.setTitle(response.getAlertTitle());
                    if (! TextUtils.isEmpty(response.getAlertMessage()))
                        ad.setMessage(response.getAlertMessage());
                    ad.setButton(DialogInterface.BUTTON_POSITIVE, BaseActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    ad.show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or server error gives the same short error toast.
                Toast.makeText(BaseActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });
        // The request goes on the shared request queue from API, which performs it asynchronously
        // and calls one of the listeners above.
        API.getInstance(this).addToRequestQueue(request);
    }

}
