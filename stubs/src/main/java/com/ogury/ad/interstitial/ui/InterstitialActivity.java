// Stand-in for the Ogury ad SDK (com.ogury), which can't be had here; the rules are in core/internal/OguryState.java.
// The full-screen ad screen: a plain "Ad" page that reports shown, clicked (tap on the page) and
// closed (close button or back) to the listener the ad gave for this show.
package com.ogury.ad.interstitial.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class InterstitialActivity extends Activity {
    private static final String EXTRA_SHOW = "ogury_show";
    private static final SparseArray<Listener> shows = new SparseArray<>();
    private static int lastShow;

    private Listener listener;

    public interface Listener {
        void onShown();

        void onClicked();

        void onClosed();
    }

    public static void open(Context context, Listener listener) {
        int id;
        synchronized (shows) {
            id = ++lastShow;
            shows.put(id, listener);
        }
        Intent intent = new Intent(context, InterstitialActivity.class).putExtra(EXTRA_SHOW, id);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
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
