// Stand-in for the AChartEngine chart library (not served by this machine's registries): the
// point styles that ChartHandler names.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE,
    X
}
