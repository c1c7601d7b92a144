/*
 * Posts the tweet text passed in the extras, then returns to the activity given as the callback
 * Intent. A token pair stored in the "gutscheinbuch" preferences is used directly. Without one, an
 * OAuth 1.0a sign-in is started in the browser, and the redirect back arrives in onNewIntent,
 * which exchanges the verifier for an access token, stores it and then tweets. The consumer and
 * provider set up in authenticate are reused in onNewIntent, so that step only works after
 * authenticate ran in the same instance.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import de.renvonia.apps.gutscheinbuch.util.Logger;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.http.AccessToken;

public class ActivityTwitter extends Activity {
	private String mTweet;
	private SharedPreferences mPrefs;
	private Twitter twitter;
	private Intent mCallbackIntent;
	private CommonsHttpOAuthConsumer consumer;
	private CommonsHttpOAuthProvider provider;
	/**
	 * Set only when the post was refused as unauthorized, so the finally block in tweet doesn't
	 * leave while a new sign-in is under way.
	 */
	private boolean mAuthError = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			mCallbackIntent = bundle.getParcelable("callback");
			mTweet = bundle.getString("tweet");
		}

		mPrefs = getSharedPreferences("gutscheinbuch", MODE_PRIVATE);

		// Both token and secret must be stored before a direct post is tried; otherwise the
		// sign-in starts.
		if (mPrefs.contains("secret") && mPrefs.contains("token")) {
			String token = mPrefs.getString("token", null);
			String tokenSecret = mPrefs.getString("secret", null);

			tweet(token, tokenSecret);

		} else
			authenticate();
	}

	/**
	 * T W I T T E R
	 * Authentifizierungsprozess
	 */
	private void authenticate() {
		try {
			consumer = new CommonsHttpOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
			provider = new CommonsHttpOAuthProvider("https://twitter.com/oauth/request_token", "https://twitter.com/oauth/access_token",
					"https://twitter.com/oauth/authorize");

			provider.setOAuth10a(true);

			// The callback address given here is the one onNewIntent checks for when the browser
			// returns.
			String authUrl = provider.retrieveRequestToken(consumer, "myapp://twitteractivity");

			Logger.d(authUrl);

			String url = authUrl;
			Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(twitterIntent);
		}
		catch (Exception e) {
			Logger.e(e.getMessage());
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();

			goBack();
		}
	}

	/**
	 * T W I T T E R
	 */
	private void tweet(String token, String tokenSecret) {

		AccessToken accessToken = new AccessToken(token, tokenSecret);

		ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
		configurationBuilder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
		configurationBuilder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");

		Configuration configuration = configurationBuilder.build();

		twitter = new TwitterFactory(configuration).getOAuthAuthorizedInstance(accessToken);

		// Here we go
		Logger.d("twitter.updateStatus(mTweet): " + mTweet);

		try {
			twitter.updateStatus(mTweet);
		}
		catch (TwitterException e) {
			e.printStackTrace();
			// Only a refused token asks for a new sign-in; any other failure is shown and ends here.
			if (e.getStatusCode() == TwitterException.UNAUTHORIZED) {
				mAuthError = true;
				authenticate();
			} else {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		finally {
			if (!mAuthError)
				goBack();
			// Reset so a later call starts clean; after an unauthorized error, this activity stays
			// open for the redirect.
			mAuthError = false;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.d("onNewIntent(Intent intent)");

		// This method is called when twitter redirects us back to our app via the
		// callback intent which is specified at the
		// retrieveRequestToken() method ("myapp://twitteractivity"),
		// the data is available through the parameter "intent". Some Java classes are
		// provided by the library signpost, some have to be added by ourselves ...

		Uri uri = intent.getData();
		Logger.d("uri: " + uri);

		// Only the sign-in callback is handled; any other incoming Intent is ignored.
		if (uri != null && uri.toString().startsWith("myapp://twitteractivity")) {

			// get the oauth_verifier com for the callback URL parameters:
			String verifier = uri.getQueryParameter("oauth_verifier");

			try {
				provider.retrieveAccessToken(consumer, verifier);

				SharedPreferences.Editor editor = mPrefs.edit();

				// Storing the pair lets later launches post directly without signing in again.
				editor.putString("secret", consumer.getTokenSecret());
				editor.putString("token", consumer.getToken());

				editor.commit();

				tweet(consumer.getToken(), consumer.getTokenSecret());

			} catch (OAuthMessageSignerException e) {
				e.printStackTrace();
				goBack();
				finish();
			} catch (OAuthNotAuthorizedException e) {
				e.printStackTrace();
				goBack();
				finish();
			} catch (OAuthExpectationFailedException e) {
				e.printStackTrace();
				goBack();
				finish();
			} catch (OAuthCommunicationException e) {
				e.printStackTrace();
				goBack();
			}
		}
	}

	/**
	 * Starts the activity passed as "callback" and closes this one; every path out of the tweet
	 * flow ends here.
	 */
	private void goBack() {
		startActivity(mCallbackIntent);
		finish();
	}
}
