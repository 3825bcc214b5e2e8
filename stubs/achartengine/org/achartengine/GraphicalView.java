// Stand-in for the AChartEngine chart library: a scatter chart view. It draws each series' points
// as dots in the plot area (the view less the renderer's margins and legend), keeps the last touch
// in oldX/oldY and clicks on touch-up; toRealPoint and getCurrentSeriesAndPoint map between the
// screen and the data through that area and the axis range. No pan, zoom, labels or legend.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float oldX, oldY;

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    /** The plot area: left, top, right, bottom in pixels. */
    private int[] plotArea() {
        int[] m = renderer.getMargins();
        return new int[]{m[1], m[0], getWidth() - m[3], getHeight() - m[2] - renderer.getLegendHeight()};
    }

    /** The shown range: min x, max x, min y, max y; set limits win, unset ones follow the data. */
    private double[] range() {
        double[] r = {renderer.getXAxisMin(), renderer.getXAxisMax(), renderer.getYAxisMin(), renderer.getYAxisMax()};
        double[] data = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries s = dataset.getSeriesAt(i);
            data[0] = Math.min(data[0], s.getMinX());
            data[1] = Math.max(data[1], s.getMaxX());
            data[2] = Math.min(data[2], s.getMinY());
            data[3] = Math.max(data[3], s.getMaxY());
        }
        for (int i = 0; i < 4; i += 2) {
            if (r[i] == Double.MAX_VALUE) r[i] = data[i] == Double.MAX_VALUE ? 0 : data[i];
            if (r[i + 1] == -Double.MAX_VALUE) r[i + 1] = data[i + 1] == -Double.MAX_VALUE ? 1 : data[i + 1];
            if (r[i + 1] <= r[i]) {
                r[i] -= 0.5;
                r[i + 1] = r[i] + 1;
            }
        }
        return r;
    }

    private float toScreenX(double x, int[] area, double[] r) {
        return (float) (area[0] + (x - r[0]) / (r[1] - r[0]) * (area[2] - area[0]));
    }

    private float toScreenY(double y, int[] area, double[] r) {
        return (float) (area[3] - (y - r[2]) / (r[3] - r[2]) * (area[3] - area[1]));
    }

    /** The data coordinates of the last touch. */
    public double[] toRealPoint(int scale) {
        int[] area = plotArea();
        double[] r = range();
        return new double[]{
                r[0] + (oldX - area[0]) / (area[2] - area[0]) * (r[1] - r[0]),
                r[2] + (area[3] - oldY) / (area[3] - area[1]) * (r[3] - r[2])};
    }

    /** The point nearest to the last touch within the renderer's selectable buffer, or null. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        int[] area = plotArea();
        double[] r = range();
        SeriesSelection nearest = null;
        double best = renderer.getSelectableBuffer();
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int p = 0; p < series.getItemCount(); p++) {
                double d = Math.hypot(toScreenX(series.getX(p), area, r) - oldX, toScreenY(series.getY(p), area, r) - oldY);
                if (d <= best) {
                    best = d;
                    nearest = new SeriesSelection(s, p, series.getX(p), series.getY(p));
                }
            }
        }
        return nearest;
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        oldX = event.getX();
        oldY = event.getY();
        if (event.getAction() == MotionEvent.ACTION_UP)
            performClick();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(renderer.getBackgroundColor());
        int[] area = plotArea();
        double[] r = range();
        for (int s = 0; s < dataset.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            paint.setColor(seriesRenderer.getColor());
            float radius = Math.max(renderer.getPointSize(), seriesRenderer.getPointStrokeWidth()) + 1;
            for (int p = 0; p < series.getItemCount(); p++)
                canvas.drawCircle(toScreenX(series.getX(p), area, r), toScreenY(series.getY(p), area, r), radius, paint);
        }
    }
}
