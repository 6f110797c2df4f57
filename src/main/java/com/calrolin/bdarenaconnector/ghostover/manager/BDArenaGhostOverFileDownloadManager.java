/*
 * Downloads one media file into a fixed directory on a background thread, with at most one
 * download running per session key. retrieveMediaForData builds a key from the app package name
 * and the media's unique file name. If the key is already in the static list shared by every
 * instance, it returns. Otherwise it records the key and starts a FileDownloader thread. The
 * downloader streams the content URL into a ".temp" file, replaces any existing destination file
 * by renaming, and removes the key afterwards so that a later call can start again.
 */
package com.calrolin.bdarenaconnector.ghostover.manager;

import android.content.Context;

import com.calrolin.bdarenaconnector.ghostover.BDArenaGhostOver;
import com.calrolin.bdarenaconnector.ghostover.data.BDArenaGhostOverMediaData;
import com.calrolin.bdarenaconnector.utils.BDUtils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class BDArenaGhostOverFileDownloadManager
{
    private static final String LOG_TAG = "ArenaGOFileDownloadManager";

    private Context context;
    private String destinationDirectory;

    /**
     * Static, so the in-flight keys are shared across all manager instances in the process.
     * Vector's methods are synchronized, which matters because adds run under a manager's lock
     * while removes run on download threads without it.
     */
    private static Vector<String> runningSessionsIdentifiers = new Vector<>();

    public BDArenaGhostOverFileDownloadManager(Context aContext, String aDestinationDirectory)
    {
        this.context = aContext;
        this.destinationDirectory = aDestinationDirectory;
    }

    /**
     * synchronized makes the contains check and the add one step for callers on the same instance,
     * so two racing calls for the same file start only one thread.
     */
    public synchronized void retrieveMediaForData(BDArenaGhostOverMediaData aMediaData)
    {
        // Example: unique name "abc.ghostover" gives "<package>|abc.ghostover|download_session".
        String sessionIdentifier = BDUtils.getAppPackageName(context)+"|"+aMediaData.getUniqueMediaFilename()+"|download_session";
        if (runningSessionsIdentifiers.contains(sessionIdentifier))
        {
            BDArenaGhostOver.log(LOG_TAG, "Download already started for "+sessionIdentifier);
            return;
        }

        BDArenaGhostOver.log(LOG_TAG, "Start download for "+sessionIdentifier);

        // Recorded before the thread starts, so a repeat call made while this download runs
        // returns at the contains check.
        runningSessionsIdentifiers.add(sessionIdentifier);

        FileDownloader downloader = new FileDownloader(sessionIdentifier, aMediaData);
        new Thread(downloader).start();
    }

    private class FileDownloader implements Runnable
    {
        private BDArenaGhostOverMediaData mediaData;
        private String sessionIdentifier;

        public FileDownloader(String aIdentifer, BDArenaGhostOverMediaData aMediaData)
        {
            sessionIdentifier = aIdentifer;
            mediaData = aMediaData;
        }

        @Override
        public void run()
        {
            try
            {
                // The body is written under a temporary name first, so a partially written file
                // never sits under the final name that availability checks look for.
                String tempFileName = mediaData.getUniqueMediaFilename()+".temp";
                File tempFile = new File(destinationDirectory, tempFileName);

                URL url = new URL(mediaData.getContentUrl());

                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
                HttpURLConnection urlConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
                // Only a connect timeout is set; reads use the connection's default read timeout.
                urlConnection.setConnectTimeout(15000);
                urlConnection.connect();

                BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

                byte buffer[] = new byte[4096];
                int bytesRead = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) > 0)
                    outputStream.write(buffer, 0, bytesRead);

                outputStream.close();
                inputStream.close();

                File destinationFile = new File(destinationDirectory, mediaData.getUniqueMediaFilename());
                // The old file is deleted first because renameTo's behaviour when the target
                // exists depends on the platform.
                if (destinationFile.exists())
                    destinationFile.delete();

                boolean id = tempFile.renameTo(destinationFile);
                if (!id)
                    BDArenaGhostOver.log(LOG_TAG, "Download file error: Cannot move file");
                else
                    BDArenaGhostOver.log(LOG_TAG, "Download file succeed");

                // The key is cleared whether or not the rename succeeded, so a failed move can be
                // retried by the next availability check.
                runningSessionsIdentifiers.remove(sessionIdentifier);

            } catch (Exception e)
            {
                BDArenaGhostOver.log(LOG_TAG, "Download file error: "+e.getMessage());
                // Also cleared on any exception, so an error does not block future attempts for
                // the same file; a partly written temp file may remain on disk.
                runningSessionsIdentifiers.remove(sessionIdentifier);
            }
        }
    }
}
