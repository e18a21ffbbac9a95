/*
 * Chrome client for a creative's web view that keeps its creative and supplies a new 10 by 10 ARGB
 * bitmap as the default video poster.
 */
package dortanex.tech.dsp.presentation.ads;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;

public final class CreativeWebChromeClient extends WebChromeClient {
    final AdCreative creative;
    public CreativeWebChromeClient(AdCreative adCreative) {
        super();
        creative = adCreative;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }
}
