// Stand-in for the AChartEngine chart library: the chart-wide settings and the renderers of its
// series. An axis limit that was never set is +MAX_VALUE (minimum) or -MAX_VALUE (maximum), so the
// drawn range and ChartHandler.getAxisLimits widen to the series.
package org.achartengine.renderer;

import java.text.NumberFormat;
import java.util.ArrayList;

public class XYMultipleSeriesRenderer {
    private final ArrayList<XYSeriesRenderer> renderers = new ArrayList<>();
    private double xAxisMin = Double.MAX_VALUE, xAxisMax = -Double.MAX_VALUE;
    private double yAxisMin = Double.MAX_VALUE, yAxisMax = -Double.MAX_VALUE;
    private int[] margins = {20, 30, 10, 20};
    private int legendHeight;
    private float axisTitleTextSize = 12;
    private float labelsTextSize = 10;
    private float legendTextSize = 12;
    private int xLabels = 5, yLabels = 5;
    private float xLabelsAngle;
    /**
     * Label formats and colors (other than the background), grid, click and titles are only stored
     * here, with no getter, so unlike AChartEngine they change nothing drawn or clicked.
     */
    private NumberFormat xLabelFormat, yLabelFormat;
    private int labelsColor, xLabelsColor, yLabelsColor, marginsColor, backgroundColor, gridColor;
    private float pointSize = 3, gridLineWidth = 1;
    private boolean showGrid, clickEnabled;
    private int selectableBuffer = 15;
    private String chartTitle = "", xTitle = "", yTitle = "";

    public synchronized void addSeriesRenderer(XYSeriesRenderer renderer) { renderers.add(renderer); }

    public synchronized void removeSeriesRenderer(XYSeriesRenderer renderer) { renderers.remove(renderer); }

    public synchronized void removeAllRenderers() { renderers.clear(); }

    public synchronized int getSeriesRendererCount() { return renderers.size(); }

    public synchronized XYSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }

    public void setXAxisMin(double min) { xAxisMin = min; }

    public void setXAxisMax(double max) { xAxisMax = max; }

    public void setYAxisMin(double min) { yAxisMin = min; }

    public void setYAxisMax(double max) { yAxisMax = max; }

    public double getXAxisMin() { return xAxisMin; }

    public double getXAxisMax() { return xAxisMax; }

    public double getYAxisMin() { return yAxisMin; }

    public double getYAxisMax() { return yAxisMax; }

    public boolean isMaxXSet() { return xAxisMax != -Double.MAX_VALUE; }


    /** Top, left, bottom, right, in pixels. */
    public void setMargins(int[] margins) { this.margins = margins; }

    public int[] getMargins() { return margins; }

    public void setLegendHeight(int height) { legendHeight = height; }

    public int getLegendHeight() { return legendHeight; }

    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }

    public float getAxisTitleTextSize() { return axisTitleTextSize; }

    public void setLabelsTextSize(float size) { labelsTextSize = size; }

    public void setLegendTextSize(float size) { legendTextSize = size; }

    public void setXLabels(int count) { xLabels = count; }

    public int getXLabels() { return xLabels; }

    public void setYLabels(int count) { yLabels = count; }

    public int getYLabels() { return yLabels; }

    public void setXLabelsAngle(float angle) { xLabelsAngle = angle; }

    public void setXLabelFormat(NumberFormat format) { xLabelFormat = format; }

    /**
     * The scale is ignored, so every scale shares one format; AChartEngine keeps one per scale.
     */
    public void setYLabelFormat(NumberFormat format, int scale) { yLabelFormat = format; }

    public void setLabelsColor(int color) { labelsColor = color; }

    public void setXLabelsColor(int color) { xLabelsColor = color; }

    /**
     * The scale is ignored here too; AChartEngine sets the color for that scale only.
     */
    public void setYLabelsColor(int scale, int color) { yLabelsColor = color; }

    public void setMarginsColor(int color) { marginsColor = color; }

    public void setBackgroundColor(int color) { backgroundColor = color; }

    public int getBackgroundColor() { return backgroundColor; }

    public void setPointSize(float size) { pointSize = size; }

    public float getPointSize() { return pointSize; }

    public void setShowGrid(boolean showGrid) { this.showGrid = showGrid; }

    public void setGridColor(int color) { gridColor = color; }

    public void setGridLineWidth(float width) { gridLineWidth = width; }

    public void setClickEnabled(boolean enabled) { clickEnabled = enabled; }

    public void setSelectableBuffer(int buffer) { selectableBuffer = buffer; }

    public int getSelectableBuffer() { return selectableBuffer; }

    public void setChartTitle(String title) { chartTitle = title; }

    public void setXTitle(String title) { xTitle = title; }

    public void setYTitle(String title) { yTitle = title; }
}
