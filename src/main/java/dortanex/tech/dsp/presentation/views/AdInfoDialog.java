/*
 * Shows a banner's ad info dialog with an OK button that dismisses it. The title uses advert_en
 * only when the config's locale equals "en"; any other locale, and a null config, gets advert_ru.
 */
package dortanex.tech.dsp.presentation.views;

import android.app.AlertDialog;
import android.content.Context;

import java.util.Objects;

import dortanex.tech.dsp.R;
import dortanex.tech.dsp.unfiled.AdConfig;

/**
 * The "i" dialog of a banner: who serves the ad, with a link to the publisher's site.
 */
public final class AdInfoDialog
{
    private AdInfoDialog()
    {
    }

    public static AlertDialog show(Context context, AdConfig adConfig)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(adConfig != null && Objects.equals(adConfig.locale, "en") ? R.string.advert_en : R.string.advert_ru)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        // The message and the link button need a non-null config with a non-empty cabinet name.
        // cabinetName and publisherUrl are dereferenced here, so neither may be null. The neutral
        // button is labelled with the URL itself.
        if (adConfig != null && !adConfig.cabinetName.isEmpty())
        {
            builder.setMessage("Ad by " + adConfig.cabinetName);
            if (!adConfig.publisherUrl.isEmpty())
                builder.setNeutralButton(adConfig.publisherUrl,
                        (dialog, which) -> ViewUtils.Helper.openUrl(context, adConfig.publisherUrl));
        }
        return builder.show();
    }
}
