/*
 * Provides a list preference whose summary is always the label of the selected entry. It notifies
 * its dependents on every setValue, so DependentSwitchPreference and NumberPreference dependents
 * re-check their rules against the new label.
 */
package com.lanlenix.ipholabui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

public class ListPreferenceWithValueVisibleAndDependence extends ListPreference {

    private final static String TAG = ListPreferenceWithValueVisibleAndDependence.class.getCanonicalName();

    public ListPreferenceWithValueVisibleAndDependence(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListPreferenceWithValueVisibleAndDependence(Context context) {
        super(context);
        init();

    }

    private void init() {
        setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                // The change listener runs before the new value is stored, so getEntry here still
                // gives the previous label. The getSummary override below reports the current one.
                CharSequence localizedStr = getEntry();
                preference.setSummary(localizedStr);
                return true;
            }
        });
    }

    // Summary shows the selected entry
    @Override
    public CharSequence getSummary() {
        return super.getEntry();
    }


    @Override
    public void setValue(String value) {
        super.setValue(value);
        Log.w(TAG, this.getKey() + " is notifying dependents");
        // This runs on every setValue, including the initial restore, so dependents are
        // re-evaluated even when the value has not changed.
        notifyDependencyChange(shouldDisableDependents());
    }
}
