/*
 * Registers a device token with a push server in the background and reacts to the server's XML
 * reply on the UI thread. doInBackground builds an HTTP POST with the token, the Android SDK
 * level, the app version and the display language, sends it, and buffers the reply body into sb.
 * onPostExecute then pull-parses sb for success and message elements. The two phases share state
 * only through the instance fields, so the parse relies on doInBackground having filled sb. A
 * success of 0 broadcasts the server's message in an Intent, and a success of 1 records the
 * registration in GlobalVariables.
 */
package com.selnebex.SMSAddict;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AsyncRegisterOnServer extends AsyncTask<Void, Void, Void> {

	Context context;
	String devToken;
	
	public AsyncRegisterOnServer(Context ctxt,String deviceToken) {
	 this.context				= ctxt;
	 this.devToken				= deviceToken;
	}

	
	/**
	 * Starts as a one-element array, so it is not null even when reading the reply fails before
	 * the split.
	 */
	String[] mainSeparated 		= { "" };
	
	String response;
	/**
	 * Filled with the reply body in doInBackground, with a newline after each line; it stays null
	 * if the request or the read throws.
	 */
	StringBuilder sb			= null; 
	
	/**
	 * HTTP status code of the reply, or -1 when no status line could be read, for example when
	 * execute threw and response is still null.
	 */
	int errCode;
	String errMsg;
	InputStream in;
	
	
	@Override
	protected Void doInBackground(Void... unused) {

		HttpPost post = null;
		try {
			post = new HttpPost("http://push-host.example/Android/regPush.php?");
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpClient client = null;
		List<BasicNameValuePair> pairs = null;
		try {
			BasicHttpParams httpParams = new BasicHttpParams();
			int currentapiVersion = android.os.Build.VERSION.SDK_INT;
			// Only the connect timeout is set here, at 30000 ms; no read timeout is configured on
			// these params.
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);

			client = new DefaultHttpClient(httpParams);

			pairs = new ArrayList<BasicNameValuePair>();

			pairs.add(new BasicNameValuePair("devToken", devToken));
			// The parameter named iOS carries the Android SDK_INT value, for example "23" on API
			// level 23.
			pairs.add(new BasicNameValuePair("iOS", "" + currentapiVersion));
			pairs.add(new BasicNameValuePair("appVer", "" + GlobalVariables.VersionName(context)));
			pairs.add(new BasicNameValuePair("locale", ""+Locale.getDefault().getDisplayLanguage()));

		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(pairs));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// Execute the request
		HttpResponse response = null;

		try {

			response = client.execute(post);

		} catch (Exception ex) {
			 ex.printStackTrace();
		}
		try {
			// A null response from a failed execute lands in the catch below, which sets errCode
			// to -1.
			errCode = response.getStatusLine().getStatusCode();
			errMsg = response.getStatusLine().getReasonPhrase();

		} catch (Exception ex) {

			errCode = -1;
			 ex.printStackTrace();
		}

		// Listen for response.
		try {

			in = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in, "UTF-8"));
			sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			mainSeparated = sb.toString().split("---");

		} catch (Exception e) {
			 e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		
		
		try{
			
			// XML Parsing Starts from here :
			XmlPullParserFactory factory=XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp=factory.newPullParser();
			
			System.out.println("Response : "+sb.toString());
			
			xpp.setInput(new StringReader(sb.toString()));
			 
			int eventType=xpp.getEventType();
			
			ArrayList<HashMap<String,String>>xmlData = new ArrayList<HashMap<String, String>>();
			// One map is reused for both tags and added to xmlData once per tag, so xmlData.get(0)
			// holds both keys; for example, a success element of 1 and a message element of ok
			// give two list entries that point to the same map {success=1, message=ok}.
			HashMap<String,String> values = new HashMap<String, String>();
					
			while (eventType !=XmlPullParser.END_DOCUMENT) {
				
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					
					break;
					
				case XmlPullParser.START_TAG:
				
					if (xpp.getName().equalsIgnoreCase("success")) {
					
		                // nextText returns the element's text and leaves the parser on its
		                // END_TAG, so the next() at the loop's end continues after this element.
		                values.put("success",xpp.nextText());
		                
		                xmlData.add(values);
		                
					} else if (xpp.getName().equalsIgnoreCase("message")) {
					
	                values.put("message",xpp.nextText());
		                
		                xmlData.add(values);
		            }
					break;
							
				case XmlPullParser.END_TAG:
					
					System.out.println("END_TAG : "+xpp.getName());
						
					break;
				
				case XmlPullParser.TEXT:
					
					System.out.println("TEXT"+xpp.getText());
					
			}
			
		eventType = xpp.next();
			
		}
						
		// If the reply had neither tag, get(0) throws; if one tag is missing, its toString throws.
		// Either way the empty catch below skips the broadcast and the flag update.
		HashMap<String,String>result = xmlData.get(0);		
		String success = result.get("success").toString();
		String message = result.get("message").toString();
						
		System.out.println("success : "+success);
		System.out.println("message : "+message);
		
		
		// Only the values 0 and 1 lead to an action; any other success value leaves everything
		// unchanged.
		if (success.equalsIgnoreCase("0")) {
			
			
			System.out.println("success : "+"1"+success);
			System.out.println("message : "+"1"+message);
			
			Intent intent =	new Intent("MyCustomIntent");
			intent.putExtra("message", message);
			// setAction replaces the action given to the constructor, so receivers have to
			// register for this action string.
			intent.setAction("com.javacodegeeks.android.A_CUSTOM_INTENT");
			context.sendBroadcast(intent);
			
			
		}else if(success.equalsIgnoreCase("1")){
				
				// Records that the registration was accepted, through GlobalVariables and the
				// context.
				GlobalVariables.setIsEmailRegisteredOnServer(true,context);
		}
						

		} catch (Exception e) {
		}

		
		Log.i("AsyncRegister1", "AsyncRegister1 - post");
		super.onPostExecute(unused);
	}

	@Override
	protected void onPreExecute() {

		Log.i("AsyncRegister1", "AsyncRegister1 - Pre");

		super.onPreExecute();
	}

}
