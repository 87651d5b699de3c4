package com.sylelor;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class GSWebViewLayout extends RelativeLayout {

    //-----------------------------------------------------------------------------------------------------
    /// 1. properties
    private Context mContext = null;
    /**
     * Null until recreateWebView runs, so every instance method except onResume and onPause needs
     * showWebView to have run first.
     */
    private GSWebView mWebView = null;
    /**
     * Last visibility requested through webViewSetVisibility; the posted runnable reads it at run
     * time rather than capturing it.
     */
    private static boolean isWebViewVisible = false;

    /**
     * Pending single-Uri callback from the older file chooser signatures, answered at most once
     * and then cleared.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending Uri[] callback from onShowFileChooser; uploadImageToWebViewCallbackBasic answers
     * this one in preference to uploadMessage.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;

    /**
     * Set by each constructor call, so it refers to the last layout created and stays null until
     * one exists.
     */
    private static GSWebViewLayout sharedInstance;
    
    //-----------------------------------------------------------------------------------------------------
    /// 2. constructors
    public GSWebViewLayout(Context context){
        super(context);
        this.mContext = context;
        sharedInstance = this;
    }

    //-----------------------------------------------------------------------------------------------------
    /// 3. public methods
    public void onResume() {
        try {
            // Called reflectively and inside a catch-all, so any failure is silently ignored,
            // including a web view that has not been created yet.
            Class.forName("android.webkit.WebView")
                    .getMethod("onResume", (Class[]) null)
                    .invoke(mWebView, (Object[]) null);

        } catch(Exception ignored) {
        }
    }

    public void onPause() {
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(mWebView, (Object[]) null);

        } catch(Exception ignored) {
        }
    }

    public void setWebViewMargins(float left, float top, float right, float bottom){
        // The cast works because recreateWebView adds the web view with RelativeLayout params.
        LayoutParams params = (LayoutParams) mWebView.getLayoutParams();
        // Fractions are dropped by the int cast, e.g. a left margin of 10.9 becomes 10 pixels.
        params.setMargins((int)left, (int)top, (int)right, (int)bottom);
        mWebView.setLayoutParams(params);
    }

    public void webViewLoadURL(String url){
        // An empty URL leaves the current page untouched; a null URL throws here.
        if(url.length() == 0) return;
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.clearView();
        mWebView.setSwallowKey(true);
        mWebView.loadUrl(url);
    }

    private void recreateWebView(){
        // The old web view is detached and destroyed before a replacement is made, so only one web
        // view is ever a child of this layout.
        if(mWebView != null){
            this.removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }

        mWebView = new GSWebView(mContext);
        // With a listener set, the back key on the page goes to the game's GL view.
        mWebView.setWebViewListener(new GSWebView.IGSWebViewListener() {
            @Override public void sendString(String value) {}
            @Override public void onKeyDownSwallowKeyNO() {}
        });
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // No cache, so each load fetches the page again.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.setWebViewClient(new GodGameUnityWebViewClient());
        mWebView.setWebChromeClient(new GodGameUnityWebChromeClient());
        // Page script reaches GSWebViewJSInterface under the global name godgame, e.g.
        // godgame.runOnAndroidJavaScript('{"cmd":"uploadImg"}').
        mWebView.addJavascriptInterface(new GSWebViewJSInterface(), "godgame");
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // A transparent background lets the views beneath show through wherever the page paints
        // nothing.
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(mWebView, params);
    }

    public void setIsVisible(boolean isVisible){
        // GONE rather than INVISIBLE, so the hidden layout takes no space.
        this.setVisibility(isVisible ? VISIBLE : GONE);
        checkCustomerKeyboard(isVisible);
        if(!isVisible){
            // Focus goes back to the game's GL surface once the page is hidden.
            GSGameInstance.getSharedInstance().getGLSurfaceView().requestFocus();
        }
    }
    
    /**
     * Showing installs a listener that re-requests focus on each touch down or up; hiding removes
     * it.
     */
    public void checkCustomerKeyboard(boolean isVisible){
        if(!isVisible){
            mWebView.setOnTouchListener(null);
            return;
        }
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if(!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                // Returning false leaves the touch for the web view to handle normally after focus
                // is taken.
                return false;
            }
        });
    }
    
    public void uploadImageToWebViewCallbackJS(final String param){
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // loadUrl must run on the UI thread, hence the post; param becomes the single
                // string argument to the page's global uploadImage function.
                mWebView.loadUrl("javascript:uploadImage('" + param + "')");
            }
        });
    }

    /**
     * Only one pending callback is served, the Uri[] one first. Each is cleared after answering,
     * so a callback receives one value. A null Intent (a cancel) answers with null on both paths.
     */
    public void uploadImageToWebViewCallbackBasic(int requestCode, int resultCode, Intent data){
        try {
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);

            } else if (uploadMessage != null) {
                Uri result = data == null ? null : data.getData();
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }catch(Exception ex){
            // If onReceiveValue throws, the stack trace is printed and that callback is not
            // cleared.
            ex.printStackTrace();
        }
    }

    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        Uri[] results = null;
        if (intent != null) {
            String dataString = intent.getDataString();
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                // With clip data there is one Uri per item, e.g. three picked images give a
                // three-element array.
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            }

            if(dataString != null) {
                // A data string replaces any clip-data list with a single Uri, so a result
                // carrying both yields one element.
                results = new Uri[]{Uri.parse(dataString)};
            }
        }

        // A null intent reaches here with results still null, answering the page with null.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    //-----------------------------------------------------------------------------------------------------
    /// 4. getter , setter
    public static GSWebViewLayout getSharedInstance(){
        return sharedInstance;
    }

    //-----------------------------------------------------------------------------------------------------
    /// 5. class implementation
    private class GodGameUnityWebViewClient extends WebViewClient{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // Matches anywhere in the URL, not only as a prefix; any URL without it loads as
            // usual.
            if(url.indexOf("sylelor://") < 0){
                return super.shouldOverrideUrlLoading(view, url);
            }

            GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // The event reaches script as
                    // GS.dispatchCustomEvent('NotifyGSWebViewLayoutLobbyBannerExecuted', '<url>')
                    // with the URL escaped.
                    dispatchCustomEvent("NotifyGSWebViewLayoutLobbyBannerExecuted", url);
                }
            });
            // Returning true stops the web view from navigating to the scheme URL.
            return true;
        }
    }

    private class GodGameUnityWebChromeClient extends WebChromeClient {

        // Not part of the public API; called by older WebView implementations
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            // A new request overwrites any callback still pending, and the overwritten one is
            // never answered.
            uploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            GSGameInstance.getSharedInstance().getActivity().startActivityForResult(i, GSPickers.ACTIVITY_IMAGE_TO_WEB_BASIC);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            uploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            GSGameInstance.getSharedInstance().getActivity().startActivityForResult(i, GSPickers.ACTIVITY_IMAGE_TO_WEB_BASIC);
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            uploadMessage = uploadMsg;
            Intent i  = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            GSGameInstance.getSharedInstance().getActivity().startActivityForResult(i, GSPickers.ACTIVITY_IMAGE_TO_WEB_BASIC);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams){
            // Returning true claims the request; the answer arrives only through
            // uploadImageToWebViewCallbackBasic, and the chooser params are ignored, so the picker
            // is always limited to images.
            uploadMessageAboveL = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            GSGameInstance.getSharedInstance().getActivity().startActivityForResult(intent, GSPickers.ACTIVITY_IMAGE_TO_WEB_BASIC);

            return true;
        }
    }

    /**
     * Static, so it holds no reference to the layout; methods marked JavascriptInterface run on
     * the WebView's script bridge thread, not the UI thread.
     */
    private static final class GSWebViewJSInterface {
        @JavascriptInterface
        public void runOnAndroidJavaScript(final String params) {
            try {
                JSONObject json = new JSONObject(params);
                // Malformed JSON or a missing "cmd" key throws JSONException, which is printed;
                // unknown commands fall through the switch and do nothing.
                String cmd = json.getString("cmd");
                switch (cmd){
                    case "uploadImg":
                        // Uses ACTIVITY_IMAGE_TO_WEB_JS, a request code separate from the file
                        // chooser's, so the two results can be told apart.
                        GSGameInstance.getSharedInstance().getActivity().startActivityForResult( new Intent( Intent.ACTION_GET_CONTENT ).setType( "image/*" ), GSPickers.ACTIVITY_IMAGE_TO_WEB_JS );
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------
    /// 6. static
    public static void showWebView(final String url, final float left, final float top
            , final float right, final float bottom){
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Recreation must come first because the following calls use the new web view; the
                // layout stays hidden until webViewSetVisibility(1).
                sharedInstance.recreateWebView();
                sharedInstance.setIsVisible(false);
                sharedInstance.setWebViewMargins(left, top, right, bottom);
                sharedInstance.webViewLoadURL(url);
            }
        });
    }

    public static void webViewSetVisibility(final int visib){
        // Only 1 shows the view; 0, 2 or any other value hides it. With two quick calls, both
        // posted runnables apply the later value.
        isWebViewVisible = visib == 1;
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(sharedInstance != null){
                    sharedInstance.setIsVisible(isWebViewVisible);
                }
            }
        });
    }
    
    public static void enableWebViewDebug(){
        // Web contents debugging requires API 19 (KitKat) or newer; on older devices the call is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
                @Override public void run() {
                    try{
                        WebView.setWebContentsDebuggingEnabled(true);
                    } catch (Exception ignored){
                    }
                }
            });
        }
    }
    
    private static void dispatchCustomEvent(final String eventName, final String eventDetail){
        GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String cmdStr = "";
                // Null or empty detail produces the one-argument form, e.g.
                // GS.dispatchCustomEvent('Name'); otherwise detail "it's" gives
                // GS.dispatchCustomEvent('Name', 'it\'s').
                if(eventDetail != null && eventDetail.length() > 0) {
                    cmdStr = String.format(Locale.ENGLISH, "GS.dispatchCustomEvent('%s', '%s');", eventName, escapeJsString(eventDetail));
                } else {
                    cmdStr = String.format(Locale.ENGLISH, "GS.dispatchCustomEvent('%s');", eventName);
                }
                Cocos2dxJavascriptJavaBridge.evalString(cmdStr);
            }
        });
    }

    // keeps the value inside a single-quoted JS string literal
    private static String escapeJsString(String s) {
        // Backslashes are doubled first so the backslashes added by the later replacements are not
        // doubled again, e.g. a'b\c becomes a\'b\\c.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
}
