/*
 * Exercises what the main screen does with saved measurements: choosing them from the chart,
 * switching axes, reading points by tapping, filling, extending and exporting the table, and
 * deleting. Each UI test starts MainActivity with the simulated board attached and records samples
 * with measureAndSave. It then taps the chart at areas laid out by ChartHandler's clicked-area
 * rules and answers the dialogs with choose. Results are read from the chart's dataset through
 * reflection, from the table's text and from Database. A few tests call ChartHandler, Database,
 * LabInfo and TableHandler directly.
 */
package com.lanlenix.ipholab;

import static android.os.Looper.getMainLooper;
import static com.lanlenix.ipholab.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;

import androidx.preference.PreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Plotting, reading, tabulating, exporting and deleting saved measurements. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class SavedMeasurementsTest {

    /**
     * Set by start for the test's activity; chart is the GraphicalView in the graph container.
     */
    private MainActivity activity;
    private GraphicalView chart;

    /**
     * Kept so a test can pause and resume the activity later.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        unplug();
        MeasuringBoard.attach(RuntimeEnvironment.getApplication(), true);
    }

    private void start() {
        controller = LabStart.start();
        activity = controller.get();
        chart = chartView(activity);
    }

    private void tapMeasurementsList() {
        // A tap 100 px in, at the chart's bottom edge, lands in the measurements-list area and
        // opens the chooser of saved titles.
        tapChart(activity, 100, chart.getHeight() - 10);
    }

    private void plotSaved(String... titles) {
        tapMeasurementsList();
        choose(titles);
    }

    private int tableRows() {
        return ((TableLayout) activity.findViewById(R.id.table)).getChildCount();
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // on a row, below the header's buttons
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, view.getHeight() - 5, 0));
    }

    private XYSeries series(String title) throws Exception {
        // Finds a chart series by title and returns null when none has that title.
        XYMultipleSeriesDataset dataset = dataset(activity.chartHandler);
        for (int i = 0; i < dataset.getSeriesCount(); i++)
            if (dataset.getSeriesAt(i).getTitle().equals(title))
                return dataset.getSeriesAt(i);
        return null;
    }

    @Test
    public void chartAreaTapWithNothingSavedGivesNotice() {
        start();
        tapMeasurementsList();
        // With nothing saved, a toast reports there is nothing to choose.
        assertEquals(activity.getString(R.string.msg_on_no_options_to_select), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenSavedMeasurementsArePlottedWithTheirLimits() throws Exception {
        start();
        measureAndSave(activity, "a", 4);
        measureAndSave(activity, "b", 3);
        tapMeasurementsList();
        // Titles are listed in saving order. Each chosen measurement becomes a series with one
        // point per sample, and the hint series of an empty chart is removed.
        assertArrayEquals(new CharSequence[]{"a", "b"}, dialogItems());
        choose("a", "b");

        assertEquals(Arrays.asList("a", "b"), activity.chartHandler.getSelectedMeasurementsTitles());
        assertEquals(4, series("a").getItemCount());
        assertEquals(3, series("b").getItemCount());
        assertNull("hint point gone", series(activity.getString(R.string.tap_for_measurements)));
        // The activity's limits match the chart's, and the x axis starts at time 0.
        assertArrayEquals(activity.chartHandler.getAxisLimits(), activity.getUserAxisLimits(), 0);
        assertEquals(0, activity.getUserAxisLimits()[0], 0);
    }

    @Test
    public void axisChoiceFollowsLabAndReplots() throws Exception {
        // LAB 2 and one equation are stored before the activity starts, so both are read at
        // startup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lab", "LAB 2").commit();
        new Database(RuntimeEnvironment.getApplication()).saveEquationsStrings(new ArrayList<>(Arrays.asList("uT*2")));
        start();
        measureAndSave(activity, "a", 3);
        plotSaved("a");

        tapChart(activity, chart.getWidth() - 30, chart.getHeight() - 10);
        List<CharSequence> options = Arrays.asList(dialogItems());
        // LAB 2 hides uC and its derivative but offers the stored equation as an axis.
        assertFalse(options.contains("uC"));
        assertFalse(options.contains("duC"));
        assertTrue(options.contains("uT*2"));
        choose("uT");
        assertEquals("uT", activity.chartHandler.getSelectedXAxis());
        Measurement a = new Measurement("a", activity.db);
        // The plotted x values are the saved uT values, reread from the database.
        assertEquals(a.uT[2], series("a").getX(2), 1e-9);

        // A tap at the left edge halfway down opens the y-axis chooser; choosing the equation
        // plots 2·uT.
        tapChart(activity, 10, chart.getHeight() / 2f);
        choose("uT*2");
        assertEquals("uT*2", activity.chartHandler.getSelectedYAxis());
        assertEquals(2 * a.uT[2], series("a").getY(2), 1e-9);
    }

    @Test
    public void tapNearPointShowsItsValuesAndMarksIt() throws Exception {
        start();
        click(activity, R.id.chargeBtn);
        measureAndSave(activity, "a", 5);
        plotSaved("a");
        XYSeries a = series("a");
        // Finds the index of the highest point, which the tap below aims at.
        int top = 0;
        for (int i = 1; i < a.getItemCount(); i++)
            if (a.getY(i) > a.getY(top))
                top = i;
        double[] limits = activity.getUserAxisLimits();
        // the plot area is the view less ChartHandler's margins {50, 50, 0, 20} and its legend of 70 px
        float x = (float) (50 + (a.getX(top) - limits[0]) / (limits[1] - limits[0]) * (chart.getWidth() - 70));
        // 50 px down is the top edge of the plot area; a tap 3 px off the point still picks it.
        tapChart(activity, x + 3, 50 + 3);

        // The toast gives both coordinates in %.4e, and a marker series titled from "x,y: " is
        // added last, holding the point's y.
        assertEquals(String.format("t=%.4e\nuC=%.4e", a.getX(top), a.getY(top)), ShadowToast.getTextOfLatestToast());
        XYMultipleSeriesDataset dataset = dataset(activity.chartHandler);
        XYSeries marked = dataset.getSeriesAt(dataset.getSeriesCount() - 1);
        assertTrue(marked.getTitle().startsWith("x,y: "));
        assertEquals(a.getY(top), marked.getY(0), 0);
    }

    @Test
    public void tableShowsChosenMeasurementAndChosenColumns() throws Exception {
        start();
        // an equation made in the editor, then back on the main screen
        activity.db.saveEquationsStrings(new ArrayList<>(Arrays.asList("uC*2")));
        // Pausing and resuming stands in for returning from the editor, so the activity rereads
        // the stored equations.
        controller.pause().resume();
        measureAndSave(activity, "a", 4);
        plotSaved("a");
        // The table has one header row plus one row per sample.
        assertEquals(1 + 4, tableRows());

        // Header button 1 is the uC column. Clicking it opens a chooser that includes the
        // equation, and choosing it renames the column and replaces uC among the selected axes.
        Button uCColumn = activity.tableHandler.headerButtons.get(1);
        uCColumn.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(Arrays.asList(dialogItems()).contains("uC*2"));
        choose("uC*2");
        assertEquals("uC*2", uCColumn.getText().toString());
        assertEquals(Arrays.asList("t", "uC*2", "uT"), activity.equationsHandler.getSelectedAxes());
        Measurement a = new Measurement("a", activity.db);
        // The third line of the text is the second sample, and it shows 2·uC in %.5g.
        assertTrue(activity.tableHandler.toString().split("\n")[2].contains(String.format("%.5g", 2 * a.uC[1])));

        // the equation is deleted in the editor; back on the main screen its column goes
        activity.db.saveEquationsStrings(new ArrayList<String>());
        // With no equations stored, the resumed activity drops that column, leaving t and uT, and
        // header button 2 shows the functions label.
        controller.pause().resume();
        assertEquals(Arrays.asList("t", "uT"), activity.tableHandler.getExpressions());
        assertEquals(activity.getString(R.string.functions), activity.tableHandler.headerButtons.get(2).getText().toString());
    }

    @Test
    public void scrollingToTheBottomLoadsMoreRows() {
        start();
        measureAndSave(activity, "long", 305);
        plotSaved("long");
        // Only 300 of the 305 samples go into the table at first.
        assertEquals(1 + 300, tableRows());
        ScrollView scroll = activity.findViewById(R.id.tableScroll);
        // a touch while the table is out of the window, then one after it is back
        ViewGroup parent = (ViewGroup) scroll.getParent();
        int index = parent.indexOfChild(scroll);
        parent.removeView(scroll);
        touch(scroll);
        parent.addView(scroll, index);
        touch(scroll);
        // Idling 100 ms lets the work posted by the touches run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // Scrolling by the table's height reaches the bottom, and the scroll-changed dispatch then
        // loads the remaining five rows.
        scroll.scrollTo(0, activity.findViewById(R.id.table).getHeight());
        // what the window does on its next frame after a scroll
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1 + 305, tableRows());
    }

    @Test
    public void exportSharesTheTableAsText() {
        start();
        measureAndSave(activity, "a", 3);
        plotSaved("a");
        click(activity, R.id.exportBtn);
        // Export starts a chooser wrapping an ACTION_SEND intent whose text is the table's own
        // text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(activity.tableHandler.toString(), text);
        // The text is tab-separated, with a t, uC, uT header and one line per sample; time 0
        // prints as 0.00.
        assertTrue(text.startsWith("t\tuC\tuT\n0.00\t"));
        assertEquals(1 + 3, text.split("\n").length);
    }

    @Test
    public void deleteRemovesFilesTitleChartAndTable() throws Exception {
        start();
        measureAndSave(activity, "a", 3);
        measureAndSave(activity, "b", 3);
        plotSaved("a", "b");
        click(activity, R.id.deleteBtn);
        // Choosing a in the delete dialog removes its title, both its stored files, its series and
        // its table rows. b stays listed and plotted, and only the header row is left.
        choose("a");

        assertEquals(Arrays.asList("b"), activity.db.loadMeasurementsTitles());
        assertNull(activity.db.readAsBytes("a_data"));
        assertNull(activity.db.readAsBytes("a_props"));
        assertEquals(Arrays.asList("b"), activity.chartHandler.getSelectedMeasurementsTitles());
        assertNull(series("a"));
        assertNotNull(series("b"));
        assertEquals(1, tableRows());
    }

    @Test
    public void clickedAreasFollowMarginsLegendAndTitle() {
        start();
        int w = chart.getWidth(), h = chart.getHeight();
        ChartHandler c = activity.chartHandler;
        // Points inside each area: the left band is the y axis, the bottom-left corner the
        // measurements list, the bottom middle the x axis, the top the title, and a point 103 px
        // above the bottom the plot. (10, h - 50) also counts as plot, although it is at the left
        // edge.
        assertEquals(ChartArea.Y_AXIS, c.getClickedArea(10, h / 2));
        assertEquals(ChartArea.MEASUREMENTS_LIST, c.getClickedArea(60, h - 10));
        assertEquals(ChartArea.X_AXIS, c.getClickedArea((w - 50) / 2, h - 10));
        assertEquals(ChartArea.TITLE, c.getClickedArea(w / 2, 10));
        assertEquals(ChartArea.PLOT, c.getClickedArea(w / 2, h - 103));
        assertEquals(ChartArea.PLOT, c.getClickedArea(10, h - 50));
    }

    @Test
    public void axisLimitsWidenToTheSeries() {
        start();
        ChartHandler c = activity.chartHandler;
        // NaN leaves the y minimum open. The series widens x down to -2 and y up to 3, the x
        // maximum of 10 stays, and the y minimum becomes 0.
        c.setXYLimits(new double[]{0, 10, Double.NaN, 1});
        c.addSeriesWithAllPoints("s", new double[]{-2, 5}, new double[]{0.5, 3}, 2);
        // the hint point at (0, 0) is a series too
        assertArrayEquals(new double[]{-2, 10, 0, 3}, c.getAxisLimits(), 0);
    }

    @Test
    public void savedTitlesHaveNoDuplicates() {
        Database db = new Database(RuntimeEnvironment.getApplication());
        // The titles file does not exist until the first title is added.
        assertFalse(db.fileExists("MeasurementsTitles.txt"));
        // Duplicates are dropped, both within a call and against titles already stored, keeping
        // first-seen order. Saving a list drops its duplicates the same way, so "c", "c", "a"
        // becomes "c", "a".
        db.addMeasurementsTitles("a", "b", "a");
        assertTrue(db.fileExists("MeasurementsTitles.txt"));
        db.addMeasurementsTitles("b", "c");
        assertEquals(Arrays.asList("a", "b", "c"), db.loadMeasurementsTitles());
        db.saveMeasurementsTitles(new ArrayList<>(Arrays.asList("c", "c", "a")));
        assertEquals(Arrays.asList("c", "a"), db.loadMeasurementsTitles());
    }

    @Test
    public void labsDropTheQuantitiesTheyDoNotUse() {
        ArrayList<String> axes = new ArrayList<>(Calc.allowedVars);
        // Each lab keeps its own quantities in Calc.allowedVars order, and ANY LAB keeps all of
        // them. The input list is left with its nine entries.
        assertEquals(Arrays.asList("uC", "uT", "duC", "duT", "iH", "t"), LabInfo.filterAxesForLab(axes, "LAB 1"));
        assertEquals(Arrays.asList("uT", "uL", "duT", "duL", "iL", "iH", "t"), LabInfo.filterAxesForLab(axes, "LAB 2"));
        assertEquals(Calc.allowedVars, LabInfo.filterAxesForLab(axes, "ANY LAB"));
        assertEquals(9, axes.size());
    }

    @Test
    public void tableTextUsesTimeAndValueFormats() {
        start();
        // A bare Measurement with two samples set by hand is enough for the table; values not set
        // read as 0.
        Measurement m = new Measurement();
        m.measurementsTotal = 2;
        m.t[1] = 0.1234;
        m.uC[0] = 1.0;
        m.uC[1] = 1.23456789;
        m.uT[1] = 0.000123456;
        activity.tableHandler.fillTableWithSeriesData(m);
        String[] lines = activity.tableHandler.toString().split("\n");
        assertEquals("t\tuC\tuT", lines[0]);
        // Time uses two decimals, so 0.1234 becomes 0.12. Values use four decimals, so 1.23456789
        // becomes 1.2346 and 0 becomes 0.0000. But 0.000123456 keeps five significant digits as
        // 0.00012346.
        assertEquals("0.00\t1.0000\t0.0000", lines[1]);
        assertEquals("0.12\t1.2346\t0.00012346", lines[2]);
    }
}
