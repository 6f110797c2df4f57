/*
 * Fetches weather, traffic, news, media and earthquake data from one web service and turns the XML
 * replies into model objects through SAX handlers. Each public call builds a sorted parameter map,
 * and generateQueryString adds the method name, a daily MD5 token, the service version and the
 * language. createParser then stores the full request URL in the shared url field and returns a
 * reader with external entities switched off. Most calls stream the reply straight into the reader
 * through connect. The situation, daily and earthquake calls go through a checkcache variant that
 * either reads a cache file or refreshes it by downloading into a temporary file and copying it
 * over the cache file under a static lock. The fields url, xmlreader and DEBUG are overwritten by
 * every call, so they carry state from one call on an instance to the next.
 */
package com.calterel.android.calterel.model;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.calterel.android.calterel.R;
import com.calterel.android.calterel.config.AppConfiguration;
import com.calterel.android.calterel.calteRelAppBase;
import com.calterel.android.calterel.manager.CrashlyticsManager;
import com.calterel.android.calterel.manager.FirebaseRemoteConfigManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * <p/>
 * classe di accesso ai web service.
 * <p/>
 */
public class MeteoDataParse {
    /**
     * Freshness window in minutes, used by every checkcache variant whenever
     * calteRelAppBase.getCacheExpirationTimeWS() reports -1.
     */
    private final int CACHE_TIME_EXPIRATION_DEFAULT = 10;
    /**
     * Static, so it is shared by every instance; it serialises only the copy of a finished
     * temporary download onto its final cache file, not the download itself and not the readers
     * that open cache files.
     */
    private static final Object fileLock = new Object();
    private String userAgent = "";
    /**
     * Written by createParser and parseDatabaseData and read later in the same call by connect,
     * checkcache and the Crashlytics reports, so createParser has to run before those steps. If
     * building a URL fails, the field keeps whatever the previous call left in it.
     */
    private URL url;
    /**
     * Replaced by each public parse call with a fresh reader from createParser.
     */
    private XMLReader xmlreader;
    /**
     * Starts false, but most parse methods set it to true and nothing resets it. After one of them
     * has run, the methods that test it (parseExtrasList, parseMeteoTrafficAllRoads,
     * parseMeteoWebcam, parseSatImageList) also log their URL on this instance.
     */
    private boolean DEBUG = false;
    /**
     * Cache file names are appended to this value with no separator added, so the value itself has
     * to end in one.
     */
    private String path = AppConfiguration.DATA_PATH;


    /**
     * controlla la validità delle entry di cache
     *
     * @param url
     * @param id
     * @param type
     * @param connect
     * @param force_3h
     * @param context
     * @param forceRefresh
     * @return
     * @throws IOException
     */
    private InputSource checkcache(URL url, int id, int type, boolean connect, int
            force_3h, Context context, boolean forceRefresh) throws IOException {

        // Every branch ends by opening the cache file, so a refresh that throws leaves this method
        // with the IOException and nothing is returned. The opened stream passes to the caller
        // inside the InputSource.
        InputSource xmldata;
        // The language id feeds both the cache file name and refreshdata, so each language keeps
        // its own cache file.
        String language = context.getString(R.string.languageid);
        String appVersion = AppConfiguration.getWsVersion(context).replace(".", "-");
        // The cache key covers location id, type, language, WS version (dots become dashes, so
        // "3.1" gives "3-1") and force_3h. For example, id 42, type 0, lang "it", version "3.1",
        // force_3h 1 gives "calterel.42.0.it.3-1.1.cache". refreshdata and getcache build the same
        // name, so any change must be made in all three places.
        String cachefilename = "calterel." + id + "." + type + "." + language + "." + appVersion
                + "." + force_3h + ".cache";
        // The file exists only after a successful refreshdata copy, because downloads land in the
        // ".cachetmp" file first.
        File locfile = new File(path + cachefilename);
        int cacheExpirationTimeWS;

        if (locfile.exists()) {
            Date lastModDate = new Date(locfile.lastModified());
            Date currDate = new Date();
            // Age in whole minutes, truncated: a file written 9 min 59 s ago gives 9.
            long diffMinutes = (currDate.getTime() - lastModDate.getTime()) / 1000 / 60;


            Log.d("CalteRelCache", "Cachefile last update " + diffMinutes
                    + " minutes ago (Size = " + locfile.length() + " bytes).");

            // -1 means no expiry has been set in calteRelAppBase, so the 10-minute default
            // applies; otherwise the value parseMeteoSituation last stored is used.
            if (calteRelAppBase.getCacheExpirationTimeWS() == -1)
                cacheExpirationTimeWS = CACHE_TIME_EXPIRATION_DEFAULT;
            else
                cacheExpirationTimeWS = calteRelAppBase.getCacheExpirationTimeWS();
            // A forced refresh ignores both the file age and the connect flag; parseMeteoSituation
            // sets it for its retries or on request.
            if (forceRefresh) {
                Log.d("CalteRelCache", "Running cache refresh");
                refreshdata(url, id, type, language, force_3h, context);
                FileInputStream cachein = new FileInputStream(path + cachefilename);
                InputStreamReader cacheinstream = new InputStreamReader(cachein);
                xmldata = new InputSource(cacheinstream);
            } else if (diffMinutes < cacheExpirationTimeWS && connect) {
                // Fresh and online: with a 10-minute expiry, an age of 0 to 9 minutes reads the
                // file without touching the network.
                Log.d("CalteRelCache", "Loading data from cache");
                FileInputStream cachein = new FileInputStream(path + cachefilename);
                InputStreamReader cacheinstream = new InputStreamReader(cachein);
                xmldata = new InputSource(cacheinstream);
            } else if ((cacheExpirationTimeWS == 0 || diffMinutes > cacheExpirationTimeWS) &&
                    connect) {
                // Stale and online: with expiry 10, an age of 11 or more downloads again. With
                // expiry 0 every connected call downloads, because an age can never be below 0
                // minutes.
                Log.d("CalteRelCache", "Running cache refresh");
                refreshdata(url, id, type, language, force_3h, context);
                FileInputStream cachein = new FileInputStream(path + cachefilename);
                InputStreamReader cacheinstream = new InputStreamReader(cachein);
                xmldata = new InputSource(cacheinstream);
            } else {
                // Reached when connect is false, at any age, or when the age equals the expiry
                // exactly (10 with expiry 10), since neither strict comparison matches; the file
                // is served as it is.
                Log.d("CalteRelCache", "Loading data from cache");
                FileInputStream cachein = new FileInputStream(path + cachefilename);
                InputStreamReader cacheinstream = new InputStreamReader(cachein);
                xmldata = new InputSource(cacheinstream);
            }
        } else {
            // effettuo il Download
            Log.d("CalteRelCache", "Cachefile doesn't exist - Downloading!");
            // With no file, the download runs even if connect is false; if it fails, the
            // IOException leaves before the file is opened.
            refreshdata(url, id, type, language, force_3h, context);
            FileInputStream cachein = new FileInputStream(path + cachefilename);
            InputStreamReader cacheinstream = new InputStreamReader(cachein);
            xmldata = new InputSource(cacheinstream);


        }
        return xmldata;
    }


