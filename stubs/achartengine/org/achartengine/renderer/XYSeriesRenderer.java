// Stand-in for the AChartEngine chart library: how one series' points are drawn.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int color = Color.BLUE;
    /**
     * Defaults to CIRCLE; AChartEngine defaults to POINT.
     */
    private PointStyle pointStyle = PointStyle.CIRCLE;
    private float pointStrokeWidth = 1;

    public void setColor(int color) { this.color = color; }

    public int getColor() { return color; }

    public void setPointStyle(PointStyle pointStyle) { this.pointStyle = pointStyle; }

    public void setPointStrokeWidth(float width) { pointStrokeWidth = width; }

    public float getPointStrokeWidth() { return pointStrokeWidth; }
}
