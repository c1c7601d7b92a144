/*
 * Stand-in for the Facebook Android SDK, a sign-in service that is not rebuilt. It keeps a local
 * session: authorize opens it and reports an access token, the "stream.publish" dialog logs the
 * message it would post and reports a post id, logout ends the session. Nothing is sent.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Facebook {

    private static final String TAG = "Facebook";

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String mAppId;
    private String mAccessToken;
    private int mPosts;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public boolean isSessionValid() {
        return mAccessToken != null;
    }

    /**
     * The activity and permissions are ignored and no login is shown; the real SDK opens a login
     * dialog or single sign-on before the listener hears back.
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        mAccessToken = mAppId + "-" + System.currentTimeMillis();
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        listener.onComplete(values);
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        if (!isSessionValid()) {
            listener.onFacebookError(new FacebookError("no session"));
            return;
        }
        Log.i(TAG, action + ": " + parameters.getString("message"));
        Bundle values = new Bundle();
        values.putString("post_id", mAppId + "_" + (++mPosts));
        listener.onComplete(values);
    }

    public String logout(Context context) {
        mAccessToken = null;
        return "true";
    }
}
