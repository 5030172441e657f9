/*
 * Hosts a WebView that runs the bundled HTML game pages and bridges them to native code. onCreate
 * configures the view, keeps navigation inside the asset pages and registers jsInterface as
 * FromJS. The page calls ToAndroid with an action name and one string argument, and native code
 * answers by running JavaScript through JS. Each bridge call opens its own Query on the SQLite
 * store and closes it afterwards, while formSend posts profile and scores to a remote server whose
 * reply goes back through Query.sync. Language and volume live in static fields that
 * Query.getUserData fills.
 */
package r7eq.brain_exercises;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity
{
  /**
   * Set at the end of onCreate; JS and the bridge reach the view through this field.
   */
  WebView myWebView;
  Context myActivity;
  /**
   * Stored by the getUserData action from its argument and sent as field t on each sync.
   */
  String appTools;
  /**
   * Query.getUserData sets both fields from the stored settings, and the soundVolume action also
   * sets myVolume.
   */
  static Float myVolume;
  static String myLang;
  /**
   * True when the next Back press should only warn; a first press clears it, and a timer sets it
   * back to true two seconds later.
   */
  static Boolean fakeExit=true;
  @Override
  @SuppressLint({"SetJavaScriptEnabled", "SetJavaScriptCanOpenWindowsAutomatically"})
  protected void onCreate(Bundle savedInstanceState)
  {
	  setContentView(R.layout.activity_main);
      super.onCreate(savedInstanceState);
      WebView webView = findViewById(R.id.web_view);
      myActivity = this;
      webView.setSelected(false);
      webView.clearCache(true);
      webView.setSoundEffectsEnabled(false);
      // A scale of zero leaves the initial zoom to the WebView's default.
      webView.setInitialScale(0);
      webView.setVerticalScrollBarEnabled(false);
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
      webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
      webView.getSettings().setAppCacheEnabled(false);
      //JS Front End Settings
      webView.getSettings().setBuiltInZoomControls(false);
      webView.getSettings().setSupportZoom(false);
      webView.getSettings().setAllowContentAccess(false);
      webView.getSettings().setAllowFileAccess(false);
      // JavaScript is required for the game pages and for the FromJS bridge.
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
      webView.getSettings().setSupportMultipleWindows(true);
      webView.getSettings().setDomStorageEnabled(false);
      webView.getSettings().setGeolocationEnabled(false);
      webView.getSettings().setSaveFormData(false);
      webView.getSettings().setLoadWithOverviewMode(false);
      webView.getSettings().setAllowFileAccessFromFileURLs(false);
      webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
      //Media Enabled
      webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
      webView.setWebChromeClient(new WebChromeClient() {
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onPermissionRequest(final PermissionRequest request) {                 
          // On API 21 and above every resource the page asks for is granted.
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            request.grant(request.getResources());
          }
        }
      });
      //New windows open in an external viewer
      webView.setWebChromeClient(new WebChromeClient() {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
          // The link under the last touch is opened with ACTION_VIEW; returning false means no new
          // WebView window is created.
          view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(view.getHitTestResult().getExtra())));
          return false;
        }
      });
      //Hardware layer rendering
      webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      webView.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          //Only the app's own pages load here, where the bridge is; others open in an external viewer
          if(!url.startsWith("file:///android_asset/")){
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
          }
          // Asset pages load in this same view, so they keep access to FromJS.
          view.loadUrl(url);
          return true;
        }
      });
      // Registered before the first load so that index.html can already call FromJS.
      webView.addJavascriptInterface(new jsInterface(), "FromJS");
      webView.loadUrl("file:///android_asset/index.html");
      myWebView = webView;
  }
  /**
   * Posts the code to the UI thread, because bridge methods are not called on it and the WebView
   * must be touched there. Code is run as a javascript: URL, so any text taken from data has to
   * pass through jsString first.
   */
  public void JS(final String Code){
    runOnUiThread(new Runnable(){
      @Override
      public void run(){
        myWebView.loadUrl("javascript:"+Code);
      }
    });
  }
  //Text as a JavaScript string literal; a javascript: URL is %-decoded before it runs, so % is escaped too
  static String jsString(String text){
    // Backslashes are escaped first so the ones added for quotes are not doubled again; for
    // example a'b%c becomes 'a\'b\x25c'.
    return "'"+text.replace("\\","\\\\").replace("'","\\'").replace("%","\\x25")+"'";
  }
  public void showToast(String msg){
    Toast.makeText(myActivity, msg, Toast.LENGTH_LONG).show();
  }
  public void showAlert(String msg){
    // Not cancelable, so only the OK button, whose handler does nothing beyond closing, can
    // dismiss it.
    new AlertDialog.Builder(myActivity)
      .setMessage(msg)
      .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which){
        }
      })
      .setCancelable(false)
      .create().show();
  }
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event){
    switch(keyCode){
      case KeyEvent.KEYCODE_BACK:
        // Every Back press schedules a reset after 2000 ms, so a second press within about two
        // seconds exits, while a later one only warns again.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run(){fakeExit=true;}
        }, 2000);
        if(fakeExit){
          showToast("Ar".equals(myLang)?"اضغط مرة أخرى للخروج":"Press again to exit");
          fakeExit=false;
          // The first press also returns the page to Start unless the language chooser is showing.
          JS("if($('#PageLang').is(':hidden')){goPage('Start');}");
        }else{
          // Ends the whole process at once rather than finishing the activity.
          android.os.Process.killProcess(android.os.Process.myPid());
          System.exit(1);
        }return true;
      case KeyEvent.KEYCODE_MENU:
        // Menu opens Actions when a user name is filled in, otherwise Settings. There is no break,
        // so control falls through and the key also goes to the superclass handler.
        JS("if($('#PageLang').is(':hidden')){goPage($('#UserName').val()?'Actions':'Settings')}");
      default:return super.onKeyDown(keyCode, event);
    }
  }
  /**
   * POSTs keyValues as a form body with 15-second timeouts and returns the whole response body
   * with its line breaks dropped. It returns an empty string when the status is not 200 or
   * anything throws, and the sync action treats an empty reply as no reply.
   */
  public String formSend(String action_url, HashMap<String, String >keyValues) {
    StringBuilder result = new StringBuilder();
    try {
      URL url = new URL(action_url);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setReadTimeout(15000);
      conn.setConnectTimeout(15000);
      conn.setRequestMethod("POST");
      conn.setDoInput(true);
      conn.setDoOutput(true);
      OutputStream ost = conn.getOutputStream();
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(ost, StandardCharsets.UTF_8));
      writer.write(formUTF(keyValues));
      writer.flush();
      writer.close();
      ost.close();
      if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        String line;
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        while ((line = reader.readLine()) != null) {
          result.append(line);
        }
        reader.close();
      }
      conn.disconnect();
    }catch (Exception e){}
    return result.toString();
  }
    /**
     * Joins the entries as key=value pairs separated by &, with both parts URL-encoded in UTF-8,
     * so {a: "x y"} gives a=x+y. The pair order follows HashMap iteration and is not fixed.
     */
    private String formUTF(HashMap<String, String >keyValues) throws UnsupportedEncodingException {
    StringBuilder result = new StringBuilder();
    boolean first = true;
    for (Map.Entry<String, String > entry : keyValues.entrySet()) {
      if (first)
        first = false;
      else
        result.append("&");
      result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
      result.append("=");
      result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
    }return result.toString();
  }
  public class jsInterface {
    @JavascriptInterface
    public void ToAndroid(String ToDo,String Extra)throws IOException{
      Query sys = new Query(myActivity);
      sys.open();
      MediaPlayer mediaPlayer = new MediaPlayer();
      try{switch(ToDo){
        case "toast":
          showToast(Extra);
        break;
        case "alert":
          showAlert(Extra);
        break;
        case "soundPlay":
          // Plays only above zero volume, and Extra is an asset path. The completion listener
          // releases the player when the sound ends, because the finally block leaves a playing
          // player alone.
          if(myVolume>0){try{
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
              @Override
              public void onCompletion(MediaPlayer mp) {
                mp.reset();
                mp.seekTo(0);
                mp.stop();
                mp.release();
              }
            });AssetFileDescriptor afd = myActivity.getAssets().openFd(Extra);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();mediaPlayer.prepare();mediaPlayer.setVolume(myVolume,myVolume);mediaPlayer.start();
          }catch(IllegalArgumentException e){
          }}
        break;
        case "soundVolume":
          // Extra is parsed as a float, e.g. "0.5". The player here is new and is released in the
          // finally block, so the value takes effect through later soundPlay calls.
          myVolume = Float.valueOf(Extra);
          mediaPlayer.setVolume(myVolume,myVolume);
        break;
        case "getUserData":
          // Sends the stored profile first. A non-empty Extra is also kept in appTools, ad HTML
          // for this package is fetched and shown in a sandboxed iframe, and then the scores are
          // pushed.
          JS("getUserData("+jsString(sys.getUserData())+");");
          if(!Extra.equals("")){
            appTools=Extra;
            StringBuilder result = new StringBuilder();
            try {
              // The base URL comes from the app.server system property, falling back to the
              // built-in default.
              URL url = new URL(System.getProperty("app.server", "https://app-server.example/")+"ads/index.php?id="+myActivity.getPackageName());
              BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
              String line;
              while ((line = reader.readLine()) != null) {
                result.append(line);
              }
              reader.close();
            }catch (Exception e){}
            // An empty reply, which includes any fetch error, leaves the ad area unchanged.
            if(!result.toString().equals("")){
              JS("$('.ADS').html('');");
              JS("$('.ADS').html($('<iframe sandbox=\"allow-popups\">').attr('srcdoc',"+jsString(result.toString())+"));");
            }ToAndroid("getScores","");
          }
        break;
        case "setUserData":
          sys.setUserData(Extra);
          // Saving the profile is followed at once by a sync, so the server sees the change.
          ToAndroid("sync","");
        break;
        case "getScores":
          // The local and global lists are joined by ＃ into one string for the page to split.
          JS("getScores("+jsString(sys.getScores()+"＃"+sys.getGlobalScores())+");");
        break;
        case "setScore":
          // Extra is game＄mark; for example, memory＄12 stores mark 12 for memory, then syncs and
          // refreshes the page's scores.
          String[] sarray = Extra.split("＄");
          sys.setScore(sarray[0], Integer.parseInt(sarray[1]));
          ToAndroid("sync","");
          ToAndroid("getScores","");
        break;
        case "sync":
          String UserData = sys.getUserData();
          if(!UserData.equals("0＠＠0＠＠＄")){
            // A post is made only when a mobile or Wi-Fi network reports CONNECTED.
            ConnectivityManager CM = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobile = CM.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi = CM.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED ||
              wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED){
              HashMap<String, String >Actions = new HashMap<String, String >();
              // u carries the user ID and profile joined by ＄, t the value kept from getUserData,
              // s each game's best mark from getMaxScores, and id the package name.
              Actions.put("u", sys.getUserID()+"＄"+UserData);
              Actions.put("t", appTools);
              Actions.put("s", sys.getMaxScores());
              Actions.put("id", myActivity.getPackageName());
              String CoreCall = formSend(System.getProperty("app.server", "https://app-server.example/")+"sys_app.php", Actions);
              // A non-empty reply replaces the stored user ID and type and the whole global score
              // table.
              if(CoreCall.length()>0)sys.sync(CoreCall);
            }
          }
        break;
        case "point":
          // Adds one to the stored count for Extra, then mirrors it in the page's Point table,
          // keyed by Extra without its AppName prefix and starting from 0.
          sys.point(Extra);
          JS("if(typeof Point['"+Extra+"'.substr(AppName.length)]=='undefined')Point['"+Extra+"'.substr(AppName.length)]=0;"+
            "Point['"+Extra+"'.substr(AppName.length)]++;level();");
        break;
        case "exit":
          android.os.Process.killProcess(android.os.Process.myPid());
          System.exit(1);
        break;
      }}finally{
        // Runs for every action, including those that throw, so each call leaves no open database.
        sys.close();
        if(!mediaPlayer.isPlaying())mediaPlayer.release();
      }
    }
  }
}
