/*
 * Wraps an AChartEngine scatter chart that plots stored measurements from the database and live
 * measurement series, and turns taps on the chart into actions. init builds a dataset, a renderer
 * and a chart view together, and initNewSeries adds each series and its renderer as a pair, so the
 * two lists share positions; putPoint, setSeriesColors and unmap rely on that pairing. A tap goes
 * through the click listener: it is ignored while a measurement runs, treated as the end of a pan
 * or zoom when the axis limits moved, or else marks a point or opens a selection dialog chosen by
 * the tapped region. plotSelectedMeasurements rebuilds the whole chart and needs
 * setContainerLayout to have been called first, since the new view is added to that container.
 */
package com.lanlenix.ipholab;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class ChartHandler {
    private static final String TAG = "ChartHandler";
    /**
     * One colour per series position, used by setSeriesColors; the list has 24 entries, so index i
     * gives the colour of the i-th series renderer and there is no entry beyond the 24th.
     */
    private final List<Integer> colors = Arrays.asList(Color.DKGRAY, Color.RED, Color.GREEN, Color.BLUE, Color.BLACK, Color.CYAN, Color.MAGENTA,
            Color.DKGRAY, Color.DKGRAY, Color.RED, Color.GREEN, Color.BLUE, Color.BLACK, Color.CYAN, Color.MAGENTA,
            Color.DKGRAY, Color.DKGRAY, Color.RED, Color.GREEN, Color.BLUE, Color.BLACK, Color.CYAN, Color.MAGENTA,
            Color.DKGRAY);
    /**
     * Points per mapped measurement between repaints; setDefaultRepaintPeriod multiplies it by the
     * number of maps.
     */
    private final int defaultRepaintPeriod = 5;

    /**
     * The single marked point and its renderer, drawn with an X marker; both are null when no
     * point is marked, and putPoint replaces any previous pair.
     */
    private XYSeries markedPointSeries;
    private XYSeriesRenderer markedPointRenderer;

    private GraphicalView mChart;
    private XYMultipleSeriesRenderer mRenderer;
    private XYMultipleSeriesDataset mDataset;
    private XYSeries mCurrentSeries;
    private XYSeriesRenderer mCurrentRenderer;
    /**
     * Counts points added through addPoint since the last clear or reset; addPoint repaints each
     * time the count reaches a multiple of repaintPeriod.
     */
    private int allSeriesNumPoints;
    private String currentLab;
    public int repaintPeriod;
    private String chartTitle;
    private String xLabel, yLabel;
    private Context ctx;
    private MainActivity mainActivity;
    private ViewGroup containerLayout;

    /**
     * Sentinel meaning no baseline has been recorded yet; haveAxisChanged compares lastAxisLimits
     * with it by value, so the next tap only stores the current limits.
     */
    private final double[] emptyChartAxisLimits = {0.0, 0.0, 0.0, 0.0};
    private double[] lastAxisLimits = emptyChartAxisLimits;

    /**
     * Titles of measurements to plot, in plotting order; the getter hands out this live list.
     */
    ArrayList<String> selectedMeasurementsTitles = new ArrayList<String>();
    /**
     * Live measurements plotted point by point; update asks each one to plot its new points.
     */
    public ArrayList<Measurement2SeriesMap> measurementsMaps = new ArrayList<Measurement2SeriesMap>();

    private Database db;

    /**
     * True only when an X axis is chosen and at least one Y axis is in the list.
     */
    public boolean isAxesSet(){
        return selectedXAxis!=null && selectedYAxes.size()>0;
    }

    /**
     * Fills in default axes only if some axis is missing, unless overwrite forces it; sweep picks
     * uL against iL, otherwise uC against time t.
     */
    public void setDefaultAxes(boolean sweep, boolean overwrite){
        if(!isAxesSet() || overwrite){
            if(sweep){
                setDefaultSweepAxes(overwrite);
            }else{
                setDefaultVoltageAxes(overwrite);
            }
        }
    }
    public void setDefaultAxes(boolean sweep){
        setDefaultAxes(sweep, false);
    }

    /**
     * Each axis is checked on its own, so an already chosen X axis stays while an empty Y list
     * gets iL.
     */
    public void setDefaultSweepAxes(boolean overwrite){
        if(selectedXAxis==null || overwrite) {
            selectXAxis("uL");
        }
        if(selectedYAxes.size()==0 || overwrite) {
            selectYAxis("iL");
        }
    }

    public void setDefaultSweepAxes(){
        setDefaultSweepAxes(false);
    }

    public void setDefaultVoltageAxes(boolean overwrite){
        if(selectedXAxis==null || overwrite) {
            selectXAxis("t");
        }
        if(selectedYAxes.size()==0 || overwrite) {
            selectYAxis("uC");
        }
    }

    public void setDefaultVoltageAxes(){
        setDefaultVoltageAxes(false);
    }

    /**
     * Labels are applied after the one-argument constructor has built the renderer they are
     * written to.
     */
    public ChartHandler(MainActivity mainActivity, String chartTitle, String xLabel, String yLabel) {

        this(mainActivity);
        setAxesLabels(chartTitle, xLabel, yLabel);
    }

    /**
     * Uses the application context for resources and the database, and builds the chart at once;
     * the view is not shown until insertIntoContainerView.
     */
    public ChartHandler(MainActivity mainActivity)
    {
        this.mainActivity = mainActivity;
        ctx = mainActivity.getApplicationContext();
        db = new Database(ctx);
        init();
    }

    /**
     * Creates a fresh dataset, renderer and chart view and wires the tap listener; reset calls it
     * again, so everything held in those three objects is replaced, while axis and measurement
     * selections kept in fields survive.
     */
    private void init()
    {
        mDataset = new XYMultipleSeriesDataset();
        
        mRenderer = new XYMultipleSeriesRenderer();
        setGeneralRendererProperties();
        
        mChart = ChartFactory.getScatterChartView(ctx, mDataset, mRenderer);

        allSeriesNumPoints = 0;

        mRenderer.setClickEnabled(true);
        // Taps within a 10 unit buffer of a point count as hitting it, which
        // getCurrentSeriesAndPoint below relies on.
        mRenderer.setSelectableBuffer(10);
        mChart.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Log.d(TAG, "tapping");

                // While a measurement runs a tap is only logged.
                if(mainActivity.appState.measurementInProgress)
                {
                    Log.d(TAG, "measurement in progress");
                }else if(haveAxisChanged()) {
                    Log.d(TAG, "axis limits changed");
                    setTicksPrecision(lastAxisLimits[1] - lastAxisLimits[0], lastAxisLimits[3] - lastAxisLimits[2]);
                    repaint();
                    mainActivity.setUserAxesLimits(getAxisLimits());
                } else {
                    Log.d(TAG, "No measurement and axis didn't change.");
                    // A tap near a plotted point shows its two values in scientific notation and
                    // marks it; otherwise the tap position decides what to offer.
                    SeriesSelection p = mChart.getCurrentSeriesAndPoint();
                    if (p != null) {
                        double xval = p.getXValue();
                        double yval = p.getValue();
                        mainActivity.popUpText(String.format("%s=%.4e\n%s=%.4e", getSelectedXAxis(), xval, getSelectedYAxis(), yval));
                        putPoint(xval, yval);
                    } else {
                        // oldX and oldY hold the last touch position in view pixels, which
                        // getClickedArea compares against the margins.
                        int x = (int) mChart.oldX, y = (int) mChart.oldY;
                        ChartArea clickedArea = getClickedArea(x, y);

                        // handleResultBy stays null when no dialog should open; otherwise it names
                        // the result handler and is also used as the fragment tag.
                        boolean multiple = false;
                        String handleResultBy = null;
                        String selectTitle = null;
                        ArrayList<String> selectOptions = new ArrayList<String>();
                        ArrayList<String> preSelected = new ArrayList<String>();
                        switch (clickedArea) {
                            // Tapping below the plot, left of centre, offers every stored
                            // measurement with the current ones ticked, allowing several.
                            case MEASUREMENTS_LIST:
                                multiple = true;
                                handleResultBy = "MEASUREMENTS_SELECTION";
                                selectOptions.addAll(db.loadMeasurementsTitles());
                                preSelected.addAll(getSelectedMeasurementsTitles());
                                break;
                            // Axis taps offer the built-in variables plus stored equations,
                            // limited to those valid for the current lab, with the current axis
                            // preselected and a single choice allowed.
                            case X_AXIS:
                            case Y_AXIS:
                                multiple = false;
                                selectOptions.addAll(Calc.allowedVars);
                                selectOptions.addAll(db.loadEquationsStrings());
                                selectOptions = LabInfo.filterAxesForLab(selectOptions, currentLab);
                                preSelected.add(clickedArea == ChartArea.X_AXIS ? getSelectedXAxis() : getSelectedYAxis());
                                String axisName = clickedArea == ChartArea.X_AXIS ? "X" : "Y";
                                selectTitle = ctx.getResources().getString(R.string.Select) + " " + axisName + " " + ctx.getResources().getString(R.string.axis);
                                handleResultBy = axisName + "_AXIS_SELECTION";
                                break;
                            default:
                                try { //place yourself on point
                                // With limits set and measurements shown, a tap on the plot marks
                                // the data position under the finger; on an empty chart it opens
                                // measurement selection instead. Any exception is printed and no
                                // dialog opens.
                                if (mRenderer.isMaxXSet() && getSelectedMeasurementsTitles().size() > 0) {
                                    // toRealPoint converts the last touch position into data
                                    // coordinates for scale 0.
                                    double[] realPoint = mChart.toRealPoint(0);
                                    double xval = realPoint[0];
                                    double yval = realPoint[1];
                                    putPoint(xval, yval);
                                } else {
                                    multiple = true;
                                    handleResultBy = "MEASUREMENTS_SELECTION";
                                    selectOptions.addAll(db.loadMeasurementsTitles());
                                    preSelected.addAll(getSelectedMeasurementsTitles());
                                }
                                } catch (Exception e) {
                                e.printStackTrace();
                                handleResultBy = null;
                                }
                                break;
                        }

                        if (handleResultBy != null) {
                            // With nothing to choose from, a notification is shown instead of an
                            // empty dialog.
                            if (selectOptions.isEmpty()) {
                                Dialogues.showNotification(ctx.getString(R.string.msg_on_no_options_to_select), ctx);
                            } else {
                                DialogFragment stringSelector = new Dialogues.StringSelectorDialog();
                                Bundle args = new Bundle();
                                args.putBoolean("SELECT_MULTIPLE", multiple);
                                args.putStringArrayList("SELECTABLE_STRINGS", selectOptions);
                                args.putStringArrayList("SELECTED_STRINGS", preSelected);
                                args.putString("HANDLE_BY", handleResultBy);
                                // The dialog result is routed back by HANDLE_BY and SENDER_ID;
                                // SELECT_TITLE is only sent for axis choices.
                                args.putInt("SENDER_ID", R.id.graphContainerLayout);
                                if (selectTitle != null)
                                    args.putString("SELECT_TITLE", selectTitle);
                                stringSelector.setArguments(args);
                                stringSelector.show(mainActivity.getSupportFragmentManager(), handleResultBy);
                            }
                        }
                    };
                }
            }
        });

        // Neither selection getter returns null, so both axis titles get a value; refresh then
        // loads the lab and repaint period and, with no measurements selected, places the hint
        // point at the origin.
        setAxesLabels(getSelectedXAxis(), getSelectedYAxis());
        //set a point with info how to add measurements
        refresh();
    }

    /**
     * The title is stored and set after the axis labels, which already repaint.
     */
    public void setAxesLabels(String title, String xLabel, String yLabel)
    {
        setAxesLabels(xLabel, yLabel);
        chartTitle = title;
        mRenderer.setChartTitle(title);
    }

    /**
     * Passing null for a label makes setAxesLabels fall back to the selected axis.
     */
    public void setAxesLabels(String xLabel, String yLabel)
    {
        this.xLabel = xLabel;
        this.yLabel = yLabel;
        setAxesLabels();
    }

    public void setAxesLabels()
    {
        // A null label falls back to the selected axis. If none is selected, the renderer title is
        // left as it was.
        if(xLabel == null)
            xLabel = selectedXAxis;
        if(xLabel != null)
            mRenderer.setXTitle(xLabel);
        if(yLabel == null)
            yLabel = selectedYAxes.size() > 0 ? getSelectedYAxis() : null;
        if(yLabel != null)
            mRenderer.setYTitle(yLabel);
        repaint();
    }

    /**
     * Circle markers with stroke width 2, used for every series created by initNewSeries.
     */
    public XYSeriesRenderer getDefaultRenderer()
    {
        return getRenderer(PointStyle.CIRCLE, 2);
    }

    public XYSeriesRenderer getRenderer(PointStyle pointStyle, float pointStrokeWidth)
    {
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setPointStyle(pointStyle);
        r.setPointStrokeWidth(pointStrokeWidth);
        return r;
    }

    /**
     * Creates the series and its default renderer and appends both, keeping series index i paired
     * with renderer index i; the series also becomes the target of the addPoint overloads that
     * take no series.
     */
    public XYSeries initNewSeries(String seriesTitle, double[] xArray, double[] yArray)
    {
        mCurrentSeries = new XYSeries(seriesTitle);

        mCurrentRenderer = getDefaultRenderer();
        mDataset.addSeries(mCurrentSeries);
        mRenderer.addSeriesRenderer(mCurrentRenderer);
        return mCurrentSeries;
    }

    /**
     * Ranges of 1 give the starting label format before any data is shown.
     */
    private void setTicksPrecision()
    {
        setTicksPrecision(1, 1);
    }

    /**
     * Calc maps each axis range to a count of fraction digits, which becomes the minimum shown on
     * that axis's tick labels; the Y format applies to the first Y scale only.
     */
    private void setTicksPrecision(double rangeX, double rangeY)
    {
        int numDigitsX = Calc.getNumPrecisionDigitsFromRange(rangeX);
        int numDigitsY = Calc.getNumPrecisionDigitsFromRange(rangeY);

        NumberFormat formatX = NumberFormat.getNumberInstance();
        formatX.setMinimumFractionDigits(numDigitsX);
        mRenderer.setXLabelFormat(formatX);

        NumberFormat formatY = NumberFormat.getNumberInstance();
        formatY.setMinimumFractionDigits(numDigitsY);
        mRenderer.setYLabelFormat(formatY, 0);

        Log.d(TAG, String.format("%d", mRenderer.getXLabels()));

        if(numDigitsX>3 && mRenderer.getXLabels()>8)
            mRenderer.setXLabelsAngle(0);
        else if(numDigitsX>4 && mRenderer.getXLabels()>8)
            mRenderer.setXLabelsAngle(90);
        else
            mRenderer.setXLabelsAngle(0);

        // Afterwards each axis has at least 8 tick labels; larger counts already set are kept.
        int minimumTicks = 8;
        setAtLeastXLabels(minimumTicks);
        setAtLeastYLabels(minimumTicks);
    }

    /**
     * Raises the X tick count to the minimum but never lowers it.
     */
    private void setAtLeastXLabels(int minimumTicks)
    {
        if(mRenderer.getXLabels()<minimumTicks) {
            mRenderer.setXLabels(minimumTicks);
            Log.d(TAG, "set numXTicks to " + String.valueOf(minimumTicks));
        }
    }

    private void setAtLeastYLabels(int minimumTicks)
    {
        if(mRenderer.getYLabels()<minimumTicks) {
            mRenderer.setYLabels(minimumTicks);
            Log.d(TAG, "set numYTicks to " + String.valueOf(minimumTicks));
        }
    }

    /**
     * Margins are top, left, bottom, right in AChartEngine order; getClickedArea reads them back,
     * so changing them moves the tap regions too.
     */
    private void setGeneralRendererProperties()
    {
        mRenderer.setLabelsTextSize(14);
        mRenderer.setLabelsColor(Color.BLUE);

        mRenderer.setXLabelsColor(Color.BLUE);
        mRenderer.setYLabelsColor(0, Color.BLUE);

        mRenderer.setLegendTextSize(16);
        mRenderer.setAxisTitleTextSize(32);

        // The same translucent grey fills the margins and the plot background.
        int transparentDarkGray = Color.argb(50, 90, 80, 70);
        mRenderer.setMarginsColor(transparentDarkGray);
        mRenderer.setBackgroundColor(transparentDarkGray);

        int margin = 50;
        mRenderer.setMargins(new int[] {margin, margin, 0, 20});

        mRenderer.setPointSize(1);
        mRenderer.setLegendHeight(70);
        mRenderer.setShowGrid(true);
        mRenderer.setGridColor(Color.BLUE);
        mRenderer.setGridLineWidth(0.5f);

        setTicksPrecision();
    }

    /**
     * Colours go by renderer position, so after a replot each measurement's colour follows its
     * place in the selection list.
     */
    private void setSeriesColors()
    {
        for(int i=0;i<mRenderer.getSeriesRendererCount();i++)
        {
            mRenderer.getSeriesRendererAt(i).setColor(colors.get(i));
        }
    }

    /**
     * Splits the view into tap regions using the margins, with legend height and axis title size
     * added to the bottom; with the margins set above that is 50 on top, 50 on the left and
     * 0+70+32=102 at the bottom. Checks run in order and the first match wins. For an 800x600
     * view: x<50 with 50<y<498 is the Y axis, y>498 with x>=375 the X axis, y>498 with 50<=x<400
     * the measurement list (375 to 399 already went to the X axis), y<50 the title, and anything
     * else, such as x=20,y=550, the plot.
     */
    public ChartArea getClickedArea(int x, int y)
    {
        int margins[] = mRenderer.getMargins().clone();
        margins[2]+=mRenderer.getLegendHeight()+(int)mRenderer.getAxisTitleTextSize();
        int chartWidth = mChart.getWidth();
        int chartHeight = mChart.getHeight();

        if(x<margins[1] && y > margins[0] && y < chartHeight - margins[2]) return ChartArea.Y_AXIS;
        if(x>=(chartWidth - margins[1])/2 && y>(chartHeight-margins[2])) return ChartArea.X_AXIS;
        if(x>=margins[1] && x< chartWidth/2 && y>(chartHeight-margins[2])) return ChartArea.MEASUREMENTS_LIST;
        if(y < margins[0]) return ChartArea.TITLE;
        return ChartArea.PLOT;
    }

    /**
     * Targets the series most recently created by initNewSeries.
     */
    public void addPointNoRepaint(double x, double y)
    {
        addPointNoRepaint(mCurrentSeries, x, y);
    }

    /**
     * NaN values and values of magnitude 1e12 or more are not added and the user gets a warning
     * instead; for example x=2e12 is dropped. Nothing is repainted or counted here.
     */
    public void addPointNoRepaint(XYSeries series, double x, double y)
    {
        if(Double.isNaN(x) || Double.isNaN(y))
            mainActivity.popUpText(ctx.getResources().getString(R.string.nan_in_data_warning));
        else if(Math.abs(x)>=1e12 || Math.abs(y)>=1e12)
            mainActivity.popUpText(ctx.getResources().getString(R.string.overflow_in_data_warning));
        else
            series.add(x, y);
    }

    public void addPoint(double x, double y)
    {
        addPoint(mCurrentSeries, x, y);
    }

    /**
     * Rejected points still advance the counter. With period 5 the 5th, 10th and 15th point
     * trigger a repaint.
     */
    public void addPoint(XYSeries series, double x, double y)
    {
        addPointNoRepaint(series, x, y);
        allSeriesNumPoints++;

        if(allSeriesNumPoints % repaintPeriod == 0)
            repaint();
    }

    /**
     * Adds the pairs from startIndex up to but not including toIndex to the current series, then
     * repaints once; these points do not advance the addPoint counter.
     */
    public void addPoints(double[] x, double[] y, int startIndex, int toIndex)
    {
        for(int i = startIndex; i < toIndex; i++)
            addPointNoRepaint(x[i], y[i]);
        repaint();
    }

    /**
     * With no measurements selected the hint point is put at the origin and the axis titles
     * refreshed; otherwise the emptied chart is only repainted.
     */
    public void clear()
    {
        allSeriesNumPoints = 0;
        mDataset.clear();
        mRenderer.removeAllRenderers();
        if(getSelectedMeasurementsTitles().size() == 0) { // empty plane
            String infoWhatToDo = ctx.getResources().getString(R.string.tap_for_measurements);
            putPoint(0, 0, infoWhatToDo);
            setAxesLabels(getSelectedXAxis(), getSelectedYAxis());
        } else {
            mChart.repaint();
        }
    }

    /**
     * Needs setContainerLayout first. The old chart view is taken out of the container and init
     * builds a new one, which is not shown until insertIntoContainerView adds it.
     */
    public void reset() {
        removeMarkedPoint();
        allSeriesNumPoints = 0;
        containerLayout.removeAllViews();
        init();
    }

    /**
     * Returns true only when the limits differ from the last saved ones, and saves them when they
     * do. Right after a replot the saved limits are the zero sentinel, so the first tap with real
     * limits just records them; e.g. saved {0,0,0,0} and current {0,10,-1,1} give false, then a
     * tap after zooming to {2,8,-1,1} gives true.
     */
    private boolean haveAxisChanged()
    {
        double[] currentAxisLimits = getAxisLimits();

        //if recently replotted
        if(Utils.arraysEqual(lastAxisLimits, emptyChartAxisLimits) && !Utils.arraysEqual(currentAxisLimits, emptyChartAxisLimits))
        {
            Log.d(TAG, "fresh axis, so not treating action as pan/zoom");
            lastAxisLimits = currentAxisLimits;
            Log.d(TAG, "saved axis limits");
            return false;
        }

        if(Utils.arraysEqual(currentAxisLimits, lastAxisLimits))
            return false;
        lastAxisLimits = currentAxisLimits;
        Log.d(TAG, "saved axis limits");
        return true;
    }

    public void repaint() { Log.d(TAG, "repaint called"); mChart.repaint(); };

    /**
     * Takes effect at the next addPoint, which divides by it, so it must not be zero.
     */
    public void setRepaintPeriod(int n){ repaintPeriod = n;};

    /**
     * With 3 mapped measurements the period is 15 points.
     */
    public void setDefaultRepaintPeriod(){
        if(measurementsMaps.size()>0)
            repaintPeriod = defaultRepaintPeriod * measurementsMaps.size(); // repaint each n measurements
        else
            repaintPeriod = defaultRepaintPeriod; // repaint each n timesteps
    }

    /**
     * Creates a series from the first numPoints pairs of x and y and repaints once; the saved
     * repaintPeriod is put back afterwards.
     */
    public XYSeries addSeriesWithAllPoints(String title, double[] x, double[] y, int numPoints) {
        XYSeries series = initNewSeries(title, x, y);
        int oldRepaintPeriod = repaintPeriod;
        setRepaintPeriod(Integer.MAX_VALUE);
        addPoints(x, y, 0, numPoints);
        setRepaintPeriod(oldRepaintPeriod);
        return series;
    }

    /**
     * A NaN entry leaves that bound as the renderer already had it, so {NaN, 5, NaN, NaN} only
     * sets the largest X.
     */
    public void setXYLimits(double[] limits) { // min x, max x, min y, max y but not nans
        if(!Double.isNaN(limits[0]))
            mRenderer.setXAxisMin(limits[0]);
        if(!Double.isNaN(limits[1]))
            mRenderer.setXAxisMax(limits[1]);
        if(!Double.isNaN(limits[2]))
            mRenderer.setYAxisMin(limits[2]);
        if(!Double.isNaN(limits[3]))
            mRenderer.setYAxisMax(limits[3]);
    }

    /**
     * Falls back to time t when no X axis was chosen, so it never returns null.
     */
    public String getSelectedXAxis(){
        return selectedXAxis == null ? "t":selectedXAxis;
    }

    public void selectXAxis(String title) {
        selectedXAxis = title;
    }

    private String selectedXAxis = null;
    private ArrayList<String> selectedYAxes = new ArrayList<String>();

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<String> getSelectedYAxes(){ return selectedYAxes; }

    /**
     * Keeps the caller's list object itself, so later changes by the caller show here.
     */
    public void selectYAxes(ArrayList<String> selected) { selectedYAxes = selected; }

    /**
     * Only the first Y axis is used for plotting; uC is the fallback for an empty list.
     */
    public String getSelectedYAxis()
    {
        return selectedYAxes.size() > 0 ? selectedYAxes.get(0) : "uC";
    }

    /**
     * Replaces the first entry or adds one, leaving any further Y axes in place.
     */
    public void selectYAxis(String title) {
        if (selectedYAxes.size() > 0) {
            selectedYAxes.set(0, title);
        } else {
            selectedYAxes.add(title);
        }
    }

    /**
     * Both setters refill the same list object, so lists obtained from
     * getSelectedMeasurementsTitles stay current.
     */
    public void setSelectedMeasurementsTitles(String ... args)
    {
        selectedMeasurementsTitles.clear();
        selectedMeasurementsTitles.addAll(Arrays.asList(args));
    }

    public void setSelectedMeasurementsTitles(ArrayList<String> titles) {
        selectedMeasurementsTitles.clear();
        selectedMeasurementsTitles.addAll(titles);
    }

    public ArrayList<String> getSelectedMeasurementsTitles(){
        return selectedMeasurementsTitles;
    }

    public void plotSelectedMeasurements() {
        plotSelectedMeasurements(true);
    }

    /**
     * Rebuilds the chart: reset replaces the view, then each selected measurement is loaded from
     * the database, given the current axes, computed, and added as one series in selection order.
     * With useUserLimits the activity's saved limits are applied and the pan/zoom baseline is
     * cleared; otherwise limits covering all data are applied, given to the activity and kept as
     * the baseline, so the first tap is not taken as a zoom.
     */
    public void plotSelectedMeasurements(boolean useUserLimits) {
        String xAxisLabel = getSelectedXAxis();
        String yAxisLabel = getSelectedYAxis();

        reset();

        for(String title:getSelectedMeasurementsTitles())
        {
            Measurement m = new Measurement();
            m.load(db, title);
            m.setupAxes(xAxisLabel, yAxisLabel);
            m.calcAll();
            addSeriesWithAllPoints(m.seriesName, m.xArrayReference, m.yArrayReference, m.measurementsTotal);
        }

        // Colours are set before the hint point is added, so that point keeps its default colour.
        setSeriesColors();
        double[] limits;
        if(useUserLimits) {
            Log.d(TAG, "getting limits from user");
            limits = mainActivity.getUserAxisLimits();
            // The chart is rebuilt, so the next tap only sets the baseline (see haveAxisChanged).
            lastAxisLimits = emptyChartAxisLimits;
        } else {
            Log.d(TAG, "getting limits from measurement");
            limits = getAxisLimits();
            mainActivity.setUserAxesLimits(limits);
            lastAxisLimits = limits.clone(); //remember whether limits changed
        }
        Log.d(TAG, "setting limits");
        setXYLimits(limits);

        // The new view has to be added here, since reset removed the previous one from the
        // container.
        insertIntoContainerView();

        if (getSelectedMeasurementsTitles().size() == 0) {
            String infoWhatToDo = ctx.getResources().getString(R.string.tap_for_measurements);
            putPoint(0, 0, infoWhatToDo);
        }

        setAxesLabels(xAxisLabel, yAxisLabel);
        repaint();
    }

    /**
     * Starts from the renderer's bounds and widens them to cover every series; e.g. renderer X
     * from 0 to 10 and a series with X from -2 to 5 give -2 to 10.
     */
    public double[] getAxisLimits()
    {
        double[] axisLimits = {mRenderer.getXAxisMin(), mRenderer.getXAxisMax(), mRenderer.getYAxisMin(), mRenderer.getYAxisMax()};
        for(int i=0;i<mDataset.getSeriesCount();i++)
        {
            XYSeries series = mDataset.getSeriesAt(i);
            axisLimits[0] = Double.min(axisLimits[0], series.getMinX());
            axisLimits[1] = Double.max(axisLimits[1], series.getMaxX());
            axisLimits[2] = Double.min(axisLimits[2], series.getMinY());
            axisLimits[3] = Double.max(axisLimits[3], series.getMaxY());
        }

        return axisLimits;
    }

    public void setContainerLayout(ViewGroup containerLayout) { this.containerLayout = containerLayout; };

    public void insertIntoContainerView()
    {
        containerLayout.addView(mChart);
    }

    /**
     * Reads the lab used to filter axis choices and the repaint period, with ANY LAB and 5 when
     * unset.
     */
    private void getLabAndRepaintPeriod()
    {
        PreferenceWrapper preferenceWrapper = new PreferenceWrapper(ctx);
        currentLab = preferenceWrapper.getString("lab", "ANY LAB");
        repaintPeriod = preferenceWrapper.getInt("replot_each_n_timesteps", 5);
    }

    /**
     * With no marked point there is nothing to remove and both fields stay null.
     */
    public void removeMarkedPoint() {
        if(markedPointSeries != null) {
            mDataset.removeSeries(markedPointSeries);
            mRenderer.removeSeriesRenderer(markedPointRenderer);
        }
        markedPointSeries = null;
        markedPointRenderer = null;
    }

    /**
     * Only one marked point exists at a time. The new single-point series is appended last
     * together with its renderer, so the last renderer is its own and gets an X marker with stroke
     * 10.
     */
    public XYSeries putPoint(double x, double y, String title)
    {
        removeMarkedPoint();

        markedPointSeries = addSeriesWithAllPoints(title, new double[]{x}, new double[]{y}, 1);
        markedPointRenderer = (XYSeriesRenderer) mRenderer.getSeriesRendererAt(mRenderer.getSeriesRendererCount()-1);
        markedPointRenderer.setPointStrokeWidth(10);
        markedPointRenderer.setPointStyle(PointStyle.X);

        return markedPointSeries;
    }

    public void refresh() {
        getLabAndRepaintPeriod();
        if (getSelectedMeasurementsTitles().size() == 0) {
            String infoWhatToDo = ctx.getResources().getString(R.string.tap_for_measurements);
            putPoint(0, 0, infoWhatToDo);
        }
    }

    /**
     * Builds the title from the values: magnitudes below 0.1 use scientific notation, others three
     * decimals; x=0.05, y=2.5 gives "x,y: 5.000e-02, 2.500".
     */
    private void putPoint(double x, double y) {
        String title;
        if(Math.abs(x)<1e-1)
            title = "x,y: %.3e";
        else
            title = "x,y: %.3f";
        if(Math.abs(y)<1e-1)
            title+=", %.3e";
        else
            title+=", %.3f";
        putPoint(x, y, String.format(title, x, y));
    }

    /**
     * Mapped measurements are drawn by update and count toward setDefaultRepaintPeriod.
     */
    public void mapMeasurement(Measurement2SeriesMap map) {
        measurementsMaps.add(map);
    }

    /**
     * Asks every mapped measurement, in mapping order, to plot its new points.
     */
    public void update() {
        for (Measurement2SeriesMap m : measurementsMaps) {
            m.plotNewPoints();
        }
    }

    /**
     * The series index is found before the series is removed, while the renderer list still holds
     * the matching renderer at that same index; the renderer is then removed by position and the
     * map dropped from the list.
     */
    public void unmap(Measurement2SeriesMap map) {
        int sIdx = 0;
        while (sIdx < mDataset.getSeriesCount() && mDataset.getSeriesAt(sIdx) != map.xySeries) sIdx++;
        mDataset.removeSeries(map.xySeries);
        XYSeriesRenderer renderer = (XYSeriesRenderer) mRenderer.getSeriesRendererAt(sIdx);
        mRenderer.removeSeriesRenderer(renderer);
        measurementsMaps.remove(map);
    }

    /**
     * Titles not selected are ignored; otherwise the chart is replotted with the user's axis
     * limits.
     */
    public void removeMeasurement(String measurementTitle) {
        if (getSelectedMeasurementsTitles().contains(measurementTitle)) {
            selectedMeasurementsTitles.remove(measurementTitle);
            plotSelectedMeasurements();
        }
    }
}
