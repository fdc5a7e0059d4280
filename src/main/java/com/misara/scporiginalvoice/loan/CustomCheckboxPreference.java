/*
 * Passes each constructor's arguments straight to CheckBoxPreference and changes only binding,
 * where the title view is found by its platform id after the parent has bound the row and its
 * single-line limit is cleared, so long titles wrap.
 */
package com.misara.scporiginalvoice.loan;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CheckBoxPreference whose title is not limited to a single line.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(final Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The parent bind runs first, so the line setting below is the last change made to the
        // title view.
        super.onBindViewHolder(holder);
        final TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // If the bound layout has no view with the platform title id, the lookup gives null and
        // the row is left unchanged.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }

}
