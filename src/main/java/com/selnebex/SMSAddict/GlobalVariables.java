/*
 * Static helpers that keep the app's settings and signed-in session in one SharedPreferences file,
 * and build the fields sent with each request. Every setter opens an editor and calls commit, so
 * the value is on disk before the call returns. Every getter falls back to a fixed default when
 * its key was never written. The session setters feed getBasicParams, which adds the user id and
 * token only while a non-empty id is stored, so signing out also drops them from later requests.
 * checkFsTrigger keeps its screen counter in the same file, and the four typefaces are loaded on
 * first use and cached in static fields.
 */
package com.selnebex.SMSAddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;

import com.selnebex.SMSAddict.managers.AdsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * App-wide settings and session. Everything that is stored lives in the SharedPreferences file
 * "myPref", the file AdsManager, LoadingIndicatorManager and AboutCustom use too.
 */
public class GlobalVariables {

    /**
     * Every key below is read and written through getPref with this name, so changing it would
     * leave all stored values behind in a file nothing reads.
     */
    private static final String PREF = "myPref";

    /**
     * Comments asked for per page.
     */
    public static final int COMMENTS_ROWS = 20;

    /**
     * Read once when the class loads and sent as OSver by getBasicParams.
     */
    public static String OSversion = Build.VERSION.RELEASE;

    /**
     * Id carried by the last push message.
     */
    public static String MSG_ID = "";

    /**
     * Screens between two full-screen ads when the server has not sent fullScreenAdFreq.
     */
    private static final int DEFAULT_FULL_SCREEN_AD_FREQ = 10;

    /**
     * The full-screen ad type; AdsManager never hides this type.
     */
    private static final int FULL_SCREEN_AD = 3;

    /**
     * Returned by getTextTerms until server terms are stored, and again after setTextTerms is
     * given null or empty.
     */
    private static final String DEFAULT_TEXT_TERMS = "Upload only texts that you may share: nothing "
            + "copied without permission, nothing that insults or harms anyone, no personal data "
            + "and no spam. Texts that break these rules are removed.";

    /**
     * Created on first use by the synchronized getters below and kept for the life of the process,
     * so each font asset is read only the first time it is asked for.
     */
    private static Typeface latoTypeface;
    private static Typeface latoBoldTypeface;
    private static Typeface signikaTypeface;
    private static Typeface signikaBoldTypeface;

    /**
     * MODE_PRIVATE keeps the file to this app; the platform hands back the same instance for the
     * same name, so a commit here is seen by every later read in the process.
     */
    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    // ---- session ----

    /**
     * A negative id signs the user out.
     */
    public static void setUserData(long userId, String email, String token, Context context) {
        // Example: -1 stores "" as the id, which getUserId reports as signed out; 0 and above are
        // stored as their decimal text, so 42 becomes "42".
        setUserData(userId < 0 ? "" : String.valueOf(userId), email, token, context);
    }

    /**
     * A null or empty id signs the user out.
     */
    public static void setUserData(String userId, String email, String token, Context context) {
        // Nulls become "" so the getters, which also default to "", never return null; because
        // commit is synchronous, a getBasicParams call right after already carries the new
        // session.
        getPref(context).edit()
                .putString("userId", userId == null ? "" : userId)
                .putString("email", email == null ? "" : email)
                .putString("token", token == null ? "" : token)
                .commit();
    }

    /**
     * @return the signed-in user's number, "" when signed out.
     */
    public static String getUserId(Context context) {
        return getPref(context).getString("userId", "");
    }

    public static String getEmail(Context context) {
        return getPref(context).getString("email", "");
    }

    public static String getToken(Context context) {
        return getPref(context).getString("token", "");
    }

    public static void setPassword(String password, Context context) {
        getPref(context).edit().putString("password", password == null ? "" : password).commit();
    }

    public static String getPassword(Context context) {
        return getPref(context).getString("password", "");
    }

    /**
     * The rule the sign-in screens tell the user: 5 to 15 letters or digits, nothing else.
     */
    public static boolean isPasswordValid(String password) {
        // matches needs the whole string to fit, so "abc12" passes while "abc1" (four characters)
        // and "abc_12" (underscore) fail; null returns false rather than throwing.
        return password != null && password.matches("[a-zA-Z0-9]{5,15}");
    }

