package com.lanlenix.ipholab;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class TableHandler {

    private final static String TAG = "TableHandler";
    private final MainActivity mainActivity;
    private final Context ctx;
    private final TableLayout containerLayout;

    private final ScrollView tableContainerLayout;
    private final TableRow headerRow;
    final ArrayList<String> defaultExpressions = new ArrayList<>(Arrays.asList("t", "uC", "uT"));
    public ArrayList<Button> headerButtons;
    public ArrayList<TextView> valueTextViews;
    ArrayList<String> expressions;
    ArrayList<double[]> parts;
    Measurement sourceMeasurement;
    long throttleScrollCallsTimeMillis = 100;
    long lastScrollCall = -1;
    String timeFmt = "%.2f", otherFmt = "%.5g";
    int numRowsFilled = 0;
    int maxNumRowsToFillAtOnce = 300;
    private int numRowsTotal;
    private TableRow lastRow;

    /**
     * To initialize the table we need the containing activity and the layout objects.
     *
     * @param _mainActivity the activity that runs the UI updates
     * @param layout        layout object containing the first row, and the data rows below it.
     *                      The first row is the header row and should contain
     *                      Button objects as children (i.e. column header labels)
     * @param scroller      the ScrollView encapsulating the layout
     */
    public TableHandler(MainActivity _mainActivity, TableLayout layout, ScrollView scroller) {
        this.mainActivity = _mainActivity;
        ctx = _mainActivity.getApplicationContext();
        containerLayout = layout;
        tableContainerLayout = scroller;

        // initialize default header columns
        headerRow = (TableRow) layout.getChildAt(0);
        expressions = new ArrayList<String>();
        parts = new ArrayList<double[]>();
        valueTextViews = new ArrayList<>();
        headerButtons = new ArrayList<>();
        for (int i = 0; i < headerRow.getChildCount(); i++) {
            headerButtons.add((Button) headerRow.getChildAt(i));
        }
        changeColumns();


        // When you scroll to the bottom of the table, more data is added,
        // at most once every `throttleScrollCallsTimeMillis` milliseconds.
        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // if at bottom: refill
                if (!tableContainerLayout.canScrollVertically(1) && tableContainerLayout.canScrollVertically(-1)) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastScrollCall > throttleScrollCallsTimeMillis) {
                        refillTable();
                        lastScrollCall = currentTime;
                    }
                }
            }
        };
        tableContainerLayout.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);

        // re-register the scroll listener if the view tree observer has been replaced
        tableContainerLayout.setOnTouchListener(new View.OnTouchListener() {

            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (observer == null) {
                    observer = tableContainerLayout.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                } else if (!observer.isAlive()) {
                    // a dead observer refuses calls; the live one may hold the listener merged from it
                    observer = tableContainerLayout.getViewTreeObserver();
                    observer.removeOnScrollChangedListener(onScrollChangedListener);
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }
                return false;
            }
        });
    }

    public void clearTable() {
        valueTextViews.clear();
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                containerLayout.removeAllViews();
                containerLayout.addView(headerRow);
            }
        });
    }

    private void setHeadersText() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < expressions.size(); i++) {
                    ((Button) headerRow.getChildAt(i)).setText(expressions.get(i));
                }
            }
        });
    }

    /**
     * Gets the List<>ArrayList of expressions that the table handler currently shows.
     * <p>
     * If there are no expressions, a list is initialized with the default expressions
     * and returned.
     * (NOTE: this is hard-coded and not tested).
     *
     * @return The list of expressions currently shown in the table view.
     */
    public ArrayList<String> getExpressions() {
        if (expressions == null || expressions.size() == 0) {
            expressions = new ArrayList<>();
            expressions.addAll(defaultExpressions);

            // UI update
            setHeadersText();
        }
        return expressions;
    }

    /**
     * Synchronizes the column headers with the `expressions` and the data with the headers
     */
    public void changeColumns() {
        expressions.clear();
        String f = mainActivity.getString(R.string.functions);
        String s;
        for (Button b : headerButtons) {
            s = b.getText().toString();
            // should match mainActivity.getString(R.string.functions)
            if (!s.equals(f))
                expressions.add(s);
        }

        for (int i = 0; i < headerButtons.size(); i++) {
            if (i < expressions.size()) {
                headerButtons.get(i).setText(expressions.get(i));
            } else {
                headerButtons.get(i).setText(f);
            }
        }

        // fill the actual columns with the data
        if (sourceMeasurement != null)
            fillTableWithSeriesData(sourceMeasurement); // refreshes table
        // else no data to fill with
    }

    public void fillTableWithSeriesData(Measurement measurement) {
        Log.d(TAG, "call fillTableWithSeriesData");
        numRowsFilled = 0;

        sourceMeasurement = measurement;
        for (String expr : getExpressions())
            sourceMeasurement.addExpression(expr);
        sourceMeasurement.calcAll();
        clearTable();

        parts.clear();
        for (int i = 0; i < expressions.size(); i++) {
            String ax = getExpressions().get(i);
            ((Button) headerRow.getChildAt(i)).setText(ax); // set header
            parts.add(sourceMeasurement.getPart(ax)); // get the data
        }

        // write only the first maxNumRowsToFillAtOnce rows, more are loaded when scrolling
        refillTable();
    }

    private void addDataRowString(int row_i, StringBuilder sb, String colSep) {
        // ASSUME sourceMeasurement is consistent with expressions
        String fmt;
        for (int col_i = 0; col_i < getExpressions().size(); col_i++) {
            if (col_i > 0)
                sb.append(colSep);
            fmt = expressions.get(col_i).equals("t") ? timeFmt : otherFmt;
            sb.append(
                    String.format(Locale.US, fmt, parts.get(col_i)[row_i])
            );
        }
        sb.append("\n");
    }

    public void addDataRow(int row_i) {
        String fmt;
        TableRow row = new TableRow(ctx);
        TextView field;
        for (int col_i = 0; col_i < getExpressions().size(); col_i++) {
            field = new TextView(ctx);
            fmt = expressions.get(col_i).equals("t") ? timeFmt : otherFmt;
            field.setText(
                    String.format(Locale.US, fmt, parts.get(col_i)[row_i])
            );
            row.addView(field);
        }
        containerLayout.addView(row);
    }

    /**
     * Adds a single row with empty text fields
     * Synchronicity: Callers might check lastRow after calling this, so lastRow is set synchronously.
     */
    private void addEmptyRow() {
        final TableRow row = new TableRow(ctx);
        for (int col_i = 0; col_i < getExpressions().size(); col_i++) {
            row.addView(new TextView(ctx));
        }

        // runnable which updates UI, it is given to the main activity, to be run in other - main UI - thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                containerLayout.addView(row);
            }
        });
        lastRow = row;
    }

    public void bindToMeasurement(Measurement measurement) {
        // Bind the table (this TableHandler) to the measurement for live updates

        clearTable(); // re-adds only the header row
        parts.clear();
        sourceMeasurement = measurement;
        // Add an empty row
        addEmptyRow(); // lastRow is set synchronously, so that we can take the last row...
        for (int i = 0; i < getExpressions().size(); i++) {
            String ax = expressions.get(i);
            sourceMeasurement.addExpression(ax);
            parts.add(sourceMeasurement.getPart(ax));
            valueTextViews.add((TextView) lastRow.getChildAt(i));
        }
    }

    public void updateLive() {
        // Update the last row
        for (int ax_i = 0; ax_i < getExpressions().size(); ax_i++) {
            String ax = expressions.get(ax_i);
            double value = sourceMeasurement.getLastCalculatedPartValue(parts.get(ax_i));
            String fmt = ax.equals("t") ? timeFmt : otherFmt;
            valueTextViews.get(ax_i).setText(String.format(fmt, value));
        }
    }

    /**
     * Loads more rows of the current measurement data, at most maxNumRowsToFillAtOnce at a time.
     */
    private void refillTable() {
        Log.d(TAG, "call refillTable");

        if (sourceMeasurement == null) {
            Log.d(TAG, "no measurement to fill from");
            return;
        }

        int total = sourceMeasurement.calculatedTotal;
        if (total >= numRowsFilled + maxNumRowsToFillAtOnce)
            total = numRowsFilled + maxNumRowsToFillAtOnce;

        if (numRowsFilled < total) {
            mainActivity.popUpText(mainActivity.getResources().getString(R.string.Loading_more_data_dotdotdot));
        }

        for (int row_i = numRowsFilled; row_i < total; row_i++) {
            addDataRow(row_i);
        }
        numRowsFilled = total;
    }

    @Override
    public String toString() {
        if (sourceMeasurement == null) {
            Log.d(TAG, "No measurement to convert to table string.");
            return "";
        }

        int rows = sourceMeasurement.calculatedTotal;

        StringBuilder sb = new StringBuilder();
        final String columnSep = "\t";

        // header line = expressions, separated by tabs
        for (int expr_i = 0; expr_i < getExpressions().size(); expr_i++) {
            if (expr_i > 0)
                sb.append(columnSep);
            sb.append(getExpressions().get(expr_i));
        }
        sb.append("\n");

        // then all rows
        for (int row_i = 0; row_i < rows; row_i++) {
            addDataRowString(row_i, sb, columnSep);
        }
        return sb.toString();
    }

    /**
     * Clears the table if it is linked to the measurement with the given series name.
     *
     * @param name The series name
     */
    public void removeMeasurement(String name) {
        if (sourceMeasurement != null && sourceMeasurement.seriesName.equals(name)) {
            clearTable();
            sourceMeasurement = null;
        }
    }
}
