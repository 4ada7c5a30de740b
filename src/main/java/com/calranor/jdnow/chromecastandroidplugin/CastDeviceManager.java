/*
 * Keeps the list of media routes that match a selector and hands them out in small pages.
 * MediaRouter callbacks rebuild the list and queue one delayed notification to
 * CastConnectionManager. The consumer then calls getNextCastDeviceListSection until a section
 * starts with DONE. Paging state, the offset and the snapshot, is shared between those calls and
 * the notification handler under mSendingDeviceListLock, while the live route list is guarded by
 * its own monitor.
 */
package com.calranor.jdnow.chromecastandroidplugin;

import android.os.Handler;
import android.os.Message;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Main class for most of the device detection.
 */
class CastDeviceManager extends MediaRouter.Callback {


    private static final String TAG = "CastDeviceManager";

    /**
     * Route events inside this delay merge into one notification, because only one message is
     * queued at a time.
     */
    private static final int NOTIFY_DEVICES_UPDATED_INTERVAL_MS = 500;
    /**
     * Page size; each device takes three strings, so a full page has 3 * 3 + 1 = 10 entries
     * including the marker.
     */
    private static final int MAX_NUMBER_OF_DEVICES_PER_UPDATE = 3;
    private static final String LIST_MARK_NOT_DONE = "NOT_DONE";
    private static final String LIST_MARK_DONE = "DONE";
    /**
     * The marker with no devices; an empty route list produces a section with the same content.
     */
    static final String[] EMPTY_DEVICE_LIST = new String[] { LIST_MARK_DONE };
    /**
     * Index of the next snapshot entry to send; 0 means no transfer is in progress, which
     * NotifyHandler relies on.
     */
    private int mDeviceListOffset = 0;
    private static final String CHROMECAST_STRING = "Chromecast";
    /**
     * Makes paging and the notification handler exclusive, so a notification never fires in the
     * middle of a transfer.
     */
    private final Object mSendingDeviceListLock = new Object();

    /**
     * Live filtered routes, rebuilt on every router event and guarded by synchronizing on the list
     * itself.
     */
    private final List<MediaRouter.RouteInfo> mUpToDateRoutes = new LinkedList<MediaRouter.RouteInfo>();
    /**
     * Copy taken at the start of each transfer, so later pages stay consistent while the live list
     * changes.
     */
    private List<MediaRouter.RouteInfo> mRouteListSnapshot = new LinkedList<MediaRouter.RouteInfo>();
    /**
     * Uses the looper of the thread that constructs this manager, which is the main thread when
     * startScanInternal builds it.
     */
    private NotifyHandler mNotifyHandler = new NotifyHandler();
    private final MediaRouteSelector mMediaRouteSelector;
    private final MediaRouter mMediaRouter;

    private final CastConnectionManager mCastConnectionManager;


    CastDeviceManager(CastConnectionManager castConnectionManager, MediaRouter mediaRouter, MediaRouteSelector mediaRouteSelector) {
        mCastConnectionManager = castConnectionManager;
        mMediaRouter = mediaRouter;
        mMediaRouteSelector = mediaRouteSelector;
    }

    /**
     * Returns the live list itself, so callers see later updates and it is read without the list's
     * lock.
     */
    public List<MediaRouter.RouteInfo> getDevices() {
        return mUpToDateRoutes;
    }

