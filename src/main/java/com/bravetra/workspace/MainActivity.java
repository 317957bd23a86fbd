/*
 * Runs a one-activity workspace: a home web page lists apps, and opening one builds its own
 * WebView tab, with a separate profile where supported, shown under a toolbar with app, address,
 * mini screen, reload and menu controls. Tabs live in an access-ordered map capped at MAX_TABS, so
 * show() marks recency and newTab() evicts the least recently shown tab that is not on screen.
 * Page scripts reach Android through two bridges: the home's open and inbox commands, and a
 * bundled inbox page that edits a stored document through WaStore and WaAlarms. Downloads,
 * fullscreen video, the picture-in-picture mini screen, back handling and an update check all work
 * through shared fields such as current, inMini, customView and fileCb.
 */
package com.bravetra.workspace;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Rational;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

// The home page lists the apps. Tapping one shows that app's page under a
// small top strip: a button back to the apps, an address bar for the Browser
// tab, and a menu.
public class MainActivity extends Activity {

    /**
     * Prefix that every home page URL starts with; isHomeUrl compares against homeDir, which
     * starts as this value, so links under it stay in the home view and the home bridge answers
     * only there.
     */
    static final String HOME_DIR = "https://downloads.example/workspace/m/";
    static final String HOME = HOME_DIR + "index.html";
    /**
     * Fetched by checkForUpdate, which reads versionCode, url, versionName and notes from the JSON
     * it returns.
     */
    static final String UPDATE_URL = "https://downloads.example/workspace/android/latest.json";

    /**
     * Upper bound for the tabs map; with eight tabs open, opening a ninth app evicts the least
     * recently shown tab that is neither the new one nor the current one.
     */
    static final int MAX_TABS = 8;

    // Only YouTube gets the media bridge.
    static final Set<String> YT_ORIGINS = new HashSet<>(Arrays.asList(
        "https://m.youtube.com", "https://www.youtube.com",
        "https://youtube.com", "https://music.youtube.com"));

    // tab id -> Tab. LinkedHashMap access order gives LRU eviction for free.
    final LinkedHashMap<String, Tab> tabs = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Main-thread handler; bridge calls, message listeners and worker threads post through it
     * because views and WebViews are touched only on the main thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Replaced by a fresh WebView when its renderer dies, so code reads this field each time
     * instead of keeping its own reference.
     */
    WebView home;
    /**
     * The tab on screen, or null while the home shows; show() sets it, and showHome(), closeTab()
     * and a tab renderer crash clear it.
     */
    Tab current;
    /**
     * stopped mirrors onStart and onStop; inMini runs from the mini screen request until
     * exitMiniLayout, and while set the inset strips collapse and the toolbar is hidden.
     */
    boolean stopped, inMini;

    /**
     * content stacks the home, the app pane, the inbox and any fullscreen view; appHolder inside
     * the pane holds every tab's views and popups, with all but one hidden.
     */
    FrameLayout appHolder, content;
    LinearLayout appPane, toolbar;
    TextView titleView;
    EditText addr;
    ImageButton miniBtn;
    View statusBg, navBg;

    /**
     * Script text read from assets in onCreate; an empty string when the asset is missing, in
     * which case makeAppView injects nothing useful.
     */
    String ytJs = "";
    String dlJs = "";
    /**
     * Used for the home page, its offline fallback and every isHomeUrl check.
     */
    String homeDir = HOME_DIR, homeUrl = HOME;
    /**
     * JSON array text of quick-reply snippets, refreshed from the home page each time the inbox
     * opens and handed to the inbox by WaBridge.state().
     */
    String quickReplies = "[]";
    /**
     * Set only while a page shows fullscreen content; customCb must be told once that view goes
     * away.
     */
    View customView;
    WebChromeClient.CustomViewCallback customCb;
    /**
     * Pending file-chooser answer; WebView expects one onReceiveValue per chooser, so it is
     * cleared after each answer.
     */
    ValueCallback<Uri[]> fileCb;
    /**
     * Request code matched in onActivityResult to recognise the picker's result.
     */
    static final int FILE_PICK = 41;

