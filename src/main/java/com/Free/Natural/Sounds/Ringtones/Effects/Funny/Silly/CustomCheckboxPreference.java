/*
 * A checkbox preference whose title may wrap over several lines instead of being held to one.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * All four constructors only pass their arguments on to CheckBoxPreference.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                              int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // Runs after super so the change acts on the view as the default binding left it. The null
        // check skips layouts that have no android.R.id.title view.
        super.onBindViewHolder(holder);
        // Fixing preference title single line
        TextView titleView = (TextView)holder.findViewById(android.R.id.title);
        if(null != titleView) {
            titleView.setSingleLine(false);
        }
    }
}
