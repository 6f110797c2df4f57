/*
 * Sends achievement requests for the authenticated local player to the arena REST service and
 * passes each outcome to one listener. loadAchievements and reportAchievement check authentication
 * through the core singleton, build a BDParams holding a "method" name and a nested "params" map,
 * and hand it to a worker thread that starts itself. Each worker Base64-encodes the JSON of the
 * nested map, posts it to the API URL plus the method name plus ".php", Base64-decodes the reply
 * and parses it as JSON. An "error_code" of 0 means success; any other code or exception becomes a
 * BDArenaError. Authentication failures are reported on the calling thread, while every other
 * callback runs on the worker thread. The useNotificationPanel flag is read only by the report
 * worker.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;

import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDHashing;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDArenaAchievements {
    /**
     * Receives every success and failure callback from both public calls and both workers; it is
     * set only in the constructor.
     */
    private BDArenaAchievementsListener listener = null;
    private static final String LOADACHIEVEMENTS = "load_achievements";
    /**
     * Typed as Object but holds a String, so the (String) cast in the report worker's run succeeds
     * when it builds the URL.
     */
    private static final Object REPORTACHIEVEMENT = "report_achievement";
    /**
     * When true, a report whose returned achievement is exactly 100 percent complete also shows a
     * notification through the core singleton.
     */
    private boolean useNotificationPanel = true;

    /**
     * Only the listener is stored; the context is not kept.
     */
    protected BDArenaAchievements(Context context, final BDArenaAchievementsListener listener) {
        this.listener = listener;
    }

    /**
     * The request body is Base64 text, not raw JSON: the JSON string is turned into bytes with the
     * platform default charset, and those bytes are encoded. JSONException comes from building the
     * JSON and UnsupportedEncodingException from the entity.
     */
    private StringEntity createEntity(BDParams data) throws JSONException, UnsupportedEncodingException
    {
        JSONObject json = data.getJSONObject();
        return new StringEntity( BDBase64.encodeBytes(json.toString().getBytes() ) );
    }

    /**
     * Reads the stream line by line and appends "\n" after each line, including the last, so "a"
     * followed by "b" gives "a\nb\n". A read error is printed and the text read so far is
     * returned. The stream is closed in every case.
     */
    private String stream2String(InputStream is)
    {
        BufferedReader bf = new BufferedReader( new InputStreamReader(is) );
        StringBuilder sb = new StringBuilder();
        String line;
        try
        {
            while((line = bf.readLine())!=null)
                sb.append(line+"\n");
        } catch( IOException ex ) {
            ex.printStackTrace();
        } finally {
            try {
                is.close();
            } catch( IOException ex ) {
                ex.printStackTrace();
            }
        }
        return sb.toString();
    }

    // Main functions

    public boolean isUseNotificationPanel() {
        return useNotificationPanel;
    }

    /**
     * Fails at once with code 504 when the player is not authenticated or has no access token;
     * that callback runs on the caller's thread before any request is made. Unlike a report, this
     * request carries no environment and no hash.
     */
    public void loadAchievements() {
        if( !BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() || BDArenaConnectorCore.getInstance().getAccessToken() == null) {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
            error.addParam("description", "Authentication required");
            this.listener.arenaAchievementsLoadAchievementsDidFailWithError(error);
            return;
        }

        // Build Params Data
        final BDParams params = new BDParams();
        {
            // The inner map becomes the request body. The outer map only carries "method", which
            // picks the endpoint, giving the API URL followed by "load_achievements.php".
            final BDParams prms = new BDParams();
            prms.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());
            prms.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
            prms.put("appKey", BDArenaConnectorCore.getInstance().getAppKey());
            prms.put("language", Locale.getDefault().getLanguage());

            params.put("method", BDArenaAchievements.LOADACHIEVEMENTS);
            params.put("params", prms);
        }
        // The thread starts inside its own constructor, so this returns at once and no reference
        // to the worker is kept.
        new PerformLoadAchievementInBackground(params);
    }

    /**
     * The percentage is sent as given, with no range check here. The authentication failure
     * callback includes the achievement id.
     */
    public void reportAchievement(int achievementID, float percentage) {
        if( !BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated() || BDArenaConnectorCore.getInstance().getAccessToken() == null ) {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
            error.addParam("description","Authentication required");
            this.listener.arenaAchievementsReportAchievementDidFailWithError(error, achievementID);
            return;
        }

        // Build Params Data
        final BDParams prms = new BDParams();
        prms.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());
        prms.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
        prms.put("appKey", BDArenaConnectorCore.getInstance().getAppKey());
        prms.put("achievementId", achievementID);
        prms.put("percentComplete", percentage);
        prms.put("language", Locale.getDefault().getLanguage());
        // The sandbox flag from BDArenaSettings picks which of the two environment strings is
        // sent.
        prms.put("environment", BDArenaSettings.isRunInSandbox() ? "sandbox" : "live");
        // The hash is computed from prms after every other field has been put, so it can read
        // them; a field added after this line is not available when the hash is made.
        prms.put("hash",BDHashing.hashForReportAchievement(prms));

        final BDParams params = new BDParams();
        params.put("method", BDArenaAchievements.REPORTACHIEVEMENT);
        params.put("params", prms);

        new PerformReportAchievementInBackground(params, achievementID);
    }

    public void setUseNotificationPanel(boolean useNotificationPanel) {
        this.useNotificationPanel = useNotificationPanel;
    }

    // Threads

    private class PerformLoadAchievementInBackground extends Thread {
        /**
         * Holds both the endpoint name under "method" and the body map under "params".
         */
        private BDParams params;

        /**
         * Calling start here launches run on a new thread as soon as the object is built.
         */
        public PerformLoadAchievementInBackground(BDParams params) {
            this.params = params;
            this.start();
        }

        /**
         * Errors fall into three layers. Transport and encoding failures take the outer catches, a
         * reply that is not JSON takes the middle catch, and a reply missing expected fields takes
         * the inner catch.
         */
        public void run() {
            try {
                // Build Entity (since we send JSON Code) and send
                StringEntity se = createEntity((BDParams)this.params.get("params"));
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // With a base URL B, a load request goes to B + "load_achievements.php". B must
                // end where the method name can follow.
                HttpPost post = new HttpPost(BDArenaSettings.getArenaRestApiURL()+(String)this.params.get("method")+".php");
                post.setEntity(se);

                // Get Response
                HttpResponse response = FirebasePerfHttpClient.execute(httpClient, post);
                // A response without a body is reported as code 500 "Internal Error".
                HttpEntity entity = response.getEntity();
                if (entity == null) { //No Entity?
                    BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
                    error.addParam("description", "Internal Error");
                    listener.arenaAchievementsLoadAchievementsDidFailWithError(error);
                    return;
                }

                // Decode Entity in base64
                final InputStream webIs = entity.getContent();
                final String s = stream2String(webIs);
                byte[] val64 = BDBase64.decode(s);
                // Decoding uses the platform default charset, which matches the getBytes() call
                // used when encoding the request.
                String jsonString = new String(val64);
                try {
                    JSONObject json = new JSONObject(jsonString);
                    try {
                        // A missing or non-integer "error_code" throws here and is reported by the
                        // inner catch as 500 "Internal Error".
                        switch (json.getInt("error_code")) {
                            case 0: {
                                // A missing array, or any element that is not an object or fails
                                // initWithParams, throws before the success callback. No partial
                                // list is ever delivered.
                                JSONArray jsonArray = json.getJSONArray("achievements");
                                List<BDArenaAchievementData> newAchievements = new ArrayList<BDArenaAchievementData>();
                                for (int i=0; i<jsonArray.length(); i++)
                                    newAchievements.add(BDArenaAchievementData.initWithParams(jsonArray.getJSONObject(i)));

                                listener.arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(newAchievements);
                            }
                            break;
                            default: {
                                String description;
                                // The server's own error code becomes the BDArenaError code; for
                                // example, code 7 with no "error_description" yields domain
                                // "ArenaErrorDomain", code 7, description "Undefined Error".
                                try {
                                    description = json.getString("error_description");
                                } catch (JSONException exc) {
                                    description = "Undefined Error";
                                }
                                if (description == null) description = "Undefined Error";
                                BDArenaError error = new BDArenaError("ArenaErrorDomain",json.getInt("error_code"));
                                error.addParam("description",description);
                                listener.arenaAchievementsLoadAchievementsDidFailWithError(error);
                            }
                        }
                    } catch (JSONException exc) {
                        // Reached when the reply parses as JSON but lacks the fields read above.
                        BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
                        error.addParam("description", "Internal Error");
                        listener.arenaAchievementsLoadAchievementsDidFailWithError(error);
                    }
                } catch (JSONException e) {
                    // Reached when the decoded text cannot be parsed as a JSON object at all.
                    BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
                    error.addParam("description", "JSONException");
                    listener.arenaAchievementsLoadAchievementsDidFailWithError(error);
                }
            } catch (UnsupportedEncodingException exc) {
                // For transport and encoding failures, the exception class name becomes the
                // domain, -1 the code, and the exception message the description.
                BDArenaError error = new BDArenaError("UnsupportedEncodingException", -1);
                error.addParam("description",exc.getMessage());
                listener.arenaAchievementsLoadAchievementsDidFailWithError(error);
            } catch (ClientProtocolException exc) {
                BDArenaError error = new BDArenaError("ClientProtocolException",-1);
                error.addParam("description",exc.getMessage());
                listener.arenaAchievementsLoadAchievementsDidFailWithError(error);
            } catch (IOException exc) {
                BDArenaError error = new BDArenaError("IOException",-1);
                error.addParam("description",exc.getMessage());
                listener.arenaAchievementsLoadAchievementsDidFailWithError(error);
            } catch (JSONException exc) {
                // Only createEntity can throw a JSONException this far out, because the parsing
                // below it has its own catches.
                BDArenaError error = new BDArenaError("JSONException",-1);
                error.addParam("description",exc.getMessage());
                listener.arenaAchievementsLoadAchievementsDidFailWithError(error);
            }
        }
    }

    /**
     * Same request and decoding flow as the load worker. It also keeps the achievement id so
     * failures can name it, and it may show a completion notification.
     */
    private class PerformReportAchievementInBackground extends Thread {
        private BDParams params;
        /**
         * Passed back with every failure so the listener can tell which report failed.
         */
        private int achievementID;

        public PerformReportAchievementInBackground( BDParams params, int achievementID ) {
            this.params = params;
            this.achievementID = achievementID;
            this.start();
        }

        public void run() {
            try {
                // Build Entity (since we send JSON Code) and send
                StringEntity se = createEntity((BDParams)this.params.get("params"));
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost post = new HttpPost(BDArenaSettings.getArenaRestApiURL()+(String)this.params.get("method")+".php");
                post.setEntity(se);

                // Get Message
                HttpResponse response = FirebasePerfHttpClient.execute(httpClient, post);
                HttpEntity entity = response.getEntity();
                if (entity == null)
                { //No Entity?
                    BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
                    error.addParam("description","Internal Error");
                    // Every failure here calls both listener overloads in turn, first without and
                    // then with the achievement id, so a listener gets two callbacks for one
                    // failure.
                    listener.arenaAchievementsReportAchievementDidFailWithError(error);
                    listener.arenaAchievementsReportAchievementDidFailWithError(error,achievementID);
                    return;
                }

                // Decode Entity in base64
                final InputStream webIs = entity.getContent();
                final String s = stream2String(webIs);
                byte[] val64 = BDBase64.decode(s);
                String jsonString = new String(val64);

                try {
                    JSONObject json = new JSONObject(jsonString);
                    try {
                        switch (json.getInt("error_code")) {
                            case 0: {
                                // The success reply must hold an "achievement" object; if it is
                                // missing, the inner catch reports 500 "Internal Error".
                                BDArenaAchievementData achievement = BDArenaAchievementData.initWithParams(json.getJSONObject("achievement"));

                                // The comparison is exact, so 99.9 shows nothing and only a value
                                // equal to 100f does. The flag is read when the reply arrives, not
                                // when the report was made.
                                if( BDArenaAchievements.this.useNotificationPanel && achievement.getPercentComplete() == 100f ) {
                                    BDArenaConnectorCore.getInstance().showNotificationForAchievements( achievement.getAchievementTitle() );
                                }

                                // Called after any notification, so the notification appears
                                // before the listener hears of success.
                                listener.arenaAchievementsReportAchievementSuccessfullyCompletedWithData(achievement);
                            }
                            break;
                            default: {
                                String description;
                                try {
                                    description = json.getString("error_description");
                                } catch (JSONException exc) {
                                    description = "Undefined Error";
                                }
                                if (description == null) description = "Undefined Error";
                                // As in loading, the server's code is passed through unchanged,
                                // and a missing description becomes "Undefined Error".
                                BDArenaError error = new BDArenaError("ArenaErrorDomain", json.getInt("error_code"));
                                error.addParam("description", description);
                                listener.arenaAchievementsReportAchievementDidFailWithError(error);
                                listener.arenaAchievementsReportAchievementDidFailWithError(error, achievementID);
                            }
                        }
                    } catch (JSONException exc) {
                        // Reached when the reply is JSON but the "error_code" or "achievement"
                        // data cannot be read.
                        BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
                        error.addParam("description", "Internal Error");
                        listener.arenaAchievementsReportAchievementDidFailWithError(error);
                        listener.arenaAchievementsReportAchievementDidFailWithError(error, achievementID);
                    }
                } catch (JSONException e) {
                    // Reached when the decoded reply is not a JSON object.
                    BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
                    error.addParam("description", "JSONException");
                    listener.arenaAchievementsReportAchievementDidFailWithError(error);
                    listener.arenaAchievementsReportAchievementDidFailWithError(error, achievementID);
                }
            }
            catch (UnsupportedEncodingException exc)
            {
                // Encoding and transport failures keep the exception class name as the domain and
                // -1 as the code.
                BDArenaError error = new BDArenaError("UnsupportedEncodingException",-1);
                error.addParam("description",exc.getMessage());
                listener.arenaAchievementsReportAchievementDidFailWithError(error);
                listener.arenaAchievementsReportAchievementDidFailWithError(error,achievementID);
            }
            catch (ClientProtocolException exc)
            {
                BDArenaError error = new BDArenaError("ClientProtocolException",-1);
                error.addParam("description",exc.getMessage());
                listener.arenaAchievementsReportAchievementDidFailWithError(error);
                listener.arenaAchievementsReportAchievementDidFailWithError(error,achievementID);
            }
            catch (IOException exc)
            {
                BDArenaError error = new BDArenaError("IOException",-1);
                error.addParam("description",exc.getMessage());
                listener.arenaAchievementsReportAchievementDidFailWithError(error);
                listener.arenaAchievementsReportAchievementDidFailWithError(error,achievementID);
            }
            catch (JSONException exc)
            {
                // Only a failure in createEntity while building the request body ends up here.
                BDArenaError error = new BDArenaError("JSONException",-1);
                error.addParam("description",exc.getMessage());
                listener.arenaAchievementsReportAchievementDidFailWithError(error);
                listener.arenaAchievementsReportAchievementDidFailWithError(error,achievementID);
            }
        }
    }

}
