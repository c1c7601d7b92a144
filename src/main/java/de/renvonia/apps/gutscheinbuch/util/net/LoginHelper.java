/*
 * Decides whether to open a target screen directly or to send the user to the login screen first.
 * The Mode given at construction sets how much the security manager must already know: only a
 * user, or a full login. When the check fails, the login screen is started with the target intent
 * as its "intent" extra.
 */
package de.renvonia.apps.gutscheinbuch.util.net;

import android.content.Context;
import android.content.Intent;

import de.renvonia.apps.gutscheinbuch.ActivityLogin;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.Logger;

public class LoginHelper {
	private Context mContext;
	private Intent mTarget;
	private Mode mMinMode;

	/**
	 * target is the intent that is started unchanged when the check passes.
	 */
	public LoginHelper(Context context, Intent target, Mode min) {
		mContext = context;
		mTarget = target;
		mMinMode = min;
	}

	public void gotoLogin() {

		// Start new activity
		Intent myIntent = new Intent(mContext, ActivityLogin.class);
		Logger.d("set targetintent: " + mTarget);
		// The target travels with the login intent under the key "intent".
		myIntent.putExtra("intent", mTarget);
		mContext.startActivity(myIntent);
	}

	private void gotoTarget() {
		// Start new activity
		mContext.startActivity(mTarget);
	}

	public void checkLogin() {

		GutscheinbuchSecurityManager securityManager = GutscheinbuchSecurityManager
				.getInstance();

		// A null mode makes this switch throw a NullPointerException.
		switch (mMinMode) {
		// Needs only a stored user object, without checking the password.
		case USER_LOGIN_KNOWN:
			if (securityManager.getUser() == null) {
				Logger.d("User not known - going to login page");
				gotoLogin();
			} else {
				Logger.d("User is known, going to target page");
				gotoTarget();
			}
			break;

		// Needs isLoggedIn to be true, so a stored user alone is not enough here.
		case USER_LOGIN_AND_PASSWORD_KNOWN:
			if (!securityManager.isLoggedIn()) {
				Logger.d("Not logged in, going to login page");
				gotoLogin();
			} else {
				Logger.d("Already logged in, going to target page");
				gotoTarget();
			}
			break;
		}
	}

	/**
	 * Opens the login screen whatever the current login state is.
	 */
	public void forceLogin() {
		// Start new activity
		gotoLogin();
	}

	public enum Mode {
		USER_LOGIN_KNOWN, USER_LOGIN_AND_PASSWORD_KNOWN
	}
}
