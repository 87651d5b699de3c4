/*
 * Builds a popup panel in code: a rounded, semi-transparent dark frame holding a blue title bar
 * with a close button at its right end and a web view filling the space below. All three
 * constructors share initialize, which creates every child view. A caller either loads a page with
 * setWebViewURL or hands the web view to a WebViewTransport with setWebViewTransport, and both
 * attach the caller's click listener to the close button. The page title drives the header text,
 * and the web view is destroyed once the popup leaves its window.
 */
package com.sylelor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GSWebViewPopupLayout extends FrameLayout {

    //-----------------------------------------------------------------------------------------------------
    /// 1. properties
    private TextView mTitleTextView = null;
    /**
     * Does nothing on tap until one of the public setters gives it a click listener.
     */
    private ImageView mCloseImageView = null;

    /**
     * Lives from construction until onDetachedFromWindow destroys it; it is not rebuilt
     * afterwards.
     */
    private GSWebView mWebView;

    //-----------------------------------------------------------------------------------------------------
    /// 2. constructors
    public GSWebViewPopupLayout(Context context){
        super(context);
        initialize(context);
    }

    public GSWebViewPopupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public GSWebViewPopupLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    //-----------------------------------------------------------------------------------------------------
    /// 3. life cycle handler
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the web view when the popup is removed from its window.
        mWebView.destroy();
    }

    //-----------------------------------------------------------------------------------------------------
    /// 4. public methods
    public void onResume() {
        mWebView.onResume();
    }

    public void onPause() {
        mWebView.onPause();
    }

    public void setWebViewTransport(final WebView.WebViewTransport webViewTransport, final View.OnClickListener onClickListener) {
        mCloseImageView.setOnClickListener(onClickListener);

        // The new-window message's target receives this web view; by the WebView API, the content
        // loads into it once the caller sends that message.
        webViewTransport.setWebView(mWebView);
    }

    public void setWebViewURL(final String url, final View.OnClickListener onClickListener) {
        // Defaults to a transparent page background.
        setWebViewURL(url, onClickListener, Color.TRANSPARENT);
    }

    public void setWebViewURL(final String url, final View.OnClickListener onClickListener, int bgColor) {
        mCloseImageView.setOnClickListener(onClickListener);

        mWebView.loadUrl(url);
        mWebView.setBackgroundColor(bgColor);
    }

    //-----------------------------------------------------------------------------------------------------
    /// 5. private methods
    private void initialize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Pixel sizes depend on screen density, e.g. at density 2.0 the corner radius is 12 px,
        // the header 60 px and the title padding 8 px; the int cast drops fractions.
        int round = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics));
        int headerHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics));
        int titlePadding = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics));

        RelativeLayout view = new RelativeLayout(context);

        // popup background
        GradientDrawable popupBGDrawable = new GradientDrawable();
        // ARGB black with alpha 0x99 (153 of 255), roughly 60 % opaque.
        popupBGDrawable.setColor(0x99000000);
        popupBGDrawable.setCornerRadius(round);

        view.setBackgroundDrawable(popupBGDrawable);
        // Padding equal to the corner radius keeps the children inside the rounded corners.
        view.setPadding(round, round, round, round);

        {
            // header
            RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
            headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            // title
            mTitleTextView = new TextView(context);
            // Right padding equal to the header height, which is the close button's width, keeps
            // the title text from running under the button.
            mTitleTextView.setPadding(titlePadding, 0, headerHeight, 0);
            mTitleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            mTitleTextView.setBackgroundColor(0xFF359AD6);
            mTitleTextView.setSingleLine(true);

            mTitleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE );
            // A marquee scrolls only while the view is selected, which onReceivedTitle sets; -1
            // repeats it without end.
            mTitleTextView.setMarqueeRepeatLimit(-1);

            mTitleTextView.setTextSize(16);
            mTitleTextView.setTextColor(Color.WHITE);

            // The id lets the web view's BELOW rule point at the title.
            mTitleTextView.setId(1);

            // close button
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(headerHeight, headerHeight);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            mCloseImageView = new ImageView(context);
            mCloseImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Square button, header-high, pinned to the top-right corner.
            mCloseImageView.setImageResource(android.R.drawable.btn_dialog);

            // view
            view.addView(mTitleTextView, RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
            // Added after the title, so it is drawn over the title's right end.
            view.addView(mCloseImageView, layoutParams);
        }

        {
            // content < webView >
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The web view fills everything under the header.
            layoutParams.addRule(RelativeLayout.BELOW, mTitleTextView.getId());

            mWebView = new GSWebView(context);
            mWebView.setSwallowKey(false);

            WebSettings webSettings = mWebView.getSettings();
            webSettings.setBuiltInZoomControls(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setSupportMultipleWindows(true);
            webSettings.setSupportZoom(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);

            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    mTitleTextView.setText(title);
                    mTitleTextView.setSelected(true);
                }
            });
            // A plain WebViewClient keeps link navigation inside this web view rather than handing
            // URLs to another app.
            mWebView.setWebViewClient(new WebViewClient());

            // view
            view.addView(mWebView, layoutParams);
        }

        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming every touch that reaches the frame stops taps on the popup from passing
        // through to views behind it.
        return true;
    }
}
