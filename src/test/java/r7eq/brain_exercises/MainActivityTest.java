/*
 * Robolectric tests play the web page's side of MainActivity: they call the Java object the
 * activity registers as "FromJS" and check its replies, which arrive as javascript: URLs loaded
 * into the WebView. A shadow records every loaded URL so a test can look behind the last one. One
 * local HTTP server process is started per class, and its address is published in the app.server
 * property. Before each test, MainActivity's static fields are reset and both networks are set to
 * disconnected, and then a fresh activity is built. Only tests that switch the network to
 * connected reach the server.
 */
package r7eq.brain_exercises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.webkit.WebView;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Takes the page's part: calls the bridge that the app registered and reads what it sends back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
  MainActivity activity;
  RecordingWebView web;
  /**
   * The object registered under "FromJS"; calling its methods is how the page talks to the
   * activity.
   */
  MainActivity.jsInterface bridge;
  /**
   * Shared by all tests and destroyed once in stopServer.
   */
  static Process server;

  /** Keeps every URL that the app loads, to read what it sent before the last one. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * Holds URLs in load order; getLastLoadedUrl gives only the newest, so adsReachTheAdSlots
     * reads the one before it from here.
     */
    final List<String> urls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
      urls.add(url);
      super.loadUrl(url);
    }
  }

  /** The app server's stand-in, started as the README says, on a free loopback port. */
  @BeforeClass
  public static void startServer() throws Exception {
    int port;
    // Port 0 lets the OS choose a free port; the socket closes at the end of the try block so the
    // child process can bind that port.
    try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = free.getLocalPort();
    }
    // Runs the server with the same JVM in single-file source mode; the path is relative to the
    // working directory, and inheritIO puts the server's output in the test log.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "stubs/AppServer.java", String.valueOf(port)).inheritIO().start();
    // Tests build the sync URL from this property.
    System.setProperty("app.server", "http://127.0.0.1:" + port + "/");
    // Tries to connect until the server accepts: with tries running 0 to 300 that is 301 attempts
    // 100 ms apart, about 30 seconds, after which the last connection error is thrown.
    for (int tries = 0; ; tries++) {
      try (Socket up = new Socket(InetAddress.getLoopbackAddress(), port)) {
        return;
      } catch (IOException e) {
        if (tries == 300) throw e;
        Thread.sleep(100);
      }
    }
  }

  @AfterClass
  public static void stopServer() {
    // Stops the child process so it does not outlive the test JVM.
    server.destroy();
  }

  @Before
  public void start() {
    // as in a new process
    MainActivity.myLang = null;
    // Statics survive between tests in one JVM, so they are cleared before every build.
    MainActivity.myVolume = null;
    MainActivity.fakeExit = true;
    // Set before setup so the activity's startup already sees no network.
    setNetwork(NetworkInfo.State.DISCONNECTED);
    // setup() runs create, start and resume, so the page load and bridge registration are done
    // here.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Gives a RecordingWebView because the class-level @Config registers that shadow for WebView.
    web = Shadow.extract(activity.findViewById(R.id.web_view));
    // This is null if nothing was registered under the name; the first test checks that.
    bridge = (MainActivity.jsInterface) web.getJavascriptInterface("FromJS");
  }

  /**
   * Types 0 and 1 are TYPE_MOBILE and TYPE_WIFI. DetailedState has constants named like State's
   * CONNECTED and DISCONNECTED, so valueOf maps one to the other.
   */
  static void setNetwork(NetworkInfo.State state) {
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    for (int type = 0; type < 2; type++) {
      shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
          NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state));
    }
  }

  /**
   * Tests read sent() right after this, so they rely on the reply being loaded before ToAndroid
   * returns.
   */
  void page(String action, String extra) throws Exception {
    bridge.ToAndroid(action, extra);
  }

  String sent() {
    return web.getLastLoadedUrl();
  }

  void key(int keyCode) {
    // Calls the handler directly instead of dispatching the event through the view tree.
    activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
  }

  @Test
  public void startLoadsThePageWithTheBridge() throws IOException {
    assertEquals("file:///android_asset/index.html", sent());
    assertTrue(bridge != null);
    for (String asset : new String[] {"index.html", "jquery.min.js"}) {
      // open throws IOException for a missing asset, which fails the test.
      activity.getAssets().open(asset).close();
    }
  }

  @Test
  public void profileAndSettingsAreSavedAndSentBack() throws Exception {
    page("getUserData", "");
    // With nothing saved, the reply carries an empty string.
    assertEquals("javascript:getUserData('');", sent());
    page("setUserData", "0＠O'Neil＠20＠555＠ann@mail＄Ar＠0.5");
    page("getUserData", "");
    // The apostrophe comes back as \' so it does not end the JavaScript string. The language and
    // volume after ＄ are also copied into the static fields.
    assertEquals("javascript:getUserData('0＠O\\'Neil＠20＠555＠ann@mail＄Ar＠0.5');", sent());
    assertEquals("Ar", MainActivity.myLang);
    assertEquals(0.5f, MainActivity.myVolume, 0);
  }

  @Test
  public void missingProfileFieldsAreStoredEmpty() throws Exception {
    // Only the type and name are given: "0＠Bob" is stored as "0＠Bob＠0＠＠", so the third field
    // defaults to 0 and the fourth and fifth are empty.
    page("setUserData", "0＠Bob＄En＠1");
    page("getUserData", "");
    assertEquals("javascript:getUserData('0＠Bob＠0＠＠＄En＠1');", sent());
  }

  @Test
  public void scoresAreStoredAndSentBestFirst() throws Exception {
    page("setScore", "Sums＄3");
    page("setScore", "Sums＄7");
    // Each row is ＄date＠exercise＠mark and the list ends with ＃; 7 comes before 3 even though it
    // was saved later.
    assertTrue(sent(), sent().matches(
        "javascript:getScores\\('＄[-0-9: ]+＠Sums＠7＄[-0-9: ]+＠Sums＠3＃'\\);"));
  }

  @Test
  public void pointsAreAddedPerExercise() throws Exception {
    page("point", "BrainSums");
    // Each point makes the page bump its own counter; the stored totals, 2 for BrainSums and 1 for
    // BrainWords, show up in getScores.
    assertTrue(sent().endsWith("Point['BrainSums'.substr(AppName.length)]++;level();"));
    page("point", "BrainSums");
    page("point", "BrainWords");
    page("getScores", "");
    assertTrue(sent(), sent().matches(
        "javascript:getScores\\('＄[-0-9: ]+＠BrainSums＠2＄[-0-9: ]+＠BrainWords＠1＃'\\);"));
  }

  @Test
  public void toastAndAlertShowTheMessage() throws Exception {
    page("toast", "Well done");
    assertEquals("Well done", ShadowToast.getTextOfLatestToast());
    page("alert", "Time is up");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Time is up", shadowOf(dialog).getMessage().toString());
    assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
  }

  @Test
  public void backKeyWarnsAgainAfterTwoSeconds() throws Exception {
    // The first press shows a toast and sends the page to Start unless the language page is
    // showing.
    key(KeyEvent.KEYCODE_BACK);
    assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
    assertEquals("javascript:if($('#PageLang').is(':hidden')){goPage('Start');}", sent());
    // Waiting two seconds lets the warning window lapse, so the next press warns again instead of
    // exiting; shownToastCount 2 proves it. The second toast follows the Ar language just saved.
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    page("setUserData", "0＠Ann＄Ar＠1");
    page("getUserData", "");
    key(KeyEvent.KEYCODE_BACK);
    assertEquals(2, ShadowToast.shownToastCount());
    assertEquals("اضغط مرة أخرى للخروج", ShadowToast.getTextOfLatestToast());
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
  }

  @Test
  public void soundPlaysOnlyAboveVolumeZero() throws Exception {
    List<MediaPlayer> players = new ArrayList<>();
    // Collects every MediaPlayer in creation order. The info provider gives default media info for
    // any source, so preparing does not fail.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    page("soundVolume", "0.8");
    page("soundPlay", "right.wav");
    // At volume 0.8, player 0 has already ended, player 1 is playing, and player 1 ends within two
    // seconds.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    page("soundVolume", "0");
    page("soundPlay", "right.wav");
    // At volume 0, player 3 ends without ever getting a data source.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(3)).getState());
    assertEquals(null, shadowOf(players.get(3)).getDataSource());
  }

  @Test
  public void menuKeyGoesToActionsOrSettings() {
    key(KeyEvent.KEYCODE_MENU);
    assertEquals("javascript:if($('#PageLang').is(':hidden'))"
        + "{goPage($('#UserName').val()?'Actions':'Settings')}", sent());
  }

  @Test
  public void newWindowsOpenOutsideAndLinksLoadInside() {
    WebView view = activity.findViewById(R.id.web_view);
    // onCreateWindow reads the link target from the hit test result; the activity turns it into an
    // ACTION_VIEW intent.
    web.setHitTestResult(ShadowWebView.createHitTestResult(
        WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/ad"));
    web.getWebChromeClient().onCreateWindow(view, false, true, null);
    Intent viewer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, viewer.getAction());
    assertEquals("https://example.org/ad", viewer.getDataString());
    // True here means the activity handles the URL itself; an asset URL is loaded into the same
    // view.
    assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/index.html#x"));
    assertEquals("file:///android_asset/index.html#x", sent());
    // a remote page, where the bridge must not be, opens outside
    assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/more"));
    assertEquals("https://example.org/more", shadowOf(activity).getNextStartedActivity().getDataString());
    // The WebView's URL is unchanged, showing the remote page was not loaded inside.
    assertEquals("file:///android_asset/index.html#x", sent());
  }

  @Test
  public void adsReachTheAdSlots() throws Exception {
    setNetwork(NetworkInfo.State.CONNECTED);
    page("getUserData", "sums");
    // The ad is second to last because the getScores reply is loaded after it. The link text
    // echoes the package name as the ad id.
    String ad = web.urls.get(web.urls.size() - 2);
    assertTrue(ad, ad.matches("javascript:\\$\\('\\.ADS'\\)\\.html\\(\\$\\('<iframe sandbox=\"allow-popups\">'\\)"
        + "\\.attr\\('srcdoc','<a href=\"[^']*\" target=\"_blank\">Today\\\\'s exercises: r7eq\\.brain_exercises</a>'\\)\\);"));
    assertTrue(sent().startsWith("javascript:getScores('"));
  }

  @Test
  public void syncStoresTheUserAndTheGlobalScores() throws Exception {
    setNetwork(NetworkInfo.State.CONNECTED);
    HashMap<String, String> otherUser = new HashMap<>();
    otherUser.put("u", "0＄0＠O'Hara＠1＠＠＄En＠1");
    otherUser.put("s", "＄2026-01-01 10:00:00＠Sums＠9");
    // Posts another user's best mark straight to the server, so the global list has a row this
    // device never sent.
    activity.formSend(System.getProperty("app.server") + "sys_app.php", otherUser);
    page("getUserData", "sums");
    page("setUserData", "0＠Ann＠20＠555＠ann@mail＄En＠1");
    page("setScore", "Sums＄5");
    // Local scores come before ＃ and the server's global rows, with the player's name, come after
    // it.
    assertTrue(sent(), sent().matches("javascript:getScores\\('＄[^＃]*＠Sums＠5＃.*"
        + "＄2026-01-01 10:00:00＠Sums＠9＠O\\\\'Hara.*'\\);"));
    assertTrue(sent(), sent().matches(".*＃.*＠Sums＠5＠Ann.*"));
    page("getUserData", "");
    // After a sync the stored profile type reads -1, and Query holds a positive user id from the
    // server.
    assertTrue(sent(), sent().startsWith("javascript:getUserData('-1＠Ann＠"));
    Query sys = new Query(activity);
    sys.open();
    assertTrue(Integer.parseInt(sys.getUserID()) > 0);
    sys.close();
    // a Wi-Fi-only tablet has no mobile network
    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With mobile info removed, the sync still happens over Wi-Fi: the mark 8 reaches the global
    // part.
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    page("setScore", "Sums＄8");
    assertTrue(sent(), sent().matches(".*＃.*＠Sums＠8＠Ann.*"));
  }

  @Test
  public void syncSendsNothingWithoutNetwork() throws Exception {
    page("getUserData", "sums");
    page("setUserData", "0＠Ann＠20＠555＠ann@mail＄En＠1");
    page("setScore", "Sums＄5");
    // Without a network the part after ＃ stays empty and the profile keeps type 0.
    assertTrue(sent(), sent().endsWith("＠Sums＠5＃');"));
    page("getUserData", "");
    assertTrue(sent(), sent().startsWith("javascript:getUserData('0＠Ann＠"));
  }
}
