package com.peltevel.android.view;

/**
 * Web view client of overlay creatives: pages stay in the web view on a transparent background,
 * and tel: and sms: links open the dialer or messaging app, as for VPAID creatives.
 */
public class OISwebViewClient extends OISvpaidWebViewClient {
}
