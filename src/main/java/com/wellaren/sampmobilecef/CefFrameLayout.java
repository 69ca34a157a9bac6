/*
 * Decides per gesture whether touches go to the child web view, are also copied to the game
 * activity, or pass by this layout. dispatchTouchEvent fixes the dual-touch choice at each
 * ACTION_DOWN; in that mode it copies every event to the NvEventQueueActivity while still
 * dispatching to children. Otherwise, onInterceptTouchEvent lets a gesture reach the web view only
 * when it starts inside an interactive zone. syncInteractiveZones parses those zones from JSON and
 * clips them to the view size. Attach and detach are reported to the CefJavaManager once
 * setJavaManager has been called.
 */
package com.wellaren.sampmobilecef;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ixvitec.game.ndk.NvEventQueueActivity;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CefFrameLayout extends FrameLayout {
    /**
     * Minimum milliseconds between accepted zone syncs; calls that arrive sooner are dropped, not
     * deferred.
     */
    private static final long MIN_SYNC_INTERVAL = 30;

    private long mLastSyncTime = 0;
    private boolean mExclusiveWebView = false;
    private boolean mDualTouchMode = false;
    private boolean mCurrentGestureDual = false;

    private final CopyOnWriteArrayList<Rect> mInteractiveZones = new CopyOnWriteArrayList<>();
    /**
     * Bounding box of all zones, used as a quick reject before the per-rectangle test; the
     * sentinel values stand while the list is empty.
     */
    private int mMinZoneX = Integer.MAX_VALUE, mMaxZoneX = Integer.MIN_VALUE;
    private int mMinZoneY = Integer.MAX_VALUE, mMaxZoneY = Integer.MIN_VALUE;
    private boolean mCurrentGestureInZone = false;
    private boolean mResolutionLogged = false;
    private int mViewportWidth = 0;
    private int mViewportHeight = 0;
    private CefJavaManager mJavaManager = null;

    public CefFrameLayout(Context context) { super(context); }
    public CefFrameLayout(Context context, AttributeSet attrs) { super(context, attrs); }
    public CefFrameLayout(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewportWidth = w;
        mViewportHeight = h;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mJavaManager != null) mJavaManager.onViewAttached();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mJavaManager != null) mJavaManager.onViewDetached();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The mode is latched at ACTION_DOWN, so a setDualTouchMode call mid-gesture does not
        // split one gesture between the two paths.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mCurrentGestureDual = mDualTouchMode;
        }

        if (mCurrentGestureDual && mJavaManager != null) {
            final Activity activity = mJavaManager.getInstance();
            if (activity instanceof NvEventQueueActivity) {
                ((NvEventQueueActivity) activity).sendTouchToGame(ev);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In dual or exclusive mode nothing is intercepted, so the web view receives the whole
        // gesture.
        if (mCurrentGestureDual || mExclusiveWebView) return false;
        // Gestures starting outside the interactive zones are kept away from the web view.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mCurrentGestureInZone = isPointInInteractiveZone(ev.getX(), ev.getY());
        }
        // The zone result from ACTION_DOWN decides the rest of the gesture. Intercepting sends the
        // gesture to onTouchEvent, which returns false, so the layout reports it unhandled and the
        // parent can offer it to views behind.
        return !mCurrentGestureInZone;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) { return false; }

    private boolean isPointInInteractiveZone(float x, float y) {
        final int px = (int) x, py = (int) y;
        // The box uses inclusive right and bottom edges, while Rect.contains excludes them: for a
        // zone (10,20,110,70), point (110,30) passes the box but is rejected by contains.
        if (mInteractiveZones.isEmpty() || px < mMinZoneX || px > mMaxZoneX || py < mMinZoneY || py > mMaxZoneY) return false;
        for (Rect zone : mInteractiveZones) {
            if (zone.contains(px, py)) return true;
        }
        return false;
    }

    private void updateBoundingBox() {
        mMinZoneX = Integer.MAX_VALUE;
        mMaxZoneX = Integer.MIN_VALUE;
        mMinZoneY = Integer.MAX_VALUE;
        mMaxZoneY = Integer.MIN_VALUE;
        for (Rect r : mInteractiveZones) {
            mMinZoneX = Math.min(mMinZoneX, r.left);
            mMaxZoneX = Math.max(mMaxZoneX, r.right);
            mMinZoneY = Math.min(mMinZoneY, r.top);
            mMaxZoneY = Math.max(mMaxZoneY, r.bottom);
        }
    }

    private boolean isZoneVisible(int x, int y, int w, int h) {
        // Before the first size change the viewport is 0x0, so every zone counts as visible and is
        // clipped only at 0.
        if (mViewportWidth <= 0 || mViewportHeight <= 0) return true;
        return (x + w) > 0 && x < mViewportWidth && (y + h) > 0 && y < mViewportHeight;
    }

    public void syncInteractiveZones(String jsonArrayString) {
        final long now = System.currentTimeMillis();
        // The timestamp is taken before parsing, so a malformed payload still uses up the
        // interval.
        if (now - mLastSyncTime < MIN_SYNC_INTERVAL) return;
        mLastSyncTime = now;

        try {
            final JSONArray zones = new JSONArray(jsonArrayString);
            final CopyOnWriteArrayList<Rect> newZones = new CopyOnWriteArrayList<>();

            for (int i = 0; i < zones.length(); i++) {
                final JSONObject obj = zones.getJSONObject(i);
                final int x = obj.getInt("x"), y = obj.getInt("y");
                final int w = obj.getInt("width"), h = obj.getInt("height");

                // Clip example with a 1080x720 view: x=-20, y=700, w=100, h=50 overlaps the view
                // and becomes Rect(0,700,80,720).
                if (w <= 0 || h <= 0 || !isZoneVisible(x, y, w, h)) continue;

                final int rL = Math.max(0, x), rT = Math.max(0, y);
                final int rR = Math.min(mViewportWidth > 0 ? mViewportWidth : Integer.MAX_VALUE, x + w);
                final int rB = Math.min(mViewportHeight > 0 ? mViewportHeight : Integer.MAX_VALUE, y + h);
                if (rR <= rL || rB <= rT) continue;

                newZones.add(new Rect(rL, rT, rR, rB));
            }

            // The live list is replaced only after the whole array has parsed, so a JSON error
            // leaves the previous zones in force; clearZones uses the same monitor.
            synchronized (mInteractiveZones) {
                mInteractiveZones.clear();
                mInteractiveZones.addAll(newZones);
                updateBoundingBox();
            }

            // The flag is set even when no manager was available to log through, so the report is
            // attempted only once.
            if (!mResolutionLogged) {
                logResolutionInfo();
                mResolutionLogged = true;
            }
        } catch (Exception e) {
            if (mJavaManager != null && mJavaManager.getClientManager() != null) {
                mJavaManager.getClientManager().printLog("Java", String.format("Error parsing zones JSON: %s", e.getMessage()));
            }
        }
    }

    private void logResolutionInfo() {
        if (mJavaManager == null || mJavaManager.getClientManager() == null) return;
        try {
            final DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            mJavaManager.getClientManager().printLog("Java", String.format(
                    "Initialized: Screen=%dx%d, View=%dx%d, Density=%.2f, DPI=%d",
                    dm.widthPixels, dm.heightPixels, mViewportWidth, mViewportHeight, dm.density, dm.densityDpi));
        } catch (Exception e) { mJavaManager.getClientManager().printLog("Java", String.format("Error logging resolution info: %s", e.getMessage())); }
    }

    public void clearZones() {
        synchronized (mInteractiveZones) {
            mInteractiveZones.clear();
            updateBoundingBox();
        }
    }

    public void setExclusiveWebView(boolean exclusive) { mExclusiveWebView = exclusive; }
    public void setDualTouchMode(boolean dualTouchMode) { mDualTouchMode = dualTouchMode; }
    public int getZoneCount() { return mInteractiveZones.size(); }

    public void setJavaManager(CefJavaManager javaManager) { this.mJavaManager = javaManager; }
}
