// Stand-in for the AppLovin MAX SDK (com.applovin), which can't be had here; its rules are in impl/sdk/l.java.
// The full-screen ad screen: a plain "Ad" page that reports shown, clicked (tap on the page) and
// closed (close button or back) to the listener the ad gave for this show.
package com.applovin.adview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AppLovinFullscreenActivity extends Activity {
    private static final String EXTRA_SHOW = "applovin_show";
    private static final SparseArray<Listener> shows = new SparseArray<>();
    private static int lastShow;

    private Listener listener;

    public interface Listener {
        void onShown();

        void onClicked();

        void onClosed();
    }

    public static void open(Activity activity, Listener listener) {
        int id;
        synchronized (shows) {
            id = ++lastShow;
            shows.put(id, listener);
        }
        activity.startActivity(new Intent(activity, AppLovinFullscreenActivity.class).putExtra(EXTRA_SHOW, id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int id = getIntent().getIntExtra(EXTRA_SHOW, 0);
        synchronized (shows) {
            listener = shows.get(id);
            shows.remove(id);
        }
        if (listener == null) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        TextView page = new TextView(this);
        page.setText("Ad");
        page.setTextColor(Color.WHITE);
        page.setGravity(Gravity.CENTER);
        page.setOnClickListener(v -> listener.onClicked());
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));
        Button close = new Button(this);
        close.setText("X");
        close.setOnClickListener(v -> finish());
        root.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        setContentView(root);
        listener.onShown();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listener != null && isFinishing()) {
            listener.onClosed();
            listener = null;
        }
    }
}
