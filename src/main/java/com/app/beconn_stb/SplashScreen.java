/*
 * Launch screen that checks connectivity and, when a stored login exists, revalidates it through a
 * chain of background requests before opening the player. UserLoginTask posts the stored
 * credentials to a fixed login endpoint and takes the user's host from the reply. ServerInitTask
 * then posts the credentials and the current time to that host and saves the returned settings
 * through SessionManager. A change-host reply instead runs CngHostTask, which fetches a new host
 * and starts init again. The tasks share mEmail, mPassword and hostUtente, which must be set
 * before each task starts. With no stored login, a delayed message opens LoginActivity, and any
 * failed reply is shown in a dialog while the splash stays open.
 */
package com.app.beconn_stb;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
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

@SuppressLint("HandlerLeak")
public class SplashScreen extends Activity {
	
	/**
	 * Assigned in onCreate rather than at declaration; every log call in this class uses it as the
	 * tag.
	 */
	public String LOG_NAME;
	private static final int STOPSPLASH = 0;
	/**
	 * Used only on the not-logged-in path, where LoginActivity opens after this delay.
	 */
	private static final long SPLASHTIME = 2000; //tempo di mostrare la schermata in ms
	/**
	 * Looked up only on the logged-in path. showProgress uses it, and showProgress runs only
	 * inside ServerInitTask, which starts only after that lookup.
	 */
	private View mLoginStatusView;
	
	/**
	 * Each task field is set when its task starts and cleared in that task's onPostExecute or
	 * onCancelled.
	 */
	private UserLoginTask mAuthTask = null;
	private CngHostTask mHostTask = null;
	private ServerInitTask SITask = null;
	
    private String mEmail;
    private String mPassword;
    /**
     * Starts as the stored host and is replaced by the host in a login or change-host reply;
     * ServerInitTask builds its URL from it.
     */
    String hostUtente;
	
	SessionManager session;
	
	@SuppressLint("HandlerLeak")
	private Handler splashHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only STOPSPLASH is acted on; every message, handled or not, also goes to the
			// superclass.
			switch(msg.what) {

			case STOPSPLASH:
				//cambia activity
				log("go to LoginActivity");
				
				// The splash is not finished here, so it stays on the back stack beneath
				// LoginActivity.
				Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
				startActivity(intent);					

				break;
			}

			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		setContentView(R.layout.splash_screen);
		
		LOG_NAME = "Splashscreen";
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
        
		ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
		Boolean isInternetPresent = cd.isConnectingToInternet(); // true/false
		
