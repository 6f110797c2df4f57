// Stand-in for Prebid Mobile org.prebid.mobile.OnCompleteListener.
package org.prebid.mobile;

public interface OnCompleteListener {

    void onComplete(ResultCode resultCode);
}
