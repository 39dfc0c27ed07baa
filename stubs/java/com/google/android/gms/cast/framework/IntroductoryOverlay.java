/*
 * Part of the Cast stand-in (the served Cast library needs Google Play services and a Cast
 * device): a plain stand-in device that keeps what the app sends it.
 */
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.view.MenuItem;

/** The stand-in shows no overlay. */
public class IntroductoryOverlay {

    public interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    public void show() {
    }

    public void remove() {
    }

    public static class Builder {
        public Builder(Activity activity, MenuItem menuItem) {
        }

        public Builder setTitleText(String text) {
            return this;
        }

        public Builder setSingleTime() {
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            return this;
        }

        public IntroductoryOverlay build() {
            return new IntroductoryOverlay();
        }
    }
}
