/*
 * Renders an SVG for the SVGRenderer base class by driving an off-screen WebView. prepareWebView
 * builds the view and its client, and the client calls onPageLoaded when a page finishes.
 * setLayout fixes the pixel size, createBitmap paints the view into a bitmap of that size, finish
 * recycles that bitmap, and cleanWebView destroys the view. loadUrl, executeJavascript and
 * setLayout rely on the view and client made in prepareWebView, so that method must run first.
 */
package canon.sdk.rendering;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SVGRendererWebView extends SVGRenderer {

    private static final int CAPTURE_WEBVIEW_VIEW_ID = 1;

    private static final String TAG = SVGRendererWebView.class.getName();

    private WebView mWebView;
    /**
     * Keeps the last bitmap from createBitmap so finish can recycle it; the caller receives this
     * same object.
     */
    private Bitmap mBitmapCache = null;

    /**
     * Both stay zero until setLayout runs, and createBitmap returns null while either is zero.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    private WebViewClientImpl mClient;

    public SVGRendererWebView(final String id, final String svgString, final float paperWidth, final float paperHeight, final float orgPaperWidth, final float orgPaperHeight, final int scaleType, final int rotateType, final SVGRendererDelegate renderDelegate) {
        super(id, svgString, paperWidth, paperHeight, orgPaperWidth, orgPaperHeight, scaleType, rotateType, renderDelegate);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void prepareWebView(Activity activity) {
        // Built from the application context, so the view holds no reference to the activity.
        mWebView = new CustomWebView(activity.getApplicationContext());
        WebSettings settings = mWebView.getSettings();

        //HTML幅に合わせたWebView幅となる
        //HTML幅に合わせたWebView高さとなる
        settings.setUseWideViewPort(false);

        //autoFit機能の無効化
        settings.setLoadWithOverviewMode(false);

        settings.setJavaScriptEnabled(true);

        // The value is a percentage, so 100 draws the page at scale one.
        mWebView.setInitialScale(100);

        //縦スクロールバーを非表示
        mWebView.setVerticalScrollBarEnabled(false);

        //横スクロールバーを非表示
        mWebView.setHorizontalScrollBarEnabled(false);

        //スクロールバーをコンテンツ上に重ねて表示
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Fixed id that getViewId reports.
        mWebView.setId(CAPTURE_WEBVIEW_VIEW_ID);

        mClient = new WebViewClientImpl(mWebView,this);
        mWebView.setWebViewClient(mClient);
    }

    @Override
    public void cleanWebView(){
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    protected View getWebView() {
        return mWebView;
    }

    @Override
    protected void loadUrl(String url){
        mWebView.loadUrl(url);
    }

    @Override
    protected void executeJavascript(String javascript){
        // The result arrives as a JSON-encoded string and goes to this same renderer, because the
        // client was constructed with this.
        mWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    SDKCustomLog.d(TAG, "evaluateJavascript onReceiveValue:" + value);
                    if(mClient.renderer != null) mClient.renderer.executeJavascriptCallBack(value);
                }
        });
    }

    @Override
    protected Bitmap createBitmap() {

        if(mWebView == null || mWidth == 0 || mHeight == 0) {
            return null;
        }

        Bitmap bitmap = null;
        try{
            // A new bitmap is allocated on each call; at 4 bytes per pixel, a 9600 x 6400 layout
            // needs 245,760,000 bytes.
            mBitmapCache = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mWebView.draw(new Canvas(mBitmapCache));
            bitmap = mBitmapCache;
        }catch (Exception e){
            SDKCustomLog.printStackTrace(e);
        }
        return bitmap;
    }

    @Override
    protected void setLayout(int width, int height) {
        mWidth = width;
        mHeight = height;
        // Lays the view out at the origin with the given size so that draw has bounds to paint
        // into; this must precede createBitmap.
        mWebView.layout(0,0,mWidth,mHeight);
    }

    @Override
    protected void finish() {
        // Recycling invalidates the bitmap returned by createBitmap, so consumers must be done
        // with it before finish runs.
        if(mBitmapCache != null && !mBitmapCache.isRecycled()){
            mBitmapCache.recycle();
            mBitmapCache = null;
        }
        super.finish();
    }

    @Override
    protected int getViewId() {
        return CAPTURE_WEBVIEW_VIEW_ID;
    }

    @SuppressLint("ViewConstructor")
    private static class CustomWebView extends WebView implements Cloneable {
        public CustomWebView(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return true;
        }
    }

    private static class WebViewClientImpl extends WebViewClient{

        final SVGRendererWebView renderer;

        public WebViewClientImpl(final WebView webView, final SVGRendererWebView renderer){
            this.renderer = renderer;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            SDKCustomLog.d(TAG, "WebViewClientImpl#onPageStarted");
        }

        /**
         * Page completion is what triggers the base renderer's onPageLoaded; onPageStarted only
         * logs.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            StopWatchLogger.getInstance().lap("finish load html for band");
            SDKCustomLog.d(TAG, "WebViewClientImpl#onPageFinished");
            if(renderer != null) {
                renderer.onPageLoaded();
            } else {
                SDKCustomLog.d(TAG, "Renderer destroyed");
            }

        }
    }
}
