/*
 * Keeps one static router holding a phone route plus the routes passed to publishRoute, a method
 * the support library does not have. Callbacks whose selector matches a route are told of its
 * arrival or departure at once.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the support library's MediaRouter (not served), not Google's code: the phone's default
 * route plus the routes that providers (here the stand-in Chromecasts) publish as devices come and go.
 * Each callback hears of the routes that match its selector.
 */
public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static final String DEFAULT_ROUTE_ID = "DEFAULT_ROUTE";
    private static final MediaRouter sInstance = new MediaRouter();

    private final List<RouteInfo> mRoutes = new ArrayList<>(Arrays.asList(new RouteInfo(DEFAULT_ROUTE_ID, "Phone",
            null, new Bundle(), "android.media.intent.category.LIVE_AUDIO", "android.media.intent.category.LIVE_VIDEO")));
    private final Map<Callback, MediaRouteSelector> mCallbacks = new LinkedHashMap<>();

    public static MediaRouter getInstance(Context context) {
        return sInstance;
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(mRoutes);
    }

    /**
     * The flags are ignored here, so CALLBACK_FLAG_PERFORM_ACTIVE_SCAN has no effect. The support
     * library uses that flag to ask providers for active discovery.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        mCallbacks.put(callback, selector);
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /** A provider's route comes (added) or goes. */
    public static void publishRoute(RouteInfo route, boolean added) {
        if (added) {
            sInstance.mRoutes.add(route);
        } else {
            sInstance.mRoutes.remove(route);
        }
        for (Map.Entry<Callback, MediaRouteSelector> callback : new ArrayList<>(sInstance.mCallbacks.entrySet())) {
            if (route.matchesSelector(callback.getValue())) {
                if (added) {
                    callback.getKey().onRouteAdded(sInstance, route);
                } else {
                    callback.getKey().onRouteRemoved(sInstance, route);
                }
            }
        }
    }

    public static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final String mId;
        private final String mName;
        private final String mDescription;
        private final Bundle mExtras;
        private final List<String> mControlCategories;

        public RouteInfo(String id, String name, String description, Bundle extras, String... controlCategories) {
            mId = id;
            mName = name;
            mDescription = description;
            mExtras = extras;
            mControlCategories = Arrays.asList(controlCategories);
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public boolean isDefault() {
            return DEFAULT_ROUTE_ID.equals(mId);
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.getControlCategories()) {
                if (mControlCategories.contains(category)) {
                    return true;
                }
            }
            return false;
        }
    }
}
