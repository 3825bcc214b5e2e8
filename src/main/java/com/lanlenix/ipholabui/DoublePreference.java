package com.lanlenix.ipholabui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

public class DoublePreference extends NumberPreference implements NumericPreferenceComparable {

    private static final String TAG = DoublePreference.class.getCanonicalName();

    public DoublePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DoublePreference(Context context) {
        super(context);
        init();
    }


    @Override
    public Number parse(String str) {
        // Null or unparsable text gives null, which NumberPreference reports as a non-numeric
        // value.
        if (str == null) return null;
        try {
            return Double.parseDouble(str);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public Integer getInputType() {
        return (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    @Override
    public Boolean less(Number double1, Number double2) {
        // The casts expect Double values, as parse produces. Null is returned if either side is
        // missing.
        if (double1 != null && double2 != null)
            return (double)double1 < (double)double2;
        return null;
    }



    /**
     * No normalisation is done, so "2.50" is shown as "2.50".
     */
    public String formatted(String number) {
        if (number == null) return "";
        return number;
    }

}
