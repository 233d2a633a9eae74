/*
 * Stores login credentials and server-supplied settings in one private SharedPreferences file and
 * reads them back. Each setter writes its keys and commits synchronously, and getUserDetails
 * returns every key, with null for any value never stored. It also runs a once-a-minute control
 * request: updateTimeControl starts a TCtask when logged in, then reposts itself on handlerTC.
 * stop_updateTimeControl clears the flag that every scheduled call checks, which ends that chain.
 * The Handler is built with no Looper argument, so the constructor must run on a thread that has a
 * Looper.
 */
package com.app.beconn_stb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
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

public class SessionManager {
	// Shared Preferences
	SharedPreferences pref;
		
	// Editor for Shared preferences
	SharedPreferences.Editor editor;
		
	// Context
	Context _context;
		
	// Shared pref mode
	int PRIVATE_MODE = 0;
	
	/**
	 * Holds the poll task started by the latest updateTimeControl call; the task clears it on
	 * completion or cancellation.
	 */
	private TCtask tcTask = null;
	/**
	 * Read at every scheduled call; once false, the next tick neither starts a task nor
	 * reschedules, while a task already running still completes.
	 */
	public boolean updatingTC;
	
	/**
	 * Bound to the Looper of the constructing thread, so the delayed runnables and their
	 * updateTimeControl calls run there.
	 */
	private Handler handlerTC;
	
	public static final String LOG_NAME = "SM";
		
	// Sharedpref file name
	private static final String PREF_NAME = "beconnPref";
		
	// All Shared Preferences Keys
	private static final String IS_LOGIN = "IsLoggedIn";
	
	// Shared prefs fields
	private static final String UTENTE_ID = "utente_id";
	private static final String UTENTE_HOST = "utente_host";
	private static final String UTENTE_USR = "utente_usr";
	private static final String UTENTE_PSW = "utente_psw";
	// Init fields
	private static final String UTENTE_FLUSSO = "utente_flusso";
	private static final String PROXY_STATO = "proxy_stato";
	private static final String PROXY_PORTA = "proxy_porta";
	private static final String REC_STATO = "rec_stato";
	private static final String PREFERITI = "preferiti";
	private static final String CANALE_ID = "canale_id";
	private static final String CANALE_NOME = "canale_nome";
	private static final String ABBO_ID = "abbo_id";
	private static final String ABBO_N = "abbo_n";
	private static final String RES_ID = "res_id";
	private static final String RES_N = "res_n";
	private static final String RES_W = "res_w";
	private static final String RES_H = "res_h";
	private static final String ULTIMI = "ultimi";
	private static final String FUSO = "fuso";
		
	// Constructor
	public SessionManager(Context context){
		this._context = context;
		this.pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		// One editor is shared by all setters, and each setter commits, so every save reaches the
		// file before the method returns.
		this.editor = pref.edit();
		
		handlerTC = new Handler();
		// Polling starts enabled, but nothing runs until updateTimeControl is first called.
		updatingTC = true;
	}
	
	/**
	 * Create login session
	 * */
	public void createLoginSession(String id, String host, String usr, String psw){
		// Storing login value as TRUE
		editor.putBoolean(IS_LOGIN, true);
		// Storing user data in pref
		editor.putString(UTENTE_ID, id);
		editor.putString(UTENTE_HOST, host);
		editor.putString(UTENTE_USR, usr);
		editor.putString(UTENTE_PSW, psw);
		// commit changes
		editor.commit();
	}
	
	/**
	 * Receives field 1 of the init reply, as parsed in SplashScreen's ServerInitTask.
	 */
	public void saveHttpLiveUrl(String liveUrl){
		editor.putString(UTENTE_FLUSSO, liveUrl);
		// commit changes
		editor.commit();
	}
	
	public void saveRecStatus(String recStatus){
		editor.putString(REC_STATO, recStatus);
		// commit changes
		editor.commit();
	}
	
	public void saveProxyStatus(String proxyStatus, String proxyPort){
		editor.putString(PROXY_STATO, proxyStatus);
		editor.putString(PROXY_PORTA, proxyPort);
		// commit changes
		editor.commit();
	}
	
	public void setPreferiti(String preferiti){
		editor.putString(PREFERITI, preferiti);
		// commit changes
		editor.commit();
	}
	
	/**
	 * Both keys are written in the same commit, so a reader never sees a new channel id paired
	 * with an old name.
	 */
	public void setCanale(String chId, String chName){
		editor.putString(CANALE_NOME, chName);
		editor.putString(CANALE_ID, chId);
		// commit changes
		editor.commit();
	}
	
	/**
	 * The init reply supplies id and n from fields 10 and 11, but w and h from fields 14 and 15.
	 */
	public void setRes(String id, String n, String w, String h){
		editor.putString(RES_ID, id);
		editor.putString(RES_N, n);
		editor.putString(RES_W, w);
		editor.putString(RES_H, h);
		// commit changes
		editor.commit();
	}
	
	public void setAbbo(String id, String n){
		editor.putString(ABBO_ID, id);
		editor.putString(ABBO_N, n);
		// commit changes
		editor.commit();
	}
	
	public void setUltimi(String ultimi){
		editor.putString(ULTIMI, ultimi);
		// commit changes
		editor.commit();
	}
	
