/*
 * Static view helpers: a dp-to-pixel conversion, and opening a link in another app through an
 * ACTION_VIEW intent.
 */
package dortanex.tech.dsp.presentation.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class ViewUtils
{
    private ViewUtils()
    {
    }

    public static final class Helper
    {
        private Helper()
        {
        }

        public static int dpToPx(int dp, float density)
        {
            // Rounds to the nearest pixel, so halves round up: 5 dp at density 1.5 is 7.5, which
            // gives 8.
            return Math.round(dp * density);
        }

        /**
         * Opens the link outside the app; false when there is no link or nothing can open it.
         */
        public static boolean openUrl(Context context, String url)
        {
            if (url == null || url.isEmpty())
                return false;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the intent start from a context that is not an activity, such as the
            // application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                context.startActivity(intent);
                return true;
            }
            catch (ActivityNotFoundException e)
            {
                // This branch means no installed app handles the link. Other exceptions from
                // startActivity are not caught here.
                return false;
            }
        }
    }
}
