/*
 * Confirms that the media listed in a remote JSON map is present locally, and reports the result
 * on the main thread. checkMediaFilesAvailability starts a FileAvailabilityChecker thread. That
 * thread downloads and parses the map, validates its "ghostover" section and derives a unique file
 * name for each portrait or landscape entry. It then polls the media directory about once a
 * second, asking the download manager to fetch any file that is missing or fails its MD5 check.
 * Outcomes go to the listener through a main-looper Handler. purgeMediaDirectory deletes files
 * untouched for fifteen days, and successful checks refresh modification times so that media still
 * in use is kept.
 */
package com.calrolin.bdarenaconnector.ghostover.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOver;
import com.calrolin.bdarenaconnector.ghostover.data.BDArenaGhostOverMediaData;
import com.calrolin.bdarenaconnector.utils.BDUtils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDArenaGhostOverMediaManager
{
    private static final String LOG_TAG = "ArenaGOMediaManager";

    private Context context;
    private BDArenaGhostOverFileDownloadManager fileDownloadManager;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread even though the checker
     * runs on its own thread.
     */
    private Handler mainHandler;

    public BDArenaGhostOverMediaManager(Context aContext)
    {
        this.context = aContext;

        this.fileDownloadManager = new BDArenaGhostOverFileDownloadManager(context, BDArenaGhostOver.getMediaDirectoryPath(context));
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns true only when the file exists under its final name and its MD5 matches. While a
     * download is still writing its ".temp" file, the final name is absent, so this stays false
     * until the rename.
     */
    private boolean isMediaAvailable(String uniqueMediaFilename, String md5)
    {
        File ghostOverFile = new File(BDArenaGhostOver.getMediaDirectoryPath(context), uniqueMediaFilename);

        if (!ghostOverFile.exists())
            return false;

        String md5Computed = BDUtils.md5FromFile(ghostOverFile.getAbsolutePath());
        if (!md5Computed.equals(md5))
        {
            // A corrupt or outdated copy is deleted so that the download triggered next writes a
            // fresh one.
            ghostOverFile.delete();
            return false;
        }

        // Touching the file marks it as recently used, which keeps purgeMediaDirectory from
        // deleting it.
        ghostOverFile.setLastModified(System.currentTimeMillis());

        return true;
    }

    /**
     * Each getX call throws JSONException when a key is missing or has the wrong type, and the
     * catch turns that into false. The values read here only prove that the keys are present. An
     * empty supported_orientations array passes.
     */
    private boolean validateGomap(JSONObject aGomap)
    {
        try
        {
            JSONObject gomap = aGomap.getJSONObject("ghostover");

            String version = gomap.getString("version");
            boolean showMuteButton = gomap.getBoolean("show_mute_button");
            boolean isInitiallyMuted = gomap.getBoolean("is_initially_muted");
            boolean pauseOnUnsupportedRotation = gomap.getBoolean("pause_on_unsupported_rotation");
            int pauseOnUnsupportedRotationTimeoutInSecs = gomap.getInt("pause_on_unsupported_rotation_timeout_in_secs");
            JSONArray supportedOrientations = gomap.getJSONArray("supported_orientations");
            JSONObject mediaFiles = gomap.getJSONObject("media_files");

            for (int i=0; i<supportedOrientations.length(); i++)
            {
                String supportedOrientation = supportedOrientations.getString(i);
                // Orientation names are matched ignoring case. Each name must also have an entry
                // in media_files that validateMediaData accepts.
                if (!supportedOrientation.equalsIgnoreCase("portrait") && !supportedOrientation.equalsIgnoreCase("landscape"))
                    return false;

                if (!BDArenaGhostOverMediaData.validateMediaData(mediaFiles.getJSONObject(supportedOrientation)))
                    return false;
            }

            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Returns at once; the result arrives later through one of the listener's methods on the main
     * thread.
     */
    public void checkMediaFilesAvailability(URL aGOMapURL, BDArenaGhostOverMediaManagerListener aListener)
    {
        FileAvailabilityChecker runnable = new FileAvailabilityChecker(aGOMapURL, aListener);
        new Thread(runnable).start();
    }

    public void purgeMediaDirectory()
    {
        File mediaDirectory = new File(BDArenaGhostOver.getMediaDirectoryPath(context));
        if (!mediaDirectory.exists() || !mediaDirectory.isDirectory())
            return;

        ArrayList<File> filesToDelete = new ArrayList<>();
        long now = System.currentTimeMillis();
        // 1000*60*60*24*15 = 1,296,000,000 ms, which fits in an int before being widened to long.
        long fifteenDays = 1000 * 60 * 60 * 24 * 15;

        File[] children = mediaDirectory.listFiles();
        // listFiles returns null when the directory cannot be read.
        if (children == null)
            return;

        // Only non-directory entries whose last-modified time is over fifteen days old are
        // collected. They are deleted in a second pass.
        for (File mediaFile : children)
            if (now - mediaFile.lastModified() > fifteenDays && !mediaFile.isDirectory())
                filesToDelete.add(mediaFile);

        for (File mediaFile : filesToDelete)
            mediaFile.delete();
    }

    /**
     * mediaSuccess receives the map with unique_media_file_name added to each media entry.
     * mediaFailure covers network, parse, validation and interruption errors. mediaNotAvailable
     * means files were still missing when the wait time ran out.
     */
    public interface BDArenaGhostOverMediaManagerListener
    {
        void mediaSuccess(JSONObject gomap);
        void mediaFailure();
        void mediaNotAvailable();
    }

    private class FileAvailabilityChecker implements Runnable
    {
        private URL gomapMediaURL;
        private BDArenaGhostOverMediaManagerListener listener;

        public FileAvailabilityChecker(URL aURL, BDArenaGhostOverMediaManagerListener aListener)
        {
            gomapMediaURL = aURL;
            listener = aListener;
        }

        private void invokeSuccess(final JSONObject aGOMap)
        {
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The null check lets a checker created without a listener finish without
                    // error.
                    if (listener != null)
                        listener.mediaSuccess(aGOMap);
                }
            });
        }

        private void invokeFailure()
        {
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    if (listener != null)
                        listener.mediaFailure();
                }
            });
        }

        private void invokeNotAvailable()
        {
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    if (listener != null)
                        listener.mediaNotAvailable();
                }
            });
        }

        @Override
        public void run()
        {
            JSONObject gomap;
            try
            {
                StringWriter writer = new StringWriter();
                HttpURLConnection urlConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(gomapMediaURL.openConnection());
                urlConnection.setConnectTimeout(15000);
                urlConnection.connect();

                // InputStreamReader without a charset decodes the response with the platform
                // default charset.
                BufferedReader inputReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                char buffer[] = new char[4096];
                int charsRead = 0;
                while ((charsRead = inputReader.read(buffer, 0, buffer.length)) > 0)
                    writer.write(buffer, 0, charsRead);

                String theString = writer.toString();
                writer.close();
                inputReader.close();

                gomap = new JSONObject(theString);
            } catch (IOException | JSONException e) {
                invokeFailure();
                return;
            }

            if (!validateGomap(gomap)) {
                invokeFailure();
                return;
            }

            try {

                JSONObject ghostover = gomap.getJSONObject("ghostover");
                JSONObject mediaFiles = ghostover.getJSONObject("media_files");

                BDArenaGhostOverMediaData mediaDataPortrait = null;
                BDArenaGhostOverMediaData mediaDataLandscape = null;

                if (mediaFiles.has("portrait"))
                {
                    mediaDataPortrait = new BDArenaGhostOverMediaData(mediaFiles.getJSONObject("portrait"));

                    // The name is the MD5 of "<contentUrl>_<md5sum>" plus ".ghostover". A change
                    // to either the URL or the expected checksum therefore yields a new local
                    // file, and the old one is left for the age-based purge.
                    String uniqueName = BDUtils.md5(mediaDataPortrait.getContentUrl()+"_"+mediaDataPortrait.getMd5Sum()) + ".ghostover";
                    mediaDataPortrait.setUniqueMediaFilename(uniqueName);

                    // Writing the name back into the map lets the success listener find the local
                    // file from the JSON it receives.
                    mediaFiles.getJSONObject("portrait").put("unique_media_file_name", uniqueName);
                }

                if (mediaFiles.has("landscape"))
                {
                    mediaDataLandscape = new BDArenaGhostOverMediaData(mediaFiles.getJSONObject("landscape"));

                    String uniqueName = BDUtils.md5(mediaDataLandscape.getContentUrl() + "_" + mediaDataLandscape.getMd5Sum()) + ".ghostover";
                    mediaDataLandscape.setUniqueMediaFilename(uniqueName);

                    mediaFiles.getJSONObject("landscape").put("unique_media_file_name", uniqueName);
                }

                // With the default of 0, the loop runs one check and one sleep. With 5, checks run
                // at roughly 0, 1, 2, 3 and 4 seconds; after the fifth sleep, elapsed time is no
                // longer below 5000 ms and the loop stops.
                int waitTimeSecs = ghostover.optInt("prefetching_waiting_time_before_failure", 0);
                long startTime = System.currentTimeMillis();

                boolean mediaAvailable;
                BDArenaGhostOver.log(LOG_TAG, "Media checking wait time: "+waitTimeSecs);
                do
                {
                    BDArenaGhostOver.log(LOG_TAG, "Media checking");

                    mediaAvailable = true;
                    if ((mediaDataPortrait != null) && !isMediaAvailable(mediaDataPortrait.getUniqueMediaFilename(), mediaDataPortrait.getMd5Sum()))
                    {
                        mediaAvailable = false;
                        // Calling this on every poll is harmless: the download manager ignores a
                        // file whose session key is still running.
                        fileDownloadManager.retrieveMediaForData(mediaDataPortrait);
                    }

                    if ((mediaDataLandscape != null) && !isMediaAvailable(mediaDataLandscape.getUniqueMediaFilename(), mediaDataLandscape.getMd5Sum()))
                    {
                        mediaAvailable = false;
                        fileDownloadManager.retrieveMediaForData(mediaDataLandscape);
                    }

                    try {
                        // The sleep follows every check, including one that finds everything
                        // present, so even an immediate success is reported after about one
                        // second.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        invokeFailure();
                        return;
                    }

                } while ((System.currentTimeMillis() - startTime < waitTimeSecs*1000L) && !mediaAvailable);

                // Only the last check counts: files missing at that moment give mediaNotAvailable,
                // even if their downloads are still running.
                if (!mediaAvailable)
                {
                    invokeNotAvailable();
                    return;
                }

                invokeSuccess(gomap);
            } catch (JSONException e) {
                invokeFailure();
                return;
            }
        }
    }
}
