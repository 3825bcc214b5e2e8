/*
 * Names five chart regions: the plot, both axes, the measurements list and the title.
 */
package com.lanlenix.ipholab;

enum ChartArea {
    PLOT,
    X_AXIS,
    Y_AXIS,
    MEASUREMENTS_LIST,
    TITLE
};
