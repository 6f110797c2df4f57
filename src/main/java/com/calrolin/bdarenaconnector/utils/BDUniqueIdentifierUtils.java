/*
 * Looks up the device's advertising ID off the main thread and reports it through a callback. A
 * lazily created singleton starts a new AsyncTask per request. The task returns the ID only when
 * it can be read and limit ad tracking is off. Otherwise it returns null, and onPostExecute turns
 * that into onError.
 */
package com.calrolin.bdarenaconnector.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class BDUniqueIdentifierUtils {


    private static BDUniqueIdentifierUtils instance;


    private BDUniqueIdentifierUtils() {
    }

    public static BDUniqueIdentifierUtils getInstance() {
        if (instance == null) {
            instance = new BDUniqueIdentifierUtils();
        }
        return instance;
    }

    /**
     * Returns immediately; the callback fires later on the main thread, or not at all if it is
     * null.
     */
    public void getBDUniqueIdentifier(Context context, UDIDGeneratorCallback UDIDGeneratorCallback) {
        GetAdvertisingID udidGeneratorTask = new GetAdvertisingID(UDIDGeneratorCallback, context);
        udidGeneratorTask.execute();
    }


    private class GetAdvertisingID extends AsyncTask<Void, Void, String> {

        private Context context;
        private UDIDGeneratorCallback UDIDGeneratorCallback;

        public GetAdvertisingID(UDIDGeneratorCallback UDIDGeneratorCallback, Context context) {
            this.UDIDGeneratorCallback = UDIDGeneratorCallback;
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            AdvertisingIdClient.Info adInfo;
            try {
                // This blocking call must not run on the main thread. Any exception, such as Play
                // services being unavailable, is treated as no ID.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (Exception e) {
                adInfo = null;
            }

            if (adInfo == null) {
                return null;
            } else {
                boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                // When the user has limited ad tracking, no ID is reported and the caller gets
                // onError.
                if (!isLAT) {
                    try {
                        return adInfo.getId();
                    } catch (NullPointerException e) {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(String udid) {
            // A null callback means the result is simply discarded.
            if (udid != null && UDIDGeneratorCallback != null) {
                UDIDGeneratorCallback.onUDIDReceived(udid);
            } else {
                if (UDIDGeneratorCallback != null) {
                    UDIDGeneratorCallback.onError();
                }
            }
        }

    }

    public interface UDIDGeneratorCallback {
        void onUDIDReceived(String udid);

        void onError();
    }

}
