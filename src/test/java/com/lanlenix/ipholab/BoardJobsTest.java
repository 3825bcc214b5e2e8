/*
 * Robolectric tests that drive MainActivity with a MeasuringBoard attached to the application,
 * clicking buttons and typing into fields through TestSupport helpers. They then check the table,
 * the chart dataset, the readouts, the toasts, the database and the state the board recorded.
 * setUp calls unplug before every test, and tests that need a board attach MeasuringBoard
 * themselves or use startWithBoard. Frames reach the activity through posts to the main looper, so
 * tests wait with MeasuringBoard.waitFor and then idle the main looper to let the posted frames
 * and requests run.
 */
package com.lanlenix.ipholab;

import static android.os.Looper.getMainLooper;
import static com.lanlenix.ipholab.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.time.Duration;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The main screen with the board's stand-in plugged in: start, board id and control, measuring, saving and the sweep. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class BoardJobsTest {

    @Before
    public void setUp() {
        unplug();
    }

    /**
     * Row 0 holds the header buttons, so data rows start at 1.
     */
    private static String cell(MainActivity activity, int row, int column) {
        TableRow tableRow = (TableRow) ((TableLayout) activity.findViewById(R.id.table)).getChildAt(row);
        return ((TextView) tableRow.getChildAt(column)).getText().toString();
    }

    @Test
    public void startShowsChartHintAndTableAndAsksForTheBoard() throws Exception {
        MeasuringBoard.attach(RuntimeEnvironment.getApplication(), false);
        MainActivity activity = LabStart.start().get();

        XYMultipleSeriesDataset dataset = dataset(activity.chartHandler);
        // Before anything is plotted, the last series carries the hint telling the user to tap for
        // measurements.
        assertEquals(activity.getString(R.string.tap_for_measurements), dataset.getSeriesAt(dataset.getSeriesCount() - 1).getTitle());
        assertNotNull(chartView(activity));
        TableRow header = (TableRow) ((TableLayout) activity.findViewById(R.id.table)).getChildAt(0);
        // The default columns are t, uC and uT.
        assertEquals("t", ((Button) header.getChildAt(0)).getText().toString());
        assertEquals("uC", ((Button) header.getChildAt(1)).getText().toString());
        assertEquals("uT", ((Button) header.getChildAt(2)).getText().toString());
        // permission was asked for and given, then the board was opened and handed to Device
        assertTrue(Device.usbInitialized);
    }

    @Test
    public void deviceIdShowsTheBoardsId() {
        final MainActivity activity = startWithBoard();
        click(activity, R.id.deviceIdBtn);
        final TextView id = activity.findViewById(R.id.deviceIdText);
        assertTrue(MeasuringBoard.waitFor(() -> id.length() > 0));
        // The exact id text the board answers with, as shown by deviceIdText.
        assertEquals("1110.1615141312.1D1C1B1A191817", id.getText().toString());
    }

    @Test
    public void deviceIdWithoutBoardGivesNotice() {
        MainActivity activity = LabStart.start().get();
        click(activity, R.id.deviceIdBtn);
        // Without a board, the id request gives the not-connected notice and the id text stays
        // empty.
        assertEquals(activity.getString(R.string.device_not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((TextView) activity.findViewById(R.id.deviceIdText)).length());
    }

    @Test
    public void boardControlsReachTheBoardAndComeBackInStatus() {
        MeasuringBoard board = MeasuringBoard.attach(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = LabStart.start().get();
        type(activity, R.id.heaterCurrentEdit, "0.2");
        click(activity, R.id.setHeatingBtn);
        type(activity, R.id.ledCurrentEdit, "0.01");
        type(activity, R.id.ledPwEdit, "0.5");
        click(activity, R.id.setLedBtn);
        click(activity, R.id.chargeBtn);
        // Measuring afterwards brings the settings back in the status frames.
        measure(activity, 3);

        Measurement m = activity.measurement;
        // A heater entry of 0.2 comes back in iH as 200, a factor of 1000. The LED current is
        // first rounded to what the command bytes can hold and then scaled the same way.
        assertEquals(200, m.iH[m.measurementsTotal - 1], 1e-9);
        assertEquals(Calc.roundToLedCurrentBytes(0.01) * 1000, m.iL[m.measurementsTotal - 1], 1e-9);
        // For the 0.5 typed into the pulse width field, the board records 5.
        assertEquals(5, board.ledPulseWidth);
        assertTrue("charging shows in uC", m.uC[m.measurementsTotal - 1] > 2);
        // None of the commands above was refused by the board.
        assertEquals(0, board.ignoredCommands);
    }

    @Test
    public void nonNumericCurrentIsRefusedAndNotSent() {
        MeasuringBoard board = MeasuringBoard.attach(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = LabStart.start().get();
        type(activity, R.id.heaterCurrentEdit, "abc");
        click(activity, R.id.setHeatingBtn);
        assertEquals(activity.getString(R.string.not_a_number), ShadowToast.getTextOfLatestToast());
        measure(activity, 2);
        // The board's heater current stays 0, because nothing was sent.
        assertEquals(0, board.heaterCurrent, 0);
    }

    @Test
    public void liveMeasurementFeedsChartTableAndReadouts() throws Exception {
        final MainActivity activity = startWithBoard();
        click(activity, R.id.chargeBtn);
        click(activity, R.id.startStopBtn);
        assertTrue(activity.appState.measurementInProgress);
        for (int i = 1; i <= 5; i++) {
            final int expected = i;
            assertTrue(MeasuringBoard.waitFor(() -> activity.measurement.measurementsTotal >= expected));
            // Idling 100 ms lets the posted frame and the next request run before waiting for the
            // following sample.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Measurement m = activity.measurement;
        int last = m.calculatedTotal - 1;
        assertEquals("t", activity.chartHandler.getSelectedXAxis());
        assertEquals("uC", activity.chartHandler.getSelectedYAxis());
        assertEquals(m.calculatedTotal, dataset(activity.chartHandler).getSeriesAt(0).getItemCount());
        // During the run, row 1 holds the newest sample, with t at two decimals and uC at five
        // significant digits in the default locale. The readout formats with Locale.US.
        assertEquals(String.format("%.2f", m.t[last]), cell(activity, 1, 0));
        assertEquals(String.format("%.5g", m.uC[last]), cell(activity, 1, 1));
        assertEquals(String.format(java.util.Locale.US, "%.5g", m.uC[last]),
                ((TextView) activity.findViewById(R.id.readoutY)).getText().toString());
        assertEquals("V", ((TextView) activity.findViewById(R.id.unitY)).getText().toString());
        assertEquals("s", ((TextView) activity.findViewById(R.id.unitX)).getText().toString());

        click(activity, R.id.startStopBtn);
        assertFalse(activity.appState.measurementInProgress);
        int rows = ((TableLayout) activity.findViewById(R.id.table)).getChildCount();
        // After the stop, the table has one row per sample plus the header, and row 1 starts at
        // time 0.00.
        assertEquals(m.measurementsTotal + 1, rows);
        assertEquals("0.00", cell(activity, 1, 0));
    }

    @Test
    public void saveStoresTheMeasurementUnderItsName() {
        MainActivity activity = startWithBoard();
        click(activity, R.id.chargeBtn);
        measureAndSave(activity, "run 1", 4);

        assertTrue(activity.db.loadMeasurementsTitles().contains("run 1"));
        // Loading the run back from the database must give the same samples.
        Measurement saved = new Measurement("run 1", activity.db);
        Measurement m = activity.measurement;
        assertEquals(m.measurementsTotal, saved.measurementsTotal);
        for (int i = 0; i < m.measurementsTotal; i++) {
            assertEquals(m.t[i], saved.t[i], 1e-9);
            assertEquals(m.uC[i], saved.uC[i], 1e-9);
        }
    }

    @Test
    public void saveWithoutNameGivesNotice() {
        MainActivity activity = startWithBoard();
        measure(activity, 2);
        click(activity, R.id.saveBtn);
        assertEquals(activity.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        // A refused save stores no title.
        assertTrue(activity.db.loadMeasurementsTitles().isEmpty());
    }

    @Test
    public void ledSweepTakesOneSamplePerStep() {
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // The numeric settings are stored as text, which PreferenceWrapper parses.
        settings.putBoolean("sweep", true).putString("sweep_start_current", "0.001")
                .putString("sweep_end_current", "0.01").putString("sweep_steps", "4").commit();
        final MainActivity activity = startWithBoard();
        click(activity, R.id.startStopBtn);
        // At most 10 rounds, each waiting for a new sample or for the sweep to end.
        for (int i = 0; i < 10 && activity.appState.measurementInProgress; i++) {
            final int before = activity.measurement.measurementsTotal;
            MeasuringBoard.waitFor(() -> activity.measurement.measurementsTotal > before || !activity.appState.measurementInProgress);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(activity.appState.measurementInProgress);
        Measurement m = activity.measurement;
        // 4 steps give exactly 4 samples, each with the step's current scaled by 1000 in iL, and
        // uL rises with the current.
        assertEquals(4, m.measurementsTotal);
        double[] steps = Calc.getSweepArray(0.001, 0.01, 4, false, true);
        for (int i = 0; i < 4; i++)
            assertEquals(steps[i] * 1000, m.iL[i], 1e-9);
        assertTrue(m.uL[3] > m.uL[0]);
        // A sweep sets the default axes to uL against iL.
        assertEquals("uL", activity.chartHandler.getSelectedXAxis());
        assertEquals("iL", activity.chartHandler.getSelectedYAxis());
    }
}
