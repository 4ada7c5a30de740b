package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's MediaRouteSelector (not served), not Google's code: the
 * control categories that a route must support one of.
 */
public final class MediaRouteSelector {
    private final List<String> mControlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        mControlCategories = controlCategories;
    }

    public List<String> getControlCategories() {
        return mControlCategories;
    }

    public static final class Builder {
        private final List<String> mControlCategories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            mControlCategories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(mControlCategories);
        }
    }
}
