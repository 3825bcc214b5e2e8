// Stand-in for the AChartEngine chart library: the series shown in one chart, in order.
package org.achartengine.model;

import java.util.ArrayList;

public class XYMultipleSeriesDataset {
    private final ArrayList<XYSeries> series = new ArrayList<>();

    public synchronized void addSeries(XYSeries s) { series.add(s); }

    public synchronized void removeSeries(XYSeries s) { series.remove(s); }

    public synchronized void clear() { series.clear(); }

    public synchronized int getSeriesCount() { return series.size(); }

    public synchronized XYSeries getSeriesAt(int index) { return series.get(index); }
}