    public static void setUserPic(String url, Context context) {
        getPref(context).edit().putString("userPic", url == null ? "" : url).commit();
    }

    public static String getUserPic(Context context) {
        return getPref(context).getString("userPic", "");
    }

    public static void setUsersIcons(List<String> urls, Context context) {
        // The URLs are joined with newlines, the separator getUsersIcons splits on; an empty list
        // stores "", which reads back as no icons.
        getPref(context).edit().putString("usersIcons", TextUtils.join("\n", urls)).commit();
    }

    public static List<String> getUsersIcons(Context context) {
        String icons = getPref(context).getString("usersIcons", "");
        // Without this check, splitting "" would give a list holding one empty string instead of
        // an empty list.
        if (TextUtils.isEmpty(icons)) {
            return new ArrayList<>();
        }
        // Copied into an ArrayList because Arrays.asList is fixed-size, so callers can add or
        // remove entries.
        return new ArrayList<>(Arrays.asList(icons.split("\n")));
    }

    public static void setIsEmailRegisteredOnServer(boolean registered, Context context) {
        getPref(context).edit().putBoolean("emailRegisteredOnServer", registered).commit();
    }

    // ---- request params ----

    public static String VersionName(Context context) {
        // The package's own info is read on each call; when it cannot be found getPackageInfo
        // gives null, which turns into "" here and 0 in BuildCode.
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int BuildCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAndroidID(Context context) {
        // ANDROID_ID can come back null; mapping it to "" keeps devID present in every request.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The fields every request sends: OS (2 is Android), app version and build, OS version, device
     * id, and the signed-in user's id and token when there is one.
     */
    public static List<NameValuePair> getBasicParams(Context context) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("OS", "2"));
        params.add(new BasicNameValuePair("version", VersionName(context)));
        params.add(new BasicNameValuePair("build", String.valueOf(BuildCode(context))));
        params.add(new BasicNameValuePair("OSver", OSversion));
        params.add(new BasicNameValuePair("devID", getAndroidID(context)));
        // The user fields are added only when an id is stored, so a signed-out request has five
        // fields and a signed-in one has seven; the token is sent even if it is "".
        String userId = getUserId(context);
        if (!TextUtils.isEmpty(userId)) {
            params.add(new BasicNameValuePair("userID", userId));
            params.add(new BasicNameValuePair("loginToken", getToken(context)));
        }
        return params;
    }

    public static Map<String, String> getBasicParamsMap(Context context) {
        Map<String, String> map = new HashMap<>();
        // The names in the list are all different, so no entry overwrites another and the map
        // holds the same five or seven fields, without their order.
        for (NameValuePair pair : getBasicParams(context)) {
            map.put(pair.getName(), pair.getValue());
        }
        return map;
    }

    public static void setUpdateTime(long timeMillis, Context context) {
        getPref(context).edit().putLong("paramsUpdateTime", timeMillis).commit();
    }

    /**
     * @return seconds since the time stored by setUpdateTime.
     */
    public static long getTimeFromParamsUpdate(Context context) {
        // With no stored time the default 0 makes the result the seconds since the epoch, a very
        // large number. Example: stored 1,000,000 ms and now 1,090,500 ms gives 90, as integer
        // division drops the 500 ms.
        long updateTime = getPref(context).getLong("paramsUpdateTime", 0);
        return (System.currentTimeMillis() - updateTime) / 1000;
    }

    // ---- content settings ----

    public static void setHideMatureContent(boolean hide, Context context) {
        getPref(context).edit().putBoolean("adultHide", hide).commit();
    }

    public static boolean isHideMatureContent(Context context) {
        // Mature content is shown until this flag is set true.
        return getPref(context).getBoolean("adultHide", false);
    }

    /**
     * Stores the language ids, comma-joined.
     */
    public static void setLanguages(List<?> languages, Context context) {
        // TextUtils.join uses each element's toString, so the ids 3 and 7 are stored as "3,7"; an
        // empty list stores "".
        getPref(context).edit().putString("languages", TextUtils.join(",", languages)).commit();
    }

