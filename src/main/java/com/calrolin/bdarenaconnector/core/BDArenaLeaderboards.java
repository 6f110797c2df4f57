/*
 * Sends leaderboard requests for the authenticated local player to a socket-based leaderboard
 * server and reports the results through a listener. Each public method checks authentication,
 * builds a request object holding a method name plus a nested params object, and hands it to a
 * matching Thread subclass that starts itself on construction. That thread calls connectToDaemon,
 * which opens a socket, waits for the server greeting or follows a port redirect, writes the JSON
 * request ended by a carriage return, and reads back a Base64 reply up to the next carriage
 * return. The thread then parses the decoded JSON and reports failure or success on the listener
 * from the background thread.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.util.Log;

import com.calrolin.bdarenaconnector.data.BDArenaLeaderboardData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaScoreData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDHashing;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calrolin.bdarenaconnector.utils.BDParams;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDArenaLeaderboards
{
   private static final String TAG = "BDArenaLeaderboards";
   /**
    * Method names sent in the "method" field of each request; each public method uses exactly one
    * of them.
    */
   private static final String GETLEADERBOARDS = "get_leaderboards";
   private static final String GETSCOREFORLEADERBOARD = "get_score_for_leaderboard";
   private static final Object GETSCOREFORPLAYER = "get_score_for_player";
   private static final String POSTSCORE = "post_score";
   private static final String SETHIGHSCORE = "set_highscore";
   private static final String SETSCORE = "set_score";
   /**
    * Carriage return that sender appends to every outgoing request and that connectToDaemon looks
    * for to find the end of a reply, so both directions depend on this single value.
    */
   private final String lineSeparator;
   /**
    * Receives every outcome: authentication failures are reported on the calling thread, and all
    * network results are reported on the worker thread that ran the request.
    */
   private BDArenaLeaderboardsListener listener;

   /**
    * Protected, so instances are created from this package or from subclasses; only the listener
    * is kept.
    */
   protected BDArenaLeaderboards(Context context, BDArenaLeaderboardsListener listener)
   {
      this.lineSeparator = "\r";

      this.listener = listener;
   }

   /**
    * Performs one request/response exchange and returns the decoded reply text, or null on any
    * connection, protocol, timeout or read failure. The loop repeats only when the server answers
    * with a port redirect, and each pass opens a fresh socket on the current port. The host stays
    * the same across passes.
    */
   private String connectToDaemon(BDParams params)
   {
      boolean connected = false;
      String host = BDArenaSettings.getArenaLeaderboardsHost();
      int initialPort = BDArenaSettings.getArenaLeaderboardsPort();
      int port = initialPort;

      while(!connected)
      {

         Socket socket = null;
         BufferedWriter bufferedWriter = null;
         BufferedReader bufferedReader = null;

         try
         {
            socket = new Socket(host, port);
            // Every later read blocks for at most 60 seconds; past that it throws
            // SocketTimeoutException, which the catch blocks below turn into a null result.
            socket.setSoTimeout(60000);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
         } catch(IOException e)
         {
            // A failed connect leaves the loop instead of retrying, so the method falls through to
            // the final return null.
            break;
         } catch(NullPointerException e)
         {
            break;
         }

         String response;

         try
         {
            // The greeting comes from a single read of up to 1024 characters, so it must arrive
            // whole in that one read to match the exact strings compared below.
            char[] message = new char[1024];
            int charactersRead = bufferedReader.read(message, 0, message.length);

            // -1 means the server closed the stream before sending any greeting.
            if(charactersRead == -1)
            {
               closeConnection(socket, bufferedWriter, bufferedReader);
               return null;
            }

            response = new String(message, 0, charactersRead);
         } catch(SocketTimeoutException e)
         {
            closeConnection(socket, bufferedWriter, bufferedReader);
            return null;
         } catch(IOException e)
         {
            closeConnection(socket, bufferedWriter, bufferedReader);
            return null;
         }


         // Exact comparison including the trailing newline; a greeting that is neither this nor a
         // redirect closes the socket and yields null.
         if(response.equals("welcome to arenaleaderboard\n"))
         {
            BDLogger.d(TAG, "response received -> " + response, BDArenaSettings.isEnabledArenaChatConsoleLog());
            try
            {
               // Sends the JSON text of the whole request object, holding "method" and "params",
               // followed by the carriage return; a -1 result means the write failed and no reply
               // is awaited.
               if(sender(params.getJSONObject().toString(), socket, bufferedWriter) == -1)
               {
                  closeConnection(socket, bufferedWriter, bufferedReader);
                  return null;
               }
            } catch(JSONException e)
            {
               closeConnection(socket, bufferedWriter, bufferedReader);
               return null;
            }

            // The reply is gathered in chunks of up to 512 characters until a chunk contains the
            // carriage return; only the text before it is kept, and anything after it in that
            // chunk is dropped.
            char[] message = new char[512];
            String sMessage = "";

            try
            {
               int charactersRead = 0;
               while((charactersRead = bufferedReader.read(message, 0, message.length)) > 0)
               {
                  String smessage = new String(message, 0, charactersRead);
                  Log.d(TAG, "rec: " + new String(BDBase64.decode(smessage)));

                  int cr = smessage.indexOf(lineSeparator);

                  if(cr != -1)
                  {
                     sMessage = sMessage + smessage.substring(0, cr);
                     break;
                  } else
                  {
                     sMessage = sMessage + smessage;
                  }
               }

               // The read loop ends with -1 only when the stream closed before any carriage return
               // arrived, so an unterminated reply yields null rather than partial data; after a
               // break, charactersRead is positive and this check passes.
               if(charactersRead == -1)
               {
                  closeConnection(socket, bufferedWriter, bufferedReader);
                  return null;
               }
               // The socket is closed before decoding, since everything needed is already in
               // sMessage; the collected text is Base64 and decodes to the JSON string the worker
               // threads parse.
               closeConnection(socket, bufferedWriter, bufferedReader);
               String returns = new String(BDBase64.decode(sMessage));
               BDLogger.d(TAG, "response received -> " + returns, BDArenaSettings.isEnabledArenaChatConsoleLog());
               return returns;
            } catch(SocketTimeoutException e)
            {
               closeConnection(socket, bufferedWriter, bufferedReader);
               return null;
            } catch(IOException e)
            {
               closeConnection(socket, bufferedWriter, bufferedReader);
               return null;
            }
         } else if(response.startsWith("server overloaded, retry connecting on port:"))
         {
            // The server redirects to another port when overloaded
            try
            {
               // Example: the greeting "server overloaded, retry connecting on port:5001\n" is
               // trimmed, then the 44-character prefix is removed, leaving "5001", so the next
               // pass connects to port 5001 on the same host. A non-numeric tail makes valueOf
               // throw and the request fails with null.
               port = Integer.valueOf(response.trim().substring(44));
               closeConnection(socket, bufferedWriter, bufferedReader);
            } catch(NumberFormatException e)
            {
               closeConnection(socket, bufferedWriter, bufferedReader);
               return null;
            }
         } else
         {
            closeConnection(socket, bufferedWriter, bufferedReader);
            return null;
         }

         // A redirect back to the starting port ends the attempt with null instead of reconnecting
         // there; a redirect to any other port goes round the loop again, and later redirects are
         // still compared against the starting port only.
         if(initialPort == port)
         {
            closeConnection(socket, bufferedWriter, bufferedReader);
            return null;
         }
      }

      // Reached only when a failed connect has broken out of the loop.
      return null;
   }

   /**
    * Writes the JSON text and then the carriage-return terminator, and flushes so the whole
    * request leaves the buffer at once. Returns 0 on success, -2 when json is null, and -1 when
    * the socket or writer is null or any write fails; connectToDaemon checks only for -1.
    */
   private int sender(String json, Socket socket, BufferedWriter bufferedWriter)
   {
      if(socket != null & bufferedWriter != null & json != null)
      {
         BDLogger.d(TAG, "request sent -> " + json, BDArenaSettings.isEnabledArenaGateConsoleLog());
         try
         {
            bufferedWriter.write(json);
            bufferedWriter.write(lineSeparator);
            bufferedWriter.flush();
         } catch(IOException e)
         {
            return -1;
         }
      } else
      {
         if(json == null)
         {
            return -2;
         } else
         {
            return -1;
         }
      }

      return 0;
   }

   /**
    * Asks for the app's leaderboards. Without an authenticated local player it fails at once with
    * code 504 on the caller's thread and sends nothing; otherwise it builds the request and
    * returns immediately, with the outcome delivered later from a background thread.
    */
   public void getLeaderboards()
   {
      if(!BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated())
      {
         BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
         error.addParam("description", "Authentication required");
         listener.arenaLeaderboardsGetLeaderboardsDidFailWithError(error);
         return;
      }

      BDParams params = new BDParams();
      // Numeric values travel as decimal strings, for example auid 42 becomes "42"; the worker
      // threads depend on this when they read leaderboardId and requestedAuid back with
      // Integer.parseInt.
      params.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid() + "");
      params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
      params.put("appKey", BDArenaConnectorCore.getInstance().getAppKey());
      // Sends the device's default language code, such as "en", taken at the moment the request is
      // built.
      params.put("language", Locale.getDefault().getLanguage());

      // Every request wraps the per-call params under "params" next to the "method" name; the
      // worker threads read ids back out of this nested object.
      BDParams request = new BDParams();
      request.put("method", GETLEADERBOARDS);
      request.put("params", params);

      // The thread starts itself in its constructor, so creating it is all that is needed to send
      // the request.
      new PerformGetLeaderboardsInBackground(request);
   }

   /**
    * Fetches a page of scores for one leaderboard; start and limit are passed on unchanged as
    * strings, so their meaning and valid range are decided by the server. An authentication
    * failure reports the leaderboardId with code 504.
    */
   public void getScoreForLeaderboardWithId(int leaderboardId, int start, int limit)
   {
      if(!BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated())
      {
         BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
         error.addParam("description", "Authentication required");
         listener.arenaLeaderboardsGetScoreForLeaderboardWithIdDidFailWithError(leaderboardId, error);
         return;
      }

      BDParams params = new BDParams();
      params.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid() + "");
      params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
      params.put("appKey", BDArenaConnectorCore.getInstance().getAppKey());
      params.put("leaderboardId", leaderboardId + "");
      params.put("start", start + "");
      params.put("limit", limit + "");
      params.put("language", Locale.getDefault().getLanguage());

      BDParams request = new BDParams();
      request.put("method", GETSCOREFORLEADERBOARD);
      request.put("params", params);

      new PerformGetScoreForLeaderboardInBackground(request);
   }

   /**
    * Looks up one player's score and placement: requestedAuid is the player asked about, while
    * auid identifies the local player making the call. Both ids are reported back in the failure
    * callback.
    */
   public void getScoreForPlayerWithAuid(int requestedAuid, int leaderboardId)
   {
      if(!BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated())
      {
         BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
         error.addParam("description", "Authentication required");
         listener.arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(requestedAuid, leaderboardId, error);
         return;
      }

      BDParams params = new BDParams();
      params.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid() + "");
      params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
      params.put("appKey", BDArenaConnectorCore.getInstance().getAppKey());
      params.put("requestedAuid", requestedAuid + "");
      params.put("leaderboardId", leaderboardId + "");
      params.put("language", Locale.getDefault().getLanguage());

      BDParams request = new BDParams();
      request.put("method", GETSCOREFORPLAYER);
      request.put("params", params);

      new PerformGetScoreForPlayerInBackground(request);
   }

   /**
    * Submits a score; besides the common fields, the request carries the environment, "sandbox" or
    * "live" from BDArenaSettings, and a hash over the params.
    */
   public void postScore(int score, int leaderboardId)
   {
      if(!BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated())
      {
         BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
         error.addParam("description", "Authentication required");
         listener.arenaLeaderboardsPostScoreToLeaderboardWithIdDidFailWithError(leaderboardId, error);
         return;
      }

      BDParams params = new BDParams();
      params.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid() + "");
      params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
      params.put("appKey", BDArenaConnectorCore.getInstance().getAppKey());
      params.put("leaderboardId", leaderboardId + "");
      params.put("score", score + "");
      params.put("language", Locale.getDefault().getLanguage());
      params.put("environment", BDArenaSettings.isRunInSandbox() ? "sandbox" : "live");

      // The hash is computed from the params as filled so far and then added to them, so any field
      // put after this line is not part of the hashed input; all three score-writing methods use
      // the same hash function.
      params.put("hash", BDHashing.hashForPostScore(params));

      BDParams request = new BDParams();
      request.put("method", POSTSCORE);
      request.put("params", params);

      new PerformPostScoreToLeaderboardInBackground(request);

   }

   /**
    * Same request shape and hash as postScore, but with method "set_highscore"; the reply also
    * reports the old high score and whether it was replaced.
    */
   public void setHighscore(int score, int leaderboardId)
   {
      if(!BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated())
      {
         BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
         error.addParam("description", "Authentication required");
         listener.arenaLeaderboardsSetHighscoreToLeaderboardWithIdDidFailWithError(leaderboardId, error);
         return;
      }

      BDParams params = new BDParams();
      params.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid() + "");
      params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
      params.put("appKey", BDArenaConnectorCore.getInstance().getAppKey());
      params.put("leaderboardId", leaderboardId + "");
      params.put("score", score + "");
      params.put("language", Locale.getDefault().getLanguage());
      params.put("environment", BDArenaSettings.isRunInSandbox() ? "sandbox" : "live");

      params.put("hash", BDHashing.hashForPostScore(params));

      BDParams request = new BDParams();
      request.put("method", SETHIGHSCORE);
      request.put("params", params);

      new PerformSetHighscoreToLeaderboardInBackground(request);
   }

   /**
    * Same request shape and hash as postScore, but with method "set_score"; the reply carries the
    * stored score and its placement.
    */
   public void setScore(int score, int leaderboardId)
   {
      if(!BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated())
      {
         BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
         error.addParam("description", "Authentication required");
         listener.arenaLeaderboardsSetScoreToLeaderboardWithIdDidFailWithError(leaderboardId, error);
         return;
      }

      BDParams params = new BDParams();
      params.put("auid", BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid() + "");
      params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
      params.put("appKey", BDArenaConnectorCore.getInstance().getAppKey());
      params.put("leaderboardId", leaderboardId + "");
      params.put("score", score + "");
      params.put("language", Locale.getDefault().getLanguage());
      params.put("environment", BDArenaSettings.isRunInSandbox() ? "sandbox" : "live");

      params.put("hash", BDHashing.hashForPostScore(params));

      BDParams request = new BDParams();
      request.put("method", SETSCORE);
      request.put("params", params);

      new PerformSetScoreToLeaderboardInBackground(request);
   }

   /**
    * Closes writer, reader and socket in that order, skipping nulls; an IOException from one close
    * is swallowed, and the closes after it in that call are not run.
    */
   private void closeConnection(Socket socket, BufferedWriter bufferedWriter, BufferedReader bufferedReader)
   {
      try
      {
         if(bufferedWriter != null)
         {
            bufferedWriter.close();
         }
         if(bufferedReader != null)
         {
            bufferedReader.close();
         }
         if(socket != null)
         {
            socket.close();
         }
      } catch(IOException e)
      {
      }
   }

   /**
    * Runs a get_leaderboards exchange off the calling thread and turns the reply into
    * BDArenaLeaderboardData objects.
    */
   private class PerformGetLeaderboardsInBackground extends Thread
   {

      private BDParams params;

      public PerformGetLeaderboardsInBackground(BDParams params)
      {
         this.params = params;
         // Starting inside the constructor means run() begins as soon as the object exists; params
         // is assigned first so run() always sees it.
         start();
      }

      public void run()
      {
         final String UNDEFINEDERROR = "Undefined Error";

         // A null reply stands for every network or protocol failure inside connectToDaemon and is
         // reported as code 500.
         String responseString = connectToDaemon(params);
         if(responseString == null)
         {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
            error.addParam("description", "JSONException");
            listener.arenaLeaderboardsGetLeaderboardsDidFailWithError(error);
            return;
         }

         JSONObject json;
         int errorCode;
         String errorDescription;
         try
         {
            json = new JSONObject(responseString);

            try
            {
               // error_code is read as a string and parsed, so "0" means success and any other
               // number is handed to the listener as the error code.
               errorCode = Integer.parseInt(json.getString("error_code"));

               if(errorCode != 0)
               {
                  try
                  {
                     // A missing error_description makes getString throw, which is mapped to
                     // "Undefined Error" instead of failing the whole request with code 500.
                     errorDescription = json.getString("error_description");
                  } catch(JSONException e)
                  {
                     errorDescription = UNDEFINEDERROR;
                  }

                  errorDescription = (errorDescription == null ? UNDEFINEDERROR : errorDescription);

                  BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
                  error.addParam("description", errorDescription);

                  listener.arenaLeaderboardsGetLeaderboardsDidFailWithError(error);
                  return;
               }

               // Array elements become list entries in the same order; if any element cannot be
               // read, the JSONException fails the whole request with code 500 and no partial list
               // is delivered.
               JSONArray jsonArray = json.getJSONArray("leaderboards");

               List<BDArenaLeaderboardData> list = new ArrayList<BDArenaLeaderboardData>();
               for(int i = 0; i < jsonArray.length(); i++)
               {
                  list.add(BDArenaLeaderboardData.initWithParams(jsonArray.getJSONObject(i)));
               }

               listener.arenaLeaderboardsGetLeaderboardsSuccessfullyCompletedWithArray(list);

            } catch(IOException e)
            {
               // Reported as code 500 with "Internal Error", which keeps it apart from JSON parse
               // failures in the outer catch.
               BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
               error.addParam("description", "Internal Error");
               listener.arenaLeaderboardsGetLeaderboardsDidFailWithError(error);
            }
         } catch(JSONException e)
         {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
            error.addParam("description", "JSONException");
            listener.arenaLeaderboardsGetLeaderboardsDidFailWithError(error);
         }
      }
   }

   /**
    * Runs a get_score_for_leaderboard exchange off the calling thread and delivers the scores as
    * BDArenaScoreData, tagged with the leaderboardId.
    */
   private class PerformGetScoreForLeaderboardInBackground extends Thread
   {

      private BDParams params;

      public PerformGetScoreForLeaderboardInBackground(BDParams params)
      {
         this.params = params;
         start();
      }

      public void run()
      {
         final String UNDEFINEDERROR = "Undefined Error";
         int leaderboardId;

         // The id is read back from the nested params before the network call, so every callback,
         // failures included, can report it.
         leaderboardId = Integer.parseInt((String) ((BDParams) params.get("params")).get("leaderboardId"));

         String responseString = connectToDaemon(params);
         if(responseString == null)
         {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
            error.addParam("description", "JSONException");
            listener.arenaLeaderboardsGetScoreForLeaderboardWithIdDidFailWithError(leaderboardId, error);
            return;
         }

         JSONObject json;
         int errorCode;
         String errorDescription;
         try
         {
            json = new JSONObject(responseString);

            errorCode = Integer.parseInt(json.getString("error_code"));

            if(errorCode != 0)
            {
               try
               {
                  errorDescription = json.getString("error_description");
               } catch(JSONException e)
               {
                  errorDescription = UNDEFINEDERROR;
               }

               errorDescription = (errorDescription == null ? UNDEFINEDERROR : errorDescription);

               BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
               error.addParam("description", errorDescription);

               listener.arenaLeaderboardsGetScoreForLeaderboardWithIdDidFailWithError(leaderboardId, error);
               return;
            }

            // Each entry of the "scores" array becomes one BDArenaScoreData in order; any
            // unreadable entry fails the request with code 500.
            JSONArray jsonArray = json.getJSONArray("scores");

            List<BDArenaScoreData> list = new ArrayList<BDArenaScoreData>();
            for(int i = 0; i < jsonArray.length(); i++)
            {
               list.add(BDArenaScoreData.initWithParams(jsonArray.getJSONObject(i)));
            }

            listener.arenaLeaderboardsGetScoreForLeaderboardWithIdSuccessfullyCompletedWithArray(leaderboardId, list);

         } catch(JSONException e)
         {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
            error.addParam("description", "JSONException");

            listener.arenaLeaderboardsGetScoreForLeaderboardWithIdDidFailWithError(leaderboardId, error);
         }
      }
   }

   /**
    * Runs a get_score_for_player exchange off the calling thread and delivers one player's score,
    * placement and player data.
    */
   private class PerformGetScoreForPlayerInBackground extends Thread
   {

      private BDParams params;

      public PerformGetScoreForPlayerInBackground(BDParams params)
      {
         this.params = params;
         start();
      }

      public void run()
      {
         final String UNDEFINEDERROR = "Undefined Error";
         int leaderboardId;
         int requestedAuid;

         leaderboardId = Integer.parseInt((String) ((BDParams) params.get("params")).get("leaderboardId"));
         // requestedAuid comes from the nested params, not from the reply, so it is available even
         // when the request fails.
         requestedAuid = Integer.parseInt((String) ((BDParams) params.get("params")).get("requestedAuid"));

         String responseString = connectToDaemon(params);
         if(responseString == null)
         {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
            error.addParam("description", "JSONException");
            listener.arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(requestedAuid, leaderboardId, error);
            return;
         }

         JSONObject json;
         int errorCode;
         String errorDescription;
         try
         {
            json = new JSONObject(responseString);

            errorCode = Integer.parseInt(json.getString("error_code"));

            if(errorCode != 0)
            {
               try
               {
                  errorDescription = json.getString("error_description");
               } catch(JSONException e)
               {
                  errorDescription = UNDEFINEDERROR;
               }

               errorDescription = (errorDescription == null ? UNDEFINEDERROR : errorDescription);

               BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
               error.addParam("description", errorDescription);

               listener.arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(requestedAuid, leaderboardId, error);
               return;
            }

            int score = json.getInt("score");
            int placement = json.getInt("placement");
            // player_data is a nested JSON object handed whole to BDArenaPlayerData.initWith64.
            BDArenaPlayerData playerData = BDArenaPlayerData.initWith64(json.getJSONObject("player_data"));
            // The success callback reports the auid taken from the returned player data, while the
            // failure callbacks report the requestedAuid that was sent.
            int playerAuid = playerData.getAuid();

            listener.arenaLeaderboardsGetScoreForPlayerWithAuidSuccessfullyCompleted(playerAuid, score, placement, playerData, leaderboardId);

         } catch(JSONException e)
         {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
            error.addParam("description", "JSONException");
            listener.arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(requestedAuid, leaderboardId, error);
         }
      }
   }

   /**
    * Runs a post_score exchange off the calling thread and reports the previous score, new score
    * and placement.
    */
   private class PerformPostScoreToLeaderboardInBackground extends Thread
   {

      private BDParams params;

      public PerformPostScoreToLeaderboardInBackground(BDParams params)
      {
         this.params = params;
         start();
      }

      public void run()
      {
         final String UNDEFINEDERROR = "Undefined Error";
         int leaderboardId;

         leaderboardId = Integer.parseInt((String) ((BDParams) params.get("params")).get("leaderboardId"));

         String responseString = connectToDaemon(params);
         if(responseString == null)
         {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
            error.addParam("description", "JSONException");
            listener.arenaLeaderboardsPostScoreToLeaderboardWithIdDidFailWithError(leaderboardId, error);
            return;
         }

         JSONObject json;
         int errorCode;
         String errorDescription;
         try
         {
            json = new JSONObject(responseString);

            errorCode = Integer.parseInt(json.getString("error_code"));

            if(errorCode != 0)
            {
               try
               {
                  errorDescription = json.getString("error_description");
               } catch(JSONException e)
               {
                  errorDescription = UNDEFINEDERROR;
               }

               errorDescription = (errorDescription == null ? UNDEFINEDERROR : errorDescription);

               BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
               error.addParam("description", errorDescription);

               listener.arenaLeaderboardsPostScoreToLeaderboardWithIdDidFailWithError(leaderboardId, error);
               return;
            }

            // All three fields are read before any callback runs, so a reply missing one of them
            // fails with code 500 and neither success callback is called.
            int previousScore = json.getInt("score");
            int newScore = json.getInt("new_score");
            int placement = json.getInt("placement");

            // Two success callbacks in this order: first the overload with only the leaderboard
            // id, then the one carrying previous score, new score and placement.
            listener.arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(leaderboardId);
            listener.arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(leaderboardId, previousScore, newScore, placement);

         } catch(JSONException e)
         {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
            error.addParam("description", "JSONException");
            listener.arenaLeaderboardsPostScoreToLeaderboardWithIdDidFailWithError(leaderboardId, error);
         }
      }
   }

   /**
    * Runs a set_highscore exchange off the calling thread and reports the old and current high
    * score, placement and whether the old value was replaced.
    */
   private class PerformSetHighscoreToLeaderboardInBackground extends Thread
   {

      private BDParams params;

      public PerformSetHighscoreToLeaderboardInBackground(BDParams params)
      {
         this.params = params;
         start();
      }

      public void run()
      {
         final String UNDEFINEDERROR = "Undefined Error";
         int leaderboardId;

         leaderboardId = Integer.parseInt((String) ((BDParams) params.get("params")).get("leaderboardId"));

         String responseString = connectToDaemon(params);
         if(responseString == null)
         {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
            error.addParam("description", "JSONException");
            listener.arenaLeaderboardsSetHighscoreToLeaderboardWithIdDidFailWithError(leaderboardId, error);
            return;
         }

         JSONObject json;
         int errorCode;
         String errorDescription;
         try
         {
            json = new JSONObject(responseString);

            errorCode = Integer.parseInt(json.getString("error_code"));

            if(errorCode != 0)
            {
               try
               {
                  errorDescription = json.getString("error_description");
               } catch(JSONException e)
               {
                  errorDescription = UNDEFINEDERROR;
               }

               errorDescription = (errorDescription == null ? UNDEFINEDERROR : errorDescription);

               BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
               error.addParam("description", errorDescription);

               listener.arenaLeaderboardsSetHighscoreToLeaderboardWithIdDidFailWithError(leaderboardId, error);
               return;
            }

            int score = json.getInt("score");
            int old_high_score = json.getInt("old_high_score");
            int placement = json.getInt("placement");
            // All four fields must be present; a missing one throws JSONException and the request
            // fails with code 500 before the success callback.
            boolean didOverwritePreviousValue = json.getBoolean("did_overwrite_previous_value");

            // Arguments go old_high_score first and score second, which is the reverse of the
            // order they are read from the reply.
            listener.arenaLeaderboardsSetHighscoreSuccessfullyCompletedToLeaderboardWithId(leaderboardId, old_high_score, score, placement, didOverwritePreviousValue);

         } catch(JSONException e)
         {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
            error.addParam("description", "JSONException");
            listener.arenaLeaderboardsSetHighscoreToLeaderboardWithIdDidFailWithError(leaderboardId, error);
         }
      }
   }

   /**
    * Runs a set_score exchange off the calling thread and reports the stored score and placement.
    */
   private class PerformSetScoreToLeaderboardInBackground extends Thread
   {

      private BDParams params;

      public PerformSetScoreToLeaderboardInBackground(BDParams params)
      {
         this.params = params;
         start();
      }

      public void run()
      {
         final String UNDEFINEDERROR = "Undefined Error";
         int leaderboardId;

         leaderboardId = Integer.parseInt((String) ((BDParams) params.get("params")).get("leaderboardId"));

         String responseString = connectToDaemon(params);
         if(responseString == null)
         {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
            error.addParam("description", "JSONException");
            listener.arenaLeaderboardsSetScoreToLeaderboardWithIdDidFailWithError(leaderboardId, error);
            return;
         }

         JSONObject json;
         int errorCode;
         String errorDescription;
         try
         {
            json = new JSONObject(responseString);

            errorCode = Integer.parseInt(json.getString("error_code"));

            if(errorCode != 0)
            {
               try
               {
                  errorDescription = json.getString("error_description");
               } catch(JSONException e)
               {
                  errorDescription = UNDEFINEDERROR;
               }

               errorDescription = (errorDescription == null ? UNDEFINEDERROR : errorDescription);

               BDArenaError error = new BDArenaError("ArenaErrorDomain", errorCode);
               error.addParam("description", errorDescription);

               listener.arenaLeaderboardsSetScoreToLeaderboardWithIdDidFailWithError(leaderboardId, error);
               return;
            }

            // Both fields are read before either callback, so a reply missing one of them produces
            // only the failure callback.
            int score = json.getInt("score");
            int placement = json.getInt("placement");

            // Two success callbacks in this order: the id-only overload first, then the one with
            // score and placement.
            listener.arenaLeaderboardsSetScoreSuccessfullyCompletedToLeaderboardWithId(leaderboardId);
            listener.arenaLeaderboardsSetScoreSuccessfullyCompletedToLeaderboardWithId(leaderboardId, score, placement);

         } catch(JSONException e)
         {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
            error.addParam("description", "JSONException");
            listener.arenaLeaderboardsSetScoreToLeaderboardWithIdDidFailWithError(leaderboardId, error);
         }
      }
   }
}
