/*
 * Shows the swipe-refresh spinner, then sends an empty message with what 0 to the activity's
 * handler, which carries out whatever that message triggers.
 */
package app.ui;

import com.lanterex.commerce.ShortActivity;

public class RefreshRunnable implements Runnable {
    public final ShortActivity activity;

    public RefreshRunnable(ShortActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.swipeRefresh.setRefreshing(true);
        this.activity.handler.sendEmptyMessage(0);
    }
}
