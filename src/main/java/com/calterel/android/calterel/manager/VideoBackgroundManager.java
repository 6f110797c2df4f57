/*
 * Resolves a weather symbol id to a background video file and downloads the file when it is not
 * yet on disk. A lazily created singleton parses a video configuration from remote config once,
 * when it is built. getVideo either returns the local path at once or starts a background
 * DownloadManager task and returns null. When that task finishes, its result goes to whichever
 * listener is then stored in the shared listener field. Day and night variants share one
 * configuration entry per symbol, chosen by the id arithmetic in getVideoName.
 */
package com.calterel.android.calterel.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class VideoBackgroundManager {

    private static VideoBackgroundManager mInstance;
    /**
     * Null when the remote JSON was empty or absent; every lookup then yields no video.
     */
    private VideoConfig videoConfig = null;
    private Context mContext;

    private static final String TAG = "calteRelVideoBGManager";

    /**
     * One listener for the whole singleton. Each getVideo call replaces it, so a download started
     * earlier reports to the listener set most recently.
     */
    private VideoBackgroundManagerLister listener = null;

    public interface VideoBackgroundManagerLister {
        public void videoDownloadFinished(String symbolId, String filePath);
        public void videoDownloadError(String symbolId);
    }

    /**
     * The first call sets a permit-all StrictMode thread policy on the calling thread and keeps
     * only the application context. The constructor's folder creation and config parsing then run
     * on that thread, and later calls just return the instance.
     */
    public static VideoBackgroundManager getInstance(Context context) {
        if (mInstance == null) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            mInstance = new VideoBackgroundManager(context.getApplicationContext());
        }
        return mInstance;
    }

    private VideoBackgroundManager(Context context) {
        mContext = context;

        // Makes sure the download folder exists; a failure is only logged, and later downloads
        // into the folder end in the error callback.
        File f = new File(AppConfiguration.VIDEO_BG_PATH);
        if (!f.exists()) {
            Log.d(TAG, "Container directory does not exist, creating");
            if (f.mkdirs()) {
                Log.d(TAG, "Container directory created");
            } else {
                Log.d(TAG, "Container directory creation failed");
            }
        }

        FirebaseRemoteConfigManager remoteConfigManager = FirebaseRemoteConfigManager.getInstance();
        String videoBgConfigJson = remoteConfigManager.getVideoBackgroundConfig();

        Gson gson = new Gson();
        videoConfig = gson.fromJson(videoBgConfigJson, VideoConfig.class);
    }

    /**
     * Maps a symbol id to the configured file name, or null when there is no config or no entry.
     * Ids above 100 are looked up as their day id and given the night file. For example, "103"
     * parses to 103 and becomes "3" plus "103" with "103" removed, so "3", with nightMode true.
     * "3" or "100" stay as they are and get the day file.
     */
    private String getVideoName(String origSymbolId) {
        if(videoConfig == null) {
            return null;
        }

        int symbolId = StringUtils.parseIntSafely(origSymbolId);

        boolean nightMode = false;
        String symbolIdString = origSymbolId;
        if(symbolId > 100) {
            // night symbols are the day symbol id plus 100
            nightMode = true;
            symbolIdString = (symbolId - 100) + symbolIdString.replaceAll(""+symbolId, "");
        }

        VideoSymbolConfig symbolConfig = videoConfig.getConfigForSymbol(symbolIdString);
        if(symbolConfig == null) {
            return null;
        }

        if(nightMode) {
            return symbolConfig.getNightVideoName();
        }
        else
            return symbolConfig.getDayVideoName();
    }

    /**
     * The base URL and file name are joined as they are, so base_url has to carry any separator
     * the URL needs.
     */
    private String getVideoUrl(String symbolId) {
        String videoName = getVideoName(symbolId);
        if(videoName == null) {
            return null;
        }
        return videoConfig.getBaseUrl() + videoName;
    }

    /**
     * A video counts as playable only when its file exists and is non-empty, so a zero-length
     * leftover file is downloaded again.
     */
    private boolean canPlayVideo(String symbolId) {
        if(videoConfig == null) {
            return false;
        }

        String path = getVideoPath(symbolId);
        if(path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.length() > 0;
    }

    public VideoBackgroundManagerLister getListener() {
        return listener;
    }

    /**
     * Returns the path when the file is already present, clearing the listener because no callback
     * will follow. Otherwise it starts a download and returns null, and the result arrives later
     * through the listener on the main thread.
     */
    public String getVideo(String symbolId, VideoBackgroundManagerLister listener) {
        this.setListener(listener);

        if(this.canPlayVideo(symbolId)) {
            this.setListener(null);
            return getVideoPath(symbolId);
        }
        else {
            // For a symbol with no configured video, the URL and path are null. The task then
            // fails at new File(null) and reports videoDownloadError to the listener, if there is
            // one.
            DownloadManager dm = new DownloadManager(mContext, getVideoUrl(symbolId), getVideoPath(symbolId), symbolId);
            dm.execute();
            return null;
        }

    }

    /**
     * The local path uses the same file name as the URL, so a cached file is found again under
     * that name.
     */
    public String getVideoPath(String symbolId) {
        String videoName = getVideoName(symbolId);
        if(videoName == null) {
            return null;
        }

        return AppConfiguration.VIDEO_BG_PATH + videoName;
    }

    public void setListener(VideoBackgroundManagerLister listener) {
        this.listener = listener;
    }

    private class DownloadManager extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private String videoUrl;
        private String fileDestinationName;
        private String requestedSymbol;

        public DownloadManager(Context context, String videoUrl, String fileDestinationName, String requestedSymbol) {
            this.context = context;
            this.videoUrl = videoUrl;
            this.fileDestinationName = fileDestinationName;
            this.requestedSymbol = requestedSymbol;
        }

        /**
         * Copies the response body into the destination file in 2048-byte chunks and returns true
         * when the stream ends.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                File file = new File(this.fileDestinationName);
                BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(file));

                // remote
                URLConnection conexion = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(this.videoUrl).openConnection());
                conexion.connect();
                InputStream inStream = new BufferedInputStream(conexion.getInputStream());

                // set up byte buffer
                byte[] data = new byte[2048];

                while (true) {
                    int bytes = inStream.read(data, 0, data.length);

                    // A read of 0 or -1 ends the loop.
                    if (bytes > 0) {
                        outStream.write(data, 0, bytes);
                    } else {
                        break;
                    }
                }

                // close connection
                outStream.close();
                inStream.close();
            } catch (Exception e) {
                Log.d(TAG, "Download file error: " + e.getMessage());
                // The partial file is deleted so canPlayVideo does not treat it as complete.
                if (this.fileDestinationName != null) {
                    new File(this.fileDestinationName).delete();
                }
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // With no listener the result is dropped, but a successfully downloaded file stays for
            // the next getVideo.
            if(listener == null) {
                return;
            }

            if(aBoolean) {
                listener.videoDownloadFinished(this.requestedSymbol, this.fileDestinationName);
            }
            else {
                listener.videoDownloadError(this.requestedSymbol);
            }
        }
    }

    /**
     * Gson fills these fields from the remote JSON keys named in the annotations.
     */
    private static class VideoConfig {
        @SerializedName("base_url")
        private String baseUrl;

        @SerializedName("simboli")
        private List<VideoSymbolConfig> symbolConfigs;

        public String getBaseUrl() {
            return baseUrl;
        }

        /**
         * Matches the id ignoring case and returns the first hit. Any exception during the scan,
         * such as a missing symbol list or entry id, returns null just like a miss.
         */
        public VideoSymbolConfig getConfigForSymbol(String symbolId) {
            try {
                for (VideoSymbolConfig config : this.symbolConfigs) {
                    if (config.getSymbolId().equalsIgnoreCase(symbolId)) {
                        return config;
                    }
                }
            }
            catch (Exception e) {

            }

            return null;
        }
    }

    /**
     * One entry per day symbol id, holding the day and night file names.
     */
    private static class VideoSymbolConfig {

        @SerializedName("anim_diurno")
        private String dayVideoName;

        @SerializedName("anim_notturno")
        private String nightVideoName;

        @SerializedName("id")
        private String symbolID;

        @SerializedName("nome")
        private String description;

        public String getNightVideoName() {
            return nightVideoName;
        }

        public String getDayVideoName() {
            return dayVideoName;
        }

        public String getSymbolId() {
            return symbolID;
        }
    }
}
