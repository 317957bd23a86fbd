/*
 * Drives MainActivity from two sides. From the home side, HomeBridge takes a JSON app description
 * and opens or reuses a tab keyed by id once the main thread runs. From the tab side, each
 * WebViewClient is reached through the shadows. Tests check the tabs map, current, toolbar
 * buttons, popup menu items and started intents, as well as the ad-blocking answers from
 * shouldInterceptRequest and AdHosts. Each test gets a freshly launched activity with its own
 * bridge.
 */
package com.bravetra.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Opening apps from the home, the toolbar, navigation and ad blocking in a tab, renderer crashes. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
  MainActivity a = Host.launch();
  /**
   * HomeBridge is an inner class, so this bridge is bound to this test's activity.
   */
  MainActivity.HomeBridge bridge = a.new HomeBridge();

  /**
   * Posts an open request, runs the main thread so the posted work happens, and returns the tab
   * now stored under the id, or null if none was made.
   */
  MainActivity.Tab open(String id, String name, String url) throws Exception {
    bridge.open(new JSONObject().put("id", id).put("name", name).put("url", url).toString());
    shadowOf(Looper.getMainLooper()).idle();
    return a.tabs.get(id);
  }

  WebViewClient client(MainActivity.Tab t) { return shadowOf(t.web).getWebViewClient(); }

  /**
   * Finds a toolbar child by its content description, or returns null if none matches.
   */
  View button(String desc) {
    for (int i = 0; i < a.toolbar.getChildCount(); i++)
      if (desc.equals(a.toolbar.getChildAt(i).getContentDescription())) return a.toolbar.getChildAt(i);
    return null;
  }

  @Test public void openingAppsFromTheHome() throws Exception {
    MainActivity.Tab mail = open("mail", "Mail", "http://mail.example/");
    MainActivity.Tab notes = open("notes", "Notes", "https://notes.example/");
    assertEquals(2, a.tabs.size());
    assertSame(notes, a.current);
    assertEquals("Notes", a.titleView.getText().toString());
    // An app address given as http is loaded as https.
    assertEquals("https://mail.example/", shadowOf(mail.web).getLastLoadedUrl());
    assertEquals(View.VISIBLE, a.appPane.getVisibility());
    // Opening an id that is already open returns that same tab and makes it current; no new tab is
    // created.
    assertSame(mail, open("mail", "Mail", "https://other.example/"));
    assertSame(mail, a.current);

    // The id "bad id" is refused, so the count stays at two.
    open("bad id", "Bad", "https://bad.example/");
    assertEquals(2, a.tabs.size());

    // With no launcher activity for the package, opening id wa starts an outside intent for a
    // download page. After one is registered, the same open starts that package instead.
    open("wa", "WhatsApp", "https://web.whatsapp.com/");
    assertEquals("https://www.whatsapp.com/download", Host.started(a));
    ResolveInfo ri = new ResolveInfo();
    ri.activityInfo = new ActivityInfo();
    ri.activityInfo.packageName = "com.whatsapp";
    ri.activityInfo.name = "com.whatsapp.Main";
    shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.whatsapp"), ri);
    open("wa", "WhatsApp", "https://web.whatsapp.com/");
    assertEquals("com.whatsapp", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());

    // drive is sent to an outside activity and never becomes a tab.
    open("drive", "Drive", "https://drive.google.com/");
    assertEquals("https://drive.google.com/", Host.started(a));
    assertFalse(a.tabs.containsKey("drive"));

    // Seven more opens push past the limit, and the count is held at MAX_TABS; notes, the tab
    // least recently brought forward, is among those dropped, and its WebView is destroyed.
    for (int i = 0; i < 7; i++) open("t" + i, "T" + i, "https://t" + i + ".example/");
    assertEquals(MainActivity.MAX_TABS, a.tabs.size());
    assertFalse(a.tabs.containsKey("notes"));
    assertTrue(shadowOf(notes.web).wasDestroyCalled());
  }

  @Test public void theHomeSeesWhichAppsAreOpen() throws Exception {
    open("mail", "Mail", "https://mail.example/");
    open("notes", "Notes", "https://notes.example/");
    open("mail", "Mail", "https://mail.example/");
    // Ids are listed by last use, oldest first: mail was opened again after notes.
    assertEquals("notes,mail", bridge.openIds());
    assertEquals("1.1.3", bridge.version());
  }

  @Test public void theBridgeAnswersOnlyOnTheHome() throws Exception {
    // Once the home view has left HOME, bridge calls are ignored, so open returns null.
    a.home.loadUrl("https://elsewhere.example/");
    assertNull(open("mail", "Mail", "https://mail.example/"));
    a.home.loadUrl(MainActivity.HOME);
    // Malformed JSON ends in a toast instead of a tab.
    bridge.open("{not json");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Could not open this app.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void aLinkFromTheHomeOpensTheBrowserTab() throws Exception {
    WebViewClient home = shadowOf(a.home).getWebViewClient();
    // A main-frame link tapped on the home is taken over (true) and opened in the browser tab,
    // whose id is bravetra-browser and whose address bar is shown with the link.
    assertTrue(home.shouldOverrideUrlLoading(a.home, Host.request("https://news.example/a", true, true)));
    MainActivity.Tab b = a.current;
    assertEquals("bravetra-browser", b.id);
    assertEquals(View.VISIBLE, a.addr.getVisibility());
    assertEquals("https://news.example/a", a.addr.getText().toString());
    // Text with a scheme is loaded as typed, a bare name with a dot gets https, text with a space
    // becomes a search with %20 encoding, and blank input goes to the search site's front page.
    String[][] typed = {{"https://x.example/p", "https://x.example/p"}, {"example.org", "https://example.org"},
        {"two words", "https://www.google.com/search?q=two%20words"}, {" ", "https://www.google.com"}};
    for (String[] t : typed) {
      a.addr.setText(t[0]);
      a.addr.onEditorAction(EditorInfo.IME_ACTION_GO);
      assertEquals(t[1], shadowOf(b.web).getLastLoadedUrl());
    }
  }

  @Test public void theHomeKeepsItsOwnPagesAndFramesAndSendsOtherLinksOut() {
    WebViewClient home = shadowOf(a.home).getWebViewClient();
    // Pages under HOME_DIR and loads that are not for the main frame stay in the home view (false
    // lets WebView load them).
    assertFalse(home.shouldOverrideUrlLoading(a.home, Host.request(MainActivity.HOME_DIR + "vault.html", true, true)));
    assertFalse(home.shouldOverrideUrlLoading(a.home, Host.request("https://frame.example/", false, false)));
    // Other main-frame links are started outside, and no tab is opened for them.
    assertTrue(home.shouldOverrideUrlLoading(a.home, Host.request("mailto:a@b.example", true, true)));
    assertEquals("mailto:a@b.example", Host.started(a));
    assertNull(a.current);
  }

  @Test public void theToolbarActsOnTheTabs() throws Exception {
    MainActivity.Tab mail = open("mail", "Mail", "https://mail.example/");
    MainActivity.Tab notes = open("notes", "Notes", "https://notes.example/");
    // Reload acts on the current tab, which is notes because it was opened last.
    button("Reload").performClick();
    assertEquals(1, shadowOf(notes.web).getReloadInvocations());
    button("All apps").performClick();
    assertNull(a.current);
    assertEquals(View.VISIBLE, a.home.getVisibility());
    assertEquals(View.GONE, a.appPane.getVisibility());

    open("notes", "Notes", "https://notes.example/");
    // In the More menu, the other open tab appears as item 100, item 3 copies the current address,
    // item 2 opens it outside, and item 4 closes the current tab.
    button("More").performClick();
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    assertEquals("Switch to Mail", menu.getMenu().findItem(100).getTitle().toString());
    menu.getMenu().performIdentifierAction(3, 0);
    assertEquals("Link copied", ShadowToast.getTextOfLatestToast());
    assertEquals("https://notes.example/", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
        .getPrimaryClip().getItemAt(0).getText().toString());
    menu.getMenu().performIdentifierAction(2, 0);
    assertEquals("https://notes.example/", Host.started(a));
    menu.getMenu().performIdentifierAction(100, 0);
    assertSame(mail, a.current);

    // After the switch the current tab is mail, so item 4 closes mail, destroys its WebView and
    // returns to the home.
    button("More").performClick();
    ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(4, 0);
    assertFalse(a.tabs.containsKey("mail"));
    assertNull(a.current);
    assertTrue(shadowOf(mail.web).wasDestroyCalled());
  }

  @Test public void navigationInATab() throws Exception {
    // checkActivities(true) makes startActivity fail when nothing resolves, so a link no app can
    // open reaches the app's own toast.
    shadowOf(a.getApplication()).checkActivities(true);
    MainActivity.Tab t = open("mail", "Mail", "https://mail.example/");
    WebViewClient c = client(t);
    // An http link on the same host is taken over and reloaded as https, while an https link is
    // left to the WebView (false).
    assertTrue(c.shouldOverrideUrlLoading(t.web, Host.request("http://mail.example/in", true, true)));
    assertEquals("https://mail.example/in", shadowOf(t.web).getLastLoadedUrl());
    assertFalse(c.shouldOverrideUrlLoading(t.web, Host.request("https://mail.example/x", true, true)));

    c.shouldOverrideUrlLoading(t.web, Host.request("tel:123", true, true));
    assertEquals("No app on this phone can open this link.", ShadowToast.getTextOfLatestToast());
    // The intent: link names a package that is not installed, so its browser_fallback_url is
    // decoded and loaded in the same tab.
    c.shouldOverrideUrlLoading(t.web, Host.request("intent://scan/#Intent;scheme=zxing;package=com.none;"
        + "S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end", true, true));
    assertEquals("https://fallback.example/", shadowOf(t.web).getLastLoadedUrl());

    shadowOf(a.getApplication()).checkActivities(false);
    // With checks off, an outside link from a subframe without a gesture is taken over but starts
    // nothing; the same link from the main frame with a gesture is started outside.
    assertTrue(c.shouldOverrideUrlLoading(t.web, Host.request("mailto:a@b.example", false, false)));
    assertNull(Host.started(a));
    assertTrue(c.shouldOverrideUrlLoading(t.web, Host.request("mailto:a@b.example", true, true)));
    assertEquals("mailto:a@b.example", Host.started(a));
    // The sign-in address is always sent outside, with a toast that explains why.
    c.shouldOverrideUrlLoading(t.web, Host.request("https://accounts.google.com/signin", true, true));
    assertEquals("https://accounts.google.com/signin", Host.started(a));
    assertEquals("Google does not allow its sign-in inside other apps, so it opens in Chrome.",
        ShadowToast.getTextOfLatestToast());
  }

  @Test public void adsAreBlockedOnBrowserAndYouTubeTabsOnly() throws Exception {
    MainActivity.Tab yt = open("yt", "YouTube", "https://m.youtube.com/");
    MainActivity.Tab mail = open("mail", "Mail", "https://mail.example/");
    a.openBrowserTab("https://news.example/");
    MainActivity.Tab browser = a.current;
    for (MainActivity.Tab t : new MainActivity.Tab[]{yt, browser}) {
      // Ad requests in the YouTube and browser tabs get an empty 204 response, ordinary requests
      // get null so WebView loads them normally, and the mail tab blocks nothing.
      WebResourceResponse r = client(t).shouldInterceptRequest(t.web, Host.request("https://ad.doubleclick.net/x", false, false));
      assertEquals(204, r.getStatusCode());
      assertNull(client(t).shouldInterceptRequest(t.web, Host.request("https://news.example/a.js", false, false)));
    }
    assertNull(client(mail).shouldInterceptRequest(mail.web, Host.request("https://ad.doubleclick.net/x", false, false)));
  }

  @Test public void adHostsMatchDomainsAndYouTubeAdPaths() {
    // Matching ignores case and covers the domain itself and its subdomains, but not a name that
    // merely ends in the same letters.
    assertTrue(AdHosts.isAd(Uri.parse("https://DoubleClick.net/")));
    assertFalse(AdHosts.isAd(Uri.parse("https://notdoubleclick.net/")));
    // On YouTube, known ad paths match while an ordinary watch page does not; a data: URI has no
    // host and never matches.
    assertTrue(AdHosts.isAd(Uri.parse("https://www.youtube.com/pagead/1")));
    assertTrue(AdHosts.isAd(Uri.parse("https://www.youtube.com/get_midroll_info")));
    assertFalse(AdHosts.isAd(Uri.parse("https://www.youtube.com/watch?v=1")));
    assertFalse(AdHosts.isAd(Uri.parse("data:text/plain,x")));
  }

  @Test public void rendererCrashes() throws Exception {
    MainActivity.Tab mail = open("mail", "Mail", "https://mail.example/");
    android.webkit.WebView old = a.home;
    // When the home view's renderer dies, true tells WebView the crash was handled. A new home
    // view takes index 0 of content, stays hidden while mail is shown and reloads HOME, and the
    // old view is destroyed.
    assertTrue(shadowOf(old).getWebViewClient().onRenderProcessGone(old, null));
    assertNotSame(old, a.home);
    assertSame(a.home, a.content.getChildAt(0));
    assertEquals(View.GONE, a.home.getVisibility());
    assertEquals(MainActivity.HOME, shadowOf(a.home).getLastLoadedUrl());
    assertTrue(shadowOf(old).wasDestroyCalled());

    // When a tab's renderer dies, that tab is closed once the main thread runs. Its view is
    // detached, the home comes back, and a toast names the app.
    assertTrue(client(mail).onRenderProcessGone(mail.web, null));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(a.tabs.containsKey("mail"));
    assertNull(a.current);
    assertEquals(View.VISIBLE, a.home.getVisibility());
    assertNull(mail.web.getParent());
    assertEquals("Mail stopped because the phone was low on memory. Tap it to open it again.",
        ShadowToast.getTextOfLatestToast());
  }
}
