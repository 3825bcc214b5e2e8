/*
 * Provides a number preference for integers. Plain integer text is parsed directly, and decimal
 * text is floored to an int. setText stores the normalised form, so both the saved text and the
 * summary hold whole numbers only.
 */
package com.lanlenix.ipholabui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

public class IntPreference extends NumberPreference {

    private static final String TAG = IntPreference.class.getCanonicalName();

    public IntPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IntPreference(Context context) {
        super(context);
        init();
    }

    @Override
    public Number parse(String str) {
        if (str == null) return null;
        try {
            return Integer.parseInt(str);
        }
        catch (NumberFormatException e1) {
            try {
                // Example: "-2.5" floors to -3 and "3.7" to 3. Text past the int range such as
                // "1e10" saturates to 2147483647 through the double-to-int cast.
                return (int) Math.floor(Double.parseDouble(str));
            }
            catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    @Override
    public Boolean less(Number integer1, Number integer2) {
        // Both values must be Integer, as parse returns. If either is null the result is null.
        if (integer1 != null && integer2 != null)
            return (Integer)integer1 < (Integer)integer2;
        return null;
    }


    /**
     * Text is normalised through parse, so "3.7" becomes "3". Null, or text that does not parse,
     * becomes "".
     */
    public String formatted(String numberStr) {
        Number parsed = parse(numberStr);
        if (parsed == null) return "";
        return String.format("%d", (Integer) parsed);
    }

    public Integer getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }

    @Override
    // Override Text = int Text to override Summary = int Summary
    public void setText(String s) {
        // Unparsable text is stored as an empty string, because formatted maps it to "".
        super.setText(formatted(s));
    }



}
