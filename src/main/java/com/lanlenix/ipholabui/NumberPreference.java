/*
 * Base for numeric edit-text preferences, with subclasses supplying parsing, ordering, formatting
 * and keyboard type. The attribute constructor reads localized words and messages by resource
 * name, then reads the unit, the min, max and default values and the dependency rules, and builds
 * a range text. init then sets the summary, puts the range into the dialog message, and installs
 * two checks. A change listener validates the committed value and can reject it, and a text
 * watcher marks the field and shows toasts while the user types. onDependencyChanged enables or
 * disables the field from a list preference's entry label.
 */
package com.lanlenix.ipholabui;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.lanlenix.ipholab.Dialogues;
import com.lanlenix.ipholab.Utils;

public abstract class NumberPreference extends EditTextPreference implements NumericPreferenceComparable {
    private static final String TAG = NumberPreference.class.getCanonicalName();

    /**
     * The application context, which is also used for the live-validation toasts.
     */
    private Context ctx;

    Resources resources;

    private static final String androidAttrsNs = "http://schemas.android.com/apk/res/android";
    private static final String customAttrsNs = "http://schemas.android.com/apk/res-auto";

    private String minStrLocalized;
    private String maxStrLocalized;
    private String fromStrLocalized;
    private String toStrLocalized;
    private String nonNumericValueErrorStrLocalized;
    private String greaterThanMaxValueErrorStrLocalized;
    private String lessThanMinValueErrorStrLocalized;
    private String valueNotInRangeStrLocalized;

    String key;

    /**
     * Holds either "" or the form " (words value unit)". init depends on the leading space, the
     * opening parenthesis and the closing parenthesis when it strips them.
     */
    public String rangeStr;
    public String maxValueStr;
    public String minValueStr;
    String defaultValueStr;
    String unit, unitFormatted;

    String enableOnDependencyValue;
    String disableOnDependencyValue;


