/*
 * Provides a switch preference whose enabled state follows another preference according to the
 * enableOnDependencyValue or disableOnDependencyValue XML attributes. When its dependency changes,
 * it decides the new enabled state, unchecks itself if disabled, and hands that decision to the
 * base class. It then notifies its own dependents, so a chain of such switches updates in one
 * pass. Every setChecked call also notifies dependents.
 */
package com.lanlenix.ipholabui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

public class DependentSwitchPreference extends SwitchPreference   {
    public final String TAG = this.getClass().getName();

    private static final String androidAttrsNs = "http://schemas.android.com/apk/res/android";
    private static final String customAttrsNs = "http://schemas.android.com/apk/res-auto";

    String key;
    String enableOnDependencyValue;
    String disableOnDependencyValue;

    public DependentSwitchPreference(Context context) {
        super(context);
        Log.w(TAG, "---------Call without attrs !!!!!".toUpperCase());
    }


    public DependentSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        getPreferenceData(attrs);

    }


    /**
     * Attributes that are absent come back as null. Only the attribute constructor calls this, so
     * the no-attribute constructor leaves all three fields null.
     */
    public void getPreferenceData(AttributeSet attrs) {
        key = attrs.getAttributeValue(androidAttrsNs, "key");

        enableOnDependencyValue = attrs.getAttributeValue(customAttrsNs, "enableOnDependencyValue");
        disableOnDependencyValue = attrs.getAttributeValue(customAttrsNs, "disableOnDependencyValue");
    }



    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependentsState) {
        // A dependency of any class other than the two named below keeps this default, so the
        // switch ends up enabled.
        boolean newEnableState = true;
        switch (dependency.getClass().getName()) {
            case "com.lanlenix.ipholabui.DependentSwitchPreference":
                Boolean depValue = ((DependentSwitchPreference)dependency).isChecked();
                // With neither attribute set, the field becomes "false" for good. The switch is
                // then enabled only while the dependency is checked; for example, an unchecked
                // dependency gives false != false, which is false.
                if (disableOnDependencyValue==null && enableOnDependencyValue==null) {
                    disableOnDependencyValue = "false";
                }
                // When both attributes are present, the disable rule wins and the enable rule is
                // ignored.
                if (disableOnDependencyValue != null) {
                    newEnableState =  (depValue != Boolean.parseBoolean(disableOnDependencyValue));
                }
                else if (enableOnDependencyValue != null) {
                    newEnableState =  (depValue == Boolean.parseBoolean(enableOnDependencyValue));
                }
                break;
            case "com.lanlenix.ipholabui.ListPreferenceWithValueVisibleAndDependence":
                // Compares against the displayed entry label, not the stored value. A null entry
                // (no selection) never equals the attribute text.
                String depValueStr = (String) ((ListPreferenceWithValueVisibleAndDependence) dependency).getEntry();
                if (disableOnDependencyValue != null) {
                    newEnableState =  !disableOnDependencyValue.equals(depValueStr);
                }
                else if (enableOnDependencyValue != null) {
                    newEnableState =  (enableOnDependencyValue.equals(depValueStr));
                }
                break;
        }
        setEnabled(newEnableState);

        // Unchecking goes through the overridden setChecked, which also notifies dependents before
        // the explicit notification below.
        if (!newEnableState) {
            Log.w(TAG, "Force unchecking " + this.getKey());
            this.setChecked(false);
        }
        // The base class takes the state decided here, not the dependency's own disabling rule.
        super.onDependencyChanged(dependency, !newEnableState);
        Log.w(TAG, this.getKey() + " is notifying dependents");
        notifyDependencyChange(shouldDisableDependents());
    }


    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        notifyDependencyChange(shouldDisableDependents());
    }

}
