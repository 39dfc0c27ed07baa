/*
 * Part of the Cast stand-in (the served Cast library needs Google Play services and a Cast
 * device): a plain stand-in device that keeps what the app sends it.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {

    /** Choosing the Cast item connects the stand-in device. */
    public static MenuItem setUpMediaRouteButton(final Context context, Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                CastContext.getSharedInstance(context).getSessionManager().startSession();
                return true;
            }
        });
        return item;
    }
}
