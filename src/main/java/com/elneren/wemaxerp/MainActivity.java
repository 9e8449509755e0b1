/*
 * Shows the ERP site in a WebView and connects it to Android downloads, file uploads, permissions
 * and the back button. onCreate sets up the WebView. It then loads either the URL saved in
 * "app_config" when the user last exited, or, on first launch, a URL built from the
 * fastest-answering host found on a background thread. File inputs on the page go through
 * openFileChooser. Its pending callback field is answered once in onActivityResult and then
 * cleared. Toast and dialog text is chosen through ConstRes using the page's "defaultLang" cookie.
 */
package com.elneren.wemaxerp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MainActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Set by the single-Uri openFileChooser overloads; when both callback fields are set,
     * onActivityResult answers mFilePathCallback first.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * A MediaStore entry created before the chooser opens when a camera app exists; it is returned
     * when the picker gives back no data string.
     */
    private Uri cameraImageUri;
    private final static int REQUEST_CODE_FILE_PICKER=1;
    private final static int REQUEST_CODE_CAMERA=2;
    /**
     * The hosts probed on first launch; their order decides ties between equal ping times.
     */
    private final String[] hosts=new String[]{"www.erphost.example","af.erphost.example","cn.erphost.example","us.erphost.example"};
    /**
     * Holds the id of the most recently enqueued download only.
     */
    private long downloadId=-1;

    /**
     * Reads the cookies for the page currently shown, so it returns null before any page has a URL
     * or when no name matches. Splitting with a limit of 2 keeps any '=' inside the value, so
     * "a=b=c" gives "b=c". Names are compared case-sensitively after trimming.
     */
    private String getCookie(String cookieName){
        CookieManager cookieManager = CookieManager.getInstance();
        String url=webView.getUrl();
        String cookies = url == null ? null : cookieManager.getCookie(url);
        if (cookies == null) return null;
        // Cookie 格式: "name1=value1; name2=value2; ..."
        String[] cookiePairs = cookies.split(";");
        for (String pair : cookiePairs) {
            String[] keyValue = pair.trim().split("=", 2);
            if (keyValue.length == 2 && cookieName.equals(keyValue[0])) {
                return keyValue[1]; // 返回 cookie 值
            }
        }
        return null;
    }

    /**
     * getQueryParameter has already decoded the value once, and URLDecoder decodes it a second
     * time, turning '+' into a space. For example, "forced_name=a%252Fb" becomes "a%2Fb", then
     * "a/b", and lastNameSegment returns "b".
     */
    private static String getForcedFileName(Uri url) {
        if (url == null) return null;
        String forcedName = url.getQueryParameter("forced_name");
        if (forcedName == null || forcedName.trim().isEmpty()) {
            return null;
        }
        try {
            forcedName = URLDecoder.decode(forcedName, "UTF-8");
            if (forcedName == null || forcedName.trim().isEmpty()) {
                return null;
            }
            return lastNameSegment(forcedName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // A malformed escape such as a lone '%' lands here, and the once-decoded value is used
            // instead.
            return lastNameSegment(forcedName); //just return the original string on error
        }
        // Reached only if UTF-8 were unsupported, and every Java platform must support UTF-8.
        return null;
    }

    /**
     * Keeps the text after the last '/' or '\\', so "a\\b/c.txt" gives "c.txt". It returns null
     * for "dir/", "." or "..", which makes the caller fall back to another name. The returned
     * segment keeps its surrounding spaces; trimming is used only for the check.
     */
    private static String lastNameSegment(String name) {
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String segment = name.substring(cut + 1);
        String trimmed = segment.trim();
        if (trimmed.isEmpty() || trimmed.equals(".") || trimmed.equals("..")) {
            return null;
        }
        return segment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViewById only finds the views after the layout has been set.
        setContentView(R.layout.activity_main);

        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // Custom User-Agent identifying the app
        webSettings.setUserAgentString("compatible; WeMax ERP android app;");

        // 仅在可调试版本中启用 Chrome 调试
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // These callbacks only show and hide the bar; WebChromeClient below sets its progress
        // value.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

        // The file name is chosen in this order: the forced_name query parameter, then URLUtil's
        // guess from the header and MIME type, then a name built from a timestamp.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            String lang=getCookie("defaultLang");
            String forcedFileName = getForcedFileName(Uri.parse(url));
            if(forcedFileName==null || forcedFileName.trim().isEmpty()) {
                forcedFileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                if(forcedFileName==null || forcedFileName.trim().isEmpty()) {
                    forcedFileName = "Download_" + System.currentTimeMillis();
                }
            }

            // 创建DownloadManager.Request对象
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            request.setTitle("WeMaxERP - "+forcedFileName);
            // The language comes from the page cookie; with no cookie, getText uses simplified
            // Chinese.
            request.setDescription(ConstRes.getText(lang, ConstRes.DOWNLOADING)+"...");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves into the public Downloads directory under the chosen name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, forcedFileName);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            // 获取DownloadManager服务
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

            // 开始下载
            downloadId = downloadManager.enqueue(request);
            Toast.makeText(this, ConstRes.getText(lang, ConstRes.DOWNLOADING)+" "+forcedFileName, Toast.LENGTH_SHORT).show();

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true tells the WebView the app now owns the callback and must call
                // onReceiveValue later. The callback is stored before the chooser opens so that
                // onActivityResult or a permission denial can answer it.
                mFilePathCallback = filePathCallback;
                MainActivity.this.openFileChooser();
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                MainActivity.this.openFileChooser();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                MainActivity.this.openFileChooser();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                MainActivity.this.openFileChooser();
            }
        });

        // "app_config" holds lastURL, which onBackPressed writes when the user confirms exit.
        SharedPreferences s=getSharedPreferences("app_config", MODE_PRIVATE);
        String lastURL=s.getString("lastURL","");
        if(lastURL.isEmpty()) {
            // the pings are network work, which Android refuses on the main thread
            new Thread(() -> {
                // The host is empty when no host answered, and the next line falls back to a fixed
                // host.
                String host = FastestPingTest.findFastestHost(hosts).host;
                if (host.isEmpty()) host = "cn.erphost.example";
                // Only this host is reached on an explicit port.
                if (host.equals("cn.erphost.example")) host += ":1433";
                String fastestURL = "https://" + host + "/ac";
                // loadUrl has to run on the UI thread, so the result is posted back to it.
                runOnUiThread(() -> webView.loadUrl(fastestURL));
            }).start();
        } else {
            webView.loadUrl(lastURL);
        }
    }

  /**
   * Needs both storage-read and camera permission. Without them it requests permission under the
   * same request code, and onRequestPermissionsResult reopens the chooser once both are granted.
   * When a camera app resolves, the camera is offered as an extra entry in a chooser. In that case
   * the MediaStore entry is inserted before the user picks anything. Both paths return under
   * REQUEST_CODE_FILE_PICKER.
   */
  private void openFileChooser() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");

            // 添加相機選項
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                // the camera saves the photo here and returns no data of its own
                cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                Intent chooserIntent = Intent.createChooser(i, "选择文件");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
                startActivityForResult(chooserIntent, REQUEST_CODE_FILE_PICKER);
            } else {
                startActivityForResult(i, REQUEST_CODE_FILE_PICKER);
            }
        } else {
            // The order matters: onRequestPermissionsResult reads indices 0 and 1 as storage and
            // camera.
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_FILE_PICKER);
        }
   }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FILE_PICKER) {
            if (mFilePathCallback != null) {
                Uri[] results = null;
                if (resultCode == RESULT_OK) {
                    // A camera capture with EXTRA_OUTPUT can come back with a null Intent, which
                    // is why data is checked first.
                    String dataString = data == null ? null : data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    } else if (cameraImageUri != null) {
                        results = new Uri[]{cameraImageUri};
                    }
                }
                mFilePathCallback.onReceiveValue(results);
                mFilePathCallback = null;
            } else if (mUploadMessage != null) {
                Uri result = null;
                if (resultCode == RESULT_OK) {
                    // The single-Uri path uses the same priority, but reads getData instead of the
                    // data string.
                    result = data != null && data.getData() != null ? data.getData() : cameraImageUri;
                }
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_FILE_PICKER) {
            // storage and camera, as openFileChooser checks them
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                openFileChooser();
            } else {
                // answer the page as a cancelled pick does, so that its file inputs work again
                onActivityResult(REQUEST_CODE_FILE_PICKER, RESULT_CANCELED, null);
                // The toast's language comes from the page cookie, as in the other messages.
                String selLang=getCookie("defaultLang");
                Toast.makeText(this,  ConstRes.getText(selLang, ConstRes.NEED_CAMERA_AND_STORAGE_PERMISSION), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A missing URL, a URL ending in "/", or the login page counts as a top-level page and
        // asks before exiting. Anywhere else, the press is passed to the page's
        // window.onAppBackPress, so going back within the page is left to the page's script.
        String url = webView.getUrl();
        if (url == null || url.endsWith("/") || url.contains("login.html")) {
            String selLang=getCookie("defaultLang");
            new AlertDialog.Builder(this)
                    .setMessage(ConstRes.getText(selLang, ConstRes.ASK_EXIT))
                    .setPositiveButton(ConstRes.getText(selLang,ConstRes.EXIT), (dialog, which) -> {
                        String currentUrl = webView.getUrl();
                        // Only URLs under these paths are saved, so the next launch opens there
                        // directly instead of pinging the hosts.
                        if (currentUrl != null && (currentUrl.contains("/ac/") || currentUrl.contains("/srvc/") || currentUrl.contains("/signin/"))){
                            SharedPreferences.Editor editor = getSharedPreferences("app_config", MODE_PRIVATE).edit();
                            editor.putString("lastURL", currentUrl).apply();
                        }
                        // finish() runs whether or not a URL was saved.
                        finish();
                    })
                    .setNegativeButton(ConstRes.getText(selLang,ConstRes.CANCEL), null)
                    .show();
        } else {
            webView.evaluateJavascript("window.onAppBackPress();", null);
        }
    }
}
