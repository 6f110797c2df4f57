/*
 * Registers this device with a push server and keeps its server-side subscriptions in step with
 * the user's notification preferences. updateEvents is the entry point: it reuses a
 * server-assigned id cached in the default shared preferences under "PushId", or requests one
 * through getPushDID and caches it. It then either subscribes to two events with registerPushD or
 * deletes both subscriptions with unregister. The id lives in the static pushdid field, which
 * registerPushD reads, so updateEvents must set it before that call. Caught request failures are
 * logged, not rethrown, so callers get no error signal.
 */
package com.calterel.android.calterel.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class  ServerUtilities {
    private static String pushdid = null;
    private static SharedPreferences prefs;

    public static void updateEvents(Context ctx, String token) {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // An empty or absent "PushId" means no id is cached yet; only a non-null server answer is
        // stored, so a failed request is simply retried on the next call.
        if (prefs.getString("PushId", "").equals(""))
        {
            pushdid = getPushDID(ctx, token);
            if (pushdid != null)
                prefs.edit().putString("PushId", pushdid).commit();
        }
        else pushdid = prefs.getString("PushId", "");
        
        // The literal string "null" is rejected as well, because getPushDID builds the id with
        // toString() on the JSON value, and a JSON null turns into "null".
        if (pushdid != null && !pushdid.equals("null")) {
        	// The subscription body maps both event names to empty strings, so the server receives
        	// a JSON object with the keys "generale" and "generale-android".
        	JSONObject events = new JSONObject();
	        try {
				events.put("generale", "");
				events.put("generale-android", "");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
	        // Both preferences default to true, so a device whose settings were never changed
	        // subscribes; turning off either one removes both subscriptions.
	        if (prefs.getBoolean("NotificationEnabled", true) && prefs.getBoolean("MeteoNewsNotification", true))
	        	registerPushD(ctx, token, events);
	        else {
	        	ServerUtilities.unregister(ctx, pushdid, "generale");
	        	ServerUtilities.unregister(ctx, pushdid, "generale-android");
	        } 
        }
    }
    
    /**
     * Posts proto=gcm and the token as a form to /subscribers, reads the whole response body as
     * ISO-8859-1 text and returns the "id" field of the JSON object in it. Any exception,
     * including a non-JSON body or a missing "id", is logged and yields null.
     */
    private static String getPushDID(Context ctx, String token)
    {
        InputStream is = null;
        String result = null;
        String pushID = null;
        try
        {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(CommonUtilities.SERVER_URL + "/subscribers");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("proto", "gcm"));
                nameValuePairs.add(new BasicNameValuePair("token", token));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
                //convert response to string
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                // readLine strips line terminators, so each line is rejoined with "\n"; the JSON
                // parser ignores that extra whitespace.
                while ((line = reader.readLine()) != null)
                        sb.append(line + "\n");
                is.close();
                result=sb.toString();
            JSONObject jsonRootObject = new JSONObject(result);
            pushID = jsonRootObject.get("id").toString();
        }
        catch(Exception e)
        {
                Log.e("log_tag", "Error in http connection "+e.toString());
        }
        
        return pushID;
    }
    
    /**
     * Sends the event object as a JSON body to the subscriptions path of the id held in the static
     * pushdid, not a parameter, so updateEvents must have set it first. The response is not read,
     * and the returned value is just that same id.
     */
    private static String registerPushD(Context ctx, String token, JSONObject event)
    {
        try
        {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(CommonUtilities.SERVER_URL + "/subscriber/" + pushdid + "/subscriptions");
                StringEntity se = new StringEntity(event.toString());
                httppost.setEntity(se);
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                
                Log.d("METEOGCM","Registering event: " + CommonUtilities.SERVER_URL + "/subscriber/" + pushdid + "/subscriptions");
                
                httpclient.execute(httppost);
        }
        catch(Exception e)
        {
                Log.e("log_tag", "Error in http connection "+e.toString());
        }
        
        return pushdid;
    }
    
    
    /**
     * Unregister this account/device pair within the server.
     */
    private static void unregister(final Context context, final String regId, final String event) {
        Log.d(CommonUtilities.TAG, "unregistering device (regId = " + regId + ")");
	        try
	        {
	                HttpClient httpclient = new DefaultHttpClient();
	                // Sends one DELETE per event name to /subscriber/{id}/subscriptions/{event};
	                // the response status is not checked.
	                HttpDelete httpdelete = new HttpDelete(CommonUtilities.SERVER_URL + "/subscriber/" + regId + "/subscriptions/" + event);
	                Log.d("METEOGCM","UNRegistering event: " + CommonUtilities.SERVER_URL + "/subscriber/" + regId + "/subscriptions/" + event);
	                httpclient.execute(httpdelete);
	        }
	        catch(IOException e)
	        {
	                Log.e("log_tag", "Error in http connection "+e.getMessage());
	        }
    }
}