    public static List<Long> getLanguages(Context context) {
        List<Long> languages = new ArrayList<>();
        // Splitting "" gives one empty piece, which the check skips, so nothing stored yields an
        // empty list; spaces around an id are trimmed, but a piece that is not a whole number
        // throws NumberFormatException.
        for (String id : getPref(context).getString("languages", "").split(",")) {
            if (!TextUtils.isEmpty(id.trim())) {
                languages.add(Long.parseLong(id.trim()));
            }
        }
        return languages;
    }

    public static boolean isAddLink(Context context) {
        return getPref(context).getBoolean("addLink", true);
    }

    public static boolean isCommandsEnabled(Context context) {
        return getPref(context).getBoolean("commandsEnabled", true);
    }

    public static void setCommandsEnabled(boolean enabled, Context context) {
        getPref(context).edit().putBoolean("commandsEnabled", enabled).commit();
    }

    public static boolean isShowForced(Context context) {
        return getPref(context).getBoolean("showForced", false);
    }

    public static void setShowForced(boolean show, Context context) {
        getPref(context).edit().putBoolean("showForced", show).commit();
    }

    public static String getTextTerms(Context context) {
        return getPref(context).getString("textTerms", DEFAULT_TEXT_TERMS);
    }

    /**
     * Stores the server's text upload terms; null or empty keeps the default terms.
     */
    public static void setTextTerms(String terms, Context context) {
        // Removing the key, rather than storing "", is what lets getTextTerms fall back to the
        // default terms again.
        if (TextUtils.isEmpty(terms)) {
            getPref(context).edit().remove("textTerms").commit();
        } else {
            getPref(context).edit().putString("textTerms", terms).commit();
        }
    }

    public static boolean isShowTextTerms(Context context) {
        // Both terms flags default to true, so the terms are shown until a caller stores false.
        return getPref(context).getBoolean("showTextTerms", true);
    }

    public static void setShowTextTerms(boolean show, Context context) {
        getPref(context).edit().putBoolean("showTextTerms", show).commit();
    }

    public static boolean isShowImageTerms(Context context) {
        return getPref(context).getBoolean("showImageTerms", true);
    }

    public static void setShowImageTerms(boolean show, Context context) {
        getPref(context).edit().putBoolean("showImageTerms", show).commit();
    }

    // ---- screens and tabs ----

    /**
     * 1 is the texts tab, 2 the images tab.
     */
    public static int getDefaultStartTab(Context context) {
        return getPref(context).getInt("defaultStartTab", 1);
    }

    public static void setDefaultStartTab(int tab, Context context) {
        getPref(context).edit().putInt("defaultStartTab", tab).commit();
    }

    public static int getPrevTextTab(Context context) {
        // Reads the same prevTextTab key that setTextTab writes; 0 until a tab is saved.
        return getPref(context).getInt("prevTextTab", 0);
    }

    public static void setTextTab(int tab, Context context) {
        getPref(context).edit().putInt("prevTextTab", tab).commit();
    }

    public static boolean isShowTextFeed(Context context) {
        return getPref(context).getBoolean("showTextFeed", true);
    }

    public static void setShowTextFeed(boolean show, Context context) {
        getPref(context).edit().putBoolean("showTextFeed", show).commit();
    }

    public static boolean isShowQueue(Context context) {
        return getPref(context).getBoolean("showQueue", false);
    }

    public static void setShowQueue(boolean show, Context context) {
        getPref(context).edit().putBoolean("showQueue", show).commit();
    }

    public static boolean isNeedUpdateMainActivity(Context context) {
        return getPref(context).getBoolean("mainActivityUpdate", false);
    }

    public static void setMainActivityUpdate(boolean update, Context context) {
        getPref(context).edit().putBoolean("mainActivityUpdate", update).commit();
    }

    public static boolean isFavImagesTagsViewed(Context context) {
        return getPref(context).getBoolean("favImagesTagsViewed", false);
    }

    public static void setFavImagesTagsViewed(boolean viewed, Context context) {
        getPref(context).edit().putBoolean("favImagesTagsViewed", viewed).commit();
    }

