/*
 * Drives the equation editor, the settings screen and the label formatter the way a user would,
 * under Robolectric on a 480×800 dp screen. The editor test builds equations by tapping keys found
 * through press. It then checks each save outcome by the latest toast and by what Database holds.
 * The settings test opens the screen from MainActivity and looks preferences up by key. It follows
 * how changing the lab enables or disables dependent switches and trims the chart's axis choices.
 * The remaining tests call Utils.setSupSubScript and the numeric preferences directly.
 */
package com.lanlenix.ipholab;

import static android.os.Looper.getMainLooper;
import static com.lanlenix.ipholab.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.lanlenix.ipholabui.DependentSwitchPreference;
import com.lanlenix.ipholabui.DoublePreference;
import com.lanlenix.ipholabui.IntPreference;
import com.lanlenix.ipholabui.ListPreferenceWithValueVisibleAndDependence;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The equation editor, the settings screen and sub/superscript labels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class EditorSettingsTest {

    /**
     * Finds a key by its shown text among the direct children of a key container and clicks it.
     * The first match wins, and a missing key fails the test rather than doing nothing. Every
     * child is cast to TextView, so the container may hold only text keys.
     */
    private static void press(EquationEditorActivity editor, int container, String text) {
        ViewGroup keys = editor.findViewById(container);
        for (int i = 0; i < keys.getChildCount(); i++) {
            if (((TextView) keys.getChildAt(i)).getText().toString().equals(text)) {
                keys.getChildAt(i).performClick();
                return;
            }
        }
        fail("no key " + text);
    }

    @Test
    public void editorBuildsChecksSavesSelectsAndDeletesEquations() {
        // setup() takes the activity through create, start and resume so its views exist; this
        // Database reads the same application storage the editor writes to.
        EquationEditorActivity editor = Robolectric.buildActivity(EquationEditorActivity.class).setup().get();
        EditText field = editor.findViewById(R.id.editTextEq);
        Database db = new Database(RuntimeEnvironment.getApplication());

        // The multiplication key is labelled "x" but puts "*" into the field, as the next
        // assertion shows.
        press(editor, R.id.varsContainer, "uC");
        press(editor, R.id.operatorsContainer, "x");
        press(editor, R.id.numbersContainer, "2");
        assertEquals("uC*2", field.getText().toString());
        editor.findViewById(R.id.addEq).performClick();
        // Idling the main looper runs work the click posted, so the toast exists before it is
        // read.
        shadowOf(getMainLooper()).idle();
        assertEquals("Saved equation uC*2", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("uC*2"), db.loadEquationsStrings());

        field.setText("");
        press(editor, R.id.functionsContainer, "sin");
        press(editor, R.id.varsContainer, "t");
        assertEquals("sin(t)", field.getText().toString());
        // After "sin" and "t" the field reads "sin(t)". One backspace and one forward delete take
        // two characters off, leaving the unclosed "sin(" that saving must refuse.
        editor.findViewById(R.id.backspace_char).performClick();
        editor.findViewById(R.id.del_char).performClick();
        assertEquals("sin(", field.getText().toString());
        editor.findViewById(R.id.addEq).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Equation is invalid!", ShadowToast.getTextOfLatestToast());

        // An empty field gets its own message, not the invalid-equation one.
        field.setText("");
        editor.findViewById(R.id.addEq).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Empty equation.", ShadowToast.getTextOfLatestToast());

        // The select button opens a chooser of stored equations; picking one copies it into the
        // field.
        editor.findViewById(R.id.editSelectEquationBtn).performClick();
        shadowOf(getMainLooper()).idle();
        choose("uC*2");
        assertEquals("uC*2", field.getText().toString());
        // Deleting removes the equation in the field from storage and empties the field, so no
        // equations remain stored.
        editor.findViewById(R.id.delEq).performClick();
        assertTrue(db.loadEquationsStrings().isEmpty());
        assertEquals("", field.getText().toString());
    }

    @Test
    public void subAndSuperscriptLabels() {
        TextView label = new TextView(RuntimeEnvironment.getApplication());
        label.setText("u_C");
        // The marker is removed from the text and the character after it becomes a span: "u_C"
        // turns into "uC" with a SubscriptSpan over index 1 to 2.
        Utils.setSupSubScript(label);
        Spanned sub = (Spanned) label.getText();
        assertEquals("uC", sub.toString());
        assertEquals(1, sub.getSpans(1, 2, SubscriptSpan.class).length);

        label.setText("x^2");
        Utils.setSupSubScript(label);
        Spanned sup = (Spanned) label.getText();
        assertEquals("x2", sup.toString());
        assertEquals(1, sup.getSpans(1, 2, SuperscriptSpan.class).length);
        // Only the character after "^" is raised; the "x" at index 0 carries no superscript span.
        assertEquals(0, sup.getSpans(0, 1, SuperscriptSpan.class).length);
    }

    @Test
    public void settingsShowPreferencesRefuseBadValuesAndFollowLab() {
        // Clears any board an earlier test left joined, so the app starts without one.
        unplug();
        MainActivity activity = LabStart.start().get();
        click(activity, R.id.settingsBtn);
        // The settings fragment is placed in the activity's content view, so it is found by
        // android.R.id.content.
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreferenceWithValueVisibleAndDependence lab = settings.findPreference("lab");
        IntPreference replot = settings.findPreference("replot_each_n_timesteps");
        DependentSwitchPreference sweep = settings.findPreference("sweep");
        DoublePreference start = settings.findPreference("sweep_start_current");
        IntPreference steps = settings.findPreference("sweep_steps");
        DependentSwitchPreference log = settings.findPreference("sweep_log");

        // The defaults as first shown are: any lab, a replot every 5 time steps, and a sweep start
        // current of 0 A whose dialog states the allowed range 0 to 0.05 A.
        assertEquals("ANY LAB", lab.getSummary().toString());
        assertEquals("5", replot.getText());
        assertEquals("0 A", start.getSummary().toString());
        assertEquals("From 0 to 0.05 A", start.getDialogMessage().toString());

        // callChangeListener returns false for a value out of range or not a number, and a toast
        // names the value and the bound it broke; the non-numeric message is a string resource
        // with the value appended.
        assertFalse(replot.callChangeListener("0"));
        assertEquals("0 is less than the minimum 1 !", ShadowToast.getTextOfLatestToast());
        assertFalse(start.callChangeListener("0.06"));
        assertEquals("0.06 is greater than the maximum 0.05 !", ShadowToast.getTextOfLatestToast());
        assertFalse(steps.callChangeListener("many"));
        assertEquals(activity.getString(R.string.non_numeric_value_error_msg) + " many !", ShadowToast.getTextOfLatestToast());
        // An empty value is accepted and stored as empty rather than refused as non-numeric.
        assertTrue(replot.callChangeListener(""));
        replot.setText("");
        assertEquals("", replot.getText());
        assertTrue(steps.callChangeListener("3"));

        // With sweep on, its dependants, the start current and the log switch, are enabled.
        sweep.setChecked(true);
        assertTrue(start.isEnabled());
        assertTrue(log.isEnabled());
        // Choosing LAB 1 disables the sweep switch and also unchecks it, which disables everything
        // that depends on sweep; LAB 2 enables the switch again.
        lab.setValue("LAB 1");
        assertFalse(sweep.isEnabled());
        assertFalse(sweep.isChecked());
        assertFalse(start.isEnabled());
        assertFalse(log.isEnabled());
        lab.setValue("LAB 2");
        assertTrue(sweep.isEnabled());
        // a switch set to be enabled while its switch dependency is off
        ReflectionHelpers.setField(log, "disableOnDependencyValue", null);
        ReflectionHelpers.setField(log, "enableOnDependencyValue", "false");
        sweep.setChecked(false);
        assertTrue(log.isEnabled());

        // back on the main screen the chart's axis choices follow the lab
        lab.setValue("LAB 1");
        // Popping the settings fragment returns to the main screen with the lab left at LAB 1.
        activity.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(getMainLooper()).idle();
        android.view.View chart = chartView(activity);
        // A tap near the chart's bottom right opens the x-axis chooser, whose options follow the
        // lab: LAB 1 keeps uC but drops uL.
        tapChart(activity, chart.getWidth() - 30, chart.getHeight() - 10);
        assertFalse(Arrays.asList(dialogItems()).contains("uL"));
        assertTrue(Arrays.asList(dialogItems()).contains("uC"));
    }

    @Test
    public void numericPreferencesParseAndCheckRange() {
        IntPreference count = new IntPreference(RuntimeEnvironment.getApplication());
        // parse rounds down, not toward zero: 3.7 gives 3 and -2.5 gives -3. Text that is not a
        // number gives null, and formatted shows the parsed value.
        assertEquals(3, count.parse("3.7"));
        assertEquals(-3, count.parse("-2.5"));
        assertNull(count.parse("x"));
        assertEquals("3", count.formatted("3.7"));
        // Bounds are held as strings. With only a minimum of 2 set, 1 is out, 2 is in, and null is
        // out.
        count.minValueStr = "2";
        assertFalse(count.inRange(1));
        assertTrue(count.inRange(2));
        assertFalse(count.inRange(null));

        DoublePreference current = new DoublePreference(RuntimeEnvironment.getApplication());
        // Both bounds are inclusive: 0.05 is in range, while 0.0501 and -0.001 are not.
        current.minValueStr = "0";
        current.maxValueStr = "0.05";
        assertTrue(current.inRange(0.05));
        assertFalse(current.inRange(0.0501));
        assertFalse(current.inRange(-0.001));
        // A comma is not read as a decimal separator, so "1,5" parses to null.
        assertNull(current.parse("1,5"));
    }
}