    /**
     * controlla la validità delle entry di cache
     *
     * @param url
     * @param idArrayList
     * @param type
     * @param connect
     * @param context
     * @return
     * @throws IOException
     */
    private InputSource checkcacheDailyLids(URL url, List<Integer> idArrayList, int type, boolean connect, Context context) throws IOException {

        // Applies the same age rules as checkcache to the multi-location daily request, but has no
        // forced-refresh branch; parseMeteoSituationsDaily is its only caller.
        InputSource xmldata;
        String language = context.getString(R.string.languageid);
        //Building dynamic string for ids
        String ids = "";
        // Ids are joined with no separator, so [1, 23] and [12, 3] both give "123" and share one
        // cache file name; an empty list gives "".
        for (int i = 0; i < idArrayList.size(); i++) {
            ids += String.valueOf(idArrayList.get(i));
        }

        String appVersion = AppConfiguration.getWsVersion(context).replace(".", "-");
        // Example: ids [5, 7], type 1, language "it", version "3.1" give
        // "calterel.lids.57.1.it.3-1.cache". refreshdataDailyLids builds the same name and must
        // stay in step with it.
        String cachefilename = "calterel.lids." + ids + "." + type + "." + language + "." + appVersion + ".cache";
        File locfile = new File(path + cachefilename);
        int cacheExpirationTimeWS;

        if (locfile.exists()) {
            Date lastModDate = new Date(locfile.lastModified());
            Date currDate = new Date();
            // Age in whole minutes, truncated toward zero.
            long diffMinutes = (currDate.getTime() - lastModDate.getTime()) / 1000 / 60;


            Log.d("CalteRelCacheDailyLids", "Cachefile last update " + diffMinutes
                    + " minutes ago (Size = " + locfile.length() + " bytes).");

            // -1 from calteRelAppBase selects the 10-minute default.
            if (calteRelAppBase.getCacheExpirationTimeWS() == -1)
                cacheExpirationTimeWS = CACHE_TIME_EXPIRATION_DEFAULT;
            else
                cacheExpirationTimeWS = calteRelAppBase.getCacheExpirationTimeWS();

            // Fresh and online: the file is read and no request is made.
            if (diffMinutes < cacheExpirationTimeWS && connect) {
                Log.d("CalteRelCacheDailyLids", "Loading data from cache");
                FileInputStream cachein = new FileInputStream(path + cachefilename);
                InputStreamReader cacheinstream = new InputStreamReader(cachein);
                xmldata = new InputSource(cacheinstream);
            } else if ((cacheExpirationTimeWS == 0 || diffMinutes > cacheExpirationTimeWS) &&
                    connect) {
                // Expired or zero expiry while online: download again, then read the new file.
                Log.d("CalteRelCacheDailyLids", "Running cache refresh");
                refreshdataDailyLids(url, idArrayList, type, language, context);
                FileInputStream cachein = new FileInputStream(path + cachefilename);
                InputStreamReader cacheinstream = new InputStreamReader(cachein);
                xmldata = new InputSource(cacheinstream);
            } else {
                // Offline at any age, or an age exactly equal to the expiry: the existing file is
                // served.
                Log.d("CalteRelCacheDailyLids", "Loading data from cache");
                FileInputStream cachein = new FileInputStream(path + cachefilename);
                InputStreamReader cacheinstream = new InputStreamReader(cachein);
                xmldata = new InputSource(cacheinstream);
            }
        } else {
            // effettuo il Download
            Log.d("CalteRelCacheDailyLids", "Cachefile doesn't exist - Downloading!");
            // With no file, the download runs even when connect is false.
            refreshdataDailyLids(url, idArrayList, type, language, context);
            FileInputStream cachein = new FileInputStream(path + cachefilename);
            InputStreamReader cacheinstream = new InputStreamReader(cachein);
            xmldata = new InputSource(cacheinstream);


        }
        return xmldata;
    }


    /**
     * controlla la validita' delle entry di cache
     *
     * @param url
     * @param magMin
     * @param context
     * @return
     * @throws IOException
     */
    private InputSource checkcacheEarthquake(URL url, int magMin, Context context, boolean forceRefresh, boolean connect) throws IOException {

        // Follows the same rules as checkcache, including the forced-refresh branch, but the file
        // is keyed only by the minimum magnitude.
        InputSource xmldata;
        String appVersion = AppConfiguration.getWsVersion(context).replace(".", "-");
        // Example: magMin 3 gives "calterel.earthquake.3.cache". Language and version are not part
        // of the name, so a change of either keeps reading the same file until it expires.
        String cachefilename = "calterel.earthquake." + magMin + ".cache";
        File locfile = new File(path + cachefilename);
        int cacheExpirationTimeWS;
        if (locfile.exists()) {
            Date lastModDate = new Date(locfile.lastModified());
            Date currDate = new Date();
            long diffMinutes = (currDate.getTime() - lastModDate.getTime()) / 1000 / 60;


            Log.d("CalteRelCacheEarthquake", "Cachefile last update " + diffMinutes
                    + " minutes ago (Size = " + locfile.length() + " bytes).");

            if (calteRelAppBase.getCacheExpirationTimeWS() == -1)
                cacheExpirationTimeWS = CACHE_TIME_EXPIRATION_DEFAULT;
            else
                cacheExpirationTimeWS = calteRelAppBase.getCacheExpirationTimeWS();
            // parseMeteoEarthQuake passes true on its second and third attempts, so those always
            // download whatever the age or connect value.
            if (forceRefresh) {
                Log.d("CalteRelCacheEarthquake", "Running cache refresh");
                refreshdataEarthquake(url, magMin, context);
                FileInputStream cachein = new FileInputStream(path + cachefilename);
                InputStreamReader cacheinstream = new InputStreamReader(cachein);
                xmldata = new InputSource(cacheinstream);
            } else if (diffMinutes < cacheExpirationTimeWS && connect) {
                // Fresh and online: the cached reply is reused.
                Log.d("CalteRelCacheEarthquake", "Loading data from cache");
                FileInputStream cachein = new FileInputStream(path + cachefilename);
                InputStreamReader cacheinstream = new InputStreamReader(cachein);
                xmldata = new InputSource(cacheinstream);
            } else if ((cacheExpirationTimeWS == 0 || diffMinutes > cacheExpirationTimeWS) &&
                    connect) {
                // Expired, or expiry 0, while online: refreshdataEarthquake replaces the file
                // before it is read.
                Log.d("CalteRelCacheEarthquake", "Running cache refresh");
                refreshdataEarthquake(url, magMin, context);
                FileInputStream cachein = new FileInputStream(path + cachefilename);
                InputStreamReader cacheinstream = new InputStreamReader(cachein);
                xmldata = new InputSource(cacheinstream);
            } else {
                // Offline, or an age equal to the expiry: the file is served as it is.
                Log.d("CalteRelCacheEarthquake", "Loading data from cache");
                FileInputStream cachein = new FileInputStream(path + cachefilename);
                InputStreamReader cacheinstream = new InputStreamReader(cachein);
                xmldata = new InputSource(cacheinstream);
            }
        } else {
            // effettuo il Download
            Log.d("CalteRelCacheEarthquake", "Cachefile doesn't exist - Downloading!");
            // With no file, the download runs whatever connect says.
            refreshdataEarthquake(url, magMin, context);
            FileInputStream cachein = new FileInputStream(path + cachefilename);
            InputStreamReader cacheinstream = new InputStreamReader(cachein);
            xmldata = new InputSource(cacheinstream);


        }
        return xmldata;
    }

