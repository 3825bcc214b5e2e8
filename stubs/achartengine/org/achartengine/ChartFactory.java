// Stand-in for the AChartEngine chart library (not served by this machine's registries): makes
// the chart view that ChartHandler shows.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    public static GraphicalView getScatterChartView(Context context, XYMultipleSeriesDataset dataset,
                                                    XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, dataset, renderer);
    }
}
