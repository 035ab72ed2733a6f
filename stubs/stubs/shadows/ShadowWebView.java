/*
 * Stands in for: the WebView's page renderer (the browser engine behind android.webkit.WebView),
 * which Robolectric does not have. Under Robolectric a WebView fires no page-load or script
 * callbacks and draws nothing; this shadow, registered in robolectric.properties, does:
 * - a load (loadUrl, loadData, loadDataWithBaseURL) keeps the page's HTML (data: URLs, base64 or
 *   percent-encoded, are decoded; other URLs give an empty page) and posts onPageStarted and
 *   onPageFinished to the WebViewClient on the main looper;
 * - evaluateJavascript posts the script's value to its callback on the main looper. There is no
 *   script engine: the one expression answered is document.readyState ("complete" once a page
 *   has loaded, "loading" before); any other script gives null, as a script without a value;
 * - measuring and layout keep the size given, as the browser's view does;
 * - drawing paints the page: a white background and the page's <svg> element (from the first
 *   "<svg" to the last "</svg>"), rendered with JSVG at the view's size. A page whose SVG cannot
 *   be read cannot be drawn: onDraw throws IllegalStateException, as a failed renderer.
 * Canvas drawing gives pixels only in Robolectric's NATIVE graphics mode (@GraphicsMode).
 */
package stubs.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.ViewBox;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(WebView.class)
public class ShadowWebView extends org.robolectric.shadows.ShadowWebView {

    @RealObject
    private WebView webView;

    private String page = "";
    private boolean loaded;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        // loadUrl(String) comes here too.
        super.loadUrl(url, additionalHttpHeaders);
        load(url, url != null && url.startsWith("data:") ? decodeDataUrl(url) : "");
    }

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        load("data:" + mimeType, "base64".equals(encoding) ? decodeBase64(data) : Uri.decode(data));
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        load(baseUrl == null ? "about:blank" : baseUrl, data == null ? "" : data);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(final String script, final ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
        if (resultCallback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String value = "null";
                if ("document.readyState".equals(script.trim())) {
                    value = loaded ? "\"complete\"" : "\"loading\"";
                }
                resultCallback.onReceiveValue(value);
            }
        });
    }

    /**
     * Takes the size the parent gives, as the browser's view does for a page that is not wider
     * or taller than it.
     */
    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        webView.new PrivateAccess().setMeasuredDimension(View.getDefaultSize(0, widthMeasureSpec),
                View.getDefaultSize(0, heightMeasureSpec));
    }

    /**
     * Keeps the frame that layout gives, as the browser's view does.
     */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return webView.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        final int width = webView.getWidth();
        final int height = webView.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            if (loaded) {
                final SVGDocument document = parseSvg(page);
                if (document == null) {
                    throw new IllegalStateException("page cannot be drawn: no readable <svg> element");
                }
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                document.render(null, g, new ViewBox(0, 0, width, height));
            }
        } finally {
            g.dispose();
        }
        final int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        final Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
    }

    private void load(final String url, final String html) {
        page = html;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final WebViewClient client = getWebViewClient();
                if (client != null) {
                    client.onPageStarted(webView, url, null);
                }
                loaded = true;
                if (client != null) {
                    client.onPageFinished(webView, url);
                }
            }
        });
    }

    private static SVGDocument parseSvg(String html) {
        final int start = html.indexOf("<svg");
        final int end = html.lastIndexOf("</svg>");
        if (start < 0 || end < start) {
            return null;
        }
        final byte[] svg = html.substring(start, end + "</svg>".length()).getBytes(StandardCharsets.UTF_8);
        try {
            return new SVGLoader().load(new ByteArrayInputStream(svg), null, LoaderContext.createDefault());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String decodeDataUrl(String url) {
        final int comma = url.indexOf(',');
        if (comma < 0) {
            return "";
        }
        final String header = url.substring(0, comma);
        final String data = url.substring(comma + 1);
        return header.endsWith(";base64") ? decodeBase64(data) : Uri.decode(data);
    }

    private static String decodeBase64(String data) {
        return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
