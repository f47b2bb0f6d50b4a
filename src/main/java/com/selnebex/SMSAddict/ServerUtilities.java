package com.selnebex.SMSAddict;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Tells the app server about the device's push id. Runs the network call on the calling thread,
 * so callers stay off the UI thread.
 */
public final class ServerUtilities {

    private static final String TAG = "ServerUtilities";

    private static final String REGISTER_URL = "http://push-host.example/Android/regPush.php";
    private static final String UNREGISTER_URL = "http://push-host.example/Android/unregPush.php";

    private static final int TIMEOUT_MS = 30000;

    private ServerUtilities() {
    }

    /**
     * Sends the push id to the app server, with the same fields AsyncRegisterOnServer sends, and
     * marks the device registered on the server when the server answers success 1.
     *
     * @return whether the server took the registration.
     */
    public static boolean register(Context context, String regId) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("devToken", regId);
        params.put("iOS", String.valueOf(Build.VERSION.SDK_INT));
        params.put("appVer", GlobalVariables.VersionName(context));
        params.put("locale", Locale.getDefault().getDisplayLanguage());
        boolean registered = post(REGISTER_URL, params);
        if (registered) {
            GCMRegistrar.setRegisteredOnServer(context, true);
        }
        return registered;
    }

    /**
     * Tells the app server the push id is gone. The device counts as unregistered on the server
     * whatever the answer, as the id is no longer valid.
     */
    public static void unregister(Context context, String regId) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("devToken", regId);
        post(UNREGISTER_URL, params);
        GCMRegistrar.setRegisteredOnServer(context, false);
    }

    /**
     * Posts the form and reads the answer's &lt;success&gt; element.
     *
     * @return true when the answer says success 1.
     */
    private static boolean post(String endpoint, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
            byte[] bytes = body.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.i(TAG, endpoint + " answered " + status);
                return false;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                answer.write(buffer, 0, read);
            }
            in.close();
            return "1".equals(readSuccess(answer.toString("UTF-8")));
        } catch (Exception e) {
            Log.i(TAG, endpoint + " failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readSuccess(String xml) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "success".equalsIgnoreCase(parser.getName())) {
                return parser.nextText().trim();
            }
        }
        return null;
    }
}
