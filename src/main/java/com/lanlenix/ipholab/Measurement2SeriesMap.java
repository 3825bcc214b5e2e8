package com.lanlenix.ipholab;

import org.achartengine.model.XYSeries;

/**
 * In general there are many Measurements and many charts.
 * We need to keep track of which measurements are plotted on which charts, and from which expressions.
 * <p>
 * This class lives in two ends: (Measurement, ChartHandler)
 */
class Measurement2SeriesMap {

    ChartHandler chartHandler;
    Measurement measurement;
    String measurementTitle;
    String xExpr;
    String yExpr;
    XYSeries xySeries;
    int numPlottedPoints;

    double[] xValuesArray;
    double[] yValuesArray;

    public Measurement2SeriesMap(Measurement measurement, ChartHandler chartHandler) {
        this(
                measurement,
                chartHandler.getSelectedXAxis(),
                chartHandler.getSelectedYAxis(),
                chartHandler);
    }

    public Measurement2SeriesMap(Measurement m, String xExpr, String yExpr, ChartHandler chartHandler) {
        this.measurement = m;
        this.measurementTitle = m.seriesName; // get it from the measurement so there is a single source of truth
        this.xExpr = xExpr;
        this.yExpr = yExpr;
        this.chartHandler = chartHandler;

        measurement.addExpressions(xExpr, yExpr);

        // gather from the measurement the necessary data series for plotting
        xValuesArray = measurement.getPart(xExpr);
        yValuesArray = measurement.getPart(yExpr);

        // init new series on the chart
        xySeries = chartHandler.initNewSeries(measurementTitle, xValuesArray, yValuesArray);

        numPlottedPoints = 0;

        // notify measurement and chart of new map
        this.measurement.mapChart(this);
        this.chartHandler.mapMeasurement(this);
    }

    public int getTotalPoints() {
        return measurement.calculatedTotal;
    }

    /**
     * To be called on an existing map. Plots from numPlottedPoints up to total.
     */
    public void plotNewPoints() {
        int total = this.getTotalPoints();
        for (int i = numPlottedPoints; i < total; i++) {
            chartHandler.addPoint(
                    xySeries,
                    xValuesArray[i],
                    yValuesArray[i]);
            if (i % chartHandler.repaintPeriod == 0) // repaint only periodically, for performance
                chartHandler.repaint();
        }
        numPlottedPoints = total;
    }

    public void unmap() {
        // remove this map from the measurement and from the chart handler
        measurement.seriesMaps.remove(this);
        chartHandler.unmap(this);
    }
}