	public void setFusoOrario(String fuso){
		editor.putString(FUSO, fuso);
		// commit changes
		editor.commit();
	}
	
	/**
	 * Only the host is replaced; TCtask reads the host when each request is built, so a new host
	 * takes effect on the next poll.
	 */
	public void setHost(String host){
		editor.putString(UTENTE_HOST, host);
		// commit changes
		editor.commit();
	}
	
	/**
	 * Get stored session data
	 * */
	public HashMap<String, String> getUserDetails(){
		// Every key is always present in the map; its value is null if never stored or after
		// logoutUser. Callers look values up by these raw key strings, so renaming a constant
		// breaks them.
		HashMap<String, String> user = new HashMap<String, String>();
		
		user.put(UTENTE_ID, pref.getString(UTENTE_ID, null));
		user.put(UTENTE_HOST, pref.getString(UTENTE_HOST, null));
		user.put(UTENTE_USR, pref.getString(UTENTE_USR, null));
		user.put(UTENTE_PSW, pref.getString(UTENTE_PSW, null));
		
		user.put(UTENTE_FLUSSO, pref.getString(UTENTE_FLUSSO, null));
		user.put(PROXY_STATO, pref.getString(PROXY_STATO, null));
		user.put(PROXY_PORTA, pref.getString(PROXY_PORTA, null));
		user.put(REC_STATO, pref.getString(REC_STATO, null));
		user.put(PREFERITI, pref.getString(PREFERITI, null));
		
		user.put(ABBO_ID, pref.getString(ABBO_ID, null));
		user.put(ABBO_N, pref.getString(ABBO_N, null));
		
		user.put(RES_ID, pref.getString(RES_ID, null));
		user.put(RES_N, pref.getString(RES_N, null));
		user.put(RES_W, pref.getString(RES_W, null));
		user.put(RES_H, pref.getString(RES_H, null));
		
		user.put(ULTIMI, pref.getString(ULTIMI, null));
						
		user.put(FUSO, pref.getString(FUSO, null));
		
		user.put(CANALE_NOME, pref.getString(CANALE_NOME, null));
		user.put(CANALE_ID, pref.getString(CANALE_ID, null));
		
		// return user
		return user;
	}
	
	/**
	 * Clear session details
	 * */
	public void logoutUser(){
		// Clearing all data from Shared Preferences
		editor.clear();
		// clear() also removes IS_LOGIN, so isLoggedIn returns false afterwards, and a running
		// poll loop keeps ticking but only logs.
		editor.commit();
	}
	
	/**
	 * Quick check for login
	 * **/
	// Get Login State
	public boolean isLoggedIn(){
		log("isLoggedIn()");
		// Defaults to false when the flag was never written or was cleared.
		return pref.getBoolean(IS_LOGIN, false);
	}
	
	public void updateTimeControl(){
		if(updatingTC == true)
		{
			log("update");
			if(isLoggedIn()){
				log("login_control.php");
				tcTask = new TCtask();
				// The request runs off the main thread; its reply is only logged, and no stored
				// state depends on it.
				tcTask.execute((Void) null);
			} else {
				log("not loggedin");
			}	
			// Rescheduled whether or not a login exists, so the login flag is checked again every
			// 60000 ms; for example, a first call at t=0 s leads to further checks at 60 s, 120 s,
			// and so on.
			handlerTC.postDelayed(new Runnable() {
		        public void run() {
		        	updateTimeControl();
		        }
		    }, 60000);
		}
	}
	
	public void stop_updateTimeControl(){
		updatingTC = false;
	}
	
	public void alert(String msg){
	 	 Toast toast = Toast.makeText(_context, msg, Toast.LENGTH_SHORT);
	 	 toast.show();
  	}
	
	public void log(String s){
		Log.d(LOG_NAME, s);
	}
	
	public class TCtask extends AsyncTask<Void, Void, String> {
		/**
		 * Stays empty on a non-200 status or any exception, so onPostExecute then receives "".
		 */
		String Result = "";
				
		@Override
		protected String doInBackground(Void... params) {
			HttpClient client = new DefaultHttpClient();
		    // Host, user and password are read from preferences at request time, not when the task
		    // is created.
		    HttpPost post = new HttpPost("http://" + pref.getString(UTENTE_HOST, null) + "/login_control.php");		         		   
			try {
	    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user", pref.getString(UTENTE_USR, null)));
                nameValuePairs.add(new BasicNameValuePair("pass", pref.getString(UTENTE_PSW, null)));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                HttpResponse response = client.execute(post);                
                StatusLine statusLine = response.getStatusLine();
                // Bodies of non-200 responses are discarded.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    byte[] Bresult = EntityUtils.toByteArray(response.getEntity());
			        Result = new String(Bresult, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
            }
			return Result;
		}
	
		@Override
		protected void onPostExecute(final String result) {
			log("" + result);
			// The length guard keeps substring from throwing on replies shorter than two
			// characters, such as the empty string.
			if(result.length() >= 2 && result.substring(0, 2).equals("OK"))
			{	
				tcTask = null;
			} else {
				tcTask = null;
			}
		}
		
		@Override
		protected void onCancelled() {
			// Cancellation also clears the reference, matching the path through onPostExecute.
			tcTask = null;
		}
	}
}