    /**
     * Builds the whole view tree before loading anything: the home goes first in content, the
     * hidden app pane above it, then alarms are prepared, the home page loads, the update check
     * starts and any notification intent that launched the activity is handled.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Read before any tab exists, since makeAppView injects these strings into each new
        // WebView.
        ytJs = readAsset("yt.js");
        dlJs = readAsset("dl.js");
        // Remote debugging of the pages stays off.
        WebView.setWebContentsDebuggingEnabled(false);

        // A vertical stack of status strip, content and navigation strip.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        statusBg = new View(this);
        statusBg.setBackgroundColor(0xFF0F766E);
        content = new FrameLayout(this);
        navBg = new View(this);
        navBg.setBackgroundColor(Color.WHITE);
        // The content sits between these two strips. Their heights come from
        // WindowInsets below.
        root.addView(statusBg, new LinearLayout.LayoutParams(MATCH_PARENT, 0));
        // Height 0 with weight 1 makes content take whatever height the two strips leave.
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        root.addView(navBg, new LinearLayout.LayoutParams(MATCH_PARENT, 0));
        setContentView(root);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // Draw edge to edge; the strips take the place of the system bars.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        else getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        // Runs on every inset change, including the keyboard opening and closing, so the strip
        // heights always follow the bars.
        root.setOnApplyWindowInsetsListener((v, raw) -> {
            int top, bottom, left, right;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets s = raw.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
                Insets ime = raw.getInsets(WindowInsets.Type.ime());
                // Taking the larger of bar and keyboard height lets the bottom strip grow under
                // the keyboard and lift content above it, e.g. a 48 px bar with a 900 px keyboard
                // gives a 900 px strip.
                top = s.top; bottom = Math.max(s.bottom, ime.bottom);
                left = s.left; right = s.right;
            } else {
                // Before API 30 the combined system window insets are read instead of typed ones.
                top = raw.getSystemWindowInsetTop(); bottom = raw.getSystemWindowInsetBottom();
                left = raw.getSystemWindowInsetLeft(); right = raw.getSystemWindowInsetRight();
            }
            // In mini-screen or fullscreen everything moves to the phone edges.
            if (inMini || customView != null) { top = 0; bottom = 0; left = 0; right = 0; }
            setHeight(statusBg, top);
            setHeight(navBg, bottom);
            // Keep side bars off the left and right.
            content.setPadding(left, 0, right, 0);
            // Returning the insets unconsumed lets them still be dispatched to the child views.
            return raw;
        });
        // From API 33 back gestures arrive through this dispatcher, so they are routed to the same
        // onBackPressed logic.
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);

        home = new WebView(this);
        setupHome();
        content.addView(home, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        buildAppPane();
        content.addView(appPane, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Stays hidden until show() opens a tab.
        appPane.setVisibility(View.GONE);

        // Notification channels exist before any alarm is scheduled.
        WaAlarms.channels(this);
        WaAlarms.reschedule(this);
        home.loadUrl(homeUrl);
        checkForUpdate();
        // A cold start from a notification carries its extras on the launch intent; later taps
        // arrive through onNewIntent.
        handleWaIntent(getIntent());
    }

    // A WhatsApp notification opens the inbox, optionally at one chat's reply.
    void handleWaIntent(Intent i) {
        // Each extra is removed after use so handling the same Intent object again does nothing;
        // wa_reply wins when both extras are present.
        if (i == null) return;
        String reply = i.getStringExtra("wa_reply");
        if (reply != null) {
            i.removeExtra("wa_reply");
            showWa("waiting", reply);
        } else if (i.getStringExtra("wa_open") != null) {
            i.removeExtra("wa_open");
            showWa("waiting", null);
        }
    }

    // The WhatsApp inbox is a local page shown over everything else.
    WebView waWeb;
    /**
     * Shows the inbox on a named tab, optionally focused on one chat key. The snippet query runs
     * in the home page and answers later on the main thread, so a state() call made by the inbox
     * before then still sees the previous quickReplies.
     */
    void showWa(String tab, String focus) {
        // Vault snippets from the home's storage drive the Quick reply buttons.
        home.evaluateJavascript(
            "(()=>{try{const d=JSON.parse(localStorage.getItem('bwm-doc')||'{}');"
            + "return JSON.stringify((Array.isArray(d.snippets)?d.snippets:[])"
            + ".filter(x=>x&&typeof x.text==='string')"
            + ".map(x=>({title:String(x.title||''),trigger:String(x.trigger||''),text:x.text})))"
            + "}catch(e){return '[]'}})()", s -> {
            try {
                // evaluateJavascript hands back a JSON-encoded string; decode it.
                Object o = new JSONTokener(s).nextValue();
                // Anything other than a string, such as a JSON null when the query fails to run,
                // leaves the previous value in place.
                if (o instanceof String) quickReplies = (String) o;
            } catch (Exception ignored) {}
        });
        // Created once and kept; later calls only move the existing page with __bwShow.
        if (waWeb == null) {
            waWeb = new WebView(this);
            WebSettings s = waWeb.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(false); // the page keeps no DOM storage
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            // Every page in this view can call WaBridge; the client below blocks navigation so
            // only the bundled page runs here.
            waWeb.addJavascriptInterface(new WaBridge(), "BravetraWA");
            content.addView(waWeb, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // The asset is served under an https base on the platform's asset host, giving the
            // page a normal origin while file and content access stay off.
            waWeb.loadDataWithBaseURL("https://appassets.androidplatform.net/wa/",
                readAsset("whatsapp.html"), "text/html", "utf-8", null);
            waWeb.setWebViewClient(new WebViewClient() {
                // tab and focus are captured from the first call and applied once the page has
                // loaded, since __bwShow does not exist before then.
                @Override public void onPageFinished(WebView v, String u) {
                    v.evaluateJavascript("window.__bwShow && window.__bwShow("
                        + JSONObject.quote(tab == null ? "waiting" : tab) + ","
                        + (focus == null ? "null" : JSONObject.quote(focus)) + ")", null);
                }
                // The page is local; no navigation leaves it.
                @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
            });
        } else {
            // With the page already loaded the arguments go straight in; JSONObject.quote keeps a
            // chat key with quotes or backslashes from breaking the script.
            waWeb.evaluateJavascript("window.__bwShow && window.__bwShow("
                + JSONObject.quote(tab == null ? "waiting" : tab) + ","
                + (focus == null ? "null" : JSONObject.quote(focus)) + ")", null);
        }
        // bringToFront raises the inbox to the top of content's stack, above the home and the app
        // pane.
        waWeb.setVisibility(View.VISIBLE);
        waWeb.bringToFront();
    }

    void hideWa() {
        // Only hides; the page and its state stay for the next showWa.
        if (waWeb != null) waWeb.setVisibility(View.GONE);
    }

    /**
     * True when this app's WaListener component, in flattened form, appears in the secure setting
     * listing enabled notification listeners; a missing setting gives false.
     */
    boolean notificationAccess() {
        String f = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        return f != null && f.contains(new ComponentName(this, WaListener.class).flattenToString());
    }

    /**
     * Notification taps that reach the running activity go through the same handler as the launch
     * intent.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); handleWaIntent(i); }

    /**
     * Skips setLayoutParams, and the relayout it requests, when the height is unchanged, since the
     * insets listener calls this on every dispatch.
     */
    void setHeight(View v, int h) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp.height == h) return;
        lp.height = h;
        v.setLayoutParams(lp);
    }

    /**
     * Converts density-independent pixels to pixels, truncating; at density 2.75, dp(46) is 126.5
     * and becomes 126.
     */
    int dp(float d) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, getResources().getDisplayMetrics()); }

    // A flat image button. contentDescription matters: it is what TalkBack reads.
    ImageButton toolButton(int icon, String desc, View.OnClickListener l) {
        ImageButton b = new ImageButton(this);
        b.setImageResource(icon);
        b.setContentDescription(desc);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setOnClickListener(l);
        // 46 by 52 dp, matching the 52 dp toolbar row it sits in.
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(46), dp(52)));
        return b;
    }

    /**
     * Builds the toolbar and, below it, appHolder filling the rest of the pane. The title and the
     * address bar share the weighted slot; show() makes exactly one of them visible.
     */
    void buildAppPane() {
        appPane = new LinearLayout(this);
        appPane.setOrientation(LinearLayout.VERTICAL);

        toolbar = new LinearLayout(this);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setBackgroundColor(0xFF0F766E);

        // Always visible: returning to the apps never needs a menu first.
        toolbar.addView(toolButton(R.drawable.ic_apps, "All apps", v -> showHome()));

        titleView = new TextView(this);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        toolbar.addView(titleView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        // Shown in place of the name for the Browser tab, the one place a URL is
        // typed. Every other app shows its name instead.
        addr = new EditText(this);
        addr.setSingleLine(true);
        addr.setHint("Search or type a website");
        addr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        addr.setTextColor(0xFF0F172A);
        addr.setHintTextColor(0xFF64748B);
        addr.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        addr.setImeOptions(EditorInfo.IME_ACTION_GO);
        addr.setSelectAllOnFocus(true);
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xF2FFFFFF);
        g.setCornerRadius(dp(12));
        addr.setBackground(g);
        addr.setPadding(dp(12), dp(6), dp(12), dp(6));
        // Enter loads the typed text, converted by addressToUrl, in the tab's main view rather
        // than a popup, then hands focus back to the page so AppClient may update the bar again.
        addr.setOnEditorActionListener((tv, a, e) -> {
            if (current != null) {
                current.web.loadUrl(addressToUrl(addr.getText().toString()));
                hideKeyboard();
                current.web.requestFocus();
            }
            // Returning true consumes the action so the keyboard's default handling does not also
            // run.
            return true;
        });
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, dp(38), 1);
        ap.setMargins(dp(2), 0, dp(2), 0);
        toolbar.addView(addr, ap);

        // Hidden until updateMiniButton sees the current tab playing.
        miniBtn = toolButton(R.drawable.ic_mini, "Mini screen", v -> enterMini());
        miniBtn.setVisibility(View.GONE);
        toolbar.addView(miniBtn);

        // top() reloads the newest popup when one is open, not the tab's main view.
        toolbar.addView(toolButton(R.drawable.ic_refresh, "Reload", v -> {
            if (current != null) current.top().reload(); }));
        toolbar.addView(toolButton(R.drawable.ic_more, "More", this::moreMenu));

        appPane.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));

        appHolder = new FrameLayout(this);
        appPane.addView(appHolder, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    // ---- WebViews -----------------------------------------------------------

    void setupCommon(WebView w, boolean zoom) {
        // Settings shared by the home and every tab view; zoom turns on pinch zoom without the
        // on-screen controls. makeAppView changes the window settings after this call, so that
        // order matters.
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setBuiltInZoomControls(zoom);
        s.setDisplayZoomControls(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Plain-http content inside an https page is never loaded.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Appends an app marker to the default agent string, so sites still see the normal WebView
        // agent before it.
        s.setUserAgentString(s.getUserAgentString() + " BravetraWorkspaceAndroid/"
            + BuildConfig.VERSION_NAME);
        // Accepting third-party cookies for this view lets frames from other sites keep their own
        // cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(w, true);
    }

    // Only pages of the home may use its bridge to Android.
    boolean isHomeUrl(String u) { return u != null && u.startsWith(homeDir); }

    /**
     * Also runs on the replacement view after a renderer crash, so every home view gets the
     * bridge, the client and a Chrome with no tab, which refuses popups.
     */
    void setupHome() {
        setupCommon(home, false);
        home.addJavascriptInterface(new HomeBridge(), "BravetraApp");
        home.setWebViewClient(new HomeClient());
        home.setWebChromeClient(new Chrome(null));
    }

    /**
     * Navigation and failure handling for the home view only.
     */
    class HomeClient extends WebViewClient {
        // Links away from the home open in the Browser tab, or outside the app
        // when they are not web links.
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            String u = r.getUrl().toString();
            if (!r.isForMainFrame()) return false;     // frames inside the page
            if (isHomeUrl(u)) return false;            // pages of the home itself
            // A tapped https link from the home opens in the Browser tab; a tel: or mailto: link
            // goes to openOutside.
            if (u.startsWith("http://") || u.startsWith("https://"))
                openBrowserTab(u);
            else
                openOutside(u);
            return true;
        }
        @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
            // Failures of images or frames inside the page are ignored; only a failed page load
            // swaps in the bundled offline page, loaded with homeDir as base so its relative links
            // resolve there and {{HOME}} replaced with the URL to retry.
            if (r.isForMainFrame()) {
                // Show the bundled offline page in place of the home.
                v.loadDataWithBaseURL(homeDir,
                    readAsset("offline.html").replace("{{HOME}}", homeUrl),
                    "text/html", "utf-8", null);
            }
        }

        @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
            // Rebuild the home in the same slot after its renderer died.
            content.removeView(home);
            home.destroy();
            home = new WebView(MainActivity.this);
            setupHome();
            // Index 0 keeps the new home at the bottom of content, under the app pane and the
            // inbox.
            content.addView(home, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // While a tab is on screen the new home stays hidden, as the old one was.
            if (current != null) home.setVisibility(View.GONE);
            home.loadUrl(homeUrl);
            // True tells WebView the crash was handled, so the app process keeps running.
            return true;
        }
    }

    // ---- Browser tabs -------------------------------------------------------

    // Opens an app from the home by its id. WhatsApp hands over to the installed
    // app, Google account sites open outside, everything else gets a tab.
    void openService(String id, String name, String label, String url, String kind, boolean waBusiness) {
        // Ids must be 1 to 80 letters, digits, underscores or hyphens because they become tab keys
        // and profile names; anything else is ignored without a message.
        if (id == null || !id.matches("[\\w-]{1,80}")) return;
        String u = url.startsWith("http://") ? "https://" + url.substring(7) : url;
        Uri parsed = Uri.parse(u);
        String host = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase(Locale.ROOT);
        // Only web URLs go on; a missing url arrives as an empty string, has no scheme and stops
        // here.
        if (!"https".equals(parsed.getScheme()) && !"http".equals(parsed.getScheme())) return;
        // A WhatsApp host never gets a tab: the installed regular or business app is launched, or
        // its download page opens outside when it is not installed.
        if (host.endsWith("whatsapp.com")) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(
                waBusiness ? WaListener.WAB : WaListener.WA);
            if (launch != null) startActivity(launch);
            else openOutside("https://www.whatsapp.com/download");
            return;
        }
        if (isGoogleAccountSite(host)) { openOutside(u); return; }
        Tab t;
        // An open app is reused with its name and label refreshed; its page is not reloaded or
        // sent back to the starting URL.
        synchronized (tabs) { t = tabs.get(id); }
        if (t == null) t = newTab(id, name, label, u, kind);
        else { t.name = name; t.label = label; }
        show(t);
    }

    // Google subdomains other than the search site itself.
    static boolean isGoogleAccountSite(String host) {
        return !host.equals("www.google.com") && !host.equals("google.com")
            && (host.endsWith(".google.com") || host.equals("google.com"));
    }

    /**
     * True for youtube.com, any of its subdomains and youtu.be; callers pass the host already
     * lower-cased.
     */
    static boolean isYouTube(String host) {
        return host.equals("youtube.com") || host.endsWith(".youtube.com") || host.equals("youtu.be");
    }

    /**
     * All outside links share one tab under the fixed id bravetra-browser; when it exists its main
     * view navigates to the new URL instead of a tab being added.
     */
    void openBrowserTab(String url) {
        Tab t;
        synchronized (tabs) { t = tabs.get("bravetra-browser"); }
        if (t == null) t = newTab("bravetra-browser", "Bravetra Browser", "", url, "browser");
        else t.web.loadUrl(url);
        show(t);
    }

    /**
     * Creates the view, registers the tab, then starts loading. The put counts as the newest
     * access, so when the map passes MAX_TABS the iterator, which walks from least recently used,
     * meets older tabs first; current is skipped so the screen is never emptied.
     */
    Tab newTab(String id, String name, String label, String url, String kind) {
        Tab t = new Tab();
        t.id = id; t.name = name; t.label = label; t.url = url; t.kind = kind;
        String host = Uri.parse(url).getHost() == null ? "" : Uri.parse(url).getHost().toLowerCase(Locale.ROOT);
        // Ad blocking, and with it the YouTube script and listener, is decided once from the
        // starting URL; later navigation elsewhere does not change it.
        t.adblock = "browser".equals(kind) || isYouTube(host);
        t.web = makeAppView(t);
        synchronized (tabs) {
            tabs.put(id, t);
            if (tabs.size() > MAX_TABS) {
                for (Iterator<Map.Entry<String, Tab>> it = tabs.entrySet().iterator(); it.hasNext();) {
                    Tab lru = it.next().getValue();
                    // One eviction per insert is enough because each call adds exactly one tab.
                    if (lru != t && lru != current) { it.remove(); destroyTab(lru); break; }
                }
            }
        }
        log("tab " + id + " adblock=" + t.adblock);
        t.web.loadUrl(url);
        return t;
    }

    /**
     * Builds a configured WebView for a tab or one of its popups; popups get the same profile
     * name, so they share the tab's cookies and storage. Each optional WebView feature is checked
     * first and any failure ignored, leaving the view working without it.
     */
    WebView makeAppView(Tab t) {
        WebView w = new WebView(this);
        // One profile per app, so each keeps its own cookies and storage.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
            // Characters outside letters, digits, underscore and hyphen become underscores, e.g.
            // id a.b gives profile app_a_b.
            try { WebViewCompat.setProfile(w, "app_" + t.id.replaceAll("[^A-Za-z0-9_-]", "_")); }
            catch (Exception ignored) { }
        }
        setupCommon(w, true);
        // Multiple windows on with automatic opening off means window.open reaches onCreateWindow
        // only, which also requires a user gesture.
        w.getSettings().setSupportMultipleWindows(true);
        w.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        // dl.js hands blob and data downloads back through the BravetraDL listener.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The download script is registered for every origin, so it runs before page scripts
            // on any site.
            try { WebViewCompat.addDocumentStartJavaScript(w, dlJs,
                new HashSet<>(Arrays.asList("*"))); }
            catch (Exception ignored) { }
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Messages from any origin are accepted, and their text goes to saveBlob as JSON.
            try { WebViewCompat.addWebMessageListener(w, "BravetraDL",
                new HashSet<>(Arrays.asList("*")),
                (view, msg, src, main, proxy) -> saveBlob(msg.getData())); }
            catch (Exception ignored) { }
        }
        if (t.adblock) {
            HashSet<String> origins = new HashSet<>(YT_ORIGINS);
            // The YouTube script reports "1" while a video plays.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                // Limited to the YouTube origins, so other pages cannot change the playing state.
                try { WebViewCompat.addWebMessageListener(w, "BravetraYT", origins,
                    (view, msg, src, main, proxy) -> { boolean p = "1".equals(msg.getData());
                        // The flag change is posted to the main handler because it updates a view
                        // and the mini screen parameters.
                        ui.post(() -> setPlaying(t, p)); }); }
                catch (Exception ignored) { }
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                try { WebViewCompat.addDocumentStartJavaScript(w, ytJs, origins); }
                catch (Exception ignored) { }
            }
        }
        w.setWebViewClient(new AppClient(t));
        w.setWebChromeClient(new Chrome(t));
        // Ordinary downloads go to download() along with this view, so the fetch uses this view's
        // profile cookies.
        w.setDownloadListener((url, ua, cd, mime, len) ->
            download(w, url, ua, cd, mime));
        return w;
    }

    /**
     * Updates a tab's playing flag from the YouTube script. The mini button is refreshed only for
     * the tab on screen, but the picture-in-picture parameters always, since auto-entry reads
     * current.playing.
     */
    void setPlaying(Tab t, boolean p) {
        log("playing " + p);
        t.playing = p;
        if (current == t) updateMiniButton();
        updatePipParams();
    }

    // A tab owns one main view plus any popup it opened.
    void destroyTab(Tab t) {
        // Views leave appHolder before being destroyed so no destroyed WebView stays attached;
        // callers take the tab out of the map themselves.
        for (WebView p : t.popups) { appHolder.removeView(p); p.destroy(); }
        t.popups.clear();
        appHolder.removeView(t.web);
        t.web.stopLoading();
        t.web.destroy();
    }

    void closePopup(Tab t, WebView p) {
        if (!t.popups.remove(p)) return;     // already gone
        appHolder.removeView(p);
        p.destroy();
        if (current == t) {
            // With the popup gone, top() falls back to the previous popup or the main view, both
            // hidden while the popup showed.
            t.top().setVisibility(View.VISIBLE);
            t.top().requestFocus();
        }
    }

    void show(Tab t) {
        // Switching away from a playing tab pauses its video.
        if (current != null && current != t && current.playing) pauseVideo(current);
        current = t;
        // Touch to mark most-recently-used so the LRU cap evicts the right tab.
        synchronized (tabs) { tabs.get(t.id); }

        // Every tab's views stay attached to appHolder; hiding them all and showing only top()
        // keeps the other tabs' pages alive.
        for (int i = 0; i < appHolder.getChildCount(); i++)
            appHolder.getChildAt(i).setVisibility(View.GONE);
        // A tab's main view joins appHolder on its first show.
        if (t.web.getParent() == null)
            appHolder.addView(t.web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        t.top().setVisibility(View.VISIBLE);
        t.web.onResume();

        boolean b = t.isBrowser();
        titleView.setVisibility(b ? View.GONE : View.VISIBLE);
        addr.setVisibility(b ? View.VISIBLE : View.GONE);
        titleView.setText(t.title());
        // Before the first load has committed getUrl() is null, so the tab's starting URL is shown
        // instead.
        if (b) addr.setText(t.web.getUrl() == null ? t.url : t.web.getUrl());
        updateMiniButton();

        home.setVisibility(View.GONE);
        appPane.setVisibility(View.VISIBLE);
        t.top().requestFocus();
    }

    void showHome() {
        hideKeyboard();
        // Leaving the app must not orphan sound with no way to stop it.
        if (current != null && current.playing) pauseVideo(current);
        current = null;
        // With no current tab, auto-enter into the mini screen is switched off.
        updatePipParams();
        appPane.setVisibility(View.GONE);
        home.setVisibility(View.VISIBLE);
        home.requestFocus();
        // Let the home page know it is shown again.
        home.evaluateJavascript("window.dispatchEvent(new Event('billfoapp:home'))", null);
    }

    /**
     * The tab leaves the map first, so openIds and eviction no longer see it, and showHome runs
     * before destroy so current never points at a destroyed view.
     */
    void closeTab(Tab t) {
        synchronized (tabs) { tabs.remove(t.id); }
        if (current == t) showHome();
        destroyTab(t);
    }

    // Leaving fullscreen is what puts the system bars back again.
    void leaveFullScreen() {
        // Does nothing without a fullscreen view, so onBackPressed and onHideCustomView can both
        // call it.
        if (customView == null) return;
        content.removeView(customView);
        customView = null;
        // The callback is told after the view is removed and then cleared, so it is called once
        // per fullscreen.
        if (customCb != null) customCb.onCustomViewHidden();
        customCb = null;
        // The pane returns only when a tab is open; fullscreen started from the home leaves it
        // hidden.
        appPane.setVisibility(current != null ? View.VISIBLE : View.GONE);
        setSystemBars(true);
        // Hands orientation back to the system after the sensor mode used for fullscreen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        content.requestApplyInsets();   // the bars just came back, so do the padding
    }

    // One place owns the system bars.
    void setSystemBars(boolean show) {
        // From API 30 the insets controller is used; when hiding, a swipe shows the bars briefly
        // and they hide again.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c == null) return;
            if (show) c.show(WindowInsets.Type.systemBars());
            else {
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsets.Type.systemBars());
            }
        } else {
            // The layout flags match onCreate's, so showing the bars again keeps edge-to-edge
            // drawing; hiding adds fullscreen, hidden navigation and sticky immersive mode.
            int base = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().getDecorView().setSystemUiVisibility(show ? base
                : base | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Answers the pending chooser with the picked URIs, or with null when the picker was cancelled
     * or returned nothing; other request codes get default handling.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        if (req == FILE_PICK && fileCb != null) {
            Uri[] r = null;
            if (res == RESULT_OK && data != null) {
                // ClipData is the multi-select case.
                if (data.getClipData() != null) {
                    // Three files picked give a three-element array in ClipData order.
                    int n = data.getClipData().getItemCount();
                    r = new Uri[n];
                    for (int i = 0; i < n; i++) r[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    r = new Uri[]{ data.getData() };
                }
            }
            fileCb.onReceiveValue(r);
            fileCb = null;
            return;
        }
        super.onActivityResult(req, res, data);
    }

    /**
     * One instance per view; t is null for the home, which turns off popups there.
     */
    class Chrome extends WebChromeClient {
        final Tab t;
        Chrome(Tab t) { this.t = t; }

        /**
         * Page titles are ignored; the toolbar shows the app's own name from Tab.title().
         */
        @Override public void onReceivedTitle(WebView w, String s) { }

        // The page's accept types become MIME filters for the picker, and
        // multiple selection is passed on.
        @Override public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb,
                FileChooserParams p) {
            if (fileCb != null) fileCb.onReceiveValue(null); // never let one be dropped
            fileCb = cb;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            ArrayList<String> mimes = new ArrayList<>();
            for (String accept : p.getAcceptTypes() == null ? new String[0] : p.getAcceptTypes())
                for (String tok : accept.split(",")) {
                    tok = tok.trim().toLowerCase(Locale.ROOT);
                    if (tok.isEmpty()) continue;
                    if (tok.startsWith(".")) {           // extensions are not MIME types
                        String m = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(tok.substring(1));
                        if (m != null) mimes.add(m);
                    } else if (tok.contains("/")) mimes.add(tok);
                }
            if (!mimes.isEmpty())
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
            if (p.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // This flag keeps the picker launch from calling onUserLeaveHint, which could
            // otherwise enter the mini screen while a video plays.
            try {
                startActivityForResult(Intent.createChooser(intent, "Choose a file")
                    .addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION), FILE_PICK);
                return true;
            } catch (ActivityNotFoundException e) {
                fileCb = null;
                toast("No app on this phone can pick files.");
                return false;
            }
        }

        /**
         * Popups need a tab and a tap. The new view is built like the tab's own, joins its popup
         * stack and, when the tab is on screen, becomes the only visible child; the transport then
         * hands it to WebView so the requested window loads there.
         */
        @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message msg) {
            if (t == null || !userGesture) return false;
            WebView popup = makeAppView(t);
            t.popups.add(popup);
            appHolder.addView(popup, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            if (current == t) for (int i = 0; i < appHolder.getChildCount(); i++)
                appHolder.getChildAt(i).setVisibility(appHolder.getChildAt(i) == popup ? View.VISIBLE : View.GONE);
            ((WebView.WebViewTransport) msg.obj).setWebView(popup);
            msg.sendToTarget();
            return true;
        }

        // window.close() in a popup lands here.
        @Override public void onCloseWindow(WebView w) {
            // Posted so the view is removed after WebView's callback returns.
            if (t != null) ui.post(() -> closePopup(t, w));
        }

        // Fullscreen video is laid over everything, with the system bars hidden.
        @Override public void onShowCustomView(View v, CustomViewCallback cb) {
            // A second fullscreen request while one is shown is declined at once through its own
            // callback.
            if (customView != null) { cb.onCustomViewHidden(); return; }
            customView = v;
            customCb = cb;
            content.addView(v, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            setSystemBars(false);
            v.setBackgroundColor(Color.BLACK);
            appPane.setVisibility(View.GONE);
            // Sensor orientation lets the phone turn for fullscreen content; leaveFullScreen
            // resets it.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            content.requestApplyInsets();   // the bars just left, so the padding goes too
        }
        @Override public void onHideCustomView() { leaveFullScreen(); }
    }

    /**
     * One open app: its identity, main view, popup stack and flags. adblock is fixed at creation;
     * playing follows the YouTube script and is reset whenever a page starts.
     */
    static class Tab {
        String id, name, label, url, kind;
        WebView web;                       // the service itself
        final ArrayList<WebView> popups = new ArrayList<>();
        boolean adblock, playing;
        /**
         * With two popups open the second is returned; with none, the main view.
         */
        WebView top() { return popups.isEmpty() ? web : popups.get(popups.size() - 1); }
        /**
         * name Mail with label Work gives Mail (Work); an empty or null label gives the name
         * alone.
         */
        String title() { return TextUtils.isEmpty(label) ? name : name + " (" + label + ")"; }
        boolean isBrowser() { return "browser".equals(kind); }
    }

    // ---- clients ------------------------------------------------------------

    class AppClient extends WebViewClient {
        /**
         * The tab served by this client; its main view and all its popups share it.
         */
        final Tab t;
        AppClient(Tab t) { this.t = t; }

        // One gate for the main view and every popup makeAppView creates.
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            Uri u = r.getUrl();
            String scheme = u.getScheme() == null ? "" : u.getScheme();
            boolean web = scheme.equals("http") || scheme.equals("https");

            // A non-web link in a subframe without a tap is dropped.
            if (!web && !r.isForMainFrame() && !r.hasGesture()) return true;

            if (!web) { openOutside(u.toString()); return true; }   // mailto, tel, intent
            if (scheme.equals("http")) {                            // no silent downgrade
                v.loadUrl("https://" + u.toString().substring(7));
                return true;
            }
            String h = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            // Google account sign-in opens in the phone browser.
            if (h.equals("accounts.google.com")) {
                toast("Google does not allow its sign-in inside other apps, so it opens in Chrome.");
                openOutside(u.toString());
                return true;
            }
            // False lets WebView load any other https URL in place.
            return false;
        }

        /**
         * Runs off the main thread for every request; hosts AdHosts.isAd reports get an empty 204
         * response instead of being fetched, and null lets everything else load normally.
         */
        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
            if (t.adblock && AdHosts.isAd(r.getUrl()))
                return new WebResourceResponse("text/plain", "utf-8", 204, "No Content",
                        null, new ByteArrayInputStream(new byte[0]));
            return null;
        }

        @Override public void onPageStarted(WebView v, String u, Bitmap icon) {
            // A new page starts with nothing playing, hiding the mini button until the script
            // reports again.
            t.playing = false;
            // The address bar is only overwritten while the user is not typing in it.
            if (current == t) { updateMiniButton(); if (t.isBrowser() && !addr.hasFocus()) addr.setText(u); }
        }

        @Override public void onPageFinished(WebView v, String u) {
            String h = Uri.parse(u).getHost() == null ? "" : Uri.parse(u).getHost().toLowerCase(Locale.ROOT);
            // Without document-start scripts the YouTube script is run here instead.
            if (t.adblock && isYouTube(h) && !WebViewFeature.isFeatureSupported(
                    WebViewFeature.DOCUMENT_START_SCRIPT))
                v.evaluateJavascript(ytJs, null);
            if (current == t && t.isBrowser() && !addr.hasFocus()) addr.setText(u);
        }

        // A single page app changes the address through the History API, which
        // never fires onPageStarted or onPageFinished.
        @Override public void doUpdateVisitedHistory(WebView v, String u, boolean reload) {
            if (current == t && t.isBrowser() && !addr.hasFocus()) addr.setText(u);
        }

        // The renderer was killed; drop the tab. Returning true keeps the app alive.
        @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
            // Posted so views are removed outside the callback. The tab leaves the map, so opening
            // the app again builds a fresh one; if it was on screen the home is shown without
            // going through showHome.
            ui.post(() -> {
                synchronized (tabs) { tabs.remove(t.id); }
                boolean wasCurrent = (current == t);
                if (wasCurrent) { current = null; appPane.setVisibility(View.GONE); home.setVisibility(View.VISIBLE); }
                destroyTab(t);
                if (wasCurrent) toast(t.name + " stopped because the phone was low on memory. "
                    + "Tap it to open it again.");
            });
            return true;
        }
    }

    /**
     * Called whenever current, its playing flag or inMini changes, so the button tracks all three.
     */
    void updateMiniButton() {
        boolean show = current != null && current.playing && !inMini;
        miniBtn.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // ---- mini screen --------------------------------------------------------

    PictureInPictureParams pipParams() {
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
            .setAspectRatio(new Rational(16, 9));
        if (Build.VERSION.SDK_INT >= 31)
            b.setAutoEnterEnabled(current != null && current.playing)
             .setSeamlessResizeEnabled(false);
        return b.build();
    }

    void updatePipParams() {
        // Any failure is ignored, leaving the earlier parameters in place.
        try { setPictureInPictureParams(pipParams()); } catch (Exception ignored) { }
    }

    /**
     * Switches the page and toolbar to the small layout before asking the system, so the window
     * opens on the page alone; if the request throws, the layout is put back and a toast explains.
     */
    void enterMini() {
        if (current == null) return;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            toast("This phone does not support the mini screen."); return;
        }
        // Switch the page to its small layout and drop the toolbar, then ask.
        current.web.evaluateJavascript("window.__bwMini && window.__bwMini(true)", null);
        inMini = true;
        toolbar.setVisibility(View.GONE);
        content.requestApplyInsets();   // the toolbar came out, so give the page the room
        try { enterPictureInPictureMode(pipParams()); }
        catch (Exception e) { exitMiniLayout();
            toast("Mini screen is switched off for Bravetra Workspace in your phone settings."); }
    }

    /**
     * Undoes what enterMini and onPictureInPictureModeChanged set; calling it twice leaves the
     * same state.
     */
    void exitMiniLayout() {
        inMini = false;
        toolbar.setVisibility(View.VISIBLE);
        if (current != null) current.web.evaluateJavascript("window.__bwMini && window.__bwMini(false)", null);
        content.requestApplyInsets();   // the toolbar is back
        updateMiniButton();
    }

    /**
     * Home or recents while a video plays in the visible tab, outside fullscreen and the mini
     * screen, enters the mini screen; launches this app starts itself add
     * FLAG_ACTIVITY_NO_USER_ACTION and so do not reach here.
     */
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (current != null && current.playing && appPane.getVisibility() == View.VISIBLE
                && !inMini && customView == null) enterMini();
    }

    // Restore the full layout if the mini screen ended while away.
    @Override protected void onResume() {
        super.onResume();
        if (inMini && !isInPictureInPictureMode()) exitMiniLayout();
    }

    /**
     * Entering applies the same layout as enterMini, which covers the system entering by itself.
     * Leaving restores the full layout; if the activity is stopped at that moment the window was
     * dismissed, so the video of the tab that was current is paused.
     */
    @Override public void onPictureInPictureModeChanged(boolean p, Configuration c) {
        super.onPictureInPictureModeChanged(p, c);
        log("pip " + p);
        if (p) {
            inMini = true;
            toolbar.setVisibility(View.GONE);
            if (current != null) current.web.evaluateJavascript("window.__bwMini && window.__bwMini(true)", null);
            content.requestApplyInsets();   // the toolbar came out as this changed
            return;
        }
        Tab was = current;
        exitMiniLayout();
        if (stopped && was != null) pauseVideo(was);
    }

    /**
     * Pauses the first video element of the tab's main view; a video inside a popup is not
     * reached.
     */
    void pauseVideo(Tab t) {
        t.web.evaluateJavascript("(()=>{const v=document.querySelector('video');if(v)v.pause()})()", null);
    }

    /**
     * Cleared on start so onPictureInPictureModeChanged can tell a dismissed mini window from one
     * brought back to full size.
     */
    @Override protected void onStart() { super.onStart(); stopped = false; }

    @Override protected void onStop() {
        super.onStop();
        stopped = true;
        // A mini screen that is no longer visible stops playing.
        if (isInPictureInPictureMode() && current != null) pauseVideo(current);
        // Writes cookies to storage so sign-ins survive the process being ended in the background.
        CookieManager.getInstance().flush();
        // Each app's profile has its own cookie store to flush.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
            synchronized (tabs) {
                for (Tab x : tabs.values()) {
                    try { WebViewCompat.getProfile(x.web).getCookieManager().flush(); }
                    catch (Exception ignored) { }
                }
            }
        }
    }

    /**
     * Handles back in priority order, fullscreen, then the inbox, then the app pane, then the
     * home, and each branch returns so one press does one thing.
     */
    @Override public void onBackPressed() {
        if (customView != null) { leaveFullScreen(); return; }

        // The inbox page gets the first chance to step back; otherwise it hides.
        if (waWeb != null && waWeb.getVisibility() == View.VISIBLE) {
            // The answer is JSON text, so only a page returning true keeps the inbox open; false,
            // null or an error hides it.
            waWeb.evaluateJavascript("window.__bwBack ? window.__bwBack() : false", r -> {
                if (!"true".equals(r)) hideWa();
            });
            return;
        }

        if (appPane.getVisibility() == View.VISIBLE && current != null) {
            // Dismiss the keyboard before anything else.
            if (addr.hasFocus()) { hideKeyboard(); current.top().requestFocus(); return; }

            WebView w = current.top();
            // History of the topmost view comes first; a popup with no history is closed, and a
            // main view with none returns to the home.
            if (w.canGoBack()) w.goBack();
            else if (w != current.web) closePopup(current, w);
            else showHome();
            return;
        }
        // A scrim open on the home closes first, then the home's history, and
        // only then does the task go to the back.
        home.evaluateJavascript(
            "(()=>{const s=document.querySelector('.scrim');"
            + "if(s){s.dispatchEvent(new MouseEvent('click',{bubbles:true}));return 1}return 0})()",
            r -> {
                // 1 means the scrim existed and was clicked, so its own handler closed it.
                if ("1".equals(r)) return;
                if (home.canGoBack()) home.goBack();
                else moveTaskToBack(true);
            });
    }

    // ---- overflow menu ------------------------------------------------------

    void moreMenu(View anchor) {
        // Captured once so each item acts on the tab the menu opened for, even if current changes
        // before a tap.
        Tab t = current;
        if (t == null) return;
        PopupMenu pm = new PopupMenu(this, anchor);
        Menu m = pm.getMenu();

        ArrayList<Tab> others;
        // Copied under the lock in least to most recently used order; walking it backwards lists
        // the most recent tab first.
        synchronized (tabs) { others = new ArrayList<>(tabs.values()); }
        int id = 0;
        for (int i = others.size() - 1; i >= 0; i--) {
            Tab o = others.get(i);
            if (o == t) continue;
            // Ids start at 100, clear of the fixed ids 1 to 4 used by the actions below; order 0
            // keeps these entries ahead of them.
            m.add(0, 100 + id++, 0, "Switch to " + o.title())
                .setOnMenuItemClickListener(x -> { show(o); return true; });
        }
        if (t.playing) m.add(1, 1, 1, "Mini screen")
            .setOnMenuItemClickListener(x -> { enterMini(); return true; });
        // Falls back to the starting URL before the first page has loaded.
        m.add(1, 2, 2, "Open in Chrome")
            .setOnMenuItemClickListener(x -> { openOutside(t.top().getUrl() == null ? t.url : t.top().getUrl());
                return true; });
        m.add(1, 3, 3, "Copy link")
            .setOnMenuItemClickListener(x -> {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("link", t.top().getUrl()));
                toast("Link copied"); return true; });
        m.add(1, 4, 4, "Close " + t.name)
            .setOnMenuItemClickListener(x -> { closeTab(t); return true; });
        pm.show();
    }

    // ---- helpers ------------------------------------------------------------

    // Turns what was typed into the address bar into a URL or a Google search.
    static String addressToUrl(String s) {
        s = s.trim();
        if (s.isEmpty()) return "https://www.google.com";
        if (s.matches("(?i)^https?://.*")) return s;
        if (!s.contains(" ") && s.matches("^[\\w.-]+\\.[a-zA-Z]{2,}(:\\d+)?(/.*)?$"))
            return "https://" + s;
        return "https://www.google.com/search?q=" + Uri.encode(s);
    }

    // Hands a link to another app. intent: links may only reach browsable
    // activities, never a named component.
    void openOutside(String url) {
        Intent intent = null;
        try {
            // intent: links are parsed into a full Intent; other links become a plain VIEW intent.
            boolean isIntent = url.startsWith("intent:");
            if (isIntent) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                // This flag keeps the launch from calling onUserLeaveHint and so from entering the
                // mini screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            }
            try { startActivity(intent); }
            catch (ActivityNotFoundException e) {
                // Only intent: links have a fallback; for other links the error reaches the outer
                // catch and its toast.
                if (!isIntent) throw e;
                String fb = intent.getStringExtra("browser_fallback_url");
                // A web fallback from the intent's browser_fallback_url extra loads in the current
                // tab's top view; with no tab open it is dropped.
                if (fb != null && (fb.startsWith("https://") || fb.startsWith("http://"))) {
                    Tab t = current;
                    if (t != null) t.top().loadUrl(fb);
                }
            }
        } catch (Exception e) {
            toast("No app on this phone can open this link.");
        }
    }

    // Fetches the file itself with the tab's cookies, following redirects by
    // hand, and saves it to Downloads. Before Android 10 the link goes outside.
    void download(WebView w, String url, String ua, String cd, String mime) {
        // blob: and data: links cannot be fetched from here; their bytes arrive through the page
        // script and saveBlob instead.
        if (!url.startsWith("http")) {
            toast("This file can only be saved from the website in Chrome. "
                + "Use More, then Open in Chrome.");
            return;
        }
        // Writing into Downloads through MediaStore needs API 29 or later.
        if (Build.VERSION.SDK_INT < 29) { openOutside(url); return; }

        // Taken before the worker starts, from the profile of the view that began the download.
        CookieManager cm = cookieManagerFor(w);
        toast("Downloading...");
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                String cur = url, type = mime;
                // hop runs 0 to 6, so up to seven requests: six redirects are followed and a
                // seventh ends in too many redirects.
                for (int hop = 0; hop <= 6; hop++) {
                    c = (HttpURLConnection) new URL(cur).openConnection();
                    // Redirects are followed by hand so each hop sends the cookies for its own
                    // URL.
                    c.setInstanceFollowRedirects(false);
                    c.setConnectTimeout(15000); c.setReadTimeout(60000);
                    if (ua != null) c.setRequestProperty("User-Agent", ua);
                    String cookie = cm.getCookie(cur);
                    if (cookie != null) c.setRequestProperty("Cookie", cookie);
                    int code = c.getResponseCode();
                    String loc = c.getHeaderField("Location");
                    // A 3xx without a Location header falls through to the status check and fails.
                    if (code >= 300 && code < 400 && loc != null) {
                        cur = new URL(new URL(cur), loc).toString();
                        c.disconnect(); c = null;
                        continue;
                    }
                    if (code != 200) throw new Exception("HTTP " + code);

                    String header = c.getHeaderField("Content-Disposition");
                    // A Content-Type such as text/csv; charset=utf-8 is cut to text/csv below.
                    String ct = c.getContentType();
                    // The server's Content-Type wins over the one the page gave.
                    if (ct != null) type = ct.split(";")[0].trim();
                    // The server's Content-Disposition is preferred over the one the page
                    // reported; guessFileName falls back to the URL and type.
                    String name = URLUtil.guessFileName(cur,
                        header != null ? header : cd, type);
                    final String fType = type;
                    try (InputStream in = c.getInputStream()) {
                        Uri uri = saveToDownloads(name, fType, in);
                        // The dialog is posted to the main thread and the worker returns right
                        // after.
                        ui.post(() -> savedDialog(name, uri, fType));
                    }
                    return;
                }
                throw new Exception("too many redirects");
            } catch (Exception e) {
                // Every failure, HTTP errors and the size limit in saveToDownloads included, ends
                // in the same toast.
                ui.post(() -> toast("Could not download this file. "
                    + "Try More, then Open in Chrome."));
            } finally { if (c != null) c.disconnect(); }
        }).start();
    }

    // A blob or data download sent by dl.js as JSON with a data URL.
    void saveBlob(String json) {
        // The JSON carries data, an optional name and mime, or an error field that is shown as a
        // file too big to save.
        if (Build.VERSION.SDK_INT < 29) {
            ui.post(() -> toast("To save this file on this Android version, "
                + "use More, then Open in Chrome."));
            return;
        }
        new Thread(() -> {
            try {
                JSONObject o = new JSONObject(json);
                if (o.has("error")) {
                    ui.post(() -> toast("This file is too big to save here. "
                        + "Use More, then Open in Chrome."));
                    return;
                }
                String data = o.optString("data", ""), name = o.optString("name", "download");
                int comma = data.indexOf(',');
                // Anything not shaped like data:...,... is dropped without a message.
                if (!data.startsWith("data:") || comma < 0) return;
                String mime = o.optString("mime", "");
                if (mime.isEmpty()) {
                    int semi = data.indexOf(';');
                    // From data:text/plain;base64,... the type is text/plain; with no semicolon
                    // semi is -1, the substring is empty and the default below applies.
                    mime = data.substring(5, Math.max(5, semi)).trim();
                }
                if (mime.isEmpty()) mime = "application/octet-stream";
                // Decoded in memory, so the whole file is held before writing starts.
                byte[] bytes = Base64.decode(data.substring(comma + 1), Base64.DEFAULT);
                // A name without a dot gets an extension from the type, e.g. report with
                // application/pdf becomes report.pdf.
                if (!name.contains(".")) {
                    String e = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                    if (e != null) name += "." + e;
                }
                Uri uri = saveToDownloads(name, mime, new ByteArrayInputStream(bytes));
                final String fn = name, fm = mime;
                ui.post(() -> savedDialog(fn, uri, fm));
            } catch (Exception e) { ui.post(() -> toast("Could not save this file.")); }
        }).start();
    }

    // Shared between downloads and blob saving. Files over 500 MB are refused
    // and the partial entry is deleted.
    Uri saveToDownloads(String name, String mime, InputStream in) throws Exception {
        // Path separators, reserved punctuation and control characters become underscores.
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        // Keeps the last 120 characters so the extension survives the cut.
        if (name.length() > 120) name = name.substring(name.length() - 120);
        // An empty name becomes download, and one like .pdf becomes download.pdf.
        if (name.isEmpty() || name.startsWith(".")) name = "download" + name;
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.DISPLAY_NAME, name);
        if (mime != null && !mime.isEmpty()) v.put(MediaStore.Downloads.MIME_TYPE, mime);
        v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        // IS_PENDING 1 keeps the entry hidden from other apps until the write ends and it is set
        // back to 0.
        v.put(MediaStore.Downloads.IS_PENDING, 1);
        ContentResolver r = getContentResolver();
        Uri uri = r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        if (uri == null) throw new Exception("no space");
        // 500 << 20 is 524,288,000 bytes; the check follows each write of up to 64 KiB, and the
        // entry is deleted by the catch when it trips.
        final int MAX = 500 << 20;
        try (OutputStream out = r.openOutputStream(uri)) {
            byte[] buf = new byte[64 << 10];
            long total = 0;
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if ((total += n) > MAX) throw new Exception("too big");
            }
        } catch (Exception e) { r.delete(uri, null, null); throw e; }
        v.clear();
        v.put(MediaStore.Downloads.IS_PENDING, 0);
        r.update(uri, v, null, null);
        return uri;
    }

    void savedDialog(String name, Uri uri, String mime) {
        if (isFinishing() || isDestroyed()) return;   // show() would throw otherwise
        new AlertDialog.Builder(this).setTitle("Saved to Downloads").setMessage(name)
            .setPositiveButton("Open", (d, w) -> {
                // The read grant lets the receiving app open the MediaStore entry.
                Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                try { startActivity(i); }
                catch (ActivityNotFoundException e) {
                    toast("No app on this phone can open this file.");
                }
            })
            .setNeutralButton("Share", (d, w) -> {
                Intent i = new Intent(Intent.ACTION_SEND).setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try { startActivity(Intent.createChooser(i, "Share " + name)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)); }
                catch (ActivityNotFoundException ignored) { }
            })
            .setNegativeButton("Done", null).show();
    }

    // The cookie store of the view's own profile, or the shared one.
    CookieManager cookieManagerFor(WebView w) {
        // download() uses this so its fetch carries the same sign-in cookies as the page.
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE))
                return WebViewCompat.getProfile(w).getCookieManager();
        } catch (Exception ignored) { }
        return CookieManager.getInstance();
    }

    /**
     * Clearing the address bar's focus also lets AppClient update the bar again, as it skips while
     * the bar has focus.
     */
    void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View f = getCurrentFocus();
        if (im != null && f != null) im.hideSoftInputFromWindow(f.getWindowToken(), 0);
        addr.clearFocus();
    }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    // Reads a bundled asset as UTF-8; empty when it is missing.
    String readAsset(String name) {
        // available() sizes the buffer, and the loop reads until it is full or the stream ends,
        // keeping only the bytes that arrived.
        try (InputStream in = getAssets().open(name)) {
            int len = in.available();
            byte[] buf = new byte[len];
            int read = 0, n;
            while (read < len && (n = in.read(buf, read, len - read)) >= 0) read += n;
            return new String(buf, 0, read, StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }

    // At most once every 20 hours, off the main thread.
    void checkForUpdate() {
        // The last check time is kept under updateCheckedAt in the bw preferences.
        final SharedPreferences sp = getSharedPreferences("bw", MODE_PRIVATE);
        // 20 * 3600 * 1000L is 72,000,000 ms, computed as a long; with no stored time the
        // difference is large and the check runs.
        if (System.currentTimeMillis() - sp.getLong("updateCheckedAt", 0) < 20 * 3600 * 1000L) return;
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection)
                    new URL(UPDATE_URL + "?t=" + System.currentTimeMillis()).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                // A non-200 answer returns before the time is recorded, so the next launch tries
                // again.
                if (c.getResponseCode() != 200) return;
                String s;
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] b = new byte[8192]; int n;
                    while ((n = in.read(b)) > 0) out.write(b, 0, n);
                    s = out.toString("UTF-8");
                }
                JSONObject o = new JSONObject(s);
                int code = o.optInt("versionCode", 0);
                String url = o.optString("url", "");
                // Recorded even when nothing is newer.
                sp.edit().putLong("updateCheckedAt", System.currentTimeMillis()).apply();
                if (code <= BuildConfig.VERSION_CODE || !url.startsWith("https://downloads.example/")) return;
                String name = o.optString("versionName", ""), notes = o.optString("notes", "");
                ui.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    new AlertDialog.Builder(this)
                        .setTitle("Update available" + (name.isEmpty() ? "" : " (" + name + ")"))
                        .setMessage((notes.isEmpty() ? "" : notes + "\n\n")
                            + "Download the new version and tap Install. Your apps and sign-ins stay.")
                        .setPositiveButton("Update", (d, w) -> openOutside(url))
                        .setNegativeButton("Later", null).show();
                });
            } catch (Exception ignored) { }
        }).start();
    }

    @Override protected void onDestroy() {
        // Destroys each tab's main view under the lock and empties the map, then the home.
        synchronized (tabs) {
            for (Tab t : tabs.values()) { t.web.destroy(); }
            tabs.clear();
        }
        home.destroy();
        super.onDestroy();
    }

    /**
     * Does nothing; every log call in this class has no effect.
     */
    static void log(String s) {}

    // ---- bridges --------------------------------------------------------------

    // The home page's bridge. Commands only run while the home shows a home URL.
    class HomeBridge {
        /**
         * Bridge methods run on a WebView background thread, so the work is posted to the main
         * thread, where home.getUrl() can be read and the check made against the page actually
         * shown.
         */
        @JavascriptInterface public void open(String json) {
            ui.post(() -> {
                if (!isHomeUrl(home.getUrl())) return;
                log("open " + json);
                try {
                    JSONObject o = new JSONObject(json);
                    // Missing fields fall back to defaults: name App, empty label and kind, and an
                    // empty id or url that openService rejects.
                    openService(o.optString("id"), o.optString("name", "App"),
                        o.optString("label", ""), o.optString("url"),
                        o.optString("kind", ""), o.optBoolean("waBusiness", false));
                } catch (Exception e) { toast("Could not open this app."); }
            });
        }

        @JavascriptInterface public void whatsapp() {
            ui.post(() -> { if (isHomeUrl(home.getUrl())) showWa("waiting", null); });
        }

        // The id of every app currently open, so the home can mark its tiles.
        @JavascriptInterface public String openIds() {
            // Called from the bridge thread, hence the lock; ids come joined by commas in least to
            // most recently used order, e.g. mail,bravetra-browser.
            StringBuilder sb = new StringBuilder();
            synchronized (tabs) { for (String id : tabs.keySet()) {
                if (sb.length() > 0) sb.append(',');
                sb.append(id);
            } }
            return sb.toString();
        }

        /**
         * Matches the version in the user agent suffix set by setupCommon.
         */
        @JavascriptInterface public String version() { return BuildConfig.VERSION_NAME; }
    }

    /**
     * Inbox commands. Each write loads the whole document from WaStore, edits it and saves it
     * back, then asks WaAlarms to reschedule so alarms follow the change; errors are swallowed.
     */
    class WaBridge {
        void post(Runnable r) { ui.post(r); }

        /**
         * The chat under key k, or null when the document has no chats or no such key.
         */
        JSONObject chat(JSONObject doc, String k) {
            JSONObject chats = doc.optJSONObject("chats");
            return chats == null ? null : chats.optJSONObject(k);
        }

        /**
         * Builds the inbox snapshot: chats newest first, each carrying its own key, plus clients,
         * settings, schedules and quick replies. A missing section makes the whole call answer {}.
         */
        @JavascriptInterface public String state() {
            try {
                JSONObject doc = WaStore.load(MainActivity.this);
                JSONArray out = new JSONArray();
                JSONObject chats = doc.getJSONObject("chats");
                ArrayList<JSONObject> sorted = new ArrayList<>();
                for (Iterator<String> it = chats.keys(); it.hasNext();) {
                    String k = it.next();
                    JSONObject c = chats.getJSONObject(k);
                    c.put("key", k);
                    sorted.add(c);
                }
                // Descending by lastAt, so a chat at 2000 comes before one at 1000; a missing
                // lastAt counts as 0.
                Collections.sort(sorted, (a, b) -> Long.compare(b.optLong("lastAt"), a.optLong("lastAt")));
                for (JSONObject c : sorted) out.put(c);
                JSONObject r = new JSONObject();
                r.put("chats", out).put("clients", doc.getJSONObject("clients"))
                    .put("settings", doc.getJSONObject("settings"))
                    .put("schedules", doc.getJSONArray("schedules"));
                r.put("reading", false);
                r.put("access", notificationAccess());
                // Before API 33 notifications need no runtime permission, so notify is true there.
                r.put("notify", Build.VERSION.SDK_INT < 33 || checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED);
                // Unparseable quickReplies text throws here, and the whole answer becomes {}.
                r.put("quickReplies", new JSONArray(quickReplies));
                return r.toString();
            } catch (Exception e) { return "{}"; }
        }

        /**
         * True only while WaListener still holds a reply action for this chat key.
         */
        @JavascriptInterface public boolean canReply(String k) {
            return WaListener.replyActions.containsKey(k);
        }

        // Replies through the notification when possible, else opens WhatsApp.
        @JavascriptInterface public String reply(String k, String text) {
            // Empty, blank or over 4000-character text is refused with an empty answer before
            // anything changes.
            if (text == null || text.trim().isEmpty() || text.length() > 4000) return "";
            // The chat is marked done first, so its reminder stops whichever way the text goes
            // out.
            mark(k, "done");
            // sent when the notification reply took the text; otherwise WhatsApp is launched with
            // it, using empty package and phone for an unknown chat, and the answer is opened.
            if (WaAlarms.replyThroughWhatsApp(MainActivity.this, k, text)) return "sent";
            JSONObject c = chat(WaStore.load(MainActivity.this), k);
            post(() -> {
                try { startActivity(WaAlarms.whatsappIntent(MainActivity.this,
                    c == null ? "" : c.optString("pkg"),
                    c == null ? "" : c.optString("phone"), text)); }
                catch (Exception e) { toast("Could not open WhatsApp."); }
            });
            return "opened";
        }

        /**
         * Marks the chat done and opens WhatsApp on its stored package and number without text.
         */
        @JavascriptInterface public void open(String k) {
            JSONObject c = chat(WaStore.load(MainActivity.this), k);
            mark(k, "done");
            post(() -> { try { startActivity(WaAlarms.whatsappIntent(MainActivity.this,
                c == null ? "" : c.optString("pkg"),
                c == null ? "" : c.optString("phone"), null)); }
                catch (Exception e) { toast("Could not open WhatsApp."); } });
        }

        @JavascriptInterface public void done(String k) { mark(k, "done"); }

        // Postpone: the next reminder fires an hour from now.
        @JavascriptInterface public void later(String k) {
            // At 10:00, nextAt becomes 11:00 (3,600,000 ms on) and the reminder count restarts at
            // 0; an unknown key saves nothing but still reschedules.
            try {
                JSONObject doc = WaStore.load(MainActivity.this);
                JSONObject c = chat(doc, k);
                if (c != null) {
                    c.put("nextAt", System.currentTimeMillis() + 3600_000L).put("reminders", 0);
                    WaStore.save(MainActivity.this, doc);
                }
            } catch (Exception ignored) { }
            WaAlarms.reschedule(MainActivity.this);
        }

        /**
         * Sets the chat's state and clears nextAt to 0; its notification is cancelled and alarms
         * rescheduled even when the chat is not found.
         */
        void mark(String k, String state) {
            try {
                JSONObject doc = WaStore.load(MainActivity.this);
                JSONObject c = chat(doc, k);
                if (c != null) { c.put("state", state).put("nextAt", 0);
                    WaStore.save(MainActivity.this, doc); }
            } catch (Exception ignored) { }
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .cancel(WaAlarms.notifId(k));
            WaAlarms.reschedule(MainActivity.this);
        }

        /**
         * star true stores or renames the contact id under clients with its name, an empty string
         * when null; false removes it.
         */
        @JavascriptInterface public void client(String id, String name, boolean star) {
            try {
                JSONObject doc = WaStore.load(MainActivity.this);
                if (star) doc.getJSONObject("clients").put(id, name == null ? "" : name);
                else doc.getJSONObject("clients").remove(id);
                WaStore.save(MainActivity.this, doc);
            } catch (Exception ignored) { }
            WaAlarms.reschedule(MainActivity.this);
        }

        /**
         * Only known keys with values in range are stored: on and clientsOnly as booleans,
         * delayMin 5 to 720, summaryHour -1 to 23. A number out of range is ignored; a non-number
         * throws and nothing is saved.
         */
        @JavascriptInterface public void setting(String k, String v) {
            try {
                JSONObject doc = WaStore.load(MainActivity.this);
                JSONObject s = doc.getJSONObject("settings");
                if (k.equals("on") || k.equals("clientsOnly")) s.put(k, Boolean.parseBoolean(v));
                else if (k.equals("delayMin")) { int n = Integer.parseInt(v);
                    if (n >= 5 && n <= 720) s.put(k, n); }
                else if (k.equals("summaryHour")) { int n = Integer.parseInt(v);
                    if (n >= -1 && n <= 23) s.put(k, n); }
                WaStore.save(MainActivity.this, doc);
            } catch (Exception ignored) { }
            WaAlarms.reschedule(MainActivity.this);
        }

        // Stores a message to be sent later, optionally repeating.
        @JavascriptInterface public void schedule(String json) {
            try {
                JSONObject in = new JSONObject(json), sc = new JSONObject();
                String text = in.optString("text").trim();
                long at = in.optLong("at");
                // Non-digits are stripped, e.g. +1-2-3 gives 123.
                String phone = in.optString("phone").replaceAll("\\D", "");
                // A time not in the future, or trimmed text outside 1 to 4000 characters, drops
                // the request.
                if (text.isEmpty() || text.length() > 4000 || at <= System.currentTimeMillis()) return;
                String rep = in.optString("repeat", "none");
                // Any other repeat value falls back to none.
                if (!rep.matches("none|daily|weekly|monthly")) rep = "none";
                String pkg = in.optString("pkg");
                // A package WaListener.isWa does not accept is stored as empty.
                if (!WaListener.isWa(pkg)) pkg = "";
                // The id is s followed by the current time in base 36; a blank name falls back to
                // the cleaned phone digits.
                sc.put("id", "s" + Long.toString(System.currentTimeMillis(), 36))
                    .put("key", in.optString("key"))
                    .put("name", in.optString("name").trim().isEmpty() ? phone : in.optString("name").trim())
                    .put("phone", phone).put("pkg", pkg)
                    .put("text", text).put("at", at).put("repeat", rep).put("sent", false);
                JSONObject doc = WaStore.load(MainActivity.this);
                doc.getJSONArray("schedules").put(sc);
                WaStore.save(MainActivity.this, doc);
            } catch (Exception ignored) { }
            WaAlarms.reschedule(MainActivity.this);
        }

        @JavascriptInterface public void unschedule(String id) {
            try {
                JSONObject doc = WaStore.load(MainActivity.this);
                // Rebuilds the list without entries whose id matches, so every entry with that id
                // goes.
                JSONArray a = doc.getJSONArray("schedules"), kept = new JSONArray();
                for (int i = 0; i < a.length(); i++)
                    if (!id.equals(a.getJSONObject(i).optString("id"))) kept.put(a.getJSONObject(i));
                doc.put("schedules", kept);
                WaStore.save(MainActivity.this, doc);
            } catch (Exception ignored) { }
            WaAlarms.reschedule(MainActivity.this);
        }

        /**
         * Opens WhatsApp with each matching schedule's text; the entry is not marked sent and
         * stays scheduled.
         */
        @JavascriptInterface public void sendNow(String id) {
            try {
                JSONArray a = WaStore.load(MainActivity.this).getJSONArray("schedules");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject s = a.getJSONObject(i);
                    if (!id.equals(s.optString("id"))) continue;
                    post(() -> { try { startActivity(WaAlarms.whatsappIntent(MainActivity.this,
                        s.optString("pkg"), s.optString("phone"), s.optString("text"))); }
                        catch (Exception e) { toast("Could not open WhatsApp."); } });
                }
            } catch (Exception ignored) { }
        }

        // Clears all stored inbox data and pending reply actions.
        @JavascriptInterface public void wipe() {
            getSharedPreferences("wa", MODE_PRIVATE).edit().clear().apply();
            WaListener.replyActions.clear();
            // Rescheduling after the clear rebuilds alarms from whatever data remains.
            WaAlarms.reschedule(MainActivity.this);
        }

        /**
         * If the listener settings screen cannot open, a toast gives the path to it by hand.
         */
        @JavascriptInterface public void openAccess() {
            post(() -> { try { startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")); }
                catch (Exception e) { toast("Open Settings, then Notifications, then Device and app notifications."); } });
        }

        @JavascriptInterface public void openAppInfo() {
            post(() -> { try { startActivity(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()))); }
                catch (Exception ignored) { } });
        }

        @JavascriptInterface public void askNotify() {
            // Below API 33 there is no notification permission to request.
            post(() -> { if (Build.VERSION.SDK_INT >= 33)
                requestPermissions(new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, 42); });
        }

        /**
         * Hides the inbox on the main thread; the page stays loaded for the next showWa.
         */
        @JavascriptInterface public void close() { post(MainActivity.this::hideWa); }
    }
}