    public static void setFavTextTagsViewed(boolean viewed, Context context) {
        getPref(context).edit().putBoolean("favTextTagsViewed", viewed).commit();
    }

    // ---- badges ----

    public static int getNotificsBadgeNum(Context context) {
        // Each badge count has its own key and reads 0 until it is set.
        return getPref(context).getInt("notificsBadge", 0);
    }

    public static void setNotificsBadgeNum(int num, Context context) {
        getPref(context).edit().putInt("notificsBadge", num).commit();
    }

    public static int getNewsBadgeNum(Context context) {
        return getPref(context).getInt("newsBadge", 0);
    }

    public static void setNewsBadgeNum(int num, Context context) {
        getPref(context).edit().putInt("newsBadge", num).commit();
    }

    public static int getQueueBadgeNum(Context context) {
        return getPref(context).getInt("queueBadge", 0);
    }

    public static void setQueueBadgeNum(int num, Context context) {
        getPref(context).edit().putInt("queueBadge", num).commit();
    }

    public static int getQChatBadgeNum(Context context) {
        return getPref(context).getInt("qChatBadge", 0);
    }

    public static void setQChatBadgeNum(int num, Context context) {
        getPref(context).edit().putInt("qChatBadge", num).commit();
    }

    // ---- full-screen ads ----

    public static void setFullScreenAdFreq(int freq, Context context) {
        // A value of 0 or below is stored as given, but checkFsTrigger replaces it with the
        // default when it reads it.
        getPref(context).edit().putInt("fullScreenAdFreq", freq).commit();
    }

    /**
     * Counts the screens shown and shows the full-screen ad on every N-th one: N is the server's
     * fullScreenAdFreq when it has been stored, else a default. AdsManager keeps it off while ads
     * are disabled.
     */
    public static void checkFsTrigger(Activity activity) {
        // A null activity returns before the counter is read, so that call is not counted.
        if (activity == null) {
            return;
        }
        SharedPreferences pref = getPref(activity);
        // Example with freq 10: a stored counter of 0 to 8 becomes 1 to 9; when it reads 9, the
        // new value 10 reaches freq, the ad is shown and 0 is stored, so the ad comes on every
        // tenth call.
        int freq = pref.getInt("fullScreenAdFreq", DEFAULT_FULL_SCREEN_AD_FREQ);
        if (freq <= 0) {
            freq = DEFAULT_FULL_SCREEN_AD_FREQ;
        }
        int counter = pref.getInt("fsCounter", 0) + 1;
        // Using >= also resets a counter that is already past a newly lowered freq: stored 7 with
        // freq now 5 gives 8, so the ad shows on the next call.
        if (counter >= freq) {
            counter = 0;
            AdsManager.getInstance().show(activity, FULL_SCREEN_AD);
        }
        // Written in both branches after any ad call, so the count carries over between screens
        // and app restarts.
        pref.edit().putInt("fsCounter", counter).commit();
    }

    // ---- ui ----

    public static int getValueDP(int dp, Context context) {
        // Example: 16 dp at density 2.0 gives 32 px; the cast truncates, so 1 dp at density 1.5
        // gives 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * synchronized on the class, so two threads cannot both see null and load the font twice; the
     * other three getters work the same way, each with its own asset path.
     */
    public static synchronized Typeface getLatoTypeface(Context context) {
        if (latoTypeface == null) {
            latoTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/LatoRegular.ttf");
        }
        return latoTypeface;
    }

    public static synchronized Typeface getLatoBoldTypeface(Context context) {
        if (latoBoldTypeface == null) {
            latoBoldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bold.ttf");
        }
        return latoBoldTypeface;
    }

    public static synchronized Typeface getSignikaTypeface(Context context) {
        if (signikaTypeface == null) {
            signikaTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Signika-Regular.ttf");
        }
        return signikaTypeface;
    }

    public static synchronized Typeface getSignikaBoldTypeface(Context context) {
        if (signikaBoldTypeface == null) {
            signikaBoldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Signika-Bold.ttf");
        }
        return signikaBoldTypeface;
    }

    public static void showErrorPopup(String title, String message, Context context) {
        // The context has to be able to show a window, such as an activity; the single OK button
        // only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
