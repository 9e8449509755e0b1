/*
 * Robolectric tests that drive MainActivity through its WebView and check the app's visible
 * behaviour. They cover the first URL loaded, how the fastest host is picked, the progress bar,
 * downloads, file uploads with their permission prompts, the back button and the localized texts.
 * Most tests call start first, which builds the activity and waits for the first page. The page
 * language comes from the defaultLang cookie that openPage sets. Preferences written to app_config
 * persist between start calls in the same test, so later activities see the lastURL an earlier one
 * saved.
 */
package com.elneren.wemaxerp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fallback server the activity loads when no lastURL has been stored.
     */
    private static final String HOME = "https://cn.erphost.example:1433/ac";

    private MainActivity activity;
    private WebView webView;

    /**
     * Same preferences file the activity reads lastURL from and saves it to, as the back-button
     * test asserts.
     */
    private static SharedPreferences appConfig() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    /**
     * A non-null lastURL is stored before the activity is built so that creating it picks the
     * value up; null keeps whatever an earlier start in the same test saved.
     */
    private void start(String lastURL) throws InterruptedException {
        if (lastURL != null) {
            // commit rather than apply writes the value synchronously, so it is in place before
            // the activity is created on the next line.
            appConfig().edit().putString("lastURL", lastURL).commit();
        }
        // setup runs the whole create, start and resume sequence, which is needed for the first
        // page load to begin.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        Start.awaitFirstPage(webView);
    }

    private void openPage(String url, String lang) {
        webView.loadUrl(url);
        // The cookie is set for the page's own URL; the language-dependent assertions rely on the
        // activity reading defaultLang from it.
        CookieManager.getInstance().setCookie(url, "defaultLang=" + lang);
    }

    private void click(int button) {
        // Targets the most recently shown dialog, so it must follow the onBackPressed call that
        // opened it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs the button's click handler before the caller asserts on
        // isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsFallbackServerOrLastURL() throws InterruptedException {
        start(null);
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("compatible; WeMax ERP android app;", webView.getSettings().getUserAgentString());

        // Starting again with a stored URL must load that URL instead of the fallback.
        start("https://us.erphost.example/ac/orders");
        assertEquals("https://us.erphost.example/ac/orders", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void fastestHostIsTheReachableOne() {
        // Names under the .invalid domain never resolve, so only localhost can answer and must
        // win.
        FastestPingTest.PingResult r = FastestPingTest.findFastestHost(new String[]{"nohost.invalid", "localhost"});
        assertEquals("localhost", r.host);
        assertTrue(r.timeMs >= 0);

        r = FastestPingTest.findFastestHost(new String[]{"nohost.invalid"});
        // With no reachable host the result is an empty host and -1.
        assertEquals("", r.host);
        assertEquals(-1, r.timeMs);
    }

    @Test
    public void progressBarFollowsThePage() throws InterruptedException {
        start(null);
        ShadowWebView page = shadowOf(webView);
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);

        page.getWebViewClient().onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        page.getWebChromeClient().onProgressChanged(webView, 42);
        assertEquals(42, progressBar.getProgress());
        page.getWebViewClient().onPageFinished(webView, HOME);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void downloadIsNamedAndQueued() throws InterruptedException {
        start(null);
        openPage(HOME, "en-us");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // The name is percent-encoded twice: it decodes to a%2Fb%2Freport.pdf and then to
        // a/b/report.pdf, and only the last segment, report.pdf, may be used as the file name.
        String url = HOME + "/file?forced_name=a%252Fb%252Freport.pdf";

        shadowOf(webView).getDownloadListener().onDownloadStart(url, "ua", null, "application/pdf", 10);
        // The newest request is at count minus one.
        ShadowDownloadManager.ShadowRequest queued = shadowOf(downloads.getRequest(downloads.getRequestCount() - 1));
        assertEquals("WeMaxERP - report.pdf", queued.getTitle().toString());
        assertEquals("Downloading...", queued.getDescription().toString());
        assertTrue(queued.getDestination().getPath().endsWith("/Download/report.pdf"));
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());

        // An empty or ".." forced name is not used; the title must fall back to the name that
        // URLUtil.guessFileName derives from the URL and MIME type.
        for (String bad : new String[]{"", ".."}) {
            url = HOME + "/file?forced_name=" + bad;
            shadowOf(webView).getDownloadListener().onDownloadStart(url, "ua", null, "application/pdf", 10);
            String guessed = URLUtil.guessFileName(url, null, "application/pdf");
            assertEquals("WeMaxERP - " + guessed, shadowOf(downloads.getRequest(downloads.getRequestCount() - 1)).getTitle().toString());
        }
    }

    @Test
    public void uploadGetsThePickedFile() throws InterruptedException {
        start(null);
        // Granting both permissions up front makes the chooser open at once instead of asking
        // first.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        List<Uri[]> picked = new ArrayList<>();
        Uri file = Uri.parse("content://media/1");

        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        // receiveResult delivers the chosen URI to the activity's result handling, which must pass
        // it to the page callback as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked.get(0));

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::add, null);
        // A cancelled chooser must still call the callback, with null, so that picked gains index
        // 1.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked.get(1));

        // with a camera the chooser offers it, and the photo it saves is the upload
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // Registering an app for ACTION_IMAGE_CAPTURE is what makes the activity add a camera
        // intent to the chooser.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::add, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The camera intent is the first entry of EXTRA_INITIAL_INTENTS, and EXTRA_OUTPUT holds
        // the URI the photo will be written to.
        Intent shot = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(photo);
        // An OK result with no data must be read as the camera photo, so the upload is that output
        // URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, picked.get(2));
    }

    @Test
    public void uploadAsksForPermissionsAndTellsARefusal() throws InterruptedException {
        start(null);
        openPage(HOME, "en-us");
        List<Uri[]> picked = new ArrayList<>();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::add, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The order of the requested permissions matters here, because the grant arrays below are
        // matched to it by index.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));

        int denied = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{denied, denied, denied});
        assertEquals("Storage and camera permissions are required to upload files.", ShadowToast.getTextOfLatestToast());
        // After a refusal the callback is called exactly once, with null, so the page is not left
        // waiting.
        assertEquals(1, picked.size());
        assertNull(picked.get(0));

        // storage granted, camera refused: told, not asked again
        start(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::add, null);
        asked = shadowOf(activity).getLastRequestedPermission();
        int[] storageOnly = {PackageManager.PERMISSION_GRANTED, denied, denied};
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, storageOnly);
        // assertSame shows that no new permission request was made after the partial grant.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertNull(picked.get(1));
    }

    @Test
    public void backAsksBeforeExitAndSavesTheLastPage() throws InterruptedException {
        // before the first page has loaded there is no URL yet
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        activity.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        start(null);
        // The th cookie must make the exit question appear in Thai.
        openPage("https://cn.erphost.example:1433/ac/", "th");
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("คุณแน่ใจว่าต้องการออกใช่ไหม?", shadowOf(dialog).getMessage().toString());
        // The negative button only closes the dialog.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Confirming exit saves the page that is showing.
        assertEquals("https://cn.erphost.example:1433/ac/", appConfig().getString("lastURL", null));

        start(null);
        openPage("https://cn.erphost.example:1433/login.html", "en-us");
        activity.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // A login page is not saved; the value from the earlier exit remains.
        assertEquals("https://cn.erphost.example:1433/ac/", appConfig().getString("lastURL", null));
    }

    @Test
    public void backInsideThePageIsThePagesOwn() throws InterruptedException {
        start(null);
        openPage(HOME + "/orders", "en-us");
        activity.onBackPressed();
        // On a page deeper than the app root, back goes to the page's own handler through
        // JavaScript and no exit dialog is shown.
        assertEquals("window.onAppBackPress();", shadowOf(webView).getLastEvaluatedJavascript());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void messagesInEachLanguage() {
        for (String lang : new String[]{"en-us", "zh-cn", "zh-tw", "vi", "th", "id"}) {
            // Each of the six languages must have a text for each of these five keys.
            for (int key : new int[]{ConstRes.CANCEL, ConstRes.EXIT, ConstRes.ASK_EXIT, ConstRes.DOWNLOADING,
                    ConstRes.NEED_CAMERA_AND_STORAGE_PERMISSION}) {
                assertNotNull(lang + " " + key, ConstRes.getText(lang, key));
            }
        }
        assertEquals("Batal", ConstRes.getText("id", ConstRes.CANCEL));
        assertEquals("需要儲存和相機權限才能上傳檔案", ConstRes.getText("zh-tw", ConstRes.NEED_CAMERA_AND_STORAGE_PERMISSION));
        // A null language still gets a text, while an unsupported code such as fr gets null.
        assertEquals("退出", ConstRes.getText(null, ConstRes.EXIT));
        assertNull(ConstRes.getText("fr", ConstRes.EXIT));
    }
}
