/*
 * Shows a small informer naming the ad's cabinet. bindConfig hides the whole layout when the name
 * is empty. Otherwise it fills a hidden text that opens the publisher url, and wires a button that
 * flips its icon and toggles that text through VisibilityToggle. The button's tag carries its
 * on/off state between taps.
 */
package dortanex.tech.dsp.presentation.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.VisibilityToggle;
import dortanex.tech.dsp.unfiled.AdConfig;

public class Informer extends ConstraintLayout
{
    public Informer(Context context)
    {
        super(context);
        inflateLayout(context, null);
    }
    public Informer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflateLayout(context, attrs);
    }
    public Informer(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        inflateLayout(context, attrs);
    }

    private void inflateLayout(Context context, AttributeSet attrs)
    {
        LayoutInflater.from(context).inflate(R.layout.informer_layout,this, true);
    }

    public void bindConfig(Context context, AdConfig adConfig)
    {
        // cabinetName must be non-null; an empty name hides the entire informer layout.
        if (adConfig.cabinetName.isEmpty())
        {
            findViewById(R.id.informer_layout).setVisibility(GONE);
        }
        else
        {
            TextView informerText = findViewById(R.id.infromer_text);
            informerText.setText("Ad by " + adConfig.cabinetName);
            // Starts INVISIBLE so it keeps its place in the layout until the button reveals it.
            informerText.setVisibility(INVISIBLE);
            informerText.setOnClickListener((view) ->
            {
                // ACTION_VIEW on the parsed url lets the system pick an app for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adConfig.publisherUrl));
                context.startActivity(browserIntent);
            });
            Button informerButton = findViewById(R.id.informer_button);
            // Created once per bindConfig and shared by the button's click handler, so each tap
            // calls toggle exactly once.
            VisibilityToggle hidePresenter = new VisibilityToggle(informerText, context, false);
            informerButton.setOnClickListener((view) ->
            {
                // The tag works as state. "inactive" switches to the inactive icon and sets the
                // tag to "active". Any other tag, including none, shows the active icon and sets
                // the tag to "inactive". So the first tap on an untagged button gives the active
                // icon.
                if ("inactive".equals(informerButton.getTag()))
                {
                     informerButton.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_action_informer_inactive));
                     informerButton.setTag("active");
                }
                else
                {
                    informerButton.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_action_informer_active));
                    informerButton.setTag("inactive");
                }

                hidePresenter.toggle();
            });
        }
    }
}