    /**
     * @param url
     * @return InputSource
     * @throws IOException
     */
    private InputSource connect(URL url) throws IOException {
        // Opens an uncached request whose reply is handed unread to the SAX reader; the caller
        // owns the returned stream. Connecting may take up to 5 s and each read up to 15 s before
        // a SocketTimeoutException.
        HttpURLConnection urlConnection;
        // Wraps the connection for Firebase Performance monitoring; the cast requires an http or
        // https URL, and anything else throws ClassCastException.
        urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(15000);
        try {
            // The User-agent comes from the JVM's http.agent property; a failure here is only
            // printed and the request still goes ahead.
            urlConnection.setRequestProperty("User-agent", System.getProperty("http.agent"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // HttpURLConnection throws an IOException here for a failed connection and for error
        // status codes of 400 and above, so an error page only reaches the parser when it arrives
        // with a success code.
        InputStream in = urlConnection.getInputStream();
        return new InputSource(in);
    }

    /**
     * @param sourceFile
     * @param destFile
     * @throws IOException
     */
    private static void copyFileUsingFileChannels(String sourceFile, String destFile) throws IOException {

        // Replaces the whole destination with the source, because FileOutputStream truncates an
        // existing file before the transfer writes from position 0.
        File source = new File(sourceFile);
        File dest = new File(destFile);
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            // Both channels are closed in finally, so the files are released when the transfer
            // throws too.
            if (inputChannel != null) {
                inputChannel.close();
            }
            if (outputChannel != null) {
                outputChannel.close();
            }
        }
    }

    /**
     * disabilita la risoluzione delle entita' esterne nel documento xml
     *
     * @param reader
     */
    private static void disableExternalEntities(XMLReader reader) {
        try {
            // With these features off, the reader does not load files or URLs named by DOCTYPE
            // entity declarations in a server reply. A parser that rejects a feature throws
            // SAXException, which is ignored, and that parser keeps its defaults.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ex) {
            // feature non supportata dal parser
        }
    }

    /**
     * @param removePart
     * @param context
     * @throws IOException
     */
    private XMLReader createParser(String removePart, Context context) throws IOException {
        // The query string is appended directly to the base URL, so any "?" or "&" before it comes
        // from AppConfiguration.getWsBaseUrl.
        try {
            url = new URL(getUrlApi(context) + removePart);
        } catch (MalformedURLException ex) {
            String[] trackerStringArray = {"MeteoDataParse#createParser[832] - MalformedURLException"};

            Map<String, Object> properties = new HashMap<>();
            properties.put("urlApi", getUrlApi(context));
            // Because the new URL was not built, this records the value left by an earlier call,
            // or "null".
            properties.put("url", String.valueOf(url));
            properties.put("customUrl", removePart);

            CrashlyticsManager.nessunaConnessioneTrace(trackerStringArray, properties, ex);
        }
        // A new factory and parser per call, so readers are never shared across calls.
        SAXParserFactory saxparserfactory = SAXParserFactory.newInstance();
        SAXParser saxparser = null;
        try {
            saxparser = saxparserfactory.newSAXParser();
        } catch (ParserConfigurationException ex) {
        } catch (SAXException ex) {
            String[] trackerStringArray = {"MeteoDataParse#createParser[816] - SaxException"};

            Map<String, Object> properties = new HashMap<>();
            properties.put("urlApi", getUrlApi(context));
            properties.put("customUrl", removePart);

            CrashlyticsManager.nessunaConnessioneTrace(trackerStringArray, properties, ex);
            // The failure is reported and rethrown as an IOException with the localized
            // parse-error text and the original cause, so callers need to handle only IOException.
            throw new IOException(context.getResources().getText(R.string.xmldataparse_error).toString(), ex);
        }
        try {
            XMLReader reader = saxparser.getXMLReader();
            // Every reader returned by this method and by createSimpleParser passes through
            // disableExternalEntities before use.
            disableExternalEntities(reader);
            return reader;
        } catch (SAXException ex) {
            String[] trackerStringArray = {"MeteoDataParse#createParser[832] - SaxException"};

            Map<String, Object> properties = new HashMap<>();
            properties.put("urlApi", getUrlApi(context));
            properties.put("customUrl", removePart);

            CrashlyticsManager.nessunaConnessioneTrace(trackerStringArray, properties, ex);
            throw new IOException(context.getResources().getText(R.string.xmldataparse_error).toString(), ex);
        }
    }

    /**
     * @param context
     * @return
     * @throws IOException
     */
    private XMLReader createSimpleParser(Context context) throws IOException {
        // Builds the same hardened reader as createParser but leaves the url field alone;
        // refreshdata uses it to check a download before publishing it.
        SAXParserFactory saxparserfactory = SAXParserFactory.newInstance();
        SAXParser saxparser = null;
        try {
            saxparser = saxparserfactory.newSAXParser();
        } catch (ParserConfigurationException ex) {
        } catch (SAXException ex) {
            CrashlyticsManager.nessunaConnessioneTrace(new String[]{"MeteoDataParse#createSimpleParser[866] - SaxException"}, new HashMap<String, Object>(), ex);
            throw new IOException(context.getResources().getText(R.string.xmldataparse_error).toString(), ex);
        }
        try {
            XMLReader reader = saxparser.getXMLReader();
            disableExternalEntities(reader);
            return reader;
        } catch (SAXException ex) {
            CrashlyticsManager.nessunaConnessioneTrace(new String[]{"MeteoDataParse#createSimpleParser[884] - SaxException"}, new HashMap<String, Object>(), ex);
            throw new IOException(context.getResources().getText(R.string.xmldataparse_error).toString(), ex);
        }
    }

    /**
     * @param context
     * @param method
     * @param params
     * @return
     */
    private String generateQueryString(Context context, String method, TreeMap<String, String> params) {

        // A null map is replaced by a new one; a map passed in by the caller is changed in place
        // by the puts below.
        if (params == null) {
            params = new TreeMap<>();
        }


        // These four keys overwrite any caller entry with the same name, so callers cannot set
        // method, x, v or lang themselves.
        params.put("method", method);
        params.put("x", xForMethod(method));
        params.put("v", AppConfiguration.getWsVersion(context));
        params.put("lang", context.getString(R.string.languageid));

        // TreeMap iterates keys in ascending order, so the string is sorted. Example: method
        // "getNews" with {id: "7"} gives "id=7&lang=..&method=getNews&v=..&x=..". Only values go
        // through Uri.encode; keys are used as written.
        String removePart = "";
        for (Object aParams : params.keySet()) {
            String key = (String) aParams;
            removePart += key + "=" + Uri.encode(params.get(key)) + "&";
        }

        // Drops the trailing "&"; the map always holds at least the four added keys, so the string
        // is never empty here.
        removePart = removePart.substring(0, removePart.length() - 1);

        return removePart;
    }

    /**
     * @param url
     * @return
     * @throws IOException
     */
    private String get(URL url) throws IOException {
        // Uses the same connection setup and timeouts as connect, but reads the whole body as text
        // for the non-XML getDB reply.
        HttpURLConnection urlConnection;
        urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(15000);
        try {
            urlConnection.setRequestProperty("User-agent", System.getProperty("http.agent"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        InputStream in = urlConnection.getInputStream();

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine strips line endings and they are not added back, so "a;\nb" becomes "a;b". The
        // bytes are decoded with the platform default charset.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * @param context
     * @return
     */
    private String getUrlApi(Context context) {


        // Every request URL and every URL handed back to callers starts from this base value.
        return AppConfiguration.getWsBaseUrl(context);
    }

    /**
     * @param id
     * @param type
     * @param force_3h
     * @param context
     * @return
     * @throws IOException
     */
    private InputSource getcache(int id, int type, int force_3h, Context context) throws IOException {
        // The last-resort reader: it returns the cache file at any age, or null when none exists,
        // and makes no request. The name must match the one built by checkcache and refreshdata.
        InputSource xmldata = null;
        String language = context.getString(R.string.languageid);
        String appVersion = AppConfiguration.getWsVersion(context).replace(".", "-");
        String cachefilename = "calterel." + id + "." + type + "." + language + "." + appVersion
                + "." + force_3h + ".cache";
        File locfile = new File(path + cachefilename);

        if (locfile.exists()) {

            Log.d("CalteRelCache", "Loading data from cache");
            FileInputStream cachein = new FileInputStream(path + cachefilename);
            InputStreamReader cacheinstream = new InputStreamReader(cachein);
            xmldata = new InputSource(cacheinstream);
        }
        return xmldata;
    }

    /**
     * @param url
     * @param id
     * @param type
     * @param language
     * @param force_3h
     * @param context
     * @throws IOException
     */
    private void refreshdata(URL url, int id, int type, String language, int force_3h, Context context) throws IOException {

        // Publishing is all or nothing: the reply goes to ".cachetmp", is parsed and validated,
        // and only then copied over ".cache". A failed download, bad XML or invalid data leaves
        // the previous cache file unchanged.
        String appVersion = AppConfiguration.getWsVersion(context).replace(".", "-");
        String cachefilename = "calterel." + id + "." + type + "." + language + "." + appVersion
                + "." + force_3h + ".cache";
        String cachetmpfilename = "calterel." + id + "." + type + "." + language + "." + appVersion
                + "." + force_3h + ".cachetmp";
        int len;
        InputStream in = null;
        OutputStream out;


        HttpURLConnection urlConnection;
        urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(15000);
        try {
            urlConnection.setRequestProperty("User-agent", System.getProperty("http.agent"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        BufferedOutputStream bos = null;
        try {
            in = urlConnection.getInputStream();
            // The temporary file is overwritten on each attempt, so a partial earlier download
            // does not mix into the new one.
            out = new FileOutputStream(path + cachetmpfilename);
            bos = new BufferedOutputStream(out);
            // Copies 100000-byte chunks until read returns -1 at end of stream.
            byte[] buf = new byte[100000];
            while ((len = in.read(buf)) > -1) {
                bos.write(buf, 0, len);
            }
        } catch (IOException ex) {

            // A network or disk failure is reported to Crashlytics with the request details and
            // rethrown unchanged.
            String[] trackerStringArray = {"MeteoDataParse#refreshData -IoException"};
            Map<String, Object> properties = new HashMap<>();
            properties.put("id", id);
            properties.put("url", url.toString());
            properties.put("type", type);
            properties.put("language", language);
            CrashlyticsManager.nessunaConnessioneTrace(trackerStringArray, properties, ex);
            throw ex;
        } finally {
            // Closing in finally releases the connection stream and flushes the buffered file on
            // success and failure alike; a failure while closing becomes an IOException with the
            // parse-error text.
            try {
                if (in != null) {
                    in.close();
                }
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
            } catch (IOException ex) {
                throw new IOException((String) context.getResources().getText(R.string.xmldataparse_error));
            }
        }

        // The download is parsed here with a throwaway MeteoHandler only to validate it, before
        // any reader in checkcache can see it.
        XMLReader parser = createSimpleParser(context);

        MeteoHandler mhandler = new MeteoHandler(context);
        parser.setContentHandler(mhandler);
        FileInputStream cachein = new FileInputStream(path + cachetmpfilename);
        InputStreamReader cacheinstream = new InputStreamReader(cachein);
        InputSource xmldata = new InputSource(cacheinstream);
        try {
            // A reply that is not well-formed XML, such as an HTML error page, ends here as an
            // IOException, and the ".cache" file stays as it was.
            parser.parse(xmldata);
        } catch (SAXException ex) {

            String[] trackerStringArray = {"MeteoDataParse#refreshData - SAXException"};
            Map<String, Object> properties = new HashMap<>();
            properties.put("id", id);
            properties.put("url", url.toString());
            properties.put("type", type);
            properties.put("language", language);
            CrashlyticsManager.nessunaConnessioneTrace(trackerStringArray, properties, ex);
            throw new IOException((String) context.getResources().getText(R.string.xmldataparse_error), ex);
        }
        try {
            // checkIsValid throws InvalidObjectException when the parsed Meteo fails its own
            // checks; the bad file is then not published.
            mhandler.getParsedData().checkIsValid();
        } catch (InvalidObjectException ex) {

            String[] trackerStringArray = {"MeteoDataParse#refreshData - InvalidObjectException"};
            Map<String, Object> properties = new HashMap<>();
            properties.put("id", id);
            properties.put("url", url.toString());
            properties.put("type", type);
            properties.put("language", language);
            CrashlyticsManager.nessunaConnessioneTrace(trackerStringArray, properties, ex);
            throw new IOException((String) context.getResources().getText(R.string.xmldataparse_error), ex);
        }
        // Holding the static lock means two refreshes of the same location copy one after the
        // other instead of writing the destination at the same time.
        synchronized (fileLock) {
            try {
                Log.d("CalteRelCache", "Copying cache file in place");
                // A failed copy is reported and rethrown; the previous cache file may then be
                // partly overwritten, since the copy truncates the destination first.
                copyFileUsingFileChannels(path + cachetmpfilename, path + cachefilename);
            } catch (IOException ex) {

                String[] trackerStringArray = {"MeteoDataParse#refreshData[932] -IoException copia tmp cache file alla destinazione"};
                Map<String, Object> properties = new HashMap<>();
                properties.put("id", id);
                properties.put("url", url.toString());
                properties.put("type", type);
                properties.put("language", language);
                CrashlyticsManager.nessunaConnessioneTrace(trackerStringArray, properties, ex);
                throw ex;
            }
        }
    }


    /**
     * @param url
     * @param idArrayList
     * @param type
     * @param language
     * @param context
     * @throws IOException
     */
    private void refreshdataDailyLids(URL url, List<Integer> idArrayList, int type, String language, Context context) throws IOException {

        //Building dynamic string for ids
        String ids = "";
        // Ids are concatenated the same way as in checkcacheDailyLids, so both build the same file
        // name.
        for (int i = 0; i < idArrayList.size(); i++) {
            ids += String.valueOf(idArrayList.get(i));
        }

        String appVersion = AppConfiguration.getWsVersion(context).replace(".", "-");
        // Same name as checkcacheDailyLids builds. This variant downloads into a ".cachetmp" file
        // and copies it over the final cache file only after a complete download, with no
        // validation step.
        String cachefilename = "calterel.lids." + ids + "." + type + "." + language + "." + appVersion + ".cache";

        InputStream in = null;
        OutputStream out;

        HttpURLConnection urlConnection;

        urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(15000);
        try {
            urlConnection.setRequestProperty("User-agent", System.getProperty("http.agent"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        BufferedOutputStream bos = null;

        in = urlConnection.getInputStream();
        // Appending "tmp" gives the ".cachetmp" name; the file is created before the read loop
        // starts.
        out = new FileOutputStream(path + cachefilename + "tmp");

        int len;
        byte[] buf = new byte[100000];
        try {
            bos = new BufferedOutputStream(out);
            while ((len = in.read(buf)) > -1) {
                bos.write(buf, 0, len);
            }
        } catch (IOException ex) {
            // A read failure becomes a generic IOException with the parse-error text and no cause;
            // unlike refreshdata, no Crashlytics report is sent.
            throw new IOException((String) context.getResources().getText(R.string.xmldataparse_error));
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
            } catch (IOException ex) {
                throw new IOException((String) context.getResources().getText(R.string.xmldataparse_error));
            }
        }
        // Only the copy is locked, as in refreshdata, so a complete download replaces the cache
        // file in one locked step.
        synchronized (fileLock) {
            copyFileUsingFileChannels(path + cachefilename + "tmp", path + cachefilename);
        }
    }

    /**
     * Updates the cache file from download
     *
     * @param url
     * @param magMin
     * @param context
     * @throws IOException
     */
    private void refreshdataEarthquake(URL url, int magMin, Context context) throws IOException {

        // Same name as checkcacheEarthquake builds. Like refreshdataDailyLids, it downloads into a
        // temporary file and copies it into the final file with no validation.
        String cachefilename = "calterel.earthquake." + magMin + ".cache";

        InputStream in = null;
        OutputStream out;

        HttpURLConnection urlConnection;

        urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(15000);
        try {
            urlConnection.setRequestProperty("User-agent", System.getProperty("http.agent"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        BufferedOutputStream bos = null;

        in = urlConnection.getInputStream();
        // The temporary name is "calterel.earthquake.<magMin>.cachetmp", and it is reused on every
        // refresh for that magnitude.
        out = new FileOutputStream(path + cachefilename + "tmp");

        int len;
        byte[] buf = new byte[100000];
        try {
            bos = new BufferedOutputStream(out);
            while ((len = in.read(buf)) > -1) {
                bos.write(buf, 0, len);
            }
        } catch (IOException ex) {
            // Download errors are turned into the localized parse-error IOException, which
            // checkcacheEarthquake passes up to the retry loop in parseMeteoEarthQuake.
            throw new IOException((String) context.getResources().getText(R.string.xmldataparse_error));
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
            } catch (IOException ex) {
                throw new IOException((String) context.getResources().getText(R.string.xmldataparse_error));
            }
        }
        // The copy takes the lock shared with the other refresh methods.
        synchronized (fileLock) {
            copyFileUsingFileChannels(path + cachefilename + "tmp", path + cachefilename);
        }
    }

    /**
     * @param method
     * @return
     */
    private String xForMethod(String method) {

        // Builds the x token from the method name and the current day of the month in the device's
        // default time zone, so the token for a method changes at local midnight.
        TimeZone timeZone = TimeZone.getDefault();

        GregorianCalendar giorniFa = new GregorianCalendar(timeZone);
        String giorniFaStr = String.valueOf(giorniFa.get(Calendar.DAY_OF_MONTH));
        // Pads days 1 to 9 with a leading zero: the 5th gives "05", so "getNews" on the 5th hashes
        // "getNews-mobileApp-05".
        if (Integer.parseInt(giorniFaStr) < 10) {
            giorniFaStr = "0" + giorniFaStr;
        }
        String xToBeHashed = method + "-" + "mobileApp" + "-" + giorniFaStr;
        return Md5(xToBeHashed);
    }

    /**
     * @param stringToBeHashed
     * @return
     */
    public String Md5(String stringToBeHashed) {
        // Returns the MD5 digest as 32 lowercase hex characters, or null if the platform has no
        // MD5 provider.
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // getBytes() encodes with the platform default charset, so the hash of non-ASCII input
            // depends on that charset.
            digest.update(stringToBeHashed.getBytes());
            byte messageDigest[] = digest.digest();



            // Signum 1 makes the 16 bytes read as a positive number, so a leading byte of 0x80 or
            // above does not produce a minus sign.
            BigInteger number = new BigInteger(1, messageDigest);
            String stringHashed = number.toString(16);

            // toString(16) drops leading zeros: a digest starting with 0x0a gives 31 digits, and
            // one "0" is added back to reach 32.
            while (stringHashed.length() < 32)
                stringHashed = "0" + stringHashed;


            return stringHashed;

        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }


    /**
     * @return List<String>
     * @throws IOException
     */
    public List<String> parseDatabaseData(Context context) throws IOException {

        // Requests the "localita" table in "sql" format as plain text, without a SAX reader or
        // cache.
        String removePart = "";

        TreeMap<String, String> params = new TreeMap<>();
        params.put("table", "localita");
        params.put("format", "sql");
        removePart = generateQueryString(context, "getDB", params);
        try {
            // A MalformedURLException is ignored, so the request then goes to whatever url already
            // holds.
            url = new URL(getUrlApi(context) + removePart);
        } catch (MalformedURLException ex) {
        }
        String addressData = get(url);

        List<String> addAddressList = null;

        // An empty body returns null rather than an empty list, so callers must test for null.
        if (addressData != null && !addressData.isEmpty()) {
            // The list is fixed-size and backed by the split array, and split drops trailing empty
            // parts: "a;b;" gives ["a", "b"].
            addAddressList = Arrays.asList(addressData.split(";"));
        }

        return addAddressList;
    }



    /**
     * @return ArrayList<MeteoExtras>
     * @throws IOException
     */
    public ArrayList<MeteoExtras> parseExtrasList(Context context) throws IOException {

        String removePart;

        TreeMap<String, String> params = new TreeMap<>();
        params.put("platform", "android");
        removePart = generateQueryString(context, "listExtra", params);

        // createParser also sets url, which connect reads just below.
        xmlreader = createParser(removePart, context);
        MeteoExtrasListHandler mhandler = new MeteoExtrasListHandler();

        xmlreader.setContentHandler(mhandler);
        try {
            if (DEBUG) {
                Log.d("CalteRelParser", "Url: " + url);
            }
            // No cache is used; every call makes a network request.
            InputSource xmldata = connect(url);

            xmlreader.parse(xmldata);
        } catch (SAXException ex) {
            throw new IOException(context.getResources().getText(R.string.xmldataparse_error).toString());
        }

        // A second query string is built for "loadPlus", with its own x token, and used only to
        // build URLs for the caller.
        removePart = "";
        params = new TreeMap<>();
        params.put("platform", "android");
        removePart = generateQueryString(context, "loadPlus", params);


        ArrayList<MeteoExtras> extras = mhandler.getParsedData();
        for (MeteoExtras extra : extras) {
            // Each extra gets base URL + loadPlus query + "&index=" + its id; nothing is fetched
            // here.
            extra.setUrl(getUrlApi(context) + removePart + "&index=" + extra.getId());
        }


        return extras;
    }

    /**
     * @param lon
     * @param lat
     * @param number
     * @param checkVideo
     * @param context
     * @return MeteoLocation
     * @throws IOException IoException
     */
    public MeteoLocation parseGeoLoc(double lon, double lat, boolean number, boolean checkVideo, Context context) throws IOException {

        List<Map<String, String>> answerGeoLoc;
        // No network is used: the nearby locations come from the local database, and lat and lon
        // are passed in the order DBUtils expects.
        answerGeoLoc = DBUtils.getLocationsByDistance(context, lat, lon);

        List<Map<String, String>> answerGeoLoc10Min = new ArrayList<>();
        // vuoi escludere alcune localita?
        List<String> geoLocLidsExclusionMapList = FirebaseRemoteConfigManager.getInstance().getGeoLocLidsExclusionMap();

        // The exclusion list comes from Firebase Remote Config; when it is present, entries are
        // filtered by their "id" string.
        if (geoLocLidsExclusionMapList != null) {

            //Loop over all the locations and find first 10 whose id is not in list
            int i = 0;
            // Walks the results in the order returned until 10 are kept or the list runs out; for
            // example, 15 results with 2 excluded among the first 12 keep the other 10 of those
            // 12.
            while (i < answerGeoLoc.size() && answerGeoLoc10Min.size() != 10) {

                Map<String, String> location = answerGeoLoc.get(i);
                String provinciaId = location.get("id");
                if (!geoLocLidsExclusionMapList.contains(provinciaId)) {
                    answerGeoLoc10Min.add(location);
                }
                i++;
            }
        }else {
            // Without an exclusion list, the first min(10, n) results are kept; an empty result
            // gives an empty list.
            answerGeoLoc10Min.addAll(answerGeoLoc.subList(0, Math.min(10, answerGeoLoc.size())));
        }
        MeteoLocation meteoLocation = new MeteoLocation();
        meteoLocation.setLocations(answerGeoLoc10Min);
        return meteoLocation;
    }

    /**
     * @param id
     * @param context
     * @return MeteoNews
     * @throws IOException
     */
    public MeteoNews parseGetNews(Context context, String id) throws IOException {
        String removePart = "";

        TreeMap<String, String> params = new TreeMap<>();
        params.put("id", id);
        // The news id is sent as a string value and percent-encoded by generateQueryString.
        removePart = generateQueryString(context, "getNews", params);

        xmlreader = createParser(removePart, context);
        MeteoNewsHandler mhandler = new MeteoNewsHandler();

        xmlreader.setContentHandler(mhandler);
        try {
            // Setting DEBUG here turns on URL logging for later calls on this instance too.
            DEBUG = true;
            Log.d("CalteRelParser", "Url: " + url);
            // The request is made directly on every call, with no cache.
            InputSource xmldata = connect(url);

            xmlreader.parse(xmldata);
        } catch (SAXException ex) {
            throw new IOException(context.getResources().getText(R.string.xmldataparse_error).toString());
        }
        return mhandler.getParsedData();
    }

    /**
     *
     * @param id
     * @param context
     * @return
     * @throws IOException
     */
    public ArrayList<MeteoAlert> parseMeteoAlerts(String id, Context context) throws IOException {

        String removePart = "";
        TreeMap<String, String> params = new TreeMap<>();
        // The id is sent under the key "pid", not "id".
        params.put("pid", id);
        removePart = generateQueryString(context, "meteoAlert", params);

        xmlreader = createParser(removePart, context);
        MeteoAlertListHandler meteoMultipleLocationHandler = new MeteoAlertListHandler();

        xmlreader.setContentHandler(meteoMultipleLocationHandler);
        try {
            DEBUG = true;
            Log.d("CalteRelParser", "Url: " + url);
            InputSource xmldata = connect(url);

            // A SAXException becomes an IOException with the parse-error text; network errors pass
            // through as IOException.
            xmlreader.parse(xmldata);
        } catch (SAXException ex) {
            throw new IOException(context.getResources().getText(R.string.xmldataparse_error).toString());
        }
        return meteoMultipleLocationHandler.getParsedData();

    }


    /**
     * @param minMag
     * @param context
     * @return MeteoEarthquake
     * @throws IOException IOException
     */
    public MeteoEarthquake parseMeteoEarthQuake(int minMag, boolean connect, Context context) throws IOException {
        String removePart = "";


        TreeMap<String, String> params = new TreeMap<>();
        // The minimum magnitude goes both into the query and, in checkcacheEarthquake, into the
        // cache file name.
        params.put("magmin", "" + minMag);
        removePart = generateQueryString(context, "terremoti", params);

        xmlreader = createParser(removePart, context);
        MeteoEarthquakeHandler mhandler = new MeteoEarthquakeHandler();
        xmlreader.setContentHandler(mhandler);
        MeteoEarthquake data = null;
        // Up to three attempts: the first may be served from cache, and the second and third force
        // a download. All SAX and IO failures are swallowed, so after three failures the method
        // returns null instead of throwing.
        for (int i = 0; i < 3 && data == null; i++) {
            try {
                DEBUG = true;
                Log.d("CalteRelParser", "Url: " + url);
                boolean forceRefresh = i > 0;
                InputSource xmldata = checkcacheEarthquake(url, minMag, context, forceRefresh, connect);
                xmlreader.parse(xmldata);
                // A null result from the handler also leads to another attempt.
                data = mhandler.getParsedData();
            } catch (SAXException | IOException ex) {}
        }
        return data;

    }

    /**
     * @param dataId
     * @param context
     * @return ArrayList<MeteoGraphData>
     * @throws IOException IOException
     */
    public ArrayList<MeteoGraphData> parseMeteoGraphData(int dataId, Context context) throws IOException {
        String removePart = "";

        TreeMap<String, String> params = new TreeMap<>();
        params.put("id", "" + dataId);
        // The graph id goes into the query as a decimal string.
        removePart = generateQueryString(context, "graphData", params);

        xmlreader = createParser(removePart, context);
        MeteoGraphDataHandler mhandler = new MeteoGraphDataHandler();

        xmlreader.setContentHandler(mhandler);
        try {
            DEBUG = true;
            Log.d("CalteRelParser", "Url: " + url);
            // No cache is used for graph data.
            InputSource xmldata = connect(url);

            xmlreader.parse(xmldata);
        } catch (SAXException ex) {
            throw new IOException(context.getResources().getText(R.string.xmldataparse_error).toString());
        }
        return mhandler.getParsedData();
    }

    /**
     * @param locId
     * @param connect
     * @param context
     * @return Meteo
     * @throws IOException
     */
    public Meteo parseMeteoReports(int locId, boolean connect, Context context) throws IOException {
        String removePart = "";

        TreeMap<String, String> params = new TreeMap<>();
        // Type "9" with method "situationAndForecast" is the request for reports; parseMeteoWebcam
        // uses the same method with type "8".
        params.put("type", "9");
        params.put("id", "" + locId);
        removePart = generateQueryString(context, "situationAndForecast", params);

        xmlreader = createParser(removePart, context);
        MeteoHandler mhandler = new MeteoHandler(context);

        xmlreader.setContentHandler(mhandler);
        try {
            DEBUG = true;
            Log.d("CalteRelParser", "Url: " + url);
            // Reports always come straight from the network, whatever connect says.
            InputSource xmldata = connect(url);

            xmlreader.parse(xmldata);
        } catch (SAXException ex) {
            throw new IOException(context.getResources().getText(R.string.xmldataparse_error).toString());
        }
        return mhandler.getParsedData();
    }

    /**
     * @param locId
     * @param connect
     * @param context
     * @param type
     * @return Meteo
     * @throws IOException
     */
    public Meteo parseMeteoSituation(int locId, boolean connect, Context context, int type, int force_3h) throws IOException {
        // Same as the six-argument overload with forceRefreshCache false, so the first attempt may
        // be served from cache.
        return parseMeteoSituation(locId, connect, context, type, force_3h, false);

    }

    /**
     * @param idArrayList
     * @param connect
     * @param context
     * @param type
     * @return ArrayList<Meteo>
     * @throws IOException
     */
    public ArrayList<Meteo> parseMeteoSituations(List<Integer> idArrayList, boolean connect, Context context, int type) throws IOException {
        String removePart = "";
        ArrayList<Meteo> situations = null;
        // Ids are comma-joined for the query: [5, 7, 9] gives "5,7,9", which Uri.encode sends as
        // "5%2C7%2C9".
        String ids = "";
        for (int i = 0; i < idArrayList.size(); i++) {
            ids += String.valueOf(idArrayList.get(i));
            if (i != idArrayList.size() - 1) {
                ids += ",";
            }
        }

        TreeMap<String, String> params = new TreeMap<>();
        params.put("type", "" + type);
        params.put("id", ids);
        removePart = generateQueryString(context, "situation", params);

        xmlreader = createParser(removePart, context);
        MeteoMultipleLocationHandler meteoMultipleLocationHandler = new MeteoMultipleLocationHandler();

        xmlreader.setContentHandler(meteoMultipleLocationHandler);
        try {
            DEBUG = true;
            Log.d("CalteRelParser", "Url: " + url);
            // Always a direct request, with no cache and no retry.
            InputSource xmldata = connect(url);

            xmlreader.parse(xmldata);
            situations = meteoMultipleLocationHandler.getParsedData();
        } catch (Exception ex) {
        }

        // Every failure, including runtime exceptions from the handler, ends here as a single
        // IOException with the parse-error text and no cause.
        if (situations == null) {
            throw new IOException((String) context.getResources().getText(R.string.xmldataparse_error));
        }
        return situations;
    }

    /**
     * @param idArrayList
     * @param connect
     * @param context
     * @param type
     * @return ArrayList<Meteo>
     * @throws IOException
     */
    public ArrayList<Meteo> parseMeteoSituationsDaily(List<Integer> idArrayList, boolean connect, Context context, int type) throws IOException {
        String removePart = "";
        ArrayList<Meteo> situations = null;
        String ids = "";
        for (int i = 0; i < idArrayList.size(); i++) {
            ids += String.valueOf(idArrayList.get(i));
            if (i != idArrayList.size() - 1) {
                ids += ",";
            }
        }

        TreeMap<String, String> params = new TreeMap<>();
        params.put("type", "" + type);
        params.put("id", ids);
        removePart = generateQueryString(context, "situationDaily", params);

        xmlreader = createParser(removePart, context);
        MeteoMultipleLocationHandler meteoMultipleLocationHandler = new MeteoMultipleLocationHandler();

        xmlreader.setContentHandler(meteoMultipleLocationHandler);
        try {
            DEBUG = true;
            Log.d("CalteRelParser", "Url: " + url);
            // The cache file name uses the ids with no separator, while the query uses the
            // comma-joined form; both come from the same list.
            InputSource xmldata = checkcacheDailyLids(url, idArrayList, type, connect, context);

            xmlreader.parse(xmldata);
            situations = meteoMultipleLocationHandler.getParsedData();
        } catch (Exception ex) {
        }

        // A failure in the cache, the download or the parse all surface as this one IOException.
        if (situations == null) {
            throw new IOException((String) context.getResources().getText(R.string.xmldataparse_error));
        }
        return situations;
    }

    /**
     * @param sigla
     * @param context
     * @return Traffico
     * @throws IOException IOException
     */
    public Traffico parseMeteoTraffic(String sigla, Context context) throws IOException {
        String removePart = "";


        TreeMap<String, String> params = new TreeMap<>();
        // The road code goes in "sigla" and is percent-encoded with the other values.
        params.put("sigla", sigla);
        removePart = generateQueryString(context, "trafficoPerStrada", params);


        xmlreader = createParser(removePart, context);
        TrafficHandler mhandler = new TrafficHandler(context);

        xmlreader.setContentHandler(mhandler);
        try {
            DEBUG = true;
            Log.d("CalteRelParser", "Url: " + url);
            InputSource xmldata = connect(url);

            xmlreader.parse(xmldata);
        } catch (SAXException ex) {
            throw new IOException(context.getResources().getText(R.string.xmldataparse_error).toString());
        }
        return mhandler.getParsedData();

    }

    /**
     * @param context
     * @return Traffico
     * @throws IOException IOException
     */
    public Traffico parseMeteoTrafficAllRoads(Context context) throws IOException {
        String removePart = "";


        // A null map is allowed; generateQueryString creates one, so the query holds only the four
        // standard keys.
        TreeMap<String, String> params = null;
        removePart = generateQueryString(context, "trafficoTutteLeStrade", params);

        xmlreader = createParser(removePart, context);
        TrafficHandler mhandler = new TrafficHandler(context);

        xmlreader.setContentHandler(mhandler);
        try {
            // This logs only if an earlier call on the same instance has already set DEBUG.
            if (DEBUG) {
                Log.d("CalteRelParser", "Url: " + url);
            }
            InputSource xmldata = connect(url);

            xmlreader.parse(xmldata);
        } catch (SAXException ex) {
            throw new IOException(context.getResources().getText(R.string.xmldataparse_error).toString());
        }
        return mhandler.getParsedData();

    }

    /**
     * @param webcamId
     * @param context
     * @return Meteo
     * @throws IOException IOException
     */
    public Meteo parseMeteoWebcam(int webcamId, Context context) throws IOException {
        String removePart = "";

        TreeMap<String, String> params = new TreeMap<>();
        // Type "8" selects the webcam form of the situationAndForecast request.
        params.put("type", "8");
        params.put("id", "" + webcamId);
        removePart = generateQueryString(context, "situationAndForecast", params);

        xmlreader = createParser(removePart, context);
        MeteoHandler mhandler = new MeteoHandler(context);

        xmlreader.setContentHandler(mhandler);
        try {
            // Logging here depends on DEBUG having been set by an earlier call.
            if (DEBUG) {
                Log.d("CalteRelParser", "Url: " + url);
            }
            InputSource xmldata = connect(url);

            xmlreader.parse(xmldata);
        } catch (SAXException ex) {
            throw new IOException(context.getResources().getText(R.string.xmldataparse_error).toString());
        }
        return mhandler.getParsedData();
    }

    /**
     * @param context
     * @return ArrayList<MeteoNewsCategory>
     * @throws IOException
     */
    public ArrayList<MeteoNewsCategory> parseNewsList(Context context) throws IOException {

        String removePart = null;
        // No extra parameters: the query holds only method, x, v and lang.
        removePart = generateQueryString(context, "listNews", null);


        xmlreader = createParser(removePart, context);
        MeteoNewsListHandler mhandler = new MeteoNewsListHandler();

        xmlreader.setContentHandler(mhandler);
        try {
            DEBUG = true;
            Log.d("CalteRelParser", "Url: " + url);
            InputSource xmldata = connect(url);

            xmlreader.parse(xmldata);
        } catch (SAXException ex) {
            throw new IOException(context.getResources().getText(R.string.xmldataparse_error).toString());
        }
        return mhandler.getParsedData();
    }

    /**
     * @param imageType
     * @param context
     * @return ArrayList<MeteoImage>
     * @throws IOException
     */
    public ArrayList<MeteoImage> parseSatImageList(String imageType, Context context) throws IOException {

        String removePart = null;
        removePart = generateQueryString(context, "listImages", null);


        xmlreader = createParser(removePart, context);
        // imageType is not sent to the server; it is passed only to the handler.
        MeteoSatListHandler meteoSatListHandler = new MeteoSatListHandler(imageType);

        xmlreader.setContentHandler(meteoSatListHandler);
        try {
            if (DEBUG) {
                Log.d("CalteRelParser", "Url: " + url);
            }
            InputSource xmldata = connect(url);

            xmlreader.parse(xmldata);
        } catch (SAXException ex) {
            throw new IOException(context.getResources().getText(R.string.xmldataparse_error).toString());
        }
        return meteoSatListHandler.getParsedData();
    }

    /**
     * @param imgType
     * @param context
     * @return String
     */
    public String parseSatImages(Context context, String imgType) {
        // No request is made: the method returns the full loadImage URL for the caller to load.
        String removePart = "";
        TreeMap<String, String> params = new TreeMap<>();
        params.put("type", "" + imgType);
        removePart = generateQueryString(context, "loadImage", params);

        // The URL is base + query, built the same way as createParser's.
        return getUrlApi(context) + removePart;
    }

    /**
     * @param context
     * @return ArrayList<MeteoVideo>
     * @throws IOException
     */
    public ArrayList<MeteoVideo> parseVideoList(Context context) throws IOException {

        String removePart = null;
        // The video list query carries only the four standard keys.
        removePart = generateQueryString(context, "listVideos", null);


        xmlreader = createParser(removePart, context);
        MeteoVideoListHandler meteoVideoListHandler = new MeteoVideoListHandler();

        xmlreader.setContentHandler(meteoVideoListHandler);
        try {
            DEBUG = true;
            Log.d("CalteRelParser", "Url: " + url);
            // Every call goes to the network.
            InputSource xmldata = connect(url);

            xmlreader.parse(xmldata);
        } catch (SAXException ex) {
            throw new IOException(context.getResources().getText(R.string.xmldataparse_error).toString());
        }
        return meteoVideoListHandler.getParsedData();
    }


    /**
     * @param locId
     * @param connect
     * @param context
     * @return Meteo
     * @throws IOException
     */
    public Meteo parseMeteoSituation(int locId, boolean connect, Context context, int type, int force_3h, boolean forceRefreshCache) throws IOException {
        String removePart = "";

        TreeMap<String, String> params = new TreeMap<>();
        params.put("id", "" + locId);
        params.put("type", "" + type);
        params.put("force_3h", "" + force_3h);
        // Sorted, the query reads force_3h, id, lang, method, type, v, x.
        removePart = generateQueryString(context, "situationAndForecast", params);

        // url is set here and reused by every attempt and by the Crashlytics reports below.
        xmlreader = createParser(removePart, context);
        MeteoHandler mhandler = new MeteoHandler(context);


        xmlreader.setContentHandler(mhandler);

        Meteo meteo = null;
        // Up to three attempts: the first uses the cache rules unless forceRefreshCache is true,
        // and the second and third always download. A null result or an exception moves on to the
        // next attempt.
        for (int i = 0; i < 3 && meteo == null; i++) {
            try {
                DEBUG = true;
                Log.d("CalteRelParser", "Url: " + url);

                boolean forceRefresh = forceRefreshCache || i > 0;
                // Each attempt parses with the same reader and handler.
                InputSource xmldata = checkcache(url, locId, type, connect, force_3h, context, forceRefresh);    //Updates cache files

                xmlreader.parse(xmldata);
                meteo = mhandler.getParsedData();   //This will get all the situations
            } catch (SAXException ex) {
                // errore in quanto ha ricevuto non xml (es ricevo codice 500 html allora scateno l'errore nel server)
                String[] trackerStringArray = {"MeteoDataParse#parseMeteoSituation - SaxException (136)"};
                Map<String, Object> properties = new HashMap<>();
                properties.put("id", locId);
                properties.put("connect", connect);
                properties.put("type", type);
                properties.put("url", url.toString());
                // Non-XML replies, such as an HTTP 500 page, are reported here and the loop tries
                // again.
                CrashlyticsManager.nessunaConnessioneTrace(trackerStringArray, properties, ex);
            } catch (IOException ex) {
                // Nessuna connessione
                String[] trackerStringArray = {"MeteoDataParse#parseMeteoSituation - IOException"};
                Map<String, Object> properties = new HashMap<>();
                properties.put("id", locId);
                properties.put("connect", connect);
                properties.put("type", type);
                properties.put("url", url.toString());
                // Network and file errors, including failed downloads inside checkcache, are
                // reported and the loop continues.
                CrashlyticsManager.nessunaConnessioneTrace(trackerStringArray, properties, ex);

            }
        }

        if (meteo == null) {
            InputSource xmldata = null;
            try {
                // After three failures, any cache file for this key is used regardless of age;
                // when there is none, the IOException below is thrown.
                xmldata = getcache(locId, type, force_3h, context); //in caso qualcosa non vada...
                if (xmldata == null) {
                    throw new IOException((String) context.getResources().getText(R.string.xmldataparse_error));
                }
                xmlreader.parse(xmldata);
            } catch (SAXException ex) {
                // errore in quanto ha ricevuto non xml (es ricevo codice 500 html allora scateno l'errore nel server)
                String[] trackerStringArray = {"MeteoDataParse#parseMeteoSituation - SaxException (167)"};
                Map<String, Object> properties = new HashMap<>();
                properties.put("id", locId);
                properties.put("connect", connect);
                properties.put("type", type);
                properties.put("url", url.toString());
                CrashlyticsManager.nessunaConnessioneTrace(trackerStringArray, properties, ex);
                // A stale file that no longer parses is reported and rethrown as an IOException
                // with its cause.
                throw new IOException((String) context.getResources().getText(R.string.xmldataparse_error), ex);
            }
            meteo = mhandler.getParsedData();
            if (meteo != null) {
                // The flag lets callers tell this result came from an expired cache file after
                // every attempt failed.
                meteo.setServedFromStaleCache(true);
            }
        } else {
            // Only a successful attempt updates the app-wide expiry, and only when the reply
            // carries a value other than -1; every checkcache variant then uses it for its next
            // decision.
            if (meteo.getCacheTimeExpiration() != -1)
                calteRelAppBase.setCacheExpirationWS(meteo.getCacheTimeExpiration());
        }
        return meteo;
    }

}
