/*
 * Pre-buffers a live HTTP stream and, as soon as the stream is prepared, hands playback off to the
 * MediaPlayerM3u8 activity; meanwhile it serves the on-screen menus for favourites, recent
 * channels, the channel list, quality, recordings and the program guide. onCreate reads the user's
 * details from the session, builds the views and starts three list downloads. surfaceCreated then
 * calls playVideoM3u8, and onPrepared calls startVideoPlayback, which releases the player and
 * finishes this activity; onError and setup exceptions instead schedule riprovaFlusso to retry.
 * User commands go through sendOperation to sendOperationTask, whose successful replies may
 * replace the stream, save it in the session and call playVideoM3u8 again. Every server reply must
 * start with "beConnOk" and is split on "#"; mMediaPlayer, the session and strings such as
 * httpLiveUrl, idCanale, ultimi_S and preferiti_S are the state these paths share.
 */
package com.app.beconn_stb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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
 * The activity is its own listener for every MediaPlayer callback and for the SurfaceHolder, so
 * one instance drives one player at a time; mMediaPlayer is replaced on each attempt and set to
 * null whenever it is released.
 */
public class PreMediaPlayerM3u8 extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

    public static final String LOG_NAME = "BECONN PRE player";
    /**
     * Loading indicator made visible at each playback attempt and hidden by resetTV, restartTV and
     * each countdown tick.
     */
    private ProgressBar pb;

    private SurfaceView sView;
    private SurfaceHolder holder;
    private MediaPlayer mMediaPlayer;

    private SeekBar mediaVlmSeekBar = null;
    private AudioManager audioManager = null;

    private View         mPlayerControlView;
    private TextView     downloadRateView, loadRateView;
    private ImageView img_res,imgPlayPause,imgVolume;
    private View touchBackground;
    private RelativeLayout   mTVControlView,mOptionControlView;
    private RelativeLayout   panelBackgroundView,panelTVView,panelCanaliView,panelRecView,panelConfView,panelProgrammiTV;
    private RelativeLayout   panelAddPrgRec,panelListPrgRec,panelListRec;
    private View             calendarView;
    private CalendarPickerView calendar;
    private RelativeLayout   progressframe;
    private TextView         menuTVView,menuCanaliView,menuRecView,menuConfView;
    public int menuOffColor,menuOnColor,menuOffSize,menuOnSize;
    private TextView mResetCountdown;
    private View mResetStatusView,mResetStatusBckView;
    public SmartImageView   sImgView;
    public SmartImageView pref1,pref2,pref3,pref4,pref5,pref6,pref7,pref8,pref9,pref10,pref11,pref12;
    public SmartImageView last1,last2,last3,last4,last5;
    private LinearLayout     progressbox;
    private TextView canaleTVtop,newRecDate,timestampView;
    public WebView programmiTV;
    private Spinner spinnerRes,spinnerDurata,spinnerNewRecCanale;
    private Spinner spinnerOre,spinnerMin,spinnerNewRecDurata;
    private ListView         lv;
    private ListView         lvPrgRec;
    private ListView         lvRec;
    

    // rete
    private canaliTask getChannel = null;
    /**
     * Handles to the three list downloads started once in onCreate; nothing in this class cancels
     * or reuses them.
     */
    private prgRecTask getPrgRec = null;
    private listRecTask getRec = null;

    // variabili utili
    private String httpLiveUrl;
    /**
     * Copied from the session map in onCreate; idCanale and nomeCanale are overwritten by a
     * successful cngChannel reply, and hostUtente, usrUtente and pswUtente are sent with every
     * server request.
     */
    String nomeCanale,idUtente,hostUtente,usrUtente,pswUtente,fusoOrario;
    public String abbo_id,abbo_n,res_id,res_n,res_w,res_h;
    /**
     * Parallel arrays filled by canaliTask from one reply, so index i in each refers to the same
     * channel; channel_id stays null until that reply arrives, which showAddPrgRec checks.
     */
    public String[] channel_id,channel_name,channel_stato;
    private String[] id_img;
    public String[] rec_id,rec_name,rec_stato;
    public String[] prgRec_id,prgRec_name;
    /**
     * statoRec_S gates channel and quality changes in sendOperation: any value other than "0"
     * blocks them, and only a successful stopRecOff sets it back to "0". ultimi_S and preferiti_S
     * are ";"-separated channel lists that are rewritten in place.
     */
    String statoRec_S, statoProxy_S, ultimi_S,  preferiti_S;
    String idCanale;
    private String Timestamp;
    private String onStart;
    private String onResume;
    /**
     * Set to 1 by the first onItemSelected of the quality spinner, so that the selection made
     * while onCreate builds the spinner is not sent to the server as a quality change.
     */
    private int spinnerResVis = 0;

    // informazioni sulla risoluzione
    DisplayMetrics displaymetrics;
    /**
     * Refreshed in onCreate and in every playVideoM3u8; onCreate uses them to size the video frame
     * and the side panels.
     */
    public int screenW,screenH;

    // informazioni sul video
    private int mVideoWidth;
    /**
     * Last non-zero video size reported by onVideoSizeChanged, reset to 0 by doCleanUp before each
     * attempt.
     */
    private int mVideoHeight;
    /**
     * True only between onPrepared and the next doCleanUp; onVideoSizeChanged just logs it.
     */
    private boolean mIsVideoReadyToBePlayed = false;
    /**
     * Names what currently has the touch focus: "none", "playerControl" while the player controls
     * are shown, or "panelTV" after a short pause; togglePause pauses only in the "playerControl"
     * state.
     */
    private String TVtouchActive;
    /**
     * controlsec is the number of seconds left before controlCountDown hides the player controls;
     * while controlsecPause is non-zero the count is frozen but keeps being polled.
     */
    private int controlsec = 0, controlsecPause = 0;
    /**
     * Set to true at each playback attempt and to false while a channel reset is counting down.
     */
    private boolean checkBuffering;

    // informazioni sull'utente
    SessionManager session;
    /**
     * Builder kept as a field and reused by exitBeconn, which sets its title, icon and three
     * buttons again on every call.
     */
    public AlertDialog.Builder exitBeconnDialog;

    // variabili per fare scorrere i canali
    ArrayList<CanaleBeconn> canali_beconn = new ArrayList<CanaleBeconn>();
    /**
     * Backing lists for the three ListView adapters; the tasks only append to them, so a second
     * download would add duplicate rows.
     */
    ArrayList<ProgRecTV> prg_registrazioni = new ArrayList<ProgRecTV>();
    ArrayList<RecTV> registrazioni  = new ArrayList<RecTV>();
    CanaliAdapter adapter;
    ProgRecTVAdapter adapterPrg;
    RecTVAdapter adapterRec;
    EditText inputSearch;

    // orario
    public Clock c;
    /**
     * Clock whose second tick writes both the displayed time and the epoch-seconds text that
     * onPause and onResume compare.
     */
    private TextView mOrarioView;

    // conto alla rovescia per il riavvio del canale
    String msg;
    /**
     * Seconds left in the reset countdown; TvResetCountdown decrements it once per second and puts
     * it back to 25 when it reaches zero.
     */
    int resetsec = 25;
    Handler resetHandler = new Handler();
    
    /**
     * Builds the whole screen in one pass. Playback is not started here: it begins when the
     * SurfaceHolder callback registered by initHolder reports surfaceCreated.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, otherwise the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//Remove title bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//Remove notification bar
        // Keeps the screen on for as long as this window is shown, since playback has no other
        // user input to stop the display from sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.mediaplayer_m3u8);

        onStart = "0";
        onResume = "0";

        // recupero la progressBar
        pb = (ProgressBar) findViewById(R.id.probar);

        // imposto di controllare il volume del sistema Media (da Telecomando)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // recupero le Views da inizializzare
        mPlayerControlView = findViewById(R.id.player_control);
        // Every lookup below must resolve in the mediaplayer_m3u8 layout; a missing id would give
        // null and fail later, at the first setVisibility or setText.
        touchBackground = findViewById(R.id.touch_background);
        mTVControlView = (RelativeLayout)findViewById(R.id.tv_control);
        mOptionControlView = (RelativeLayout)findViewById(R.id.option_control);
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
        programmiTV = (WebView)findViewById(R.id.programmiTV);
        progressbox = (LinearLayout) findViewById(R.id.progressbox);
        progressframe = (RelativeLayout) findViewById(R.id.progressframe);
        panelConfView = (RelativeLayout) findViewById(R.id.panelConf);
        imgPlayPause = (ImageView)findViewById(R.id.toggle_pause);
        imgVolume = (ImageView) findViewById(R.id.player_volume);
        inputSearch = (EditText) findViewById(R.id.inputSearch);
        canaleTVtop = (TextView) findViewById(R.id.canaleTV);
        menuTVView = (TextView) findViewById(R.id.menuTV);
        menuCanaliView = (TextView) findViewById(R.id.menuCanali);
        menuRecView = (TextView) findViewById(R.id.menuRec);
        menuConfView = (TextView) findViewById(R.id.menuConf);
        downloadRateView = (TextView)findViewById(R.id.download_rate);
        loadRateView = (TextView)findViewById(R.id.load_rate);
        mResetStatusView = findViewById(R.id.reset_status);
        mResetStatusBckView = findViewById(R.id.reset_status_bck);
        mResetCountdown = (TextView) findViewById(R.id.reset_countdown);
        debugBox = (TextView) findViewById(R.id.debug);
        debugBox.setMovementMethod(new ScrollingMovementMethod());

        // inizializzo i colori dei menu
        menuOnColor = getResources().getColor(R.color.ESA_FF9C3B);
        // The TV menu starts highlighted because displayTVControl opens the TV panel below; each
        // showPanel method later moves the highlight colour to its own menu entry.
        menuOffColor = getResources().getColor(R.color.white);
        menuTVView.setTextColor(menuOnColor);
        menuCanaliView.setTextColor(menuOffColor);
        menuRecView.setTextColor(menuOffColor);
        menuConfView.setTextColor(menuOffColor);

        //recupero le dimensioni dello schermo
        displaymetrics = new DisplayMetrics();
        // Width and height in pixels of the default display; w, h and y below are subtracted from
        // them to lay out the side panels and the video frame.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenW = displaymetrics.widthPixels;
        screenH = displaymetrics.heightPixels;
        debugLog("onCreate: "+screenW+"x"+screenH);

        // parametri finestra
        int w = (int) getResources().getDimension(R.dimen.menuRightW);
        // The side panels take the height between the top and bottom menu bars; for example a
        // 720-pixel screen with 60-pixel bars gives h = 600 and y = 60.
        int h = screenH - (int) getResources().getDimension(R.dimen.menuTopH) - (int) getResources().getDimension(R.dimen.menuBottomH);
        int y = (int) getResources().getDimension(R.dimen.menuTopH);
        debugLog("w:"+w+" h:"+h+" y:"+y);

        // inizializzo la SurfacView
        sView = (SurfaceView)findViewById(R.id.surface);

        // inizializzo lo stato del touch
        TVtouchActive = "none";

        // imposto la grandezza del VideoFrame di BufferPreVideo
        RelativeLayout.LayoutParams PWH = new RelativeLayout.LayoutParams(screenW - w, screenH);
        // The pre-buffer frame fills the left part of the screen, up to the right-hand menu column
        // of width w.
        PWH.setMargins(0, 0, 0, 0);
        PWH.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        progressframe.setLayoutParams(PWH);

        // inizializzo la funzione di uscita
        exitBeconnDialog = new AlertDialog.Builder(this);

        // Session authentication
        session = new SessionManager(getApplicationContext());
        // Starts the session's time control, which onDestroy stops again with
        // stop_updateTimeControl.
        session.updateTimeControl();

        if(!session.isLoggedIn()){
            Intent LoginScreen = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(LoginScreen);
        }

        // prelevo le informazioni dell'utente
        HashMap<String, String> user = session.getUserDetails();
        // Every later request and URL is built from these values, so the session must already hold
        // them; preferiti must have at least 12 entries and ultimi at least 5 for the loops and
        // updateUltimi below.
        idUtente = user.get("utente_id");
        hostUtente = user.get("utente_host");
        usrUtente = user.get("utente_usr");
        pswUtente = user.get("utente_psw");
        httpLiveUrl  = user.get("utente_flusso");
        nomeCanale  = user.get("canale_nome");
        idCanale = user.get("canale_id");
        fusoOrario =  user.get("fuso");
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

        // aggiorno la grafica
        canaleTVtop.setText(nomeCanale);
        log("M3U8: " + httpLiveUrl);

        displayTVControl();

        // inizializzo il holder
        initHolder();

        // inizializzo la webView
        WebSettings webSettings = programmiTV.getSettings();
        // The program guide page needs JavaScript, and the WebViewClient below loads every
        // followed link inside this WebView instead of handing it to an external browser.
        webSettings.setJavaScriptEnabled(true);
        programmiTV.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return true;
            }
        });

        // inizializzo i canali preferiti
        String[] preferiti = preferiti_S.split(";");

        // recupero gli ultimi 5 canali visualizzati
        last1 = (SmartImageView) mTVControlView.findViewWithTag("last1");
        // The recent-channel thumbnails are found by tag inside the TV control view; updateUltimi
        // replaces their tags straight away with index-prefixed ones.
        last2 = (SmartImageView) mTVControlView.findViewWithTag("last2");
        last3 = (SmartImageView) mTVControlView.findViewWithTag("last3");
        last4 = (SmartImageView) mTVControlView.findViewWithTag("last4");
        last5 = (SmartImageView) mTVControlView.findViewWithTag("last5");

        // inserisco in ultimi i miniatura canali
        updateUltimi();

        // inizializzo i popolamenti di panelBackground
        RelativeLayout.LayoutParams WH = new RelativeLayout.LayoutParams(w, h);
        // One LayoutParams instance is shared by all the side panels: each is w wide, h tall,
        // aligned right and pushed down y pixels below the top bar.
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

        // inizializzo l'orario
        mOrarioView = (TextView) findViewById(R.id.orario);
        // timestampView holds whole epoch seconds as text and is the only source of the pause
        // length measured in onResume.
        timestampView = (TextView) findViewById(R.id.timestampSec);
        c = new Clock(this, 0);
        // Only the second tick does any work; the minute tick is left empty.
        c.AddClockTickListner(new OnClockTickListner(){
            @Override
            public void OnSecondTick(Time aCurrentTime){
                // Adds fusoOrario, read as a whole number of hours, to the current time; for
                // example "1" adds 3,600,000 ms before the time is formatted as 24-hour kk:mm:ss.
                mOrarioView.setText(DateFormat.format("kk:mm:ss", aCurrentTime.toMillis(true) + Integer.parseInt(fusoOrario)*60*60*1000 ).toString() + " IT");
                timestampView.setText(""+aCurrentTime.toMillis(true)/1000);
            }

            @Override
            public void OnMinuteTick(Time aCurrentTime){}
        });

        // trascino i preferiti in panelTV
        for (int i = 1; i < 13;i++){

            // recupero SmartImageView
            sImgView = (SmartImageView) panelTVView.findViewWithTag("pref"+i);

            // inserisco nel tag l'identificativo della posizione (per il salvataggio) + l'id del canale (per roto immagine)
            sImgView.setTag(""+i+"#"+preferiti[i-1]);

            // aggiungo l'immagine da remoto
            sImgView.setImageUrl("http://"+hostUtente+"/android_app_getIconCanale.php?id="+preferiti[i-1]);

            // Each of the 12 favourite slots, tagged pref1 to pref12, gets the tag
            // "slot#channelId" with a 1-based slot number; cngChannelView later reads the channel
            // from the part after "#". A long press stores the current channel into that slot.
            sImgView.setOnLongClickListener(new View.OnLongClickListener() {

                // For example the tag "3#42" with idCanale "7" becomes "3#7", preferiti index 2
                // becomes "7", the joined list is saved in the session and "3#7" is sent to the
                // server as setPreferiti.
                public boolean onLongClick(View v) {

                    // mostro log
                    log("BECONN COMMAND You have pressed it long :)" + v.getTag() + ">" + idCanale);

                    // riprendo il tag
                    String pref = (String)v.getTag();
                    // arrDati[0] is the 1-based slot number, which is why the array index used
                    // below subtracts one.
                    String[] arrDati = pref.split("#");

                    //  recupero SmartImageView
                    SmartImageView siV = (SmartImageView)panelTVView.findViewWithTag(pref);
                    // v is found again by its current tag; the new tag must be set before any
                    // other lookup, because later searches use the updated tag.
                    siV.setTag(arrDati[0]+"#"+idCanale);

                    // log
                    log("BECONN COMMAND "+arrDati[0]+"#"+idCanale);

                    // imposto l'url dell'immagine minuatura corrente
                    siV.setImageUrl("http://"+hostUtente+"/android_app_getIconCanale.php?id="+idCanale);

                    // log
                    log("BECONN COMMAND http://"+hostUtente+"/android_app_getIconCanale.php?id="+idCanale);

                    // spacchettiamo la stringa dei preferiti
                    String[] preferiti = preferiti_S.split(";");

                    // aggiorno il preferito in posizione "arrDati[0]-1"
                    preferiti[Integer.parseInt(arrDati[0])-1] = idCanale;

                    // ricomposta il preferiti in stringa
                    preferiti_S = join(preferiti, ";");

                    // salvo la stringa in Session
                    session.setPreferiti(preferiti_S);

                    // invio al server la comunicazione per salvare nell'utente
                    sendOperation("setPreferiti", arrDati[0]+"#"+idCanale);

                    // ritorno true per confermare di aver preso il comando
                    return true;
                }
             });
        }

        // inizializzo il display del Video in Qualita'
        setVisRes();

        // effettuiamo la chimata asincrona
        lv = (ListView) findViewById(R.id.lista_canali);
        // canaliTask fills the channel list, the recording channel spinner and the search filter
        // only when its reply arrives, so until then the list is empty and channel_id is null.
        getChannel = new canaliTask();
        getChannel.execute(new Void[0]);

        // aggiungo il listener per il click su un item di lv
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The row label's tag is split on "-", and its first field is sent as the channel id
            // to switch to; sendOperation may refuse the change while a recording is active.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = (TextView) view.findViewById(R.id.label);
                String[] arrDatiCanale = (textView.getTag()+"").split("-");
                sendOperation("cngChannel",arrDatiCanale[0]);
            }
        });

        // Inizializzo lo spinner per la risoluzione video
        spinnerRes = (Spinner) findViewById(R.id.cng_resolution);

        // The choices grow with abbo_n: 6 gives all eight, from 1152 down to 128 Kbps; 2 gives 288
        // Kbps plus the three fixed lowest ones. The selection index used next is 9 - res_n - 1 -
        // (6 - abbo_n); for example abbo_n 6 with res_n 8 gives 0 (1152 Kbps), and abbo_n 4 with
        // res_n 6 gives 0 (576 Kbps, the first of its six entries).
        ArrayList<String> entries = new ArrayList<String>();
        if (Integer.parseInt(abbo_n) == 6 ) entries.add("1152 Kbps");
        if (Integer.parseInt(abbo_n) >= 5 ) entries.add("832 Kbps");
        if (Integer.parseInt(abbo_n) >= 4 ) entries.add("576 Kbps");
        if (Integer.parseInt(abbo_n) >= 3 ) entries.add("448 Kbps");
        if (Integer.parseInt(abbo_n) >= 2 ) entries.add("288 Kbps");
        entries.add("224 Kbps");
        entries.add("160 Kbps");
        entries.add("128 Kbps");

        // Adapter per Lo Spinner della Risoluzione
        ArrayAdapter<String> adapterR = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, entries);
        // The drop-down layout differs from the closed spinner layout; both come from the
        // platform's stock resources.
        adapterR.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // inserisco i dati nello spinner
        spinnerRes.setAdapter(adapterR);

        // imposto la selection dello spinner
        spinnerRes.setSelection( 9 - Integer.parseInt(res_n) - 1 - (6- Integer.parseInt(abbo_n)) );

        // aggiungo il listener per il click su un item di spinner
        spinnerRes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The text of the chosen entry, such as "448 Kbps", is what is sent as the cngRes
            // data.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,  int position, long id) {

                // la prima selezione (all'avvio dell'activity) viene ignorata
                if (spinnerResVis == 0){
                    // Swallows only the first call, so every later pick, including one back to the
                    // same entry, goes to the server.
                    spinnerResVis = 1;
                } else {
                    // chiedo al server il cambio di risoluzione
                    sendOperation("cngRes",""+spinnerRes.getSelectedItem());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                log("nothing!");
            }
        });

        // Inizializzo lo spinner per la durata registrazioni
        spinnerDurata = (Spinner) findViewById(R.id.durata);

        // aggiungo il vuoto per formattazione spinner
        ArrayList<String> entries1 = new ArrayList<String>();
        // The first entry "mm" is a placeholder header and not a duration.
        entries1.add("mm");

        // creo array con le scale di registrazioni minuti
        for (int i = 5; i <= 180;i++){
            // The counter jumps inside the loop, so the list is not 5..180 step 1: it yields 005
            // to 010, then 015, 020, 030, 045, 060, 090, 120, 150 and 180. For example i = 21
            // becomes 25 and then 30, and after the i++ 31 becomes 45.
            String mm ="";
            // Each threshold is tested on the value already raised by the previous one, so a
            // single pass can climb several steps; values below 100 are padded to three digits.
            if (i > 10) i=i+4;
            if (i > 20) i=i+5;
            if (i > 30) i=i+5;
            if (i > 60) i=i+15;
            if(i<10) mm  += "0";
            if(i<100) mm  += "0";
            mm += i;
            entries1.add(mm);
        }

        // Adapter per Lo Spinner della durata
        ArrayAdapter<String> adapterD = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, entries1);
        adapterD.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // inserisco i dati nello spinner
        spinnerDurata.setAdapter(adapterD);

        // inizializzo il caledario Prg Rec
        calendarView = findViewById(R.id.calendar);
        // The calendar allows dates from today up to one year ahead, in single-selection mode with
        // today preselected; a selection triggers getDateCal, which hides the calendar and shows
        // the date.
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        calendar = (CalendarPickerView) findViewById(R.id.calendar_view);
        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override public void onDateSelected(Date date) {
                getDateCal();
            }
            @Override public void onDateUnselected(Date date) {
            }
        });
        calendar.init(new Date(), nextYear.getTime()).inMode(CalendarPickerView.SelectionMode.SINGLE).withSelectedDate(new Date());

        // recupero la TextView che mostra la data in Prg Rec
        newRecDate = (TextView)findViewById(R.id.newRecDate);

        // Inizializzo lo spinner per hh
        spinnerOre = (Spinner) findViewById(R.id.newRecHour);

        // aggiungo il vuoto per formattazione spinner
        entries1 = new ArrayList<String>();
        // "hh" is a placeholder first entry, so hour h sits at spinner position h + 1.
        entries1.add("hh");

        // creo array con le ore
        for (int i = 0; i <24;i++){
            // Zero-padded hours 00 to 23.
            String mm ="";
            if(i<10) mm  += "0";
            mm += i;
            entries1.add(mm);
        }

        // Adapter per Lo Spinner delle ore
        ArrayAdapter<String> adapterH = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, entries1);
        adapterH.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // inserisco i dati nello spinner
        spinnerOre.setAdapter(adapterH);

        // Inizializzo lo spinner per mm
        spinnerMin = (Spinner) findViewById(R.id.newRecMin);

        // aggiungo il vuoto per formattazione spinner
        entries1 = new ArrayList<String>();
        // "mm" is a placeholder, so minute m sits at position m + 1.
        entries1.add("mm");

        // creo array con i minuti
        for (int i = 0; i <60;i++){
            // Zero-padded minutes 00 to 59.
            String mm ="";
            if(i<10) mm  += "0";
            mm += i;
            entries1.add(mm);
        }

        // Adapter per Lo Spinner dei minuti
        ArrayAdapter<String> adapterM = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, entries1);
        adapterM.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // inserisco i dati nello spinner
        spinnerMin.setAdapter(adapterM);

        // Inizializzo lo spinner per la durata registrazioni
        spinnerNewRecDurata = (Spinner) findViewById(R.id.newRecDurata);

        // aggiungo il vuoto per formattazione spinner
        entries1 = new ArrayList<String>();
        // This builds the same duration steps as spinnerDurata, 005 to 180, behind a "durata mm"
        // placeholder.
        entries1.add("durata mm");

        // creo array con le scale di registrazioni minuti
        for (int i = 5; i <= 180;i++){
            // The same in-loop jumps as above apply here as well.
            String mm ="";
            if (i > 10) i=i+4;
            if (i > 20) i=i+5;
            if (i > 30) i=i+5;
            if (i > 60) i=i+15;
            if(i<10) mm  += "0";
            if(i<100) mm  += "0";
            mm += i;
            entries1.add(mm);
        }

        // Adapter per Lo Spinner della durata
        ArrayAdapter<String> adapterNRD = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, entries1);
        adapterNRD.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // inserisco i dati nello spinner
        spinnerNewRecDurata.setAdapter(adapterNRD);

        // Inizializzo lo spinner Canale
        spinnerNewRecCanale = (Spinner) findViewById(R.id.newRecCanale);

        // effettuiamo la chimata asincrona
        lvPrgRec = (ListView) findViewById(R.id.lista_prog);
        // Fills the scheduled-recordings list; like the other list tasks it shows an alert when
        // the reply does not start with "beConnOk".
        getPrgRec = new prgRecTask();
        getPrgRec.execute(new Void[0]);

        // aggiungo il listener per il click su un item di lv
        lvPrgRec.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The clicked row's tag is read into a local variable only; nothing else happens on
            // click.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = (TextView) view.findViewById(R.id.label);
                String idCliccato = textView.getTag()+"";
            }
        });

        // effettuiamo la chimata asincrona
        lvRec = (ListView) findViewById(R.id.lista_rec);
        // Fills the recordings list from the get_list_rec reply.
        getRec = new listRecTask();
        getRec.execute(new Void[0]);

        // aggiungo il listener per il click su un item di lv
        lvRec.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // As with the scheduled list, a click only reads the row tag.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = (TextView) view.findViewById(R.id.label);
                String idCliccato = textView.getTag()+"";
            }
        });

	}

    /**
     * Size or format changes of the surface are only logged; the player keeps its display.
     */
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
        debugLog("BECONN COMMAND surfaceChanged called");
    }

    /**
     * Destruction of the surface is only logged; onPause and onStop are the places that release
     * the player.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        debugLog("BECONN COMMAND surfaceDestroyed called");
    }

    /**
     * Shows the player's buffering percentage in loadRateView, which playVideoM3u8 and onPrepared
     * clear to "" first.
     */
    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
        debugLog("BECONN COMMAND onBufferingUpdate percent:" + percent);
        loadRateView.setText(percent+"%");
    }

    public void onCompletion(MediaPlayer arg0) {
        debugLog("BECONN COMMAND onCompletion called");
    }

    /**
     * Zero sizes are logged and ignored, so mVideoWidth and mVideoHeight always hold the last real
     * size or 0.
     */
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        debugLog("BECONN COMMAND onVideoSizeChanged called");
        log("width="+width);
        log("height="+height);
        if (width == 0 || height == 0) {
            debugLog("BECONN COMMAND invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        mVideoWidth = width;
        mVideoHeight = height;
        debugLog("OnVideoSize: "+mVideoWidth+"x"+mVideoHeight);
        if (!mIsVideoReadyToBePlayed) {
            debugLog("BECONN COMMAND mIsVideoReadyToBePlayed="+mIsVideoReadyToBePlayed);
        }
    }

     /**
      * Logs what and extra separately because they come from different code sets; returning true
      * marks the error as handled, so the platform does not also call onCompletion.
      */
     public boolean onError(MediaPlayer mp, int what, int extra) {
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

         // con prepareAsync l'avvio fallito arriva qui: rifai il tentativo fra 1 secondo, come in playVideoM3u8
         new Handler().postDelayed(riprovaFlusso, 1000);
         return true;
    }

    /**
     * Reaching this point means the stream opened, so the loading views are shown and
     * startVideoPlayback passes playback to the MediaPlayerM3u8 activity.
     */
    public void onPrepared(MediaPlayer mediaplayer) {
		debugLog("BECONN COMMAND onPrepared called");
        mIsVideoReadyToBePlayed = true;
        pb.setVisibility(View.VISIBLE);
        downloadRateView.setText("");
        loadRateView.setText("");
        downloadRateView.setVisibility(View.VISIBLE);
        loadRateView.setVisibility(View.VISIBLE);
        progressbox.setVisibility(View.VISIBLE);
        debugLog("BECONN COMMAND START");
        startVideoPlayback();
    }

    /**
     * Registers this activity for surface events; surfaceCreated is what starts playVideoM3u8,
     * both after onCreate and again after onResume calls this.
     */
    private void initHolder(){
        debugLog("initHolder");
        holder = sView.getHolder();
        holder.addCallback(this);
        // Push-buffer surfaces are what older platform versions need to draw MediaPlayer video;
        // newer versions ignore this call.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Every attempt builds a fresh MediaPlayer, because a released or failed player cannot be
     * reused.
     */
    private void playVideoM3u8(){

        // Clears the previous attempt's video size and ready flag before the new attempt starts.
        doCleanUp();

        // refresh httpLiveUrl
        httpLiveUrl = session.getUserDetails().get("utente_flusso");

        // recupero le dimensioni dello schermo
        displaymetrics = new DisplayMetrics();
        // The stream is read from the session rather than from the field, so callers must save a
        // new stream with saveHttpLiveUrl before they call this method.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenW = displaymetrics.widthPixels;
        screenH = displaymetrics.heightPixels;

        debugLog("playVideoM3u8: "+screenW+"x"+screenH);

        // inizializzo il loading del video
        pb.setVisibility(View.VISIBLE);
        // Resets the rate texts so that no values from a previous attempt stay on screen until
        // onBufferingUpdate reports again.
        downloadRateView.setText("");
        loadRateView.setText("");
        downloadRateView.setVisibility(View.VISIBLE);
        loadRateView.setVisibility(View.VISIBLE);
        progressbox.setVisibility(View.VISIBLE);
        debugLog("progressBox");

        try {
            checkBuffering = true;
            String path = "http://"+httpLiveUrl;
            // A translucent window format lets the video surface show through the views drawn over
            // it.
            getWindow().setFormat(PixelFormat.TRANSLUCENT);

            debugLog( "BECONN COMMAND path:"+path );

            // The old player is released before the new one is assigned, so only one native player
            // exists at a time.
            releaseMediaPlayer();
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            // Setting the data source and the display are both synchronous and can throw; any
            // exception takes the catch path and retries after one second.
            mMediaPlayer.setDataSource(path);
            // The holder's surface must already exist, which is why this method runs from
            // surfaceCreated.
            mMediaPlayer.setDisplay(holder);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation is asynchronous: success arrives in onPrepared and failure in onError,
            // which both schedule their follow-up steps.
            mMediaPlayer.prepareAsync();

        } catch (Exception e) {

            // mostro l'errore
            debugLog("BECONN COMMAND error: "+e.getMessage());

            // rifai il tentativo di bufferizzare fra 1 secondo.
            new Handler().postDelayed(riprovaFlusso, 1000);
        }
    }

    // numero di tentativi di avvio del flusso
    private int streamTimeout;

    // nuovo tentativo di avvio del flusso, 60 al massimo
    private final Runnable riprovaFlusso = new Runnable() {
        // streamTimeout is incremented before the test and is never reset in this class, so across
        // the activity's whole life at most 59 retries run, one second apart, and after that
        // failures simply stop.
        public void run() {
            log("RITARDO 1 sec");
            streamTimeout ++;
            if (streamTimeout < 60){
                playVideoM3u8();
            }
        }
    };

     /**
      * Stops and releases the pre-buffer player before starting MediaPlayerM3u8 with a fade, then
      * finishes this activity, so the next activity opens the stream itself.
      */
     private void startVideoPlayback() {

        debugLog("BECONN COMMAND start MediaPlayerM3u8;");
        Intent streamPlayer = new Intent(getApplicationContext(), MediaPlayerM3u8.class);
        if (mMediaPlayer !=null){
            if (mMediaPlayer.isPlaying()){
                mMediaPlayer.pause();
            }
            stopMediaPlayer();
            releaseMediaPlayer();
        }
        startActivity(streamPlayer);
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        finish();
    }
     /**
      * Pauses only when playing while the player controls are showing; in every other case the
      * image is set to pause and start() is called.
      */
     public void togglePause(View view){
        if(mMediaPlayer.isPlaying() && TVtouchActive == "playerControl"){
            mMediaPlayer.pause();
            imgPlayPause.setImageResource(R.drawable.play);
        } else {
            imgPlayPause.setImageResource(R.drawable.pause);
            mMediaPlayer.start();
        }
     }

    /**
     * Setting the field to null is what lets every other method skip its player calls through the
     * null checks.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * stop() can throw IllegalStateException if the player was never prepared, so the error is
     * logged instead of crashing.
     */
    private void stopMediaPlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
            try {
                mMediaPlayer.stop();
            } catch (Exception e){
                log("BECONN COMMAND error: "+e.getMessage());
            }
        }
    }

    /**
     * Called at the start of each attempt and from onDestroy, leaving the video size at 0x0 and
     * not ready.
     */
    private void doCleanUp() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
    }

	/**
	 * Starting here guarantees the surface exists before setDisplay is called in playVideoM3u8.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
        debugLog("BECONN COMMAND surfaceCreated called");
        playVideoM3u8();
	}
    public void funcNull(View view){
    }

    /**
     * Shows the controls for 5 seconds; the play or pause image matches the player state, and with
     * no player the image is left unchanged.
     */
    public void displayPlayerControl(){

        log ("PLAYER CONTROL VISIBLE");

        // controllo lo stato del video al click sull'immagine per sostituire l'immagine
        if (mMediaPlayer != null) {

            if(mMediaPlayer.isPlaying()){
                imgPlayPause.setImageResource(R.drawable.pause);
            } else {
                imgPlayPause.setImageResource(R.drawable.play);
            }
        }

        // inizializzo il volume
        initVolume();

        // rendo visibile il player
        mPlayerControlView.setVisibility(View.VISIBLE);
        TVtouchActive = "playerControl";

        // rimetto a 5 sec
        controlsec = 5;

        // faccio partire il timer
        controlCountDown();
    }
    Handler handler = new Handler();
    /**
     * Re-posts itself every second while controlsec is above zero, so a count of 5 hides the
     * controls about 5 seconds later; each call to displayPlayerControl starts another chain on
     * the same handler.
     */
    private void controlCountDown(){
        if (controlsec > 0){
            if (controlsecPause == 0){
                controlsec -- ;
            }
            // ricontrollo fra 1 secondo
            handler.postDelayed(new Runnable() {
                public void run() {
                    controlCountDown();
                }
            }, 1000);
        } else {
            mPlayerControlView.setVisibility(View.GONE);
            TVtouchActive = "none";
        }
    }

    /**
     * The seek bar maximum comes from the platform's maximum music-stream volume, so progress maps
     * directly to a volume step.
     */
    private void initVolume(){

        // recupero il volume di sistema
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        mediaVlmSeekBar = (SeekBar) findViewById(R.id.volumeBar);
        mediaVlmSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mediaVlmSeekBar.setProgress(volume);

        Log.i("VOLUME",""+volume);

        if(volume==0) imgVolume.setImageResource(R.drawable.volume_off);
        else imgVolume.setImageResource(R.drawable.volume);

        try{
            // gestisco l'attivita; di modifica volume
            mediaVlmSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                // Each change sets the music-stream volume with no platform UI flag, switches the
                // icon at zero and restarts the 5-second hide timer.
                @Override
                public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {

                    if(progress==0) imgVolume.setImageResource(R.drawable.volume_off);
                    else imgVolume.setImageResource(R.drawable.volume);

                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);

                    //rinizializzo il delay
                    controlsec = 5;
                }
            });
        }catch(Exception e){e.printStackTrace();}
    }

    // ***** FUNZIONI PER LA COMUNICAZIONE CON UTENTE *****
    public void sendOperation(String ope,String dati){

        // controllo sull'operazione
        if (ope.equals("cngChannel") || ope.equals("cngRes")){
            // Channel and quality changes need statoRec_S to equal "0"; otherwise an alert is
            // shown and nothing is sent. All other operations are sent without that check.
            if (statoRec_S.equals("0")){
                sendOperationTask sendOperation = new sendOperationTask(ope,dati);
                sendOperation.execute(new Void[0]);
            } else {
                // Alert Popup Attivo
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Avviso");
                alert.setIcon(R.drawable.denied);
                alert.setMessage("Prima ferma la registrazione!");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();
            }
        } else {
            sendOperationTask sendOperation = new sendOperationTask(ope,dati);
            sendOperation.execute(new Void[0]);
        }

        // For getInfo the info button is swapped for a spinner here, and sendOperationTask swaps
        // them back whatever the reply is.
        if (ope.equals("getInfo")){
            infoLoading.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.GONE);
         }
    }

    private ProgressBar infoLoading;
    private Button infoButton;
    public void getInfo(View view){
        sendOperation("getInfo",idCanale);
    }

    // refresh canale dal Button
    public void refresh_activityView(View view){
        refresh_activity();
    }

    // refresh canale
    public void refresh_activity(){
        // Starts a fresh copy of this activity and finishes the current one, which runs onCreate
        // again and restarts buffering from the session.
        Intent streamPlayer = new Intent(getApplicationContext(), PreMediaPlayerM3u8.class);
        startActivity(streamPlayer);
        finish();
    }

    // cambio Canale da view
    public void cngChannelView(View view){
        // The favourite's tag is "slot#channelId", so arrDati[1] is the channel to switch to.
        String pref = (String) view.getTag();
        String[] arrDati = pref.split("#");
        sendOperation("cngChannel",arrDati[1]);
    }

    // cambio Canale da button di fine registrazione
    public void stopRecOff(View view){
        // Sends stopRecOff with empty data; on success sendOperationTask swaps the stream and
        // marks recording as stopped.
        sendOperation("stopRecOff","");
    }

    // RESET TV Canale
    public void resetTV(View view){
        // interrompiamo la mediaPlayer
        if (mMediaPlayer!=null){
            // Only pauses the player; the 25-second countdown begins when the server confirms
            // resetTV and sendOperationTask calls restartTV.
            if (mMediaPlayer.isPlaying()){
                log("isPlaying");
                mMediaPlayer.pause();
            }
        }
        pb.setVisibility(View.GONE);
        downloadRateView.setVisibility(View.GONE);
        loadRateView.setVisibility(View.GONE);
        progressbox.setVisibility(View.GONE);
        sendOperation("resetTV","");
    }

    // funzione per mostrare le icone delle risoluzioni abilitate per l'utente
    public void setVisRes(){
        // icone vuote fino al livello dell'abbonamento
        for (int i = 2;i<9;i++){

            // recupero l'img per la risoluzione
            img_res =  (ImageView)panelTVView.findViewWithTag("res"+i);
            // With abbo_n 4, icons res2 to res7 get the empty image; the next loop then fills res2
            // up to res_n, so res_n 5 fills res2 to res5. Icons above both limits keep their
            // layout image.
            if(i <= Integer.parseInt(abbo_n)+3 ){
                img_res.setImageResource(R.drawable.q_vuoto);
            }
        }

        // icone piene fino alla risoluzione corrente
        for (int i = 2;i<9;i++){

            // recupero l'img per la risoluzione
            img_res =  (ImageView)panelTVView.findViewWithTag("res"+i);

            if( i <= Integer.parseInt(res_n) ){
                img_res.setImageResource(R.drawable.q_pieno);
            }
        }

    }

    /**
     * Tags use a 0-based index, "0#id" to "4#id", while the favourites use 1-based slots; ultimi_S
     * must hold at least five entries or the indexing throws.
     */
    public void updateUltimi(){
        // recupero i tag che contengono id canale miniatura
        String[] ultimi = ultimi_S.split(";");
        last1.setTag("0#"+ultimi[0]);
        last1.setImageUrl("http://" + hostUtente + "/android_app_getIconCanale.php?id=" + ultimi[0]);

        last2.setTag("1#"+ultimi[1]);
        last2.setImageUrl("http://" + hostUtente + "/android_app_getIconCanale.php?id=" + ultimi[1]);

        last3.setTag("2#"+ultimi[2]);
        last3.setImageUrl("http://" + hostUtente + "/android_app_getIconCanale.php?id=" + ultimi[2]);

        last4.setTag("3#"+ultimi[3]);
        last4.setImageUrl("http://" + hostUtente + "/android_app_getIconCanale.php?id=" + ultimi[3]);

        last5.setTag("4#"+ultimi[4]);
        last5.setImageUrl("http://" + hostUtente + "/android_app_getIconCanale.php?id=" + ultimi[4]);
    }

    // mostro il menu gestione TV
    public void displayTVControl(){

        // Opens the TV panel and its background; toTV is the reverse and hides all of them.
        menuTVView.setTextColor(menuOnColor);
        menuCanaliView.setTextColor(menuOffColor);
        menuRecView.setTextColor(menuOffColor);
        menuConfView.setTextColor(menuOffColor);

        // rendo visibile il tvControl
        touchBackground.setVisibility(View.VISIBLE);
        mTVControlView.setVisibility(View.VISIBLE);
        mOptionControlView.setVisibility(View.VISIBLE);
        panelBackgroundView.setVisibility(View.VISIBLE);
        panelTVView.setVisibility(View.VISIBLE);
    }

    public void toTVview(View view){
        toTV();
    }
    // torna a TV (premi su immagine)
    public void toTV(){
        // Also clears the search text, which through the TextWatcher added by canaliTask resets
        // the channel list filter.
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
        TVtouchActive = "none";
    }

    // panel TV with preferiti
    public void showPanelTV(View view){
        // Each showPanel method highlights its own menu entry and hides the other content panels;
        // the background panel stays visible.
        log ("showPanelTV");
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

    // panel Programmi TV
    public void showPanelProgrammiTV(View view){
        // Loads the guide page each time the panel is opened, over the panel already showing.
        programmiTV.loadUrl("http://"+hostUtente+"/android_app_programmi.php");
        panelProgrammiTV.setVisibility(View.VISIBLE);
    }

    public void showPanelCanali(View view){
        log ("showPanelCanali");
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

    public void showPanelRec(View view){
        log ("showPanelRec");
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

    public void showPanelConf(View view){
        log ("showPanelConf");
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

    public void showAddPrgRec(View view){
        log("showListPrgRec");
        // la lista canali puo' non essere ancora arrivata (o essere fallita)
        if (channel_id != null) {
            // indexOf gives the channel's position in the same order canaliTask used to fill the
            // spinner.
            spinnerNewRecCanale.setSelection(Arrays.asList(channel_id).indexOf(idCanale));
        }
        panelRecView.setVisibility(View.GONE);
        panelAddPrgRec.setVisibility(View.VISIBLE);
        panelListPrgRec.setVisibility(View.GONE);
        panelListRec.setVisibility(View.GONE);
    }

    public void showListPrgRec(View view){
        log("showListPrgRec");
        panelRecView.setVisibility(View.GONE);
        panelAddPrgRec.setVisibility(View.GONE);
        panelListPrgRec.setVisibility(View.VISIBLE);
        panelListRec.setVisibility(View.GONE);
    }

    public void showListRec(View view){
        log("showListPrgRec");
        panelRecView.setVisibility(View.GONE);
        panelAddPrgRec.setVisibility(View.GONE);
        panelListPrgRec.setVisibility(View.GONE);
        panelListRec.setVisibility(View.VISIBLE);
    }

    public void openCalendar(View view){
       log("openCalendar");
      calendarView.setVisibility(View.VISIBLE);
    }

    public void getDateCal(){
        calendarView.setVisibility(View.GONE);
        // getSelectedDate can only be null if nothing is selected; the calendar starts with today
        // selected in single mode.
        log("Selected: " + calendar.getSelectedDate().getTime());
        newRecDate.setText(DateFormat.format("dd/MM/yyyy", calendar.getSelectedDate().getTime()));
    }

    public void savePrgRec(View view){
        toast("Save Prog Rec");
    }

    // riavvio del canale: fermo il video e parte il conto alla rovescia
    public void restartTV(){
        // Pauses the player, hides the loading views, shows the reset overlay with 25 seconds, and
        // schedules the first TvResetCountdown one second later.
        log("TVReset()");
        if (mMediaPlayer!=null){
            if (mMediaPlayer.isPlaying()){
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
            public void run() {
                TvResetCountdown();
            }
        }, 1000);
    }

    // ogni secondo aggiorno il conto alla rovescia, allo zero richiedo il canale
    public void TvResetCountdown(){
        // The player is paused again on every tick in case it resumed. resetsec goes from 25 down
        // to 0 over 25 ticks; at 0 the current channel is requested again with cngChannel, whose
        // successful reply hides the overlay.
        if (mMediaPlayer!=null){
            if (mMediaPlayer.isPlaying()){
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
        // Only the value 1 takes the singular text, for example "1 secondo rimanente" against "2
        // secondi rimanenti".
        if (resetsec == 1){
            msg = resetsec+" secondo rimanente";
        } else {
            msg = resetsec+" secondi rimanenti";
        }
        if (resetsec > 0){
            mResetCountdown.setText(msg);
            resetHandler.postDelayed(new Runnable() {
                public void run() {
                    TvResetCountdown();
                }
            }, 1000);
        } else {
            mResetCountdown.setText("Riavvio del canale...");
            sendOperation("cngChannel",idCanale);
            resetsec = 25;
        }
    }

    // uscita con scelta tra logout, exit e annulla
    public void exitBeconn(View view){
        // Logout clears the session through logoutUser before finishing, Exit only finishes,
        // Cancel does nothing; when no one is logged in the activity finishes at once.
        if (session.isLoggedIn()){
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
                public void onClick(DialogInterface dialog, int which) { }
            });
            exitBeconnDialog.show();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        log("##### onBackPressed()");
    }

    /**
     * Posts the credentials as a UTF-8 form and returns the body only on HTTP 200; any other
     * status leaves Result as "", which fails the "beConnOk" check and shows an empty error alert.
     */
    public class canaliTask extends AsyncTask<Void, Void, String> {

        String Result = "";
        AlertDialog.Builder alert = new AlertDialog.Builder(PreMediaPlayerM3u8.this);

        @Override
        protected String doInBackground(Void ... params) {

            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost("http://"+hostUtente+"/android_app_canali.php");

            try {
                // add data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user", usrUtente));
                nameValuePairs.add(new BasicNameValuePair("pass", pswUtente));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = client.execute(post);
                StatusLine statusLine = response.getStatusLine();

                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    byte[] Bresult = EntityUtils.toByteArray(response.getEntity());
                    Result = new String(Bresult, "UTF-8");
                }
            } catch(UnsupportedEncodingException e){e.printStackTrace();}
            catch (Exception e){ Result = "Errore di rete: " + e; }

            return Result;
        }

        protected void onPostExecute(String result) {

            // A successful reply holds fields split on "#": index 2 holds the HTML-escaped names
            // joined by ";;", and indexes 3 and 4 hold ids and states joined by "-".
            log("LISTA CANALI: "+result);

            // The length test keeps substring from throwing on short or empty replies.
            if (result.length() >= 8 && result.substring(0,8).equals("beConnOk")) {

                String[] arrDati = result.split("#");
                String nomi = "" + Html.fromHtml(arrDati[2]);
                channel_name = nomi.split(";;");
                channel_id = arrDati[3].split("-");
                channel_stato = arrDati[4].split("-");


                // fai vedere la lista di canali
                for (int i = 0; i< channel_name.length; i++) {
                    // The loop runs over the name count, so the id and state lists must have at
                    // least as many entries.
                    canali_beconn.add(new CanaleBeconn(channel_id[i],channel_name[i],channel_stato[i]));
                }

                // collego l'adapter alla lista
                adapter = new CanaliAdapter(PreMediaPlayerM3u8.this, R.layout.list_item, canali_beconn);
                // The filter is attached only after the adapter exists, so typing before the list
                // arrives has no effect.
                lv.setAdapter(adapter);

                // lo uso anche per lo spinner che per i record...
                ArrayAdapter<String> adapterC = new ArrayAdapter<String>(PreMediaPlayerM3u8.this,android.R.layout.simple_spinner_item, new ArrayList<String>(Arrays.asList(channel_name)));
                adapterC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerNewRecCanale.setAdapter(adapterC);

                // metto il listener sulla ricerca dei canali
                inputSearch.addTextChangedListener(new TextWatcher()
                {

                    @Override
                    public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                        // When user changed the Text
                        adapter.getFilter().filter(cs.toString());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                                  int arg3) {
                    }

                    @Override
                    public void afterTextChanged(Editable arg0) {
                    }
                });

            } else {
                alert.setTitle("Errore canali");
                alert.setIcon(R.drawable.denied);
                alert.setMessage(result);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                });
                alert.show();
            }

        }

    }

    /**
     * Same request and error handling as canaliTask; in the reply names are at index 1, ids at 2
     * and states at 3.
     */
    public class listRecTask extends AsyncTask<Void, Void, String> {

        String Result = "";
        AlertDialog.Builder alert = new AlertDialog.Builder(PreMediaPlayerM3u8.this);

        @Override
        protected String doInBackground(Void ... params) {

            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost("http://"+hostUtente+"/android_app_get_list_rec.php");

            try {
                // add data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user", usrUtente));
                nameValuePairs.add(new BasicNameValuePair("pass", pswUtente));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = client.execute(post);
                StatusLine statusLine = response.getStatusLine();

                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    byte[] Bresult = EntityUtils.toByteArray(response.getEntity());
                    Result = new String(Bresult, "UTF-8");
                }
            } catch(UnsupportedEncodingException e){e.printStackTrace();}
            catch (Exception e){ Result = "Errore di rete: " + e; }

            return Result;
        }

        protected void onPostExecute(String result) {

            log("RESPONSE REC: "+result);

            if (result.length() >= 8 && result.substring(0,8).equals("beConnOk")) {

                String[] arrDati = result.split("#");
                String nomi = "" + Html.fromHtml(arrDati[1]);
                rec_name = nomi.split(";;");
                rec_id = arrDati[2].split("-");
                rec_stato = arrDati[3].split("-");

                // fai vedere la lista di registrazioni
                for (int i = 0; i< rec_name.length; i++) {
                    registrazioni.add(new RecTV(rec_id[i],rec_name[i],rec_stato[i]));
                }

                // collego l'adapter alla lista
                adapterRec = new RecTVAdapter(PreMediaPlayerM3u8.this, R.layout.list_item, registrazioni);
                lvRec.setAdapter(adapterRec);

            } else {
                alert.setTitle("Errore registrazioni");
                alert.setIcon(R.drawable.denied);
                alert.setMessage(result);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                });
                alert.show();
            }

        }

    }

    /**
     * Same request and error handling; the reply carries names at index 1 and ids at 2, with no
     * states.
     */
    public class prgRecTask extends AsyncTask<Void, Void, String> {

        String Result = "";
        AlertDialog.Builder alert = new AlertDialog.Builder(PreMediaPlayerM3u8.this);

        @Override
        protected String doInBackground(Void ... params) {

            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost("http://"+hostUtente+"/android_app_get_list_prg_rec.php");

            try {
                // add data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user", usrUtente));
                nameValuePairs.add(new BasicNameValuePair("pass", pswUtente));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = client.execute(post);
                StatusLine statusLine = response.getStatusLine();

                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    byte[] Bresult = EntityUtils.toByteArray(response.getEntity());
                    Result = new String(Bresult, "UTF-8");
                }
            } catch(UnsupportedEncodingException e){e.printStackTrace();}
            catch (Exception e){ Result = "Errore di rete: " + e; }

            return Result;
        }

        protected void onPostExecute(String result) {

            log("RESPONSE PRG: "+result);

            if (result.length() >= 8 && result.substring(0,8).equals("beConnOk")) {

                String[] arrDati = result.split("#");
                String nomi = "" + Html.fromHtml(arrDati[1]);
                prgRec_name = nomi.split(";;");
                prgRec_id = arrDati[2].split("-");

                // fai vedere la lista di programmi registrazioni
                for (int i = 0; i< prgRec_name.length; i++) {
                    prg_registrazioni.add(new ProgRecTV(prgRec_id[i],prgRec_name[i]));
                }

                // collego l'adapter alla lista
                adapterPrg = new ProgRecTVAdapter(PreMediaPlayerM3u8.this, R.layout.list_prg, prg_registrazioni);
                lvPrgRec.setAdapter(adapterPrg);

            } else {
                alert.setTitle("Errore prog registrazioni");
                alert.setIcon(R.drawable.denied);
                alert.setMessage(result);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                });
                alert.show();
            }

        }

    }

    /**
     * One task instance per operation: ope and dati are fixed in the constructor and posted
     * together with the credentials to the sendOperation endpoint.
     */
    public class sendOperationTask extends AsyncTask<Void, Void, String> {

        String Result = "";
        String ope = "";
        String dati = "";
        AlertDialog.Builder alert = new AlertDialog.Builder(PreMediaPlayerM3u8.this);

       // constructor
       public sendOperationTask(String opeIN,String datiIN){
           ope = opeIN;
           dati = datiIN;
           log("BECONN COMMAND operazione Init > "+ope);
       }

        @Override
        protected String doInBackground(Void ... params) {

            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost("http://"+hostUtente+"/android_app_sendOperation.php");
            try {
                // add data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                nameValuePairs.add(new BasicNameValuePair("user", usrUtente));
                nameValuePairs.add(new BasicNameValuePair("pass", pswUtente));
                nameValuePairs.add(new BasicNameValuePair("ope", ope));
                nameValuePairs.add(new BasicNameValuePair("dati", dati));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = client.execute(post);
                StatusLine statusLine = response.getStatusLine();

                if(statusLine.getStatusCode() == HttpStatus.SC_OK){

                    byte[] Bresult = EntityUtils.toByteArray(response.getEntity());
                    Result = new String(Bresult, "UTF-8");
                }
            } catch(UnsupportedEncodingException e){e.printStackTrace();}
            catch (Exception e){ Result = "Errore di rete: " + e; }

            return Result;
        }

        /**
         * Replaces the activity's session field with a new SessionManager before saving anything.
         * Each ope branch expects its own fields after "beConnOk", and a failed reply shows an
         * alert.
         */
        protected void onPostExecute(String result) {

            // recupero la sessione per l'uso
            session = new SessionManager(getApplicationContext());

            log("BECONN COMMAND operazione Execute > "+ope);
            log("BECONN COMMAND risposta > "+result);

            // elaborazione sulla risposta
            if (result.length() >= 8 && result.substring(0,8).equals("beConnOk")) {

                // recupero i dati delle operazioni
                String[] arrDati = result.split("#");

                // A cngChannel reply carries the stream at index 1, the channel id at 2, its name
                // at 3 and an extra field at 4 that is added to the recent entry.
                if (ope.equals("cngChannel")){
                    nomeCanale = arrDati[3];
                    canaleTVtop.setText(nomeCanale);

                    idCanale = arrDati[2];

                    if (mMediaPlayer!=null){
                        if (mMediaPlayer.isPlaying()){
                            mMediaPlayer.pause();
                        }
                        stopMediaPlayer();
                        releaseMediaPlayer();
                    }

                    mResetCountdown.setText("");
                    mResetStatusView.setVisibility(View.GONE);
                    mResetStatusBckView.setVisibility(View.GONE);

                    // la variabile httpLiveURL è sostituita
                    httpLiveUrl = arrDati[1];

                    // salvo il flusso in sessione, da cui playVideoM3u8 lo rilegge
                    session.saveHttpLiveUrl(arrDati[1]);
                    // The stream is saved to the session before this call because playVideoM3u8
                    // reads it back from there.
                    playVideoM3u8();

                    // salvo il canale corrente in sessione
                    session.setCanale(arrDati[2],arrDati[3]);

                    // recupero gli ultimi inserendoli in un array temporaneo
                    String[] ultimi = ultimi_S.split(";");

                    // riscrivo gli ultimi
                    ultimi[0] = ultimi[1];
                    // Shifts the five recent entries left, dropping the oldest: for example
                    // "a;b;c;d;e" becomes "b;c;d;e;X" with X equal to idCanale + "-" + arrDati[4].
                    ultimi[1] = ultimi[2];
                    ultimi[2] = ultimi[3];
                    ultimi[3] = ultimi[4];
                    ultimi[4] = idCanale+"-"+arrDati[4];

                    // serializzo
                    ultimi_S = join(ultimi,";");

                    // aggiorno graficamente
                    updateUltimi();
                }

                // A cngRes reply carries the stream at index 1 and the new quality's id, number,
                // width and height at indexes 2 to 5.
                if (ope.equals("cngRes")){
                    // la variabile httpLiveURL è sostituita
                    httpLiveUrl = arrDati[1];

                    // stoppo la mediaPlayer ancora una volta
                    if (mMediaPlayer!=null){
                        // The old player is stopped and released before the new stream starts, so
                        // two players never decode at once.
                        if (mMediaPlayer.isPlaying()){
                            mMediaPlayer.pause();
                        }
                        stopMediaPlayer();
                        releaseMediaPlayer();
                    }

                    mResetCountdown.setText("");
                    mResetStatusView.setVisibility(View.GONE);
                    mResetStatusBckView.setVisibility(View.GONE);

                    // salvo il flusso in sessione, da cui playVideoM3u8 lo rilegge
                    session.saveHttpLiveUrl(arrDati[1]);

                    // faccio partire il video con le nuove inpostazioni
                    playVideoM3u8();

                    // salvo la qualità selezionata
                    session.setRes(arrDati[2],arrDati[3],arrDati[4],arrDati[5]);
                    // res_n is updated here so that setVisRes redraws the quality icons for the
                    // new level.
                    res_id = arrDati[2];
                    res_n = arrDati[3];
                    res_w = arrDati[4];
                    res_h = arrDati[5];

                    // aggiorno graficamente
                    setVisRes();
                }

                // The info text is the reply's second field; the alert is shown without a title.
                if (ope.equals("getInfo")){
                    alert.setMessage(arrDati[1]);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { }
                    });
                    alert.show();
                }

                // A stopRecOff reply carries the live stream at index 1; clearing statoRec_S to
                // "0" lets channel and quality changes through again.
                if (ope.equals("stopRecOff")) {

                    // stoppo la mediaPlayer ancora una volta
                    if (mMediaPlayer!=null){
                        if (mMediaPlayer.isPlaying()){
                            mMediaPlayer.pause();
                        }
                        stopMediaPlayer();
                        releaseMediaPlayer();
                    }

                    // la variabile httpLiveURL è sostituita
                    httpLiveUrl = arrDati[1];
                    session.saveHttpLiveUrl(arrDati[1]);
                    session.saveRecStatus("0");
                    statoRec_S = "0";
                    playVideoM3u8();
                }

                if (ope.equals("resetTV")){
                    restartTV();
                }


            } else {
                // errore rilevato lo comunicherà su un alert
                log("BECONN COMMAND ERRORE SU > " + result);
                alert.setTitle("Errore");
                alert.setIcon(R.drawable.denied);
                alert.setMessage(result);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                });
                alert.show();
            }

            // This runs for success and error alike, so the info button always comes back.
            if (ope.equals("getInfo")){
                infoLoading.setVisibility(View.GONE);
                infoButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onCancelled() {}

    }

    @Override
    protected void onStart(){
        super.onStart();
        // The "0"/"1" string tells the first start apart from later ones; only the log text
        // differs.
        if (onStart.equals("0")){
            onStart = "1";
            log("##### onStart() (AVVIO ATTIVITA')");
        } else {
            log("##### onStart()");
        }
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        log("##### onRestart()");
    }

    private String pauseTimestamp;
    /**
     * Records the clock's epoch-seconds text so that onResume can measure the pause, then stops
     * and releases the player, since the surface goes away in the background.
     */
    @Override
    protected void onPause(){
        super.onPause();
        log("##### onPause()");

        // prelevo il timestamp attuale
        pauseTimestamp = ""+timestampView.getText();
        log("TIMESTAMP: "+pauseTimestamp);

        if (mMediaPlayer!=null){
            if (mMediaPlayer.isPlaying()){
                mMediaPlayer.pause();
            }
            stopMediaPlayer();
            releaseMediaPlayer();
        }
    }

    @Override
    protected void onStop(){
        // Releases the player again in case anything recreated it between onPause and onStop.
        super.onStop();
        log("##### onStop()");
        if (mMediaPlayer!=null){
            if (mMediaPlayer.isPlaying()){
                mMediaPlayer.pause();
            }
            stopMediaPlayer();
            releaseMediaPlayer();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // The first resume comes straight after onCreate and does nothing extra; later resumes
        // compare timestamps.
        if (onResume.equals("0")){
            onResume = "1";
            log("##### onResume() (AVVIO ATTIVITA')");
        } else {
            log("##### onResume()");

            // prelevo il timestamp attuale
            Timestamp = ""+timestampView.getText();

            // debug
            log("TIMESTAMP NOW: "+Timestamp+" - "+pauseTimestamp);

            // Both texts must be numeric, which needs the clock to have ticked at least once
            // before the pause. For example 1000 against 820 gives 180, which still counts as a
            // short pause.
            int diff = Integer.parseInt(Timestamp) - Integer.parseInt(pauseTimestamp);
            log("sono trascorsi "+diff+ " secondi di pausa");

            // After more than 180 seconds the app restarts from SplashScreen; otherwise the
            // surface callback is registered again so that surfaceCreated restarts playback, and
            // the TV menu is shown.
            if (diff > 180){
                log("sono trascorsi più di 3 min, avvio splash");
                Intent streamPlayer = new Intent(getApplicationContext(), SplashScreen.class);
                startActivity(streamPlayer);
                finish();
            }
            else {
                log("sono trascorsi meno di 3 min, riaggancio flusso");
                initHolder();
                displayTVControl();
                TVtouchActive = "panelTV";
            }


        }

    }

    @Override
    protected void onDestroy(){
        // Stops the time control started in onCreate and drops any remaining player.
        super.onDestroy();
        if(session!=null) {
            session.stop_updateTimeControl();
        }
        releaseMediaPlayer();
        doCleanUp();
    }

    /**
     * Joins arr with sep between elements, with no leading or trailing separator; an empty array
     * gives "" and a null element becomes "null".
     */
    public String join(String[] arr, String sep) {
        String res = "";
        for(int i=0;i<arr.length;++i) {
            if(i==0) {
                res = arr[i];
            } else {
                res += sep + arr[i];
            }
        }
        return res;
    }

    public void workInProgress(View view){
        // MessageBox
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Work in progress");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
        alert.show();
    }

    public void toast(String msg){
        Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_SHORT).show();
    }

    // funzione che manda il mesaggio al log
    public void log(String msg){
        Log.d(LOG_NAME,msg);
    }

    // debug
    private TextView debugBox;
    /**
     * Sends the message to the log and hides the on-screen debug box each time, so the box is
     * never left visible.
     */
    public void debugLog(String msg){
        log(msg);
        debugBox.setVisibility(View.GONE);
    }

}
