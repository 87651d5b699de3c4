/*
 * Process-wide holder of the game's activity, context and GL surface view, kept in static fields
 * so every caller sees the same values. Other classes use it to post work to the UI or GL thread
 * and to log. Its Log filter is switched by two compile-time flags.
 */
package com.sylelor;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

public class GSGameInstance {
    // ------------------------------------------------------------------------
    //                                Fields
    // ------------------------------------------------------------------------
    private static final String TAG = "GSGameInstance";

    public final static boolean DEBUG_LOG = false;
    private final static String TAG_ALL = "AllDebugInfo";
    public final static boolean DEBUG_LOG_ALL = false;

    private static GSGameInstance sharedInstance;
    private static GLSurfaceView mGlSurfaceView;
    private static Activity mActivity;
    private static Context mContext;

    /**
     * Double-checked creation makes at most one instance under the class lock; the fields it
     * exposes are static anyway.
     */
    public static GSGameInstance getSharedInstance() {
        if (sharedInstance == null) {
            synchronized (GSGameInstance.class) {
                if (sharedInstance == null) {
                    sharedInstance = new GSGameInstance();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Must be called before getActivity is used, for example by GSFacebook.init and
     * GSFirebaseAnalytics.start.
     */
    public void init(Activity activity, Context context) {
        setActivity(activity);
        setContext(context);
    }

    public void setGLSurfaceView(GLSurfaceView surfaceView) {
        mGlSurfaceView = surfaceView;
    }

    public GLSurfaceView getGLSurfaceView() {
        return mGlSurfaceView;
    }

    private void setActivity(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    private void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * queueEvent runs r on the GL thread; with no view set, r is dropped without error.
     */
    public void runOnGLThread(Runnable r) {
        if (mGlSurfaceView != null) {
            mGlSurfaceView.queueEvent(r);
        }
    }

    /**
     * With no activity set, r is dropped without error.
     */
    public void runOnUIThread(Runnable r) {
        if (mActivity != null) {
            mActivity.runOnUiThread(r);
        }
    }

    /**
     * With DEBUG_LOG on, VERBOSE, INFO, WARN, ERROR and ASSERT print under their tag, while DEBUG
     * and any other level match no case and print nothing. Messages tagged "AllDebugInfo" are
     * skipped there. DEBUG_LOG_ALL writes everything as "tag[msg]" under "AllDebugInfo". With both
     * flags false, nothing is printed.
     */
    public static void Log(int level, final String tag, final String msg)
    {
        if(DEBUG_LOG)
        {
            if(!tag.contentEquals(TAG_ALL)) {
                switch(level)
                {
                    case android.util.Log.VERBOSE:
                    {
                        android.util.Log.v(tag, msg);
                    }break;

                    case android.util.Log.INFO:
                    {
                        android.util.Log.i(tag, msg);
                    }break;

                    case android.util.Log.WARN:
                    {
                        android.util.Log.w(tag, msg);
                    }break;

                    case android.util.Log.ASSERT:
                    case android.util.Log.ERROR:
                    {
                        android.util.Log.e(tag, msg);
                    }break;
                }
            }
        }
        if(DEBUG_LOG_ALL)
        {
            android.util.Log.e(TAG_ALL, tag+"["+msg+"]");
        }
    }
}
