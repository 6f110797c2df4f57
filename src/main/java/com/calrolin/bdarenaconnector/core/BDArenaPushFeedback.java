/*
 * Reports to the arena push server that a push notification was opened, over a plain TCP socket.
 * feedbackServicePushOpened records the push identifier in SharedPreferences so each identifier is
 * reported only once, builds a save_feedback request and hands it to a thread that starts itself
 * when constructed. That thread calls connectToDaemon, which connects, expects a welcome line or
 * follows a port redirect, sends the JSON request ended by a carriage return, then reads a Base64
 * reply up to the next carriage return and decodes it. The thread treats error_code 0 as success
 * and otherwise retries after a pause.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class BDArenaPushFeedback {

    private static final String TAG = "BDArenaPushFeedback";
    /**
     * Both the outgoing request and the incoming reply are framed by a single carriage return,
     * with no line feed.
     */
    private static final String lineSeparator = "\r";

    /**
     * Returns 0 when the message was written and flushed, -2 when the message is null, and -1 when
     * the socket or writer is null or the write fails.
     */
    private static int sender(String message, Socket socket, BufferedWriter output){

        if (socket != null & output != null & message != null){

            BDLogger.d(TAG, "request sent -> " + message, BDArenaSettings.isEnabledArenaGateConsoleLog());
            try {
                output.write(message);
                output.write(lineSeparator);
                output.flush();
            } catch (IOException e) {
                return -1;
            }

            return 0;

        }
        if (message == null){
            return -2;
        } else {
            return -1;
        }
    }

    /**
     * Returns the decoded reply text, or null on any connection, protocol, send or read failure;
     * every exit path after the socket opens closes the socket and both streams first.
     */
    private static String connectToDaemon(BDParams params){

        String gatewayServerHost = BDArenaSettings.getArenaPushHost();
        int gatewayServerPort = BDArenaSettings.getArenaPushPort();

        // Keeps the configured port so a redirect loop can stop once the server points back to
        // where it started.
        int gatewayServerPortBackup = gatewayServerPort;

        while (true){

            Socket socket = null;

            BufferedWriter output = null;
            BufferedReader input = null;

            String inputString = "";
            int receivedMessage = -1;

            try {
                socket = new Socket(gatewayServerHost, gatewayServerPort);
                // A read that waits longer than 60 seconds throws SocketTimeoutException, which
                // ends the attempt with null.
                socket.setSoTimeout(60000); // 60 seconds
                output = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            } catch (IOException | NullPointerException ctche) {
                return null;
            }

            inputString = "";

            try {
                char[] charBuffer = new char[1024];
                // The greeting is taken from a single read of up to 1024 chars, so it must arrive
                // in one piece to match the exact text below; an immediate end of stream leaves
                // the loop and returns null.
                receivedMessage = input.read(charBuffer, 0, charBuffer.length);
                if (receivedMessage==-1){
                    closeConnection(socket, output, input);
                    break;
                }
                inputString = new String(charBuffer, 0, receivedMessage);
            } catch (SocketTimeoutException ste){
                // connection timeout
                closeConnection(socket, output, input);
                return null;
            } catch (IOException ste) {
                closeConnection(socket, output, input);
                return null;
            }

            if (inputString.equals("welcome to arenapush\n")){
                BDLogger.d(TAG, "response received -> "+inputString, BDArenaSettings.isEnabledArenaChatConsoleLog());
            } else if (inputString.startsWith("server overloaded, retry connecting on port:")){
                // the server redirects to another port
                String portString = inputString.trim().substring(44);
                try {
                    gatewayServerPort = Integer.valueOf(portString);
                } catch (NumberFormatException nfe) {
                    closeConnection(socket, output, input);
                    return null;
                }
                closeConnection(socket, output, input);
                // A redirect back to the original port stops the loop with null; any other port
                // closes this socket and the loop reconnects there.
                if (gatewayServerPortBackup == gatewayServerPort){
                    break;
                }
                continue;
            } else {
                closeConnection(socket, output, input);
                return null;
            }

            try {
                int result = sender(params.getJSONObject().toString(), socket, output);

                if (result == -1){
                    closeConnection(socket, output, input);
                    return null;
                }
            } catch (JSONException e) {
                closeConnection(socket, output, input);
                return null;
            }

            try {

                inputString = "";
                String partialMessageString = "";
                char[] charBuffer = new char[512];

                // Collects chunks of up to 512 chars until one contains the carriage return and
                // keeps only the text before it; a reply split across chunks is rebuilt by
                // concatenation.
                while ((receivedMessage = input.read(charBuffer,0,charBuffer.length))>0){

                    partialMessageString = new String(charBuffer, 0, receivedMessage);

                    Log.d(TAG, "rec: "+new String(BDBase64.decode(partialMessageString)));

                    String substr = "\r";
                    final int preIndex = partialMessageString.indexOf(substr);
                    if (preIndex != -1){

                        inputString += partialMessageString.substring(0, preIndex);
                        break;
                    } else {

                        inputString += partialMessageString;
                    }
                }
                // End of stream before a terminator was seen means the reply is incomplete, so
                // nothing is decoded.
                if (receivedMessage==-1){
                    closeConnection(socket, output, input);
                    return null;
                }

                closeConnection(socket, output, input);

                String responseString = new String(BDBase64.decode(inputString));
                BDLogger.d(TAG, "response received -> "+responseString, BDArenaSettings.isEnabledArenaChatConsoleLog());
                return responseString;

            } catch (SocketTimeoutException ste) {
                // connection timeout
                closeConnection(socket, output, input);
                return null;
            } catch (IOException e) {
                closeConnection(socket, output, input);
                return null;
            }
        }
        return null;
    }

    /**
     * Closes writer, reader, then socket; an exception from an earlier close skips the remaining
     * ones and is ignored.
     */
    private static void closeConnection(Socket socket, BufferedWriter output, BufferedReader input){

        try {
            if (output!=null)
                output.close();
            if (input!=null)
                input.close();
            if (socket!=null)
                socket.close();
        }
        catch (IOException e) {
        }
    }

    /**
     * The constructor calls start, so creating an instance is enough to send the request on a new
     * thread.
     */
    private static class PerformSendEventInBackground extends Thread {

        private BDParams params;

        public PerformSendEventInBackground(BDParams params){
            this.params = params;
            start();
        }

        @Override
        public void run() {
            boolean success = false;
            int counter = 0;
            // counter < 4 allows up to four attempts: attempts 1, 2 and 3 each fail, raise counter
            // to 1, 2 and 3 and sleep 3 seconds, and the fourth failure raises it to 4 and
            // returns. A null reply, unparsable JSON and a non-zero error_code all count as
            // failures.
            while (!success) {

                String result = BDArenaPushFeedback.connectToDaemon(params);

                if (result != null) {
                    try {

                        JSONObject jsonResponse = new JSONObject(result);

                        String errorCode = jsonResponse.getString("error_code");

                        // An error_code that is not an integer throws NumberFormatException, which
                        // is not caught here and ends the thread.
                        if (Integer.parseInt(errorCode) == 0) {
                            success = true;
                            break;
                        } else {

                            counter++;

                            if (counter < 4) {

                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    return;
                                }
                            } else {

                                return; // 3 retries max
                            }
                        }

                    } catch (JSONException jsone) {

                        counter++;

                        if (counter < 4) {

                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                return;
                            }
                        } else {

                            return; // 3 retries max
                        }

                    }
                } else {

                    counter++;

                    if (counter < 4) {

                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    } else {

                        return; // 3 retries max
                    }
                }
            }
        }
    }

    /**
     * The identifier is marked as sent before the background send starts, so a repeat call for the
     * same identifier returns early even when every attempt of the first send fails.
     */
    protected static void feedbackServicePushOpened(Context context, String pushIdentifier){

        SharedPreferences preferences = context.getSharedPreferences("BDArenaPushFeedback", context.MODE_PRIVATE);
        boolean feedbackAlreadySent = preferences.getBoolean(pushIdentifier, false);

        if (feedbackAlreadySent){
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(pushIdentifier, true);
        // commit writes synchronously, so the flag is stored before the request thread is created.
        editor.commit();

        BDParams saveFeedbackParameters = new BDParams();
        saveFeedbackParameters.put("identifier", pushIdentifier);
        saveFeedbackParameters.put("app_state", "0");
        // Seconds since the epoch as a string, derived by integer division of milliseconds; for
        // example 12345678 ms becomes "12345".
        saveFeedbackParameters.put("timestamp", "" + System.currentTimeMillis() / 1000L);
        saveFeedbackParameters.put("udid", BDUtils.getUniqueDeviceIdentifier());

        BDParams parameters = new BDParams();
        parameters.put("method", "save_feedback");
        parameters.put("params", saveFeedbackParameters);

        // The returned thread is not kept, so the caller cannot wait for the send or learn whether
        // it succeeded.
        new BDArenaPushFeedback.PerformSendEventInBackground(parameters);

    }
}
