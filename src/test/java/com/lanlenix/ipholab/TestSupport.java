/*
 * Shared steps for the job tests, each acting through views and dialogs and then idling the main
 * looper, so posted work and toasts are in place before a test reads them. The board helpers join
 * the simulated board to Device or clear it. measure and measureAndSave drive a recording through
 * the start/stop and save buttons, waiting on the board's samples. The chart helpers tap the
 * GraphicalView and read its dataset, while choose and dialogItems work on the AlertDialog shown
 * last.
 */
package com.lanlenix.ipholab;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Steps that the job tests take as a user would. */
class TestSupport {

    /** The app as it starts with the board plugged in (board permission already given). */
    static MainActivity startWithBoard() {
        // Permission is given on attach, so USB setup completes during start; the assertion fails
        // early if it did not.
        MeasuringBoard.attach(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = LabStart.start().get();
        assertTrue(Device.usbInitialized);
        return activity;
    }

    /** No board from an earlier test stays joined to Device. */
    static void unplug() {
        // initUsb with null drops the board held by Device, and resetting the static flag makes
        // the next start begin unplugged.
        new Device().initUsb(null);
        Device.usbInitialized = false;
    }

    static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // The idle runs whatever the click posted, so the caller sees its result.
        shadowOf(getMainLooper()).idle();
    }

    /** Start, the given number of status periods, Stop. */
    static void measure(final MainActivity activity, int samples) {
        click(activity, R.id.startStopBtn);
        for (int i = 1; i <= samples; i++) {
            // Waits until the sample count reaches i, then moves the clock 100 ms for the next
            // sample. There is no advance after the last one, so Stop comes right after the
            // requested count.
            final int expected = i;
            assertTrue(MeasuringBoard.waitFor(() -> activity.measurement.measurementsTotal >= expected));
            if (i < samples)
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        click(activity, R.id.startStopBtn);
    }

    static void measureAndSave(MainActivity activity, String name, int samples) {
        measure(activity, samples);
        // The name goes into the series name field before Save, and the 100 ms idle lets the
        // save's posted work finish.
        type(activity, R.id.seriesNameEdit, name);
        click(activity, R.id.saveBtn);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static GraphicalView chartView(MainActivity activity) {
        // The chart is the first child of the graph container.
        return (GraphicalView) ((ViewGroup) activity.findViewById(R.id.graphContainerLayout)).getChildAt(0);
    }

    static XYMultipleSeriesDataset dataset(ChartHandler chartHandler) throws ReflectiveOperationException {
        // mDataset is a private field of ChartHandler, so it is read through reflection.
        Field field = ChartHandler.class.getDeclaredField("mDataset");
        field.setAccessible(true);
        return (XYMultipleSeriesDataset) field.get(chartHandler);
    }

    static void tapChart(MainActivity activity, float x, float y) {
        GraphicalView chart = chartView(activity);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap; the idle lets the resulting
        // dialog or toast appear.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** The shown selector dialog: ticks or picks the given items and presses Select. */
    static void choose(String... items) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // For each name, every row whose text equals it is clicked. A name not in the list clicks
        // nothing and does not fail.
        for (String item : items) {
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (list.getAdapter().getItem(i).toString().equals(item))
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static CharSequence[] dialogItems() {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Returns the latest dialog's rows as text, in list order.
        CharSequence[] items = new CharSequence[list.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++)
            items[i] = list.getAdapter().getItem(i).toString();
        return items;
    }
}
