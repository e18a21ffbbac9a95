// Stand-in for the Smaato ad SDK (com.smaato.sdk), which can't be had here: the full-screen ad
// Activity class that SmaatoAdapter names. Nothing in the stand-in starts it.
package com.smaato.sdk.interstitial.view;

import android.app.Activity;

public class InterstitialAdActivity extends Activity {
}
