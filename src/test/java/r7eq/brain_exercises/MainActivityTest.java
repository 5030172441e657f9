package r7eq.brain_exercises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.webkit.WebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Takes the page's part: calls the bridge that the app registered and reads what it sends back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  MainActivity activity;
  ShadowWebView web;
  MainActivity.jsInterface bridge;

  @Before
  public void start() {
    // as in a new process
    MainActivity.myLang = null;
    MainActivity.myVolume = null;
    MainActivity.fakeExit = true;
    setNetwork(NetworkInfo.State.DISCONNECTED);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = shadowOf((WebView) activity.findViewById(R.id.web_view));
    bridge = (MainActivity.jsInterface) web.getJavascriptInterface("FromJS");
  }

  static void setNetwork(NetworkInfo.State state) {
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    for (int type = 0; type < 2; type++) {
      shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
          NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state));
    }
  }

  void page(String action, String extra) throws Exception {
    bridge.ToAndroid(action, extra);
  }

  String sent() {
    return web.getLastLoadedUrl();
  }

  void key(int keyCode) {
    activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
  }

  @Test
  public void startLoadsThePageWithTheBridge() {
    assertEquals("file:///android_asset/index.html", sent());
    assertTrue(bridge != null);
  }

  @Test
  public void profileAndSettingsAreSavedAndSentBack() throws Exception {
    page("getUserData", "");
    assertEquals("javascript:getUserData('');", sent());
    page("setUserData", "0＠Ann＠20＠555＠ann@mail＄Ar＠0.5");
    page("getUserData", "");
    assertEquals("javascript:getUserData('0＠Ann＠20＠555＠ann@mail＄Ar＠0.5');", sent());
    assertEquals("Ar", MainActivity.myLang);
    assertEquals(0.5f, MainActivity.myVolume, 0);
  }

  @Test
  public void missingProfileFieldsAreStoredEmpty() throws Exception {
    page("setUserData", "0＠Bob＄En＠1");
    page("getUserData", "");
    assertEquals("javascript:getUserData('0＠Bob＠0＠＠＄En＠1');", sent());
  }

  @Test
  public void scoresAreStoredAndSentBestFirst() throws Exception {
    page("setScore", "Sums＄3");
    page("setScore", "Sums＄7");
    assertTrue(sent(), sent().matches(
        "javascript:getScores\\('＄[-0-9: ]+＠Sums＠7＄[-0-9: ]+＠Sums＠3＃'\\);"));
  }

  @Test
  public void pointsAreAddedPerExercise() throws Exception {
    page("point", "BrainSums");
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
    ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("Time is up", dialog.getMessage().toString());
    assertEquals("OK", ShadowAlertDialog.getLatestAlertDialog()
        .getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());
  }

  @Test
  public void backKeyWarnsAgainAfterTwoSeconds() throws Exception {
    key(KeyEvent.KEYCODE_BACK);
    assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
    assertEquals("javascript:if($('#PageLang').is(':hidden')){goPage('Start');}", sent());
    ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    page("setUserData", "0＠Ann＄Ar＠1");
    page("getUserData", "");
    key(KeyEvent.KEYCODE_BACK);
    assertEquals(2, ShadowToast.shownToastCount());
    assertEquals("اضغط مرة أخرى للخروج", ShadowToast.getTextOfLatestToast());
    ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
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
    web.setHitTestResult(ShadowWebView.createHitTestResult(
        WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/ad"));
    web.getWebChromeClient().onCreateWindow(view, false, true, null);
    Intent viewer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, viewer.getAction());
    assertEquals("https://example.org/ad", viewer.getDataString());
    web.getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/index.html#x");
    assertEquals("file:///android_asset/index.html#x", sent());
  }
}
