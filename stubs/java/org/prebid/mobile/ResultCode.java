// Stand-in for Prebid Mobile org.prebid.mobile.ResultCode: the outcome of a demand fetch.
package org.prebid.mobile;

public enum ResultCode {
    SUCCESS, INVALID_ACCOUNT_ID, INVALID_CONFIG_ID, INVALID_SIZE, INVALID_CONTEXT, INVALID_AD_OBJECT,
    INVALID_HOST_URL, NETWORK_ERROR, TIMEOUT, NO_BIDS, PREBID_SERVER_ERROR, INVALID_NATIVE_REQUEST, SDK_INTERNAL_ERROR
}