        if (isInternetPresent) {
        	// Created only when a connection is present; the no-connection branch never touches
        	// it.
        	session = new SessionManager(getApplicationContext());
            if(session.isLoggedIn()){
            	mLoginStatusView = findViewById(R.id.login_status);
            	HashMap<String, String> user = session.getUserDetails();
            	// These lookup keys must match the constant values in SessionManager.
            	mEmail = user.get("utente_usr");
            	mPassword = user.get("utente_psw");
            	hostUtente = user.get("utente_host");
				
            	log("assegnazione nuovo host");
				mAuthTask = new UserLoginTask();
				// A stored login is revalidated against the server on every launch instead of
				// being trusted as is.
				mAuthTask.execute((Void) null);
            } else {
    			//manda il messaggio a se stesso dopo SPLASHTIME
            	Message msg = new Message();
        		msg.what = STOPSPLASH;
        		// Sending the message with a delay keeps the splash visible for SPLASHTIME before
        		// switching screens.
        		splashHandler.sendMessageDelayed(msg, SPLASHTIME);
            }
        } else {
        	log("Internet assente");
        	alert.setTitle("Errore");
			alert.setIcon(R.drawable.denied);
			alert.setMessage("Per accedere al servizio è necessaria una connessione internet");

			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closing the activity is the only way out of this dialog, so the app does not
				// continue without a connection.
				finish();			
			}
			});
			alert.show();
        }
	}
	
	public class UserLoginTask extends AsyncTask<Void, Void, String> {
		/**
		 * Stays empty on a non-200 status, so the prefix check in onPostExecute fails and the
		 * error dialog shows an empty message.
		 */
		String Result = "";
		SessionManager session;
				
		@Override
		protected String doInBackground(Void... params) {
			HttpClient client = new DefaultHttpClient();
			// The logged URL masks the password but includes the user name.
			log("http://www.appservice.example/android_app/login.php?user=" + mEmail + "&pass=***");
		    HttpPost post = new HttpPost("http://www.appservice.example/android_app/login.php");		         		   
			try {            	
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user", mEmail));
                nameValuePairs.add(new BasicNameValuePair("pass", mPassword));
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
                // The exception text becomes the result, so a network failure appears in the error
                // dialog.
                Result = "Errore di rete: " + e;
            }
			return Result;
		}
	
		@Override
		protected void onPostExecute(final String result) {
			mAuthTask = null;
			
			session = new SessionManager(getApplicationContext());
			AlertDialog.Builder alert = new AlertDialog.Builder(SplashScreen.this);
			log("UserLoginTask: " + result);
			
			// The length guard keeps substring from throwing on short replies such as "" or a
			// brief error text.
			if(result.length() >= 8 && result.substring(0, 8).equals("beConnOk"))
			{	
				// The host is the third '#'-separated field; for example, a reply of the form
				// "<prefix>#a#h1" sets hostUtente to "h1".
				String[] arrDati = result.split("#");
				
				hostUtente = arrDati[2];
				// Saving the host lets SessionManager's poll and later launches use the new host.
				session.setHost(hostUtente);
				
				// Init starts only after hostUtente has been updated, because it builds its URL
				// from that field.
				SITask = new ServerInitTask();
				SITask.execute((Void) null);
				
			} else {
				alert.setTitle("Errore Login");
				alert.setIcon(R.drawable.denied);
				alert.setMessage(result);

				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// The empty listener only dismisses the dialog, leaving the user on the splash
					// with no further request.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.show();
			}
		}
		
		@Override
		protected void onCancelled() {
			mAuthTask = null;
		}
	}
	
	public class ServerInitTask extends AsyncTask<Void, Void, String> {
		String Result = "";
				
		@Override
		protected String doInBackground(Void... params) {
			HttpClient client = new DefaultHttpClient();
			log("http://" + hostUtente + "/android_app_init.php?user=" + mEmail + "&pass=***");
		    // The request targets whatever host the preceding login or change-host reply supplied.
		    HttpPost post = new HttpPost("http://" + hostUtente + "/android_app_init.php");		         		   
			try {
				Time currentTime = new Time();
				currentTime.setToNow();

            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                nameValuePairs.add(new BasicNameValuePair("user", mEmail));
                nameValuePairs.add(new BasicNameValuePair("pass", mPassword));
                // Sends the device's current time as a decimal string of epoch milliseconds.
                nameValuePairs.add(new BasicNameValuePair("time", "" + currentTime.toMillis(true)));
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
                Result = "Errore di rete: " + e;
            }
			return Result;
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
		private void showProgress(final boolean show) {
			// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which
			// allow
			// for very easy animations. If available, use these APIs to fade-in
			// the progress spinner.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				// The fade duration comes from the platform's short animation time.
				int shortAnimTime = getResources().getInteger(
						android.R.integer.config_shortAnimTime);

				mLoginStatusView.setVisibility(View.VISIBLE);
				mLoginStatusView.animate().setDuration(shortAnimTime)
						.alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								// Visibility is set only when the fade ends, so the view stays
								// laid out while it fades out.
								mLoginStatusView.setVisibility(show ? View.VISIBLE
										: View.GONE);
							}
						});
			} else {
				// The ViewPropertyAnimator APIs are not available, so simply show
				// and hide the relevant UI components.
				mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		}
	
		@Override
		protected void onPostExecute(final String result) {
			SITask = null;
			// The status view is hidden before the reply is handled, whatever the outcome.
			showProgress(false);
			
			session = new SessionManager(getApplicationContext());
			AlertDialog.Builder alert = new AlertDialog.Builder(SplashScreen.this);
			log("ServerInitTask: " + result);
			
			if(result.length() >= 8 && result.substring(0, 8).equals("beConnOk"))
			{
				// A successful reply must contain at least 16 '#'-separated fields (indices 0 to
				// 15); index 0 holds the matched prefix and is not stored.
				String[] arrDati = result.split("#");
				
				session.saveHttpLiveUrl(arrDati[1]);
				session.saveRecStatus(arrDati[2]);
				session.setPreferiti(arrDati[3]);
				session.saveProxyStatus(arrDati[4], arrDati[5]);
				
				session.setFusoOrario(arrDati[6]);
				
				session.setUltimi(arrDati[7]);
				
				session.setCanale(arrDati[8], arrDati[9]);
				
				// Resolution id and name come from fields 10 and 11, but width and height from 14
				// and 15, with the account fields 12 and 13 between them.
				session.setRes(arrDati[10], arrDati[11], arrDati[14], arrDati[15]);
				session.setAbbo(arrDati[12], arrDati[13]);
				
				Intent streamPlayer = new Intent(getApplicationContext(), PreMediaPlayerM3u8.class);
				startActivity(streamPlayer);
				// Finishing removes the splash, so going back from the player does not return
				// here.
				finish();
				
			} else if (result.length() >= 13 && result.substring(0, 13).equals("beConnCngHost")) {
				// A change-host reply starts one change-host request, which on success runs init
				// again against the new host.
				mHostTask = new CngHostTask();
				mHostTask.execute((Void) null);
			} else {
				alert.setTitle("Errore Init");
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
		
		@Override
		protected void onCancelled() {
			SITask = null;
			showProgress(false);
		}
	}
	
	public class CngHostTask extends AsyncTask<Void, Void, String> {
		String Result = "";
		SessionManager session;
				
		@Override
		protected String doInBackground(Void... params) {
			HttpClient client = new DefaultHttpClient();
			log("http://www.appservice.example/android_app/cng_host.php?user=" + mEmail + "&pass=***");
		    // Uses the same fixed server as the login request; only the endpoint differs.
		    HttpPost post = new HttpPost("http://www.appservice.example/android_app/cng_host.php");		         		   
			try {            	
            	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user", mEmail));
                nameValuePairs.add(new BasicNameValuePair("pass", mPassword));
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
                Result = "Errore di rete: " + e;
            }
			return Result;
		}
	
		@Override
		protected void onPostExecute(final String result) {
			mHostTask = null;
			session = new SessionManager(getApplicationContext());
			AlertDialog.Builder alert = new AlertDialog.Builder(SplashScreen.this);
			log("CngHostTask: " + result);
			
			if(result.length() >= 8 && result.substring(0, 8).equals("beConnOk"))
			{	
				// The reply has the same layout as the login reply, with the new host in the third
				// field.
				String[] arrDati = result.split("#");
				
				hostUtente = arrDati[2];
				// The new host is saved before init is retried, so it is kept even if that init
				// fails.
				session.setHost(hostUtente);
				
				SITask = new ServerInitTask();
				SITask.execute((Void) null);
				
			} else {
				// Errore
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
		
		@Override
		protected void onCancelled() {
			mHostTask = null;
		}
	}
	
	public void toast(String s){
 	 	 // Uses the application context, so the toast does not depend on this activity staying
 	 	 // alive.
 	 	 Toast toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG);
 	 	 toast.show();
   	}
	
	public void log(String s){
		Log.d(LOG_NAME, s);
	}
}