    public NumberPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        getPreferenceData(attrs);
        init();
    }

    public NumberPreference(Context context) {
        super(context);
        Log.w(TAG, "---------Call without attrs !!!!!".toUpperCase());
        init();
    }


    public void getPreferenceData(AttributeSet attrs) {
        // Each of the eight string names must exist in the app's resources. Otherwise
        // getIdentifier returns 0, and getString throws Resources.NotFoundException.
        ctx = getContext().getApplicationContext();
        resources = ctx.getResources();
        int idResource;
        String packageName = ctx.getPackageName();

        idResource = resources.getIdentifier("Min", "string", packageName);
        minStrLocalized = resources.getString(idResource);

        idResource = resources.getIdentifier("Max", "string", packageName);
        maxStrLocalized = resources.getString(idResource);

        idResource = resources.getIdentifier("from", "string", packageName);
        fromStrLocalized = resources.getString(idResource);

        idResource = resources.getIdentifier("to", "string", packageName);
        toStrLocalized = resources.getString(idResource);

        idResource = resources.getIdentifier("non_numeric_value_error_msg", "string", packageName);
        nonNumericValueErrorStrLocalized = resources.getString(idResource);

        idResource = resources.getIdentifier("greater_than_max_value_error_msg", "string", packageName);
        greaterThanMaxValueErrorStrLocalized = resources.getString(idResource);

        idResource = resources.getIdentifier("less_than_min_value_error_msg", "string", packageName);
        lessThanMinValueErrorStrLocalized = resources.getString(idResource);

        idResource = resources.getIdentifier("Value_not_in_range", "string", packageName);
        valueNotInRangeStrLocalized = resources.getString(idResource);


        key = attrs.getAttributeValue(androidAttrsNs,"key");

        unit = attrs.getAttributeValue(customAttrsNs, "unit");
        if (unit  != null) {
            // A value starting with "@" is taken as a resource reference whose remaining digits
            // are the id, and is resolved to that string.
            if (unit.startsWith("@")) {
                unit = resources.getString(Integer.parseInt(unit.substring(1)));
            }
            unitFormatted = " " + unit;
        } else {
            unitFormatted = "";
        }

        minValueStr = attrs.getAttributeValue(customAttrsNs, "minValue");
        maxValueStr = attrs.getAttributeValue(customAttrsNs, "maxValue");

        // Example: min "0", max "100" and unit "ms" give " (from 0 to 100 ms)", using the
        // localized words. With one bound only, the Min or Max word is used instead.
        if (minValueStr == null && maxValueStr == null) {
            rangeStr = "";
        }
        else if (minValueStr == null) {
            rangeStr = String.format(" (%s %s%s)",  maxStrLocalized, formatted(maxValueStr), unitFormatted);
        }
        else if (maxValueStr == null) {
            rangeStr = String.format(" (%s %s%s)", minStrLocalized, formatted(minValueStr), unitFormatted);
        }
        else {
            rangeStr = String.format(" (%s %s %s %s%s)", fromStrLocalized, formatted(minValueStr), toStrLocalized, formatted(maxValueStr), unitFormatted);
        }

        defaultValueStr = attrs.getAttributeValue(androidAttrsNs,"defaultValue");

        enableOnDependencyValue = attrs.getAttributeValue(customAttrsNs, "enableOnDependencyValue");
        disableOnDependencyValue = attrs.getAttributeValue(customAttrsNs, "disableOnDependencyValue");
    }

    /**
     * Arguments are swapped into less, so greater(input, max) is true when input is above max.
     */
    private Boolean greater(Number number, Number input) {
        return less (input, number);
    }


    /**
     * Both bounds are inclusive. A bound that is absent or unparsable is skipped. Null input
     * always fails.
     */
    public Boolean inRange(Number input) {
        if (input == null) return false;

        Number minValue = parse(minValueStr);
        Number maxValue = parse(maxValueStr);

        if (minValue != null && less(input, minValue)) return false;
        if (maxValue != null && greater(input, maxValue)) return false;
        return true;
    }

    protected void init() {
        // getSummary is overridden below, so this call only sets the stored summary, not the text
        // that getSummary returns.
        setSummary(getText() + unitFormatted);

        if (rangeStr != null && !rangeStr.equals("") ) {
            // Removes the leading " (" and the trailing ")", then capitalises the first letter: "
            // (from 0 to 100 ms)" becomes "From 0 to 100 ms". Any existing message that lacks this
            // text is replaced, not appended to.
            String range = rangeStr.substring(2, rangeStr.length()-1);
            range = range.substring(0,1).toUpperCase() + range.substring(1);

            if (getDialogMessage() ==null ||  getDialogMessage().toString().indexOf(range) == -1) {
                setDialogMessage(range);
            }
        }


        // Returning false rejects the entry, so the old text stays stored.
        setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                Number maxValue, minValue;
                String validationErrorStr = null;

                minValue = parse(minValueStr);
                maxValue = parse(maxValueStr);
                Number defaultValue = parse(defaultValueStr);
                String oldValue = getText();
                String input = o.toString();
                Number parsed = parse(input);


                // Default value is equivalent to empty string => skip checks
                // No default value => must check because currently result may not be empty if the user clear the input.text View
                if (defaultValue != null) {
                    // With a default, an empty entry counts as the default. An entry equal to the
                    // default is accepted without a range check; for example, default "10" and
                    // input "" are accepted as 10.
                    if (input.equals("")) parsed = defaultValue;
                    if (parsed != null && parsed.equals(defaultValue)) {
                        preference.setSummary(input + " " + unitFormatted);
                        return true;
                    }
                }

                // Checks run in order: non-numeric, below min, then above max. The first failure
                // decides the message.
                if (parsed == null) {
                    validationErrorStr = String.format("%s %s !", nonNumericValueErrorStrLocalized, input);
                }
                else if (minValue != null && less(parsed, minValue)) {
                    validationErrorStr = String.format("%s %s %s !", input, lessThanMinValueErrorStrLocalized, formatted(minValueStr));
                }
                else if (maxValue != null && greater(parsed, maxValue)) {
                    validationErrorStr = String.format("%s %s %s !", input, greaterThanMaxValueErrorStrLocalized, formatted(maxValueStr));
                }


                if (validationErrorStr == null)
                {
                    preference.setSummary(input + " " + unitFormatted);
                    return true;
                }

                // On rejection, a notification is shown and the summary is put back to the old
                // text.
                Dialogues.showNotification(validationErrorStr, getContext().getApplicationContext());

                preference.setSummary(oldValue + " " + unitFormatted);
                return false;
            }


        });

        setOnBindEditTextListener(new OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText editText) {
                // Runs each time the dialog binds its field, with the keyboard type taken from the
                // subclass.
                editText.setInputType(getInputType());

                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        Toast toast;

                        // Runs on every keystroke. Clearing the field fails parse, so an empty
                        // field is marked invalid and shows the non-numeric toast even when a
                        // default exists.
                        if (parse(s.toString()) == null) {
                            Utils.markValidation(editText,false);
                            toast = Toast.makeText(ctx, nonNumericValueErrorStrLocalized + "!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                        }
                        else if(! inRange(parse(s.toString()))) {
                            Utils.markValidation(editText,false);
                            toast = Toast.makeText(ctx, valueNotInRangeStrLocalized + "!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                        }
                        else {
                            Utils.markValidation(editText,true);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}

                });
            }


        });
    }


    // Summary shows the text followed by its unit
    @Override
    public CharSequence getSummary() {

        // Built from the current text and the unit on every call, so the setSummary calls in the
        // change listener do not change what this returns.
        return (super.getText() == null ? "" : super.getText()) + unitFormatted;
    }


    // We override the method
    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependentsState) {
        Boolean newEnableState;
        // Matches by simple class name, and only list dependencies are handled. Any other
        // dependency leaves the enabled state as it was. The disable rule takes precedence over
        // the enable rule.
        switch (dependency.getClass().getSimpleName()) {

            case "ListPreferenceWithValueVisibleAndDependence":

                String depValueStr = (String) ((ListPreferenceWithValueVisibleAndDependence) dependency).getEntry();
                if (disableOnDependencyValue != null) {
                    newEnableState =  !disableOnDependencyValue.equals(depValueStr);
                }
                else if (enableOnDependencyValue != null) {
                    newEnableState =  (enableOnDependencyValue.equals(depValueStr));
                }
                else {
                    newEnableState =  true;
                }
                setEnabled(newEnableState);
                break;
        }

        // Unlike DependentSwitchPreference, the dependency's own flag is passed on, so the base
        // class's usual dependency handling still applies on top of the enabled state set above.
        super.onDependencyChanged(dependency, disableDependentsState);
    }

}