    /**
     * Each call returns one page and advances the offset. With 7 routes, the first call sends 3
     * with NOT_DONE and sets the offset to 3. The second sends 3 more with NOT_DONE and sets it to
     * 6. The third sends 1 with DONE in an array of 4 and resets the offset.
     */
    String[] getNextCastDeviceListSection() {

        synchronized (mSendingDeviceListLock) {
            Log.d(TAG, "Getting list of devices.");
            // If we are at the beginning of the list, make sure the snapshot is up-to-date.
            if (mDeviceListOffset == 0) {
                synchronized (mUpToDateRoutes) {
                    Log.d(TAG, "Beginning of list. Getting a snapshot of routes from Media Router.");
                    mRouteListSnapshot.clear();
                    for (MediaRouter.RouteInfo route : mUpToDateRoutes) {
                        mRouteListSnapshot.add(route);
                    }
                }
            }

            // Figure out how many devices to send.
            int devicesRemaining = mRouteListSnapshot.size() - mDeviceListOffset;
            int devicesThisUpdate = devicesRemaining;
            String listFinishedMarker = LIST_MARK_DONE;
            if (devicesRemaining > MAX_NUMBER_OF_DEVICES_PER_UPDATE) {
                devicesThisUpdate = MAX_NUMBER_OF_DEVICES_PER_UPDATE;
                listFinishedMarker = LIST_MARK_NOT_DONE;
            }
            devicesRemaining -= devicesThisUpdate;

            Log.d(TAG, "68Sending " + devicesThisUpdate + " devices this update. " + devicesRemaining + " devices remain.");

            // Prepare the array
            String[] deviceListSection = new String[devicesThisUpdate * 3 + 1]; // 3 elements per device: id, name, description
            int deviceCount = 0;

            // First, tell whether this is the last section of the list
            deviceListSection[deviceCount++] = listFinishedMarker;

            // Then write the actual devices right in the array.
            for (int dd = mDeviceListOffset; dd < mDeviceListOffset + devicesThisUpdate; ++dd) {
                MediaRouter.RouteInfo routeInfo = mRouteListSnapshot.get(dd);
                String desc = "";

                if (routeInfo == null)
                    Log.d(TAG, "Root is null");
                if (routeInfo.getDescription() == null)
                    Log.d(TAG, "Root Description is null");
                // The description is left empty when it is null or contains "Chromecast", so only
                // distinctive descriptions are passed on.
                if (routeInfo != null && routeInfo.getDescription() != null
                        && !(routeInfo.getDescription().contains(CHROMECAST_STRING))) // put the description string only if it is not the generic Chromecast one
                    desc = routeInfo.getDescription();
                Log.d(TAG, "Root name" + routeInfo.getName());
                Log.d(TAG, " route.getId()" + routeInfo.getId());
                deviceListSection[deviceCount++] = routeInfo.getId();
                deviceListSection[deviceCount++] = routeInfo.getName();
                deviceListSection[deviceCount++] = desc;
            }

            // Update our offset
            mDeviceListOffset += devicesThisUpdate;

            // Resets after the last page, so the next call takes a fresh snapshot and
            // NotifyHandler may notify again.
            if (mDeviceListOffset >= mRouteListSnapshot.size()) {
                // Reset things for next time around.
                mDeviceListOffset = 0;
                mRouteListSnapshot.clear();
                Log.d(TAG, "All devices sent. Resetting list.");
            }

            return deviceListSection;
        }
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {

        Log.d(TAG, "OnRouteUnselected");
        super.onRouteUnselected(router, route);
        // Unselecting a route ends the Cast application session, on the main thread.
        this.mCastConnectionManager.stopApplicationOnMainThread();
    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteAdded(router, route);
        // Events for the default route are ignored here, while onRouteChanged rebuilds for any
        // route.
        if (!route.isDefault()) {
            Log.d(TAG, "Route added: " + route.getName());
            updateRoutesFromMediaRouter();
        }
    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteRemoved(router, route);
        if (!route.isDefault()) {
            Log.d(TAG, "Route removed: " + route.getName());
            updateRoutesFromMediaRouter();
        }
    }

    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteChanged(router, route);
        Log.d(TAG, "Route updated: " + route.getName());
        updateRoutesFromMediaRouter();
    }

    /**
     * Rebuilds from all router routes that match the selector, then queues a notification; called
     * directly by startScanInternal and by the route callbacks.
     */
    void updateRoutesFromMediaRouter() {
        synchronized (mUpToDateRoutes) {
            mUpToDateRoutes.clear();
            Log.d(TAG, "Updating routes. Routes found:");
            for (MediaRouter.RouteInfo route : mMediaRouter.getRoutes()) {
                if (route.matchesSelector(mMediaRouteSelector)) {
                    // Also note that route updates are strictly local and react to events from
                    // mMediaRouter.  For example, media router receives an mDNS update - calls
                    // this.onRouteChanged() - which updates mUpToDateRoutes.
                    mUpToDateRoutes.add(route);
                    Log.d(TAG, " - " + route.getName());
                }
            }
            scheduleNotificationIfNeeded();
        }
    }

    void clearRoutes() {
        synchronized (mUpToDateRoutes) {
            Log.d(TAG, "Clearing routes.");
            mUpToDateRoutes.clear();
            scheduleNotificationIfNeeded();
        }
    }

    /**
     * Allows at most one pending message: a request made while one is queued is dropped, so a
     * burst of route events gives a single callback 500 ms after the first.
     */
    private void scheduleNotificationIfNeeded() {
        if (!mNotifyHandler.hasMessages(NotifyHandler.MSG_NOTIFY_CAST_DEVICES_UPDATED)) {
            Message notifyMsg = new Message();
            notifyMsg.what = NotifyHandler.MSG_NOTIFY_CAST_DEVICES_UPDATED;
            mNotifyHandler.sendMessageDelayed(notifyMsg, NOTIFY_DEVICES_UPDATED_INTERVAL_MS);
        }
    }

    /**
     * Inner handler to communicate with the main CastConnectionManager class through messages.
     */
    private class NotifyHandler extends Handler {
        public static final int MSG_NOTIFY_CAST_DEVICES_UPDATED = 1;
        @Override
        public void handleMessage(Message msg) {
            synchronized (mSendingDeviceListLock) {
                switch (msg.what) {
                    case MSG_NOTIFY_CAST_DEVICES_UPDATED:
                        // Don't send notifications if we're in the middle of sending a list to Unity. The
                        // callback will cause the list to be reset.
                        if (mDeviceListOffset == 0) {
                            mCastConnectionManager.onCastDevicesUpdated();
                        } else {
                            // Puts the notification off by queueing another delayed message, so it
                            // retries every 500 ms until the transfer finishes and the offset is
                            // back at 0.
                            scheduleNotificationIfNeeded();
                        }
                        break;
                }
            }
        }
    }
}
