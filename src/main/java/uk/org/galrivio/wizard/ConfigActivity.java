/*
 * Hosts the player's configuration page in a WebView and connects it to native code. onCreate may
 * send the user to the overlay permission screen and wires an asset loader into the WebView
 * client. It enables JavaScript, works out whether the system WebView is old, and passes that flag
 * through a CriteriaManager to a ConfigInterface that page scripts see as "Android". onStart
 * either switches to LoadingActivity when the device still needs registration, or requests
 * storage, location and media permissions and loads the config page. onDestroy shuts down the
 * ConfigInterface executor and clears its running flag.
 */
package uk.org.galrivio.wizard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;

import com.google.common.base.Strings;
import com.signage.player.R;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;

import dialogs.CriteriaManager;

import wizard.AssetWebViewClient;
import wizard.ConfigInterface;

import client.XmdsClientFactory;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * Controller for initial configuration of the player
 */
@SuppressLint("SetJavaScriptEnabled")
public class ConfigActivity extends Activity {
    /**
     * Created in onCreate and read in onDestroy, so onDestroy relies on onCreate having run to the
     * end.
     */
    public ConfigInterface configInterface;
    public WebView webView;
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogManager.getLogger("ConfigActivity").debug("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        Xibo.initialise();

        // On API 30 and later, except for two named manufacturers, the user is sent to the system
        // overlay screen when the app cannot yet draw over other apps; the activity carries on
        // without waiting for the result.
        if (!Build.MANUFACTURER.equalsIgnoreCase("Amino") && !Build.MANUFACTURER.equalsIgnoreCase("Sony") && Build.VERSION.SDK_INT >= 30) {
            if (!Settings.canDrawOverlays(this.getApplicationContext())) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
            }
        }



        // Only the "/assets/" prefix is registered.
        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        webView = findViewById(R.id.configWebView);
        // AssetWebViewClient gets the loader so that requests under /assets/ can be served from
        // the app's bundled assets.
        webView.setWebViewClient(new AssetWebViewClient(assetLoader));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // Stays false if detection throws, so any error below leaves the WebView treated as
        // current.
        boolean isLegacyWebView = false;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Context applicationContext = getApplicationContext();
                PackageInfo webViewInfo = null;
                PackageInfo currentPackage;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    currentPackage = WebView.getCurrentWebViewPackage();
                } else {
                    currentPackage = WebViewCompat.getCurrentWebViewPackage(applicationContext);
                }

                // When the platform reports no package, the code falls back to asking the update
                // service by reflection for the provider name and then looks that package up.
                if (currentPackage != null) {
                    webViewInfo = currentPackage;
                } else {
                    // Ask the WebView update service for the provider's package name
                    try {
                        // invoke(null) calls the method as a static method; any reflection failure
                        // leaves webViewInfo null and the flag false.
                        String providerPackage = (String) Class.forName("android.webkit.WebViewUpdateService")
                                .getMethod("getCurrentWebViewPackageName").invoke(null);
                        if (providerPackage != null) {
                            PackageManager packageManager = applicationContext.getPackageManager();
                            try {
                                webViewInfo = packageManager.getPackageInfo(providerPackage, 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                // Provider package not found, leave the info empty
                            }
                        }
                    } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                        // Update service not reachable, leave the info empty
                    }
                }

                if (webViewInfo != null) {
                    // Get the info
                    String packageName = webViewInfo.packageName;
                    String versionName = webViewInfo.versionName;
                    int versionCode = webViewInfo.versionCode;

                    LogManager.getLogger("ConfigActivity").debug("onCreate: WebViewInfo, WebView Provider: " + packageName);
                    LogManager.getLogger("ConfigActivity").debug("onCreate: WebViewInfo, WebView Provider Version: " + versionName + " (" + versionCode + ")");

                    // Convert version to a number
                    String[] versionParts = versionName.split("\\.");

                    // Only the major part counts: a version name of 79.0.3945.136 splits to 79,
                    // which is below 80, so the WebView is legacy; a non-numeric or null name
                    // throws and the outer catch keeps the flag false.
                    isLegacyWebView = Integer.parseInt(versionParts[0]) < 80;
                }
            } else {
                // Releases before Oreo are treated as legacy without any check.
                isLegacyWebView = true;
            }
        } catch (Exception e) {
            LogManager.getLogger("ConfigActivity").warn("onCreate: unable to detect WebView version");
        }

        // The manager gets this activity and the legacy flag before ConfigInterface receives it.
        CriteriaManager criteriaManager = new CriteriaManager();
        criteriaManager.activity = this;
        criteriaManager.legacyWebView = isLegacyWebView;
        configInterface = new ConfigInterface(this.getApplicationContext(), webView, criteriaManager);

        // Page scripts reach configInterface through the global name Android; an injected object
        // appears from the next page load, which onStart performs.
        webView.addJavascriptInterface(configInterface, "Android");
    }

    @Override
    public final void onDestroy() {
        LogManager.getLogger("ConfigInterface").debug("stop");
        // Shuts the executor down unless it is already shut down, then clears running on the
        // interface.
        ExecutorService executor = configInterface.executor;
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
        configInterface.running = false;
        super.onDestroy();
    }

    @Override
    public final void onStart() {
        LogManager.getLogger("ConfigActivity").debug("onStart");
        super.onStart();

        // If the hardware key isn't stored, change to a different page
        if (Strings.isNullOrEmpty(XmdsSettings.hardwareKey)) {
            // With no stored hardware key, either registration still has to happen, in which case
            // LoadingActivity takes over and the rest of onStart is skipped, or the client already
            // has a server key, which is stored instead.
            if (XmdsClientFactory.getInstance(getApplicationContext()).needsRegistration()) {
                Intent intent = new Intent(this, LoadingActivity.class);
                startActivity(intent);
                return;
            } else {
                XmdsSettings.storeServerKey(getApplicationContext(), XmdsClientFactory.getInstance(getApplicationContext()).getServerKey());
            }
        }

        // All three permissions must be granted; if any one is missing, all three are requested
        // together under request code 1.
        if (checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE )      == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
            LogManager.getLogger("ConfigActivity").info("All protected permissions are granted.");
        } else {
            requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, 1);
        }

        // On API 33 and later, except for one named manufacturer, image media read access is
        // requested on its own under request code 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Build.MANUFACTURER.equalsIgnoreCase("Amino") && checkSelfPermission( Manifest.permission.READ_MEDIA_IMAGES ) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.READ_MEDIA_IMAGES }, 2);
        }

        // The page loads on every start, once the permission requests have been issued but before
        // they are answered.
        webView.loadUrl("file:///android_asset/config/config.html");
        webView.requestFocus();
    }
}
