/*
 * Login screen that checks both fields, then posts them to the server in a background task while a
 * progress view replaces the form. A reply beginning with the eight-character success marker is
 * split on #, and its second and third fields are saved with the credentials through
 * SessionManager, after which SplashScreen takes over. Any other reply, including an empty one or
 * a network error text, is shown verbatim in an alert. mAuthTask is non-null only while a request
 * runs.
 */
package com.app.beconn_stb;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Schermata di accesso: utente e password, poi login.php; se il server risponde beConnOk la
 * sessione viene creata e si torna a SplashScreen, che inizializza il player.
 */
public class LoginActivity extends Activity {

	public static final String LOG_NAME = "LoginActivity";

	/**
	 * Non-null while a login runs; attemptLogin ignores presses until onPostExecute or onCancelled
	 * clears it.
	 */
	private UserLoginTask mAuthTask = null;

	/**
	 * Copied from the fields on each attempt and read by the background task and by onPostExecute.
	 */
	private String mEmail;
	private String mPassword;

	private EditText mEmailView;
	private EditText mPasswordView;
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_login);

		mEmailView = (EditText) findViewById(R.id.email);
		mPasswordView = (EditText) findViewById(R.id.password);

		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

		findViewById(R.id.sign_in_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						attemptLogin();
					}
				});
	}

	// controlla i campi e, se sono compilati, avvia il login
	public void attemptLogin() {
		if (mAuthTask != null) {
			return;
		}

		// Clears errors left by a previous attempt.
		mEmailView.setError(null);
		mPasswordView.setError(null);

		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// The password is checked before the email, so when both are empty, focus lands on the
		// email field, the last one set.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		}

		if (TextUtils.isEmpty(mEmail)) {
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;
			cancel = true;
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
			showProgress(true);
			mAuthTask = new UserLoginTask();
			mAuthTask.execute((Void) null);
		}
	}

	/**
	 * Cross-fades between the progress view and the form: both are made visible first so the fade
	 * can be seen, and each end listener leaves only the wanted one visible.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		mLoginStatusView.setVisibility(View.VISIBLE);
		mLoginStatusView.animate().setDuration(shortAnimTime)
				.alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
					}
				});

		mLoginFormView.setVisibility(View.VISIBLE);
		mLoginFormView.animate().setDuration(shortAnimTime)
				.alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
					}
				});
	}

	public class UserLoginTask extends AsyncTask<Void, Void, String> {
		/**
		 * Stays empty unless a 200 reply arrives or an error is caught, so a non-200 status yields
		 * an empty string.
		 */
		String Result = "";

		@Override
		protected String doInBackground(Void... params) {
			HttpClient client = new DefaultHttpClient();
			log("http://www.appservice.example/android_app/login.php?user=" + mEmail + "&pass=***");
			HttpPost post = new HttpPost("http://www.appservice.example/android_app/login.php");
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("user", mEmail));
				nameValuePairs.add(new BasicNameValuePair("pass", mPassword));
				// The credentials go in the POST body as UTF-8 form fields named user and pass.
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				HttpResponse response = client.execute(post);
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					byte[] Bresult = EntityUtils.toByteArray(response.getEntity());
					Result = new String(Bresult, "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				// The error text becomes the result, so it shows in the alert.
				Result = "Errore di rete: " + e;
			}
			return Result;
		}

		@Override
		protected void onPostExecute(final String result) {
			// Runs on the main thread; clearing the task first lets the user try again.
			mAuthTask = null;
			showProgress(false);
			log("UserLoginTask: " + result);

			// The length check guards substring against replies shorter than eight characters,
			// such as the empty one.
			if(result.length() >= 8 && result.substring(0, 8).equals("beConnOk"))
			{
				// Example: a reply of marker#42#hostA gives arrDati[1] = 42 and arrDati[2] =
				// hostA, stored as the session's first two values.
				String[] arrDati = result.split("#");

				SessionManager session = new SessionManager(getApplicationContext());
				session.createLoginSession(arrDati[1], arrDati[2], mEmail, mPassword);

				// SplashScreen trova la sessione e prosegue con l'inizializzazione
				Intent splash = new Intent(LoginActivity.this, SplashScreen.class);
				startActivity(splash);
				finish();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
				alert.setTitle("Errore Login");
				alert.setIcon(R.drawable.denied);
				alert.setMessage(result);

				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.show();
			}
		}

		/**
		 * Restores the form without showing any message.
		 */
		@Override
		protected void onCancelled() {
			mAuthTask = null;
			showProgress(false);
		}
	}

	public void log(String s){
		Log.d(LOG_NAME, s);
	}
}
