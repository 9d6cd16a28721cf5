/*
 * A WebViewClient that hands every request to a WebViewAssetLoader, so the config page can load
 * the app's assets.
 */
package wizard;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

/**
 * Serves the app's assets to the config page through the asset loader.
 */
public final class AssetWebViewClient extends WebViewClient {
    public final WebViewAssetLoader assetLoader;

    public AssetWebViewClient(WebViewAssetLoader assetLoader) {
        this.assetLoader = assetLoader;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // For URLs the loader does not handle, a null result lets the WebView load them itself.
        return assetLoader.shouldInterceptRequest(request.getUrl());
    }
}
