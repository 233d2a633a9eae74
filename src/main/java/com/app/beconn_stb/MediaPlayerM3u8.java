/*
 * Plays a live HTTP stream full screen in a SurfaceView and lays touch menus over it for favourite
 * and recent channels, the channel list, bitrate choice, recordings and settings. onCreate loads
 * the user's data from SessionManager, builds every panel and starts three AsyncTasks that fill
 * the channel and recording lists. Once the surface exists, playVideoM3u8 prepares a MediaPlayer
 * asynchronously and onPrepared starts it; errors retry once a second. User commands go through
 * sendOperation to sendOperationTask, whose '#'-separated reply updates the session and hands
 * control to PreMediaPlayerM3u8. Most methods share the session-derived String fields and the
 * TVtouchActive and controlsec state.
 */
package com.app.beconn_stb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.image.SmartImageView;
import com.squareup.timessquare.CalendarPickerView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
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
import org.apache.http.util.EntityUtils;

/**
 * Implements every MediaPlayer listener and SurfaceHolder.Callback itself, so the one activity
 * instance is registered on each newly built MediaPlayer and on the surface holder. All of these
 * callbacks, the Clock ticks and the AsyncTask results run on the main thread, which lets them
 * share the fields below without locking.
 */
public class MediaPlayerM3u8 extends Activity implements OnBufferingUpdateListener, OnCompletionListener,
        OnPreparedListener, OnErrorListener, OnVideoSizeChangedListener, SurfaceHolder.Callback {

    public static final String LOG_NAME = "BECONN player";
    /**
     * Source of credentials, stream address and preferences. sendOperationTask replaces it with a
     * fresh SessionManager before writing a server reply into it.
     */
    SessionManager session;

    String idUtente;
    String usrUtente;
    String pswUtente;
    String hostUtente;
    String idCanale;
    String nomeCanale;
    String httpLiveUrl;
    String fusoOrario;
    /**
     * Channel ids joined by ';', one per favourite slot. The loop in onCreate reads entries 0 to
     * 11, so the stored value must hold at least 12 of them. A long press rewrites one entry and
     * saves it back.
     */
    String preferiti_S;
    /**
     * Five recent channel ids joined by ';', oldest first. A successful cngChannel drops the first
     * entry and appends the new channel.
     */
    String ultimi_S;
    /**
     * Recording state from the session. sendOperation refuses cngChannel and cngRes unless this is
     * exactly "0".
     */
    String statoRec_S;
    String statoProxy_S;

    EditText inputSearch;

    /**
     * abbo_n is a numeric string compared against 2 to 6 to decide which bitrates are offered and
     * how many quality icons are lit.
     */
    public String abbo_id, abbo_n;
    /**
     * res_n ranks the current bitrate from 1 (128 Kbps) to 8 (1152 Kbps). res_w and res_h are
     * parsed in startVideoPlayback as the fixed surface size.
     */
    public String res_id, res_n, res_w, res_h;

    /**
     * onStart and onResume hold "0" until their first call, which tells the lifecycle methods
     * whether this is the first launch. pauseTimestamp and Timestamp hold epoch seconds as text,
     * copied from timestampView.
     */
    private String onStart, onResume, pauseTimestamp, Timestamp;

    private TextView mResetCountdown;
    private View mResetStatusView;
    private View mResetStatusBckView;
    private View mPlayerControlView;
    private View touchBackground;
    private View calendarView;
    private RelativeLayout mOptionControlView;
    private RelativeLayout panelBackgroundView;
    private RelativeLayout panelTVView;
    private RelativeLayout panelCanaliView;
    private RelativeLayout panelRecView;
    private RelativeLayout panelAddPrgRec;
    private RelativeLayout panelListPrgRec;
    private RelativeLayout panelListRec;
    private RelativeLayout panelConfView;
    private RelativeLayout panelProgrammiTV;
    private RelativeLayout mTVControlView;
    private TextView canaleTVtop;
    private TextView menuTVView;
    private TextView menuCanaliView;
    private TextView menuRecView;
    private TextView menuConfView;
    private ImageView imgPlayPause;
    private ImageView imgVolume;
    private TextView mOrarioView;
    private TextView timestampView;
    private TextView downloadRateView,loadRateView;
    /**
     * Counts retry attempts made through riprovaFlusso. It starts at 0 and is only ever increased.
     */
    private int streamTimeout;
    public WebView programmiTV;
    private ListView lv, lvPrgRec, lvRec;
    private LinearLayout progressbox;
    private RelativeLayout progressframe;
    private Spinner spinnerRes, spinnerDurata;
    private Spinner spinnerOre, spinnerMin, spinnerNewRecDurata, spinnerNewRecCanale;
    private TextView newRecDate;
    private ProgressBar pb, infoLoading;
    private Button infoButton;
    private CalendarPickerView calendar;
    private ImageView img_res;
    private TextView debugBox;

    /**
     * Records which overlay the touch handler treats as open: "none", "playerControl" or
     * "panelTV". It is always assigned from these literals.
     */
    private String TVtouchActive;

    /**
     * These parallel arrays are filled by canaliTask, listRecTask and prgRecTask and stay null
     * until their task succeeds. showAddPrgRec checks channel_id for that reason.
     */
    public String[] channel_name, channel_id, channel_stato;
    public String[] rec_name, rec_id, rec_stato;
    public String[] prgRec_name, prgRec_id;

    private int mVideoWidth, mVideoHeight;
    private MediaPlayer mMediaPlayer;
    private SurfaceHolder holder;
    private SurfaceView sView;
    CanaliAdapter adapter;
    ProgRecTVAdapter adapterPrg;
    RecTVAdapter adapterRec;
    /**
     * Set true by onPrepared and cleared by doCleanUp before each new start.
     */
    private boolean mIsVideoReadyToBePlayed = false;

    private SeekBar mediaVlmSeekBar = null;
    private AudioManager audioManager = null;
    public AlertDialog.Builder exitBeconnDialog;
    DisplayMetrics displaymetrics;
    public Clock c;

    public int screenW, screenH, menuOnSize, menuOffSize;
    public int menuOnColor, menuOffColor;

    /**
     * controlsec is the number of seconds left before the player controls hide; every interaction
     * sets it back to 5. controlCountDown only decrements it while controlsecPause is 0, and this
     * class never changes controlsecPause.
     */
    private int controlsec=0, controlsecPause=0;
    /**
     * Created with the activity on the main thread, so posted Runnables run on the UI thread and
     * can touch views.
     */
    Handler handler = new Handler();

    private canaliTask getChannel = null;
    private prgRecTask getPrgRec = null;
    private listRecTask getRec = null;

    /**
     * Position and time of the last ACTION_DOWN. onTouchEvent compares them with the ACTION_UP
     * event to get the gesture distance and speed.
     */
    float mPreviousX;
    float mPreviousY;
    long tPrevious;

    /**
     * Backing lists for the three list adapters. The tasks append to them and nothing here clears
     * them.
     */
    ArrayList<CanaleBeconn> canali_beconn = new ArrayList<CanaleBeconn>();
    ArrayList<ProgRecTV> prg_registrazioni = new ArrayList<ProgRecTV>();
    ArrayList<RecTV> registrazioni = new ArrayList<RecTV>();

    public SmartImageView sImgView, last1, last2, last3, last4, last5;
    public SmartImageView pref1, pref2, pref3, pref4, pref5, pref6;
    public SmartImageView pref7, pref8, pref9, pref10, pref11, pref12;

    /**
     * Set to 1 after the first onItemSelected so that the programmatic setSelection does not send
     * a cngRes.
     */
    private int spinnerResVis = 0;

    String msg;
    /**
     * Set true when a start is attempted and false while a reset countdown runs.
     */
    private boolean checkBuffering;

    /**
     * Builds the whole screen in a fixed order: window flags, view lookups, sizes, session data,
     * then the panels that depend on that data. Playback is not started here; it begins when the
     * surface created by initHolder reports surfaceCreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the title removal and the fullscreen flag must be applied before setContentView,
        // since a window feature cannot be requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display awake for as long as this window is shown, so the screen does not time
        // out while a stream is being watched.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.mediaplayer_m3u8);
        onStart = "0";
        onResume = "0";
        pb = (ProgressBar) findViewById(R.id.probar);
        // Hardware volume keys then act on STREAM_MUSIC, the same stream the MediaPlayer uses and
        // the one initVolume reads.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mPlayerControlView = findViewById(R.id.player_control);
        touchBackground = findViewById(R.id.touch_background);
        mTVControlView = (RelativeLayout) findViewById(R.id.tv_control);
        mOptionControlView = (RelativeLayout) findViewById(R.id.option_control);
        panelBackgroundView = (RelativeLayout) findViewById(R.id.panelBackground);
        panelTVView = (RelativeLayout) findViewById(R.id.panelTV);
        panelCanaliView = (RelativeLayout) findViewById(R.id.panelCanali);
        panelRecView = (RelativeLayout) findViewById(R.id.panelRec);
        panelAddPrgRec = (RelativeLayout) findViewById(R.id.addPrgRec);
        panelListPrgRec = (RelativeLayout) findViewById(R.id.listPrgRec);
        panelListRec = (RelativeLayout) findViewById(R.id.listRec);
        infoLoading = (ProgressBar) findViewById(R.id.info_loading);
        infoButton = (Button) findViewById(R.id.info_button);
        panelProgrammiTV = (RelativeLayout) findViewById(R.id.panelProgrammiTV);
        programmiTV = (WebView) findViewById(R.id.programmiTV);
        progressbox = (LinearLayout) findViewById(R.id.progressbox);
        progressframe = (RelativeLayout) findViewById(R.id.progressframe);
        panelConfView = (RelativeLayout) findViewById(R.id.panelConf);
        imgPlayPause = (ImageView) findViewById(R.id.toggle_pause);
        imgVolume = (ImageView) findViewById(R.id.player_volume);
        inputSearch = (EditText) findViewById(R.id.inputSearch);
        canaleTVtop = (TextView) findViewById(R.id.canaleTV);
        menuTVView = (TextView) findViewById(R.id.menuTV);
        menuCanaliView = (TextView) findViewById(R.id.menuCanali);
        menuRecView = (TextView) findViewById(R.id.menuRec);
        menuConfView = (TextView) findViewById(R.id.menuConf);

        downloadRateView = (TextView) findViewById(R.id.download_rate);
        loadRateView = (TextView) findViewById(R.id.load_rate);

        mResetStatusView = findViewById(R.id.reset_status);
        mResetStatusBckView = findViewById(R.id.reset_status_bck);
        mResetCountdown = (TextView) findViewById(R.id.reset_countdown);

        debugBox = (TextView) findViewById(R.id.debug);
        debugBox.setMovementMethod(new ScrollingMovementMethod());

        // The highlighted menu colour and the plain colour. The TV tab starts highlighted because
        // the TV panel is the default.
        menuOnColor=getResources().getColor(R.color.ESA_FF9C3B);
        menuOffColor=getResources().getColor(R.color.white);
        menuTVView.setTextColor(menuOnColor);
        menuCanaliView.setTextColor(menuOffColor);
        menuRecView.setTextColor(menuOffColor);
        menuConfView.setTextColor(menuOffColor);

        displaymetrics = new DisplayMetrics();
        // Pixel size of the default display. playVideoM3u8 reads it again on every start.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenW = displaymetrics.widthPixels;
        screenH = displaymetrics.heightPixels;
        debugLog("onCreate: "+screenW+"x"+screenH);

        // The right-hand panels are w pixels wide and fill the height between the top and bottom
        // menu bars. For example, a 720-pixel-high screen with bars of 60 and 40 pixels gives h =
        // 620 and y = 60.
        int w = (int) getResources().getDimension(R.dimen.menuRightW);
        int h = screenH - (int) getResources().getDimension(R.dimen.menuTopH) - (int) getResources().getDimension(R.dimen.menuBottomH);
        int y = (int) getResources().getDimension(R.dimen.menuTopH);
        debugLog("w:"+w+" h:"+h+" y:"+y);

        sView = (SurfaceView) findViewById(R.id.surface);
        TVtouchActive = "none";

        // The progress frame covers only the area left of the side panel, screenW - w pixels wide,
        // so it never sits under the menus.
        RelativeLayout.LayoutParams PWH = new RelativeLayout.LayoutParams(screenW-w, screenH);
        PWH.setMargins(0, 0, 0, 0);
        PWH.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        progressframe.setLayoutParams(PWH);

        exitBeconnDialog = new AlertDialog.Builder(this);

        // SESSION MANAGER
        session = new SessionManager(getApplicationContext());
        // Starts the session time control. onDestroy stops it through stop_updateTimeControl.
        session.updateTimeControl();
        // A logged-out user is sent to LoginActivity and this activity is finished.
        if (session.isLoggedIn() == false) {
            Intent LoginScreen = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(LoginScreen);
            finish();
        }

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        // Every value below is a String from the session map. Later code calls parseInt on abbo_n,
        // res_n, res_w, res_h and fusoOrario, and split on preferiti and ultimi, so the session
        // must hold all of these keys.
        idUtente = user.get("utente_id");
        hostUtente = user.get("utente_host");
        usrUtente = user.get("utente_usr");
        pswUtente = user.get("utente_psw");
        httpLiveUrl = user.get("utente_flusso");
        nomeCanale = user.get("canale_nome");
        idCanale = user.get("canale_id");
        fusoOrario = user.get("fuso");
        preferiti_S = user.get("preferiti");
        ultimi_S = user.get("ultimi");
        res_id = user.get("res_id");
        res_n = user.get("res_n");
        res_w = user.get("res_w");
        res_h = user.get("res_h");
        abbo_id = user.get("abbo_id");
        abbo_n = user.get("abbo_n");
        statoRec_S = user.get("rec_stato");
        statoProxy_S = user.get("proxy_stato");


        // SHOW NAME CANALE
        canaleTVtop.setText(nomeCanale);

        // The stream address is logged as stored, without the scheme.
        log("M3U8: " + httpLiveUrl);

        // Every overlay starts hidden, leaving only the video surface visible.
        toTV();
        pb.setVisibility(View.GONE);
        progressbox.setVisibility(View.GONE);

        // Only registers the surface callback. The first playVideoM3u8 call happens in
        // surfaceCreated, once the surface exists.
        initHolder();        
        
        // PROGRAMMI TV
        WebSettings webSettings = programmiTV.getSettings();
        // JavaScript is enabled so the programme guide page can run its scripts.
        webSettings.setJavaScriptEnabled(true);
        programmiTV.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(
                    WebView view, String url) {
                // Links clicked in the guide load in the same WebView instead of opening another
                // app. Returning true tells the WebView the URL has been handled.
                view.loadUrl(url);
                return true;
            }
        });

        // PREFERITI
        String[] preferiti = preferiti_S.split(";");
		
        // ULTIMI
		last1=(SmartImageView)mTVControlView.findViewWithTag("last1");
		// The five recent-channel icons are looked up by tag inside the TV control view;
		// updateUltimi needs them before it runs.
		last2=(SmartImageView)mTVControlView.findViewWithTag("last2");
		last3=(SmartImageView)mTVControlView.findViewWithTag("last3");
		last4=(SmartImageView)mTVControlView.findViewWithTag("last4");
		last5=(SmartImageView)mTVControlView.findViewWithTag("last5");
		
		updateUltimi();

        // One LayoutParams object, right-aligned below the top bar, is shared by every side panel
        // so that they all occupy the same rectangle.
        RelativeLayout.LayoutParams WH = new RelativeLayout.LayoutParams(w, h);
        WH.setMargins(0, y, 0, 0);
        WH.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        panelBackgroundView.setLayoutParams(WH);
        panelTVView.setLayoutParams(WH);
        panelCanaliView.setLayoutParams(WH);
        panelRecView.setLayoutParams(WH);
        panelAddPrgRec.setLayoutParams(WH);
        panelListPrgRec.setLayoutParams(WH);
        panelListRec.setLayoutParams(WH);
        panelConfView.setLayoutParams(WH);
        panelProgrammiTV.setLayoutParams(WH);

        // OROLOGIO
        mOrarioView = (TextView) findViewById(R.id.orario);
        timestampView = (TextView) findViewById(R.id.timestampSec);
        // Clock raises OnSecondTick every second; the listener updates the on-screen time and the
        // epoch-seconds counter.
        c = new Clock(this, 0);
        c.AddClockTickListner(new OnClockTickListner() {
            @Override
            public void OnSecondTick(Time currentTime) {
                // fusoOrario is a whole number of hours parsed on every tick and added as
                // milliseconds. For example, "1" adds 3,600,000 ms before formatting with
                // kk:mm:ss, and " IT" is appended to the result.
                mOrarioView.setText(DateFormat.format("kk:mm:ss", (currentTime.toMillis(true) + (Integer.parseInt(fusoOrario) * 60 * 60 * 1000))).toString() + " IT");
                // Epoch seconds as text. onPause and onResume read this label to measure how long
                // the activity was paused.
                timestampView.setText((currentTime.toMillis(true) / 1000) + "");
            }

            @Override
            public void OnMinuteTick(Time currentTime) {
            }
        });

        // Canali Tab - PREFERITI
        for (int i = 1; i < 13; i++) {
            // Views are found by their layout tags pref1 to pref12, and each tag is then replaced
            // by "slot#channelId". The layout must hold all twelve.
            sImgView = (SmartImageView) panelTVView.findViewWithTag("pref" + i);
            // The tag becomes "slot#id"; for slot 3 and preferiti[2] = "42" it is "3#42".
            // cngChannelView splits on '#' and uses the second part.
            sImgView.setTag(i + "#" + preferiti[(i - 1)]);
            sImgView.setImageUrl("http://" + hostUtente + "/android_app_getIconCanale.php?id=" + preferiti[(i - 1)]);
            // A long press stores the currently playing channel in this favourite slot, both
            // locally and on the server.
            sImgView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    log("BECONN COMMAND You have pressed it long :)" + v.getTag() + ">" + idCanale);
                    String tag = (String) v.getTag();

                    String[] arrDati = tag.split("#");
                    // Finds the view again by its current tag, which is the same "slot#id" string
                    // just read from v.
                    SmartImageView siV = (SmartImageView) panelTVView.findViewWithTag(tag);
                    siV.setTag(arrDati[0] + "#" + idCanale);
                    log("BECONN COMMAND " + arrDati[0] + "#" + idCanale);
                    siV.setImageUrl("http://" + hostUtente + "/android_app_getIconCanale.php?id=" + idCanale);
                    log("BECONN COMMAND http://" + hostUtente + "/android_app_getIconCanale.php?id=" + idCanale);

                    String[] preferiti = preferiti_S.split(";");
                    // The slot number becomes an array index. With tag "3#42" and idCanale "17",
                    // preferiti[2] becomes "17", and the view's tag becomes "3#17".
                    preferiti[(Integer.parseInt(arrDati[0]) - 1)] = idCanale;
                    preferiti_S = join(preferiti, ";");

                    // The joined list is saved to the session first and then sent to the server as
                    // "slot#id".
                    session.setPreferiti(preferiti_S);
                    sendOperation("setPreferiti", arrDati[0] + "#" + idCanale);
                    return true;
                }
            });
        }

        // NORMAL - VISUALIZZA QUALITA SEGNALE
        setVisRes();

        // Canali Tab - CANALI
        lv = (ListView) findViewById(R.id.lista_canali);
        // Runs in the background; lv gets its adapter only in canaliTask.onPostExecute, so the
        // list is empty until then.
        getChannel = new canaliTask();
        getChannel.execute(new Void[0]);
        lv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = (TextView) view.findViewById(R.id.label);
                String tag = "" + textView.getTag();
                // Row tags start with the channel id before the first '-'; only that part is sent
                // with cngChannel.
                String[] arrDatiCanale=tag.split("-");
                sendOperation("cngChannel", arrDatiCanale[0]);
            }
        });

        // Canali Tab - RISOLUZIONE AUDIO
        spinnerRes = (Spinner) findViewById(R.id.cng_resolution);
        // Higher bitrates are added only for higher abbo_n, highest first. abbo_n 6 gets all eight
        // entries, abbo_n 4 starts at 576 Kbps, and abbo_n 1 gets only the three lowest.
        ArrayList<String> entries = new ArrayList<String>();
        
        if(Integer.parseInt(abbo_n)==6){
        	entries.add("1152 Kbps");
        };
        if(Integer.parseInt(abbo_n)>=5){
        	entries.add("832 Kbps");
        };
        if(Integer.parseInt(abbo_n)>=4){
            entries.add("576 Kbps");
        };
        if(Integer.parseInt(abbo_n)>=3){
            entries.add("448 Kbps");
        };
        if(Integer.parseInt(abbo_n)>=2){
            entries.add("288 Kbps");
        };
        entries.add("224 Kbps");
        entries.add("160 Kbps");
        entries.add("128 Kbps");

        ArrayAdapter<String> adapterR = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, entries);
        adapterR.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerRes.setAdapter(adapterR);
        

        
        // Converts the bitrate rank res_n into a position in the trimmed list: index = 8 - res_n -
        // (6 - abbo_n). With abbo_n 6 and res_n 8 the index is 0 (1152 Kbps). With abbo_n 4 and
        // res_n 6 the index is 0 (576 Kbps, the top of that shorter list).
        spinnerRes.setSelection(9-Integer.parseInt(res_n)-1-(6-Integer.parseInt(abbo_n)));
        spinnerRes.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	
            	// the first call comes from the initial setSelection and is ignored
            	if(spinnerResVis==0){
                    spinnerResVis=1;
                }else{
					// The selected label itself, for example "576 Kbps", is sent as the data for
					// cngRes.
					sendOperation("cngRes", "" + spinnerRes.getSelectedItem());
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                log("nothing!");
            }
        });
        
        // Canali Tab - Esegui Registrazione - DURATA
        spinnerDurata = (Spinner) findViewById(R.id.durata);
        // The first entry is a header. The loop body advances i in steps, so the produced values
        // are 005 to 010, then 015, 020, 030, 045, 060, 090, 120, 150, 180. For example, i = 21
        // becomes 25, then 30, and stops there because 30 is not above 30.
        ArrayList<String> entries1 = new ArrayList<String>();
        entries1.add("mm");
        String mm = "";
        for (int i = 5; i <= 180; i++) {
            mm = "";
            if (i > 10) {
                i = i + 4;
            }
            if (i > 20) {
                i = i + 5;
            }
            if (i > 30) {
                i = i + 5;
            }
            if (i > 60) {
                i = i + 15;
            }
            // Values below 10 get two zeros and values below 100 one zero, so every entry has
            // three digits: 5 gives "005", 10 gives "010", 120 gives "120".
            if (i < 10) {
                mm = mm + "0";
            }

            if (i < 100) {
                mm = mm + "" + "0";
            }

            mm = mm + "" + i;

            entries1.add(mm);
        }

        ArrayAdapter<String> adapterD = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, entries1);
        adapterD.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDurata.setAdapter(adapterD);

        // Add Rec - CALENDARIO
        calendarView = findViewById(R.id.calendar);

        // One year from today bounds the calendar range set below.
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);

        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);

        calendar = (CalendarPickerView) findViewById(R.id.calendar_view);
        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                getDateCal();
            }

            @Override
            public void onDateUnselected(Date date) {
            }
        });
        // Selection runs from today to one year ahead, one day at a time, with today preselected.
        // Each selection calls getDateCal, which hides the calendar and fills newRecDate.
        calendar.init(new Date(), nextYear.getTime())
                .inMode(CalendarPickerView.SelectionMode.SINGLE)
                .withSelectedDate(new Date());

        newRecDate = (TextView) findViewById(R.id.newRecDate);

        // Add Rec - SPINNER ORE
        spinnerOre = (Spinner) findViewById(R.id.newRecHour);

        // Header "hh" followed by 00 to 23, zero-padded to two digits.
        entries1 = new ArrayList<String>();
        entries1.add("hh");
        for (int i = 0; i < 24; i++) {
            mm = "";
            if (i < 10) {
                mm = mm + "0";
            }
            mm = mm + "" + i;
            entries1.add(mm);
        }

        ArrayAdapter<String> adapterH = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, entries1);
        adapterH.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOre.setAdapter(adapterH);

        // Add Rec - SPINNER MINUTI
        spinnerMin = (Spinner) findViewById(R.id.newRecMin);

        // Header "mm" followed by 00 to 59.
        entries1 = new ArrayList<String>();
        entries1.add("mm");
        for (int i = 0; i < 60; i++) {
            mm = "";
            if (i < 10) {
                mm = mm + "0";
            }
            mm = mm + "" + i;
            entries1.add(mm);
        }

        ArrayAdapter<String> adapterM = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, entries1);
        adapterM.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMin.setAdapter(adapterM);
        
        // Add Rec - SPINNER DURATA
        spinnerNewRecDurata = (Spinner) findViewById(R.id.newRecDurata);

        // Builds the same stepped duration list as spinnerDurata (005 to 180) under a different
        // header.
        entries1 = new ArrayList<String>();
        entries1.add("durata mm");
        for (int i = 5; i <= 180; i++) {
            mm = "";
            if (i > 10) {
                i = i + 4;
            }
            if (i > 20) {
                i = i + 5;
            }
            if (i > 30) {
                i = i + 5;
            }
            if (i > 60) {
                i = i + 15;
            }
            if (i < 10) {
                mm = mm + "0";
            }

            if (i < 100) {
                mm = mm + "" + "0";
            }

            mm = mm + "" + i;

            entries1.add(mm);
        }

        ArrayAdapter<String> adapterNRD = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, entries1);
        adapterNRD.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerNewRecDurata.setAdapter(adapterNRD);

        // Add Rec - CANALI

        spinnerNewRecCanale = (Spinner) findViewById(R.id.newRecCanale);

        // Loads the scheduled recordings in the background; the adapter arrives in
        // prgRecTask.onPostExecute.
        lvPrgRec = (ListView) findViewById(R.id.lista_prog);
        getPrgRec = new prgRecTask();
        getPrgRec.execute(new Void[0]);
        lvPrgRec.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = (TextView) view.findViewById(R.id.label);
                String dati = "" + textView.getTag();
            }
        });

        // Loads the existing recordings in the background; the adapter arrives in
        // listRecTask.onPostExecute.
        lvRec = (ListView) findViewById(R.id.lista_rec);
        getRec = new listRecTask();
        getRec.execute(new Void[0]);
        lvRec.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = (TextView) view.findViewById(R.id.label);
                String dati = "" + textView.getTag();
            }
        });

    }

    /**
     * Size changes are only logged, because startVideoPlayback sets the fixed buffer size itself.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
        debugLog("BECONN COMMAND surfaceChanged called");

    }

    /**
     * The player is not released here; onPause does that.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        debugLog("BECONN COMMAND surfaceDestroyed called");

    }
    
    /**
     * Entry point of playback: runs after initHolder and whenever the surface is recreated, for
     * example after onResume calls initHolder again.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        debugLog("BECONN COMMAND surfaceCreated called");
        playVideoM3u8();
    }  

    /**
     * Shows the buffered percentage reported by the player in loadRateView.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int percent) {

        debugLog("BECONN COMMAND onBufferingUpdate percent:" + percent);
        loadRateView.setText(percent + "%");

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        debugLog("BECONN COMMAND onCompletion called");

    }

    /**
     * Zero sizes are reported before the real size is known and are ignored. The stored values are
     * replaced in startVideoPlayback by res_w and res_h.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        debugLog("BECONN COMMAND onVideoSizeChanged called");

        /**
         * Getting the dimensions of the video
         */
        log("width=" + width);
        log("height=" + height);

        if (width == 0 || height == 0) {
            debugLog("BECONN COMMAND invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        mVideoWidth = width;
        mVideoHeight = height;
        
        debugLog("OnVideoSize: "+mVideoWidth+"x"+mVideoHeight);

        if (!mIsVideoReadyToBePlayed) {
            debugLog("BECONN COMMAND mIsVideoReadyToBePlayed=" + mIsVideoReadyToBePlayed);
        }

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only logs the error kind in what and the detail code in extra; both are then handled the
        // same way.
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            log("MEDIA_ERROR_UNKNOWN");
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            log("MEDIA_ERROR_SERVER_DIED");
        } else {
            log("ERROR what " + what);
        }

        if (extra == MediaPlayer.MEDIA_ERROR_IO) {
            log("MEDIA_ERROR_IO");
        } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            log("MEDIA_ERROR_MALFORMED");
        } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            log("MEDIA_ERROR_UNSUPPORTED");
        } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            log("MEDIA_ERROR_TIMED_OUT");
        } else {
            log("ERROR extra " + extra);
        }

        // avvio fallito (prepareAsync) o flusso caduto: rifaccio il tentativo fra 1 secondo, come in playVideoM3u8
        new Handler().postDelayed(riprovaFlusso, 1000);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Called once prepareAsync finishes. It is the only path to startVideoPlayback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        debugLog("BECONN COMMAND onPrepared called");
        mIsVideoReadyToBePlayed = true;

        debugLog("BECONN COMMAND START");
        startVideoPlayback();
    }

    /**
     * Connects the SurfaceView to this activity. The push-buffers type only matters on old Android
     * versions and is ignored on newer ones.
     */
    private void initHolder() {
        debugLog("initHolder");
        holder = sView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }
    
    /**
     * Builds a fresh MediaPlayer for every attempt. Failures that throw here and errors reported
     * later through onError both schedule riprovaFlusso.
     */
    private void playVideoM3u8() {
        doCleanUp();

        // Re-reading the session picks up a stream address saved by cngChannel, cngRes or
        // stopRecOff.
        httpLiveUrl = session.getUserDetails().get("utente_flusso");
        
        displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenW = displaymetrics.widthPixels;
        screenH = displaymetrics.heightPixels;
        debugLog("playVideoM3u8: "+screenW+"x"+screenH);

        try {
            checkBuffering=true;
            String path = "http://" + httpLiveUrl;
            getWindow().setFormat(PixelFormat.TRANSPARENT);

            debugLog("BECONN COMMAND path:" + path);
            // Any previous player is released before a new one is created, so only one native
            // player exists at a time.
            releaseMediaPlayer();
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            // Listeners and the data source must be set before prepareAsync. prepareAsync returns
            // at once, and the result arrives later through onPrepared or onError.
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.setDisplay(holder);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.prepareAsync();
        }catch (Exception e){
            // Exceptions here come from setDataSource, setDisplay or prepareAsync, for example a
            // malformed address or a player in the wrong state.
            debugLog("BECONN COMMAND error: "+e.getMessage());
            // retry once a second, up to 60 attempts
            new Handler().postDelayed(riprovaFlusso, 1000);
        }

    }

    // nuovo tentativo di avvio del flusso, 60 al massimo
    private final Runnable riprovaFlusso = new Runnable() {
        @Override
        public void run() {
            log("RITARDO 1 sec");
            // The counter rises by one on every run and a new attempt is made only while it is
            // below 60. The first run sets it to 1, and the run that reaches 60 stops, so at most
            // 59 retries follow the first try across the activity's life.
            streamTimeout=streamTimeout+1;
            if(streamTimeout<60){
                playVideoM3u8();
            }
        }
    };

    /**
     * Sets the surface buffer to the resolution stored in the session rather than the size
     * reported by the player, then starts playback.
     */
    private void startVideoPlayback() {
        debugLog("BECONN COMMAND startVideoPlayback");

        mVideoWidth = Integer.parseInt(res_w);
        mVideoHeight = Integer.parseInt(res_h);

        debugLog("width=" + mVideoWidth);
        debugLog("height=" + mVideoHeight);
        holder.setFixedSize(mVideoWidth, mVideoHeight);

        // Only valid after onPrepared, which is its only caller.
        mMediaPlayer.start();
        debugLog("BECONN COMMAND mMediaPlayer.start();");
    }

    /**
     * Pauses only when the stream is playing and the player controls are the active overlay. In
     * every other case it shows the pause icon and starts or resumes playback.
     */
    public void togglePause(View view) {

        if (mMediaPlayer.isPlaying() && TVtouchActive == "playerControl") {
            mMediaPlayer.pause();
            imgPlayPause.setImageResource(R.drawable.play);
        } else {
            imgPlayPause.setImageResource(R.drawable.pause);
            mMediaPlayer.start();
        }

    }

    /*
     * release the media player in any case
     */
    private void releaseMediaPlayer() {
        // Releasing frees the native player. Setting the field to null is what the null checks
        // elsewhere rely on to know that no player exists.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Pauses, then stops. stop throws IllegalStateException in some player states, so it is caught
     * and logged. The player is not released here.
     */
    private void stopMediaPlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
            try {
                mMediaPlayer.stop();
            } catch (Exception e) {
                log("BECONN COMMAND error: " + e.getMessage());
            }
        }
    }

    /**
     * Clears the size and the ready flag before a new start.
     */
    private void doCleanUp() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
    }

    /**
     * Has no effect; any view that names it as its click handler ignores clicks.
     */
    public void funcNull(View view) {
    }

    /**
     * Sets the play/pause icon from the current player state, refreshes the volume bar, shows the
     * controls and starts a five-second hide countdown.
     */
    public void displayPlayerControl() {
        log("PLAYER CONTROL VISIBLE");
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                imgPlayPause.setImageResource(R.drawable.pause);
            } else {
                imgPlayPause.setImageResource(R.drawable.play);
            }
        }
        initVolume();
        mPlayerControlView.setVisibility(View.VISIBLE);
        controlsec=5;
        controlCountDown();

    }

    /**
     * Re-posts itself every second while controlsec is above 0. Starting at 5, the controls hide
     * after about five ticks, and TVtouchActive returns to "none" so the next tap opens an overlay
     * again.
     */
    private void controlCountDown() {
        if (controlsec > 0) {
            if (controlsecPause == 0) {
                controlsec--;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    controlCountDown();
                }
            }, 1000);
        } else {
            mPlayerControlView.setVisibility(View.GONE);
            TVtouchActive="none";
        }

    }

    /**
     * The bar's maximum is the device maximum for STREAM_MUSIC and its position is the current
     * volume. Moving it sets the volume without system UI (flag 0), switches the mute icon at 0
     * and keeps the controls visible by resetting controlsec.
     */
    private void initVolume() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mediaVlmSeekBar = (SeekBar) findViewById(R.id.volumeBar);
        mediaVlmSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        mediaVlmSeekBar.setProgress(volume);
        Log.i("VOLUME", "" + volume);

        if (volume == 0) {
            imgVolume.setImageResource(R.drawable.volume_off);
        } else {
            imgVolume.setImageResource(R.drawable.volume);
        }
        try {
            mediaVlmSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                public void onStopTrackingTouch(SeekBar arg0) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (progress == 0) {
                        imgVolume.setImageResource(R.drawable.volume_off);
                    } else {
                        imgVolume.setImageResource(R.drawable.volume);
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            progress, 0);
                    controlsec = 5;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends every command to the server in the background. Channel and bitrate changes are refused
     * with a dialog while a recording is active (statoRec_S not "0"); every other command is
     * always sent.
     */
    public void sendOperation(String ope, String dati) {

        if (ope.equals("cngChannel") || ope.equals("cngRes")) {
            if (statoRec_S.equals("0")) {
                sendOperationTask task = new sendOperationTask(ope, dati);
                task.execute(new Void[0]);
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Avviso");
                alert.setIcon(R.drawable.denied);
                alert.setMessage("Prima ferma la registrazione!");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                alert.show();
            }
        } else {
            sendOperationTask task = new sendOperationTask(ope, dati);
            task.execute(new Void[0]);
        }
        // The info button is swapped for a spinner until sendOperationTask.onPostExecute swaps it
        // back, whatever the reply.
        if(ope.equals("getInfo")){
            infoLoading.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.GONE);
        }
    }

    public void refresh_activityView(View view) {
        refresh_activity();
    }

    /**
     * Starts a new instance of this same activity and finishes the current one, which rebuilds
     * every panel and restarts the stream.
     */
    public void refresh_activity() {
        Intent streamPlayer = new Intent(getApplicationContext(), MediaPlayerM3u8.class);
        startActivity(streamPlayer);
        finish();
    }
    
    /**
     * Tears the player down completely before leaving, because this activity is finished right
     * after starting PreMediaPlayerM3u8 with a fade.
     */
    public void toPreMediaPlayer() {
        Intent streamPlayer = new Intent(getApplicationContext(), PreMediaPlayerM3u8.class);
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
            stopMediaPlayer();
            releaseMediaPlayer();
        }
        startActivity(streamPlayer);
        log("start PreMediaPlayer");
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * Asks the server for information on the current channel; the reply is shown in a dialog.
     */
    public void getInfo(View view) {
        sendOperation("getInfo", idCanale);
    }

    /**
     * Expects a "slot#channelId" tag, as set on favourite and recent icons, and sends the id after
     * '#'.
     */
    public void cngChannelView(View view) {
        String[] arrDati = ((String) view.getTag()).split("#");
        sendOperation("cngChannel", arrDati[1]);
    }

    /**
     * Sends stopRecOff with empty data. A successful reply saves a new stream address, records the
     * state as "0" and restarts through PreMediaPlayerM3u8.
     */
    public void stopRecOff(View view) {
        sendOperation("stopRecOff", "");
    }

    /**
     * Pauses locally and hides the progress views before asking the server to reset. The countdown
     * itself starts only when the reply arrives (restartTV).
     */
    public void resetTV(View view) {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                log("isPlaying");
                mMediaPlayer.pause();
            }
        }
        pb.setVisibility(View.GONE);
        downloadRateView.setVisibility(View.GONE);
        loadRateView.setVisibility(View.GONE);
        progressbox.setVisibility(View.GONE);
        sendOperation("resetTV", "");
    }

    /**
     * Seconds left in the reset countdown. It returns to 25 when the countdown finishes.
     */
    int resetsec=25;
    Handler resetHandler=new Handler();

    /**
     * Lights the quality icons res2 to res8. Icons up to abbo_n + 3 get the empty image, then
     * those up to res_n get the full image. For example, abbo_n 4 and res_n 5 gives res2 to res5
     * full, res6 and res7 empty, and res8 unchanged.
     */
    public void setVisRes(){
        for (int i = 2; i < 9; i++) {
			img_res=(ImageView) panelTVView.findViewWithTag("res" + i);
			if (i <= Integer.parseInt(abbo_n) + 3) {
				img_res.setImageResource(R.drawable.q_vuoto);
			}
			if (i <= Integer.parseInt(res_n)) {
				img_res.setImageResource(R.drawable.q_pieno);
			}
		}
    }
    
    /**
     * Needs at least five ';'-separated ids. Tags are "0#id" to "4#id" so that cngChannelView can
     * read the id after '#'.
     */
    public void updateUltimi(){
    	String[] ultimi = ultimi_S.split(";");
		last1.setTag("0#" + ultimi[0]);
		last1.setImageUrl("http://" + hostUtente + "/android_app_getIconCanale.php?id=" + ultimi[0]);
		last2.setTag("1#" + ultimi[1]);
		last2.setImageUrl("http://" + hostUtente + "/android_app_getIconCanale.php?id=" + ultimi[1]);
		last3.setTag("2#" + ultimi[2]);
		last3.setImageUrl("http://" + hostUtente + "/android_app_getIconCanale.php?id=" + ultimi[2]);
		last4.setTag("3#" + ultimi[3]);
		last4.setImageUrl("http://" + hostUtente + "/android_app_getIconCanale.php?id=" + ultimi[3]);
		last5.setTag("4#" + ultimi[4]);
		last5.setImageUrl("http://" + hostUtente + "/android_app_getIconCanale.php?id=" + ultimi[4]);
    	
    }
    
    /**
     * Opens the overlay with the TV tab highlighted. Unlike toTV, it does not change
     * TVtouchActive; callers set it.
     */
    public void displayTVControl() {
        menuTVView.setTextColor(menuOnColor);
        menuCanaliView.setTextColor(menuOffColor);
        menuRecView.setTextColor(menuOffColor);
        menuConfView.setTextColor(menuOffColor);
        touchBackground.setVisibility(View.VISIBLE);
        mTVControlView.setVisibility(View.VISIBLE);
        mOptionControlView.setVisibility(View.VISIBLE);
        panelBackgroundView.setVisibility(View.VISIBLE);
        panelTVView.setVisibility(View.VISIBLE);
    }
    
    public void toTVview(View view) {
        toTV();
    }

    /**
     * Hides every overlay and panel and resets TVtouchActive so the next tap opens an overlay
     * again. Clearing inputSearch also clears the channel filter once canaliTask has attached its
     * TextWatcher.
     */
    public void toTV() {
        touchBackground.setVisibility(View.GONE);
        mTVControlView.setVisibility(View.GONE);
        mOptionControlView.setVisibility(View.GONE);
        panelBackgroundView.setVisibility(View.GONE);
        panelTVView.setVisibility(View.GONE);
        panelCanaliView.setVisibility(View.GONE);
        inputSearch.setText("");
        panelRecView.setVisibility(View.GONE);
        panelAddPrgRec.setVisibility(View.GONE);
        panelListPrgRec.setVisibility(View.GONE);
        panelListRec.setVisibility(View.GONE);
        panelConfView.setVisibility(View.GONE);
        panelProgrammiTV.setVisibility(View.GONE);
        TVtouchActive="none";
    }

    /**
     * The panel switchers below each highlight one menu entry and make only their own panel
     * visible among the side panels.
     */
    public void showPanelTV(View view) {
        log("showPanelTV");
        menuTVView.setTextColor(menuOnColor);
        menuCanaliView.setTextColor(menuOffColor);
        menuRecView.setTextColor(menuOffColor);
        menuConfView.setTextColor(menuOffColor);
        panelTVView.setVisibility(View.VISIBLE);
        panelCanaliView.setVisibility(View.GONE);
        inputSearch.setText("");
        panelRecView.setVisibility(View.GONE);
        panelAddPrgRec.setVisibility(View.GONE);
        panelListPrgRec.setVisibility(View.GONE);
        panelListRec.setVisibility(View.GONE);
        panelConfView.setVisibility(View.GONE);
        panelProgrammiTV.setVisibility(View.GONE);
    }

    /**
     * Reloads the guide page from the user's host every time it is opened and shows it above the
     * other panels.
     */
    public void showPanelProgrammiTV(View view) {
        programmiTV.loadUrl("http://" + hostUtente + "/android_app_programmi.php");
        panelProgrammiTV.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to the channel list. The search text is kept here, while the other switchers clear
     * it.
     */
    public void showPanelCanali(View view) {
        log("showPanelCanali");
        menuTVView.setTextColor(menuOffColor);
        menuCanaliView.setTextColor(menuOnColor);
        menuRecView.setTextColor(menuOffColor);
        menuConfView.setTextColor(menuOffColor);
        panelTVView.setVisibility(View.GONE);
        panelCanaliView.setVisibility(View.VISIBLE);
        panelRecView.setVisibility(View.GONE);
        panelAddPrgRec.setVisibility(View.GONE);
        panelListPrgRec.setVisibility(View.GONE);
        panelListRec.setVisibility(View.GONE);
        panelConfView.setVisibility(View.GONE);
        panelProgrammiTV.setVisibility(View.GONE);
    }

    public void showPanelRec(View view) {
        log("showPanelRec");
        menuTVView.setTextColor(menuOffColor);
        menuCanaliView.setTextColor(menuOffColor);
        menuRecView.setTextColor(menuOnColor);
        menuConfView.setTextColor(menuOffColor);
        panelTVView.setVisibility(View.GONE);
        panelCanaliView.setVisibility(View.GONE);
        inputSearch.setText("");
        panelRecView.setVisibility(View.VISIBLE);
        panelAddPrgRec.setVisibility(View.GONE);
        panelListPrgRec.setVisibility(View.GONE);
        panelListRec.setVisibility(View.GONE);
        panelConfView.setVisibility(View.GONE);
        panelProgrammiTV.setVisibility(View.GONE);
    }

    public void showPanelConf(View view) {
        log("showPanelConf");
        menuTVView.setTextColor(menuOffColor);
        menuCanaliView.setTextColor(menuOffColor);
        menuRecView.setTextColor(menuOffColor);
        menuConfView.setTextColor(menuOnColor);
        panelTVView.setVisibility(View.GONE);
        panelCanaliView.setVisibility(View.GONE);
        inputSearch.setText("");
        panelRecView.setVisibility(View.GONE);
        panelAddPrgRec.setVisibility(View.GONE);
        panelListPrgRec.setVisibility(View.GONE);
        panelListRec.setVisibility(View.GONE);
        panelConfView.setVisibility(View.VISIBLE);
        panelProgrammiTV.setVisibility(View.GONE);
    }

    /**
     * Opens the form for a scheduled recording, with the channel spinner set to the current
     * channel.
     */
    public void showAddPrgRec(View view) {
        log("showListPrgRec");
        // la lista canali puo' non essere ancora arrivata (o essere fallita)
        if (channel_id != null) {
            // This works because the spinner was filled from channel_name, which is in the same
            // order as channel_id.
            spinnerNewRecCanale.setSelection(Arrays.asList(channel_id).indexOf(idCanale));
        }
        panelRecView.setVisibility(View.GONE);
        panelAddPrgRec.setVisibility(View.VISIBLE);
        panelListPrgRec.setVisibility(View.GONE);
        panelListRec.setVisibility(View.GONE);
    }

    /**
     * Shows the list of scheduled recordings filled by prgRecTask.
     */
    public void showListPrgRec(View view) {
        log("showListPrgRec");
        panelRecView.setVisibility(View.GONE);
        panelAddPrgRec.setVisibility(View.GONE);
        panelListPrgRec.setVisibility(View.VISIBLE);
        panelListRec.setVisibility(View.GONE);
    }

    /**
     * Shows the list of existing recordings filled by listRecTask.
     */
    public void showListRec(View view) {
        log("showListPrgRec");
        panelRecView.setVisibility(View.GONE);
        panelAddPrgRec.setVisibility(View.GONE);
        panelListPrgRec.setVisibility(View.GONE);
        panelListRec.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the calendar overlay; getDateCal hides it again once a date is picked.
     */
    public void openCalendar(View view) {
        log("openCalendar");
        calendarView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the calendar and writes the chosen day as dd/MM/yyyy into newRecDate.
     */
    public void getDateCal() {
        calendarView.setVisibility(View.GONE);
        log("Selected: " + calendar.getSelectedDate().getTime());
        newRecDate.setText(DateFormat.format("dd/MM/yyyy", calendar.getSelectedDate().getTime()));
    }

    /**
     * Only shows a toast; nothing is sent or saved.
     */
    public void savePrgRec(View view) {
        toast("Save Prog Rec");
    }

    /**
     * Runs after the server accepts resetTV. It shows the reset overlay with the full 25 seconds
     * and schedules the first tick one second later.
     */
    public void restartTV() {
        log("TVReset()");
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                log("isPlaying");
                mMediaPlayer.pause();
            }
        }
        checkBuffering = false;
        pb.setVisibility(View.GONE);
        downloadRateView.setVisibility(View.GONE);
        loadRateView.setVisibility(View.GONE);
        progressbox.setVisibility(View.GONE);
        mResetStatusView.setVisibility(View.VISIBLE);
        mResetStatusBckView.setVisibility(View.VISIBLE);
        log("start countdown");
        msg = "25 secondi rimanenti";
        mResetCountdown.setText(msg);
        resetHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TvResetCountdown();
            }
        }, 1000);
    }

    /**
     * Each tick keeps the player paused and the progress views hidden, then decrements resetsec.
     * Starting from 25, the 24th tick shows "1 secondo rimanente" (singular) and the 25th reaches
     * 0.
     */
    public void TvResetCountdown() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                log("isPlaying");
                mMediaPlayer.pause();
            }
        }
        checkBuffering = false;
        pb.setVisibility(View.GONE);
        downloadRateView.setVisibility(View.GONE);
        loadRateView.setVisibility(View.GONE);
        progressbox.setVisibility(View.GONE);
        resetsec--;

        if (resetsec == 1) {
            msg = resetsec + " secondo rimanente";
        } else {
            msg = resetsec + " secondi rimanenti";
        }
        if (resetsec > 0) {
            mResetCountdown.setText(msg);
            resetHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TvResetCountdown();
                }
            }, 1000);
        } else {
            // At zero, the current channel is requested again. A successful cngChannel reply moves
            // to PreMediaPlayerM3u8, and resetsec is restored for the next reset.
            mResetCountdown.setText("Riavvio del canale...");
            sendOperation("cngChannel", idCanale);
            resetsec=25;
        }

    }

    /**
     * Returns true for every event. Consuming ACTION_DOWN is what makes the view receive the
     * matching ACTION_UP, where the decision is taken.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPreviousX = x;
                mPreviousY = y;
                tPrevious = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_UP:
                log("UP!");
                log("y:"+y);
                float dx = x - mPreviousX;
                float dy = y - mPreviousY;
                long millis = System.currentTimeMillis() - tPrevious;
                // Horizontal speed in pixels per millisecond, measured from the touch-down point
                // and time.
                float speed = dx / millis;
                String dirH;
                log("dx:"+dx+" dy"+dy);
                if (dx < 0) {
                    dirH = "left";
                    dx = dx * -1;
                } else {
                    dirH = "right";
                }
                if (dy < 0) {
                    dy = dy * -1;
                }

                // With no overlay open, the lift point decides which one opens: y at least screenW
                // / 2 opens the player controls, otherwise the TV panel. For example, with screenW
                // 1280, a lift at y = 700 opens the player controls.
                if (TVtouchActive == "none") {
                    if(y>=screenW/2){
                        displayPlayerControl();
                        TVtouchActive="playerControl";
                    }else{
                        displayTVControl();
                        TVtouchActive="panelTV";
                    }
                }else if(TVtouchActive == "playerControl"){
                    // A tap while the player controls are open restarts their five-second timer.
                    controlsec=5;
                }


                if (dx > 340 || speed > 0.5) {
                    if (dirH.equals("right")) {
                    }
                    if (dirH.equals("left")) {
                    }
                }

                break;
        }
        return true;
    }

    /**
     * Logout clears the session and finishes; Exit only finishes; Cancel closes the dialog. The
     * builder is shared, so each call sets the same title and buttons again before showing it. A
     * logged-out user leaves at once.
     */
    public void exitBeconn(View view) {
        if (session.isLoggedIn()) {
            exitBeconnDialog.setTitle(" ");
            exitBeconnDialog.setIcon(R.drawable.titolo_beconn);
            exitBeconnDialog.setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    session.logoutUser();
                    finish();
                }
            });
            exitBeconnDialog.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            exitBeconnDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            exitBeconnDialog.show();
        } else {
            finish();
        }
    }

    /* this callback is called when BACK key is pressed */
    @Override
    public void onBackPressed() {
        // Default back handling finishes the activity; the call is only logged here.
        super.onBackPressed();
        log("##### onBackPressed()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The "0"/"1" flag only changes the log text on the first start.
        if (onStart.equals("0")) {
            onStart = "1";
            log("##### onStart() (AVVIO ATTIVITA')");
        } else {
            log("##### onStart()");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();  // Always call the superclass method first
        log("##### onRestart()");
    }

    @Override
    protected void onPause() {
        // The label's current epoch seconds are saved so onResume can measure the pause. The
        // player is stopped and released here rather than in surfaceDestroyed.
        super.onPause();
        log("##### onPause()");
        pauseTimestamp = "" + timestampView.getText();
        log("TIMESTAMP: "+pauseTimestamp);
        stopMediaPlayer();
        releaseMediaPlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        log("##### onStop()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume follows onCreate and only sets the flag. Later calls compare the
        // clock label with the value saved in onPause.
        if (onResume.equals("0")) {
            onResume = "1";
            log("##### onResume() (AVVIO ATTIVITA')");
        } else {
            log("##### onResume()");
            Timestamp = "" + timestampView.getText();
            log("TIMESTAMP NOW: "+Timestamp+ " - "+pauseTimestamp);
            // For example, a pause at 1000 resumed at 1250 gives 250, which is above 180, so
            // SplashScreen starts. A pause of 100 seconds reattaches the surface instead.
            int diff= (Integer.parseInt(Timestamp)-Integer.parseInt(pauseTimestamp));
            log("sono trascorsi "+diff+" secondi di pausa");
            if(diff>180){
                log("sono trascorsi pi\u00f9 di 3 min, avvio splash");
                Intent streamPlayer = new Intent(getApplicationContext(), SplashScreen.class);
                startActivity(streamPlayer);
                finish();
            }else{
                log("sono trascorsi meno di 3 min, riaggancio flusso");
                // Registering the callback again lets surfaceCreated start a fresh player, and the
                // TV panel is opened with the touch state set to match.
                initHolder();
                displayTVControl();
                TVtouchActive="panelTV";
            }
        }
    }

    @Override
    protected void onDestroy() {
        // session can be null only if onCreate never reached its creation; the time control
        // started there is stopped.
        super.onDestroy();
        if (session != null) {
            session.stop_updateTimeControl();
        }
        // We need to release the resources that might have been accumulated in other callbacks
        releaseMediaPlayer();
        // Releases the player in case onPause did not, and clears the playback state.
        doCleanUp();
    }

    // ======================================== CLASSI REGISTRAZIONI

    public class canaliTask extends AsyncTask<Void, Void, String> {
        /**
         * Fetches the channel list and fills both the channel ListView and the recording form's
         * channel spinner. Result stays empty when the status is not 200, which fails the prefix
         * check in onPostExecute and shows an empty error dialog.
         */
        String Result = "";
        AlertDialog.Builder alert = new AlertDialog.Builder(MediaPlayerM3u8.this);

        /**
         * Posts user and pass as a UTF-8 form. The body is read only on status 200.
         */
        @Override
        protected String doInBackground(Void... params) {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost("http://" + hostUtente + "/android_app_canali.php");
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user", usrUtente));
                nameValuePairs.add(new BasicNameValuePair("pass", pswUtente));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                // Execute HTTP Post Request
                HttpResponse response = client.execute(post);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    byte[] Bresult = EntityUtils.toByteArray(response.getEntity());
                    Result = new String(Bresult, "UTF-8");
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Any network failure becomes readable text, which onPostExecute shows in the
                // error dialog.
                Result = "Errore di rete: " + e;
            }

            return Result;
        }

        protected void onPostExecute(String Result) {
            log("LISTA CANALI: "+Result);

            // The length check comes first, so substring never runs on a reply shorter than the
            // eight-character "beConnOk" prefix.
            if (Result.length()<8 || !Result.substring(0, 8).equals("beConnOk")) {
                alert.setTitle("Errore canali");
                alert.setIcon(R.drawable.denied);
                alert.setMessage(Result);
                alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                alert.show();
            }else {
                // Field 2 holds names separated by ";;", field 3 ids and field 4 states separated
                // by '-'. For example, "beConnOk#x#A;;B#5-9#1-0" gives names A and B, ids 5 and 9,
                // and states 1 and 0.
                String[] arrDati = Result.split("#");
                // HTML entities are decoded before splitting, so names can contain characters
                // escaped by the server.
                String nomi=""+Html.fromHtml(arrDati[2]);

                channel_name = nomi.split(";;");
                channel_id = arrDati[3].split("-");
                channel_stato = arrDati[4].split("-");

                // Indexes ids and states by the name count, so the server must send at least as
                // many ids and states as names.
                for (int i = 0; i < channel_name.length; i++) {
                    canali_beconn.add(new CanaleBeconn(channel_id[i], channel_name[i], channel_stato[i]));
                }
                adapter = new CanaliAdapter(MediaPlayerM3u8.this, R.layout.list_item, canali_beconn);
                lv.setAdapter(adapter);
                
                // Registrazioni - CANALI
                ArrayAdapter<String> adapterC = new ArrayAdapter<String>(MediaPlayerM3u8.this, android.R.layout.simple_spinner_item, new ArrayList<String>(Arrays.asList(channel_name)));
                // The spinner follows the order of channel_name, which is the order showAddPrgRec
                // relies on when it looks up idCanale in channel_id.
                adapterC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerNewRecCanale.setAdapter(adapterC);

                // The search filter is attached only once the adapter exists, so typing before the
                // list arrives filters nothing.
                inputSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                        // When user changed the Text
                        adapter.getFilter().filter(cs.toString());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                    }


                    @Override
                    public void afterTextChanged(Editable arg0) {

                    }
                });


            }
        }
    }


    /**
     * Runs a single command with its data in the background and applies the reply on the main
     * thread. Each AsyncTask instance can run only once, so sendOperation creates a new one for
     * every call.
     */
    public class sendOperationTask extends AsyncTask<Void, Void, String> {
        String Result = "";
        String ope = "";
        String dati = "";
        AlertDialog.Builder alert = new AlertDialog.Builder(MediaPlayerM3u8.this);

        /**
         * Stores the command name and its data for doInBackground and onPostExecute.
         */
        public sendOperationTask(String opeIN, String datiIN) {
            ope = opeIN;
            dati = datiIN;
            log("BECONN COMMAND operazione Init > " + ope);
        }

        /**
         * Same POST and error handling as canaliTask, with the command name and its data added as
         * form fields.
         */
        @Override
        protected String doInBackground(Void... params) {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost("http://" + hostUtente + "/android_app_sendOperation.php");
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                nameValuePairs.add(new BasicNameValuePair("user", usrUtente));
                nameValuePairs.add(new BasicNameValuePair("pass", pswUtente));
                nameValuePairs.add(new BasicNameValuePair("ope", ope));
                nameValuePairs.add(new BasicNameValuePair("dati", dati));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                // Execute HTTP Post Request
                HttpResponse response = client.execute(post);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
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

        /**
         * A fresh SessionManager is created because the reply is written into the session by
         * several branches.
         */
        protected void onPostExecute(String Result) {
            session = new SessionManager(getApplicationContext());
            log("BECONN COMMAND operazione Execute > " + ope);
            log("BECONN COMMAND risposta > " + Result);
            // Any reply without the "beConnOk" prefix, including network error text and an empty
            // body, is shown in a dialog and no branch below runs.
            if (Result.length() < 8 || !Result.substring(0, 8).equals("beConnOk")) {
                log("BECONN COMMAND ERRORE SU > " + Result);
                alert.setTitle("Errore");
                alert.setIcon(R.drawable.denied);
                alert.setMessage(Result);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                alert.show();
            } else {

                String[] arrDati = Result.split("#");

                // Field 1 is the new stream address, field 2 the channel id and field 3 its name.
                // The player is torn down before leaving for PreMediaPlayerM3u8.
                if (ope.equals("cngChannel")) {
                    nomeCanale = arrDati[3];
                    canaleTVtop.setText(nomeCanale);
                    idCanale = arrDati[2];
                    if (mMediaPlayer != null) {
                        if (mMediaPlayer.isPlaying()) {
                            mMediaPlayer.pause();
                        }
                        stopMediaPlayer();
                        releaseMediaPlayer();
                    }


                    session.saveHttpLiveUrl(arrDati[1]);
                    session.setCanale(arrDati[2], arrDati[3]);
                    // The oldest recent entry is dropped and the new id appended. For example,
                    // "1;2;3;4;5" with channel 9 becomes "2;3;4;5;9".
                    String[] ultimi = ultimi_S.split(";");
                    ultimi[0] = ultimi[1];
                    ultimi[1] = ultimi[2];
                    ultimi[2] = ultimi[3];
                    ultimi[3] = ultimi[4];
                    ultimi[4] = idCanale;
                    ultimi_S = join(ultimi, ";");
                    session.setUltimi(ultimi_S);
                    updateUltimi();
                    // Finishes this activity, so nothing after this branch can rely on this
                    // activity staying on screen.
                    toPreMediaPlayer();

                }
                // Field 1 is the new stream address, and fields 2 to 5 are stored as the new
                // resolution data through setRes.
                if (ope.equals("cngRes")) {
                    httpLiveUrl = arrDati[1];

                    if (mMediaPlayer != null) {
                        if (mMediaPlayer.isPlaying()) {
                            mMediaPlayer.pause();
                        }
                        stopMediaPlayer();
                        releaseMediaPlayer();
                    }

                    session.saveHttpLiveUrl(arrDati[1]);
                    session.setRes(arrDati[2], arrDati[3], arrDati[4], arrDati[5]);
                    toPreMediaPlayer();

                }
                // Field 1 is the text shown in the info dialog.
                if (ope.equals("getInfo")) {
                     alert.setMessage(arrDati[1]);
                     alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialogInterface, int i) {
                         }
                     });
                     alert.show();
                }
                // Field 1 is the stream address to use once recording has stopped, and the saved
                // recording state becomes "0".
                if (ope.equals("stopRecOff")) {
                    if (mMediaPlayer != null) {
                        if (mMediaPlayer.isPlaying()) {
                            mMediaPlayer.pause();
                        }
                        stopMediaPlayer();
                        releaseMediaPlayer();
                    }
                    session.saveHttpLiveUrl(arrDati[1]);
                    session.saveRecStatus("0");
                    toPreMediaPlayer();
                }

                // Only a confirmed reset starts the 25-second countdown.
                if (ope.equals("resetTV")) {
                	restartTV();                	
                }
            }
            // Runs whether the reply succeeded or not, so the info button always returns after a
            // getInfo.
            if(ope.equals("getInfo")){
                infoLoading.setVisibility(View.GONE);
                infoButton.setVisibility(View.VISIBLE);
            }

        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Fetches scheduled recordings. In the reply, field 1 holds names separated by ";;" and field
     * 2 ids separated by '-'. Every name needs a matching id.
     */
    public class prgRecTask extends AsyncTask<Void, Void, String> {
        String Result = "";
        AlertDialog.Builder alert = new AlertDialog.Builder(MediaPlayerM3u8.this);

        /**
         * Posts user and pass as a UTF-8 form, the same way canaliTask does.
         */
        @Override
        protected String doInBackground(Void... params) {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost("http://" + hostUtente + "/android_app_get_list_prg_rec.php");
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user", usrUtente));
                nameValuePairs.add(new BasicNameValuePair("pass", pswUtente));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                // Execute HTTP Post Request
                HttpResponse response = client.execute(post);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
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

        /**
         * Uses the same prefix check as the other tasks, then pairs each name with the id at the
         * same position.
         */
        protected void onPostExecute(String Result) {
            log("RESPONSE PRG: " + Result);
            if (Result.length() < 8 || !Result.substring(0, 8).equals("beConnOk")) {
                alert.setTitle("Errore prog registrazioni");
                alert.setIcon(R.drawable.denied);
                alert.setMessage(Result);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                alert.show();
            } else {
                String[] arrDati = Result.split("#");

                String nomi=""+Html.fromHtml(arrDati[1]);

                prgRec_name = nomi.split(";;");
                prgRec_id = arrDati[2].split("-");

                for (int i = 0; i < prgRec_name.length; i++) {
                    prg_registrazioni.add(new ProgRecTV(prgRec_id[i], prgRec_name[i]));
                }
                adapterPrg = new ProgRecTVAdapter(MediaPlayerM3u8.this, R.layout.list_prg, prg_registrazioni);
                lvPrgRec.setAdapter(adapterPrg);

            }
        }
    }

    /**
     * Fetches existing recordings. In the reply, field 1 holds names separated by ";;", field 2
     * ids and field 3 states separated by '-'. The three lists are read by the same index.
     */
    public class listRecTask extends AsyncTask<Void, Void, String> {
        String Result = "";
        AlertDialog.Builder alert = new AlertDialog.Builder(MediaPlayerM3u8.this);

        /**
         * Same POST, status check and error text as the other list tasks.
         */
        @Override
        protected String doInBackground(Void... params) {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost("http://" + hostUtente + "/android_app_get_list_rec.php");
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user", usrUtente));
                nameValuePairs.add(new BasicNameValuePair("pass", pswUtente));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                // Execute HTTP Post Request
                HttpResponse response = client.execute(post);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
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

        /**
         * On success, builds RecTV rows and shows them with the list_item layout, the same layout
         * the channel list uses.
         */
        protected void onPostExecute(String Result) {
            log("RESPONSE REC: " + Result);
            if (Result.length() < 8 || !Result.substring(0, 8).equals("beConnOk")) {
                alert.setTitle("Errore registrazioni");
                alert.setIcon(R.drawable.denied);
                alert.setMessage(Result);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                alert.show();
            } else {

                String[] arrDati = Result.split("#");
                String nomi=""+Html.fromHtml(arrDati[1]);
                rec_name = nomi.split(";;");
                rec_id = arrDati[2].split("-");
                rec_stato = arrDati[3].split("-");

                for (int i = 0; i < rec_name.length; i++) {
                    registrazioni.add(new RecTV(rec_id[i], rec_name[i], rec_stato[i]));
                }
                adapterRec = new RecTVAdapter(MediaPlayerM3u8.this, R.layout.list_item, registrazioni);
                lvRec.setAdapter(adapterRec);

            }
        }
    }

    /**
     * Puts sep between consecutive elements, so ["a","b","c"] with ";" gives "a;b;c". An empty
     * array gives "". It reverses split for the lists stored in the session.
     */
    public String join(String[] arr, String sep) {
        String res = "";
        for (int i = 0; i < arr.length; i++) {
            if (i == 0) {
                res = arr[i];
            } else {
                res = res + sep + arr[i];
            }
        }
        return res;
    }

    /**
     * Shows a simple dialog for controls that have no function yet.
     */
    public void workInProgress(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(MediaPlayerM3u8.this);
        alert.setMessage("Work in progress");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        alert.show();
    }

    /**
     * A short toast on the application context, so it does not depend on this activity's window.
     */
    public void toast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * All logging goes to the Android log under LOG_NAME.
     */
    public void log(String msg) {
        Log.d(LOG_NAME, msg);
    }
    
    /**
     * Logs the message and hides debugBox on every call, so the debug box never stays visible
     * after any debug message.
     */
    public void debugLog(String msg) {
        log(msg);
        debugBox.setVisibility(View.GONE);
    }

}
