// Stand-in for the AChartEngine chart library: a titled list of (x, y) points with their extent.
// Without points the minimum is +MAX_VALUE and the maximum -MAX_VALUE, so they never narrow a range.
package org.achartengine.model;

import java.util.ArrayList;

public class XYSeries {
    private final String title;
    private final ArrayList<double[]> points = new ArrayList<>();
    private double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
    private double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

    public XYSeries(String title) {
        this.title = title;
    }

    public synchronized void add(double x, double y) {
        points.add(new double[]{x, y});
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    public String getTitle() { return title; }

    public synchronized int getItemCount() { return points.size(); }

    public synchronized double getX(int index) { return points.get(index)[0]; }

    public synchronized double getY(int index) { return points.get(index)[1]; }

    public double getMinX() { return minX; }

    public double getMaxX() { return maxX; }

    public double getMinY() { return minY; }

    public double getMaxY() { return maxY; }
}
