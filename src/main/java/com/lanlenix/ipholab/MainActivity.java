/*
 * Runs the main screen of the measuring app. onCreate builds the database, Device, chart, table
 * and equation handlers, routes the buttons to onClick and binds UsbService, whose callbacks later
 * reach onBoardOpened and onFrame. startMeasurement creates a Measurement, binds it to chart,
 * table and readouts, and posts requestStatus on the main-thread handler. Each status frame then
 * arrives in onFrame, which pushes it into the measurement and refreshes the views; in a sweep,
 * onFrame also advances sweepStep and posts the next request until the last current is done.
 * Selector dialogs report back through onSelect, keyed by the HANDLE_BY tag that showSelector
 * sets.
 */
package com.lanlenix.ipholab;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The main screen: the chart, the table and the board's controls. It binds UsbService and hands it
 * to Device once the board is open, runs live measurements and LED current sweeps, and handles
 * the selections of the chart's, the table's and its own dialogs.
 */
public class MainActivity extends AppCompatActivity implements SelectorDialogListener, View.OnClickListener {

    private static final String TAG = "MainActivity";

    /** What the chart and the table ask of the screen. */
    public static class AppState {
        /**
         * Set by startMeasurement and cleared by stopMeasurement. requestStatus, onFrame, refresh
         * and the header buttons all check it, so column and chart changes wait while live frames
         * are being taken.
         */
        public boolean measurementInProgress = false;
    }

    public final AppState appState = new AppState();
    /** min x, max x, min y, max y; NaN is unset. */
    private double[] userAxisLimits = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};

    Database db;
    Device device;
    /**
     * Null until the first start, which save checks. stopMeasurement leaves it set, so the last
     * run can still be saved after stopping.
     */
    Measurement measurement;
    ChartHandler chartHandler;
    TableHandler tableHandler;
    EquationsHandler equationsHandler;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Polling period in milliseconds, because experimentResolution is in seconds; a resolution of
     * 0.5 would give Math.round(500.0) = 500.
     */
    private final long statusPeriodMillis = Math.round(Device.Constraints.Time.experimentResolution * 1000);
    /** The LED currents of a running sweep, or null for a plain measurement. */
    private double[] sweepCurrents;
    /**
     * Index into sweepCurrents of the step being measured. onFrame moves it on only when a frame
     * added a sample, and the sweep ends once it reaches sweepCurrents.length.
     */
    private int sweepStep;

    private Button startStopBtn;
    private EditText seriesNameEdit, heaterCurrentEdit, ledCurrentEdit, ledPwEdit;
    private TextView deviceIdText;

    /**
     * Once the service is bound, this only asks it to open the board for this activity; Device
     * receives the service later, in onBoardOpened.
     */
    private final ServiceConnection usbConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ((UsbService.UsbBinder) binder).getService().open(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Asks the board for one status; a plain measurement asks again every experimentResolution s,
     * a sweep sets the LED current of its step first and goes on when the answer came.
     */
    private final Runnable requestStatus = new Runnable() {
        @Override
        public void run() {
            // A run that was already posted when stopMeasurement ran sends nothing.
            if (!appState.measurementInProgress)
                return;
            if (sweepCurrents == null) {
                // A plain measurement reposts itself before asking, so the board is polled at a
                // fixed period no matter when the answers come.
                handler.postDelayed(this, statusPeriodMillis);
            } else if (!device.sameLedParams(sweepCurrents[sweepStep], device.lastLedCurrentPw)) {
                device.setLedCurrent(sweepCurrents[sweepStep], device.lastLedCurrentPw);
            }
            device.getStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // With readAgain false, defaults are written only on the first run, so values the user set
        // later are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        db = new Database(getApplicationContext());
        device = new Device();
        equationsHandler = new EquationsHandler(getApplicationContext());

        chartHandler = new ChartHandler(this);
        chartHandler.setContainerLayout((ViewGroup) findViewById(R.id.graphContainerLayout));
        chartHandler.insertIntoContainerView();

        tableHandler = new TableHandler(this, (TableLayout) findViewById(R.id.table), (ScrollView) findViewById(R.id.tableScroll));
        // The table's current columns become the equation handler's selection, which refresh later
        // compares against.
        equationsHandler.setSelectedAxes(tableHandler.getExpressions());
        for (Button b : tableHandler.headerButtons)
            b.setOnClickListener(this);

        startStopBtn = (Button) findViewById(R.id.startStopBtn);
        seriesNameEdit = (EditText) findViewById(R.id.seriesNameEdit);
        heaterCurrentEdit = (EditText) findViewById(R.id.heaterCurrentEdit);
        ledCurrentEdit = (EditText) findViewById(R.id.ledCurrentEdit);
        ledPwEdit = (EditText) findViewById(R.id.ledPwEdit);
        deviceIdText = (TextView) findViewById(R.id.deviceIdText);
        int[] buttons = {R.id.startStopBtn, R.id.saveBtn, R.id.deviceIdBtn, R.id.setHeatingBtn, R.id.setLedBtn,
                R.id.chargeBtn, R.id.equationsBtn, R.id.settingsBtn, R.id.exportBtn, R.id.deleteBtn};
        for (int id : buttons)
            findViewById(id).setOnClickListener(this);

        // back from the settings screen
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                    refresh();
            }
        });

        // The board is opened only after onServiceConnected runs, not by this call.
        bindService(new Intent(this, UsbService.class), usbConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers a return from the equation editor activity. Showing the settings fragment does
        // not pause this activity, which is why onCreate also listens to the back stack.
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Drops queued status requests before the service goes away.
        handler.removeCallbacks(requestStatus);
        unbindService(usbConnection);
        super.onDestroy();
    }

    /** Called by UsbService once the board is open. */
    void onBoardOpened(UsbService usbService) {
        device.initUsb(usbService);
    }

    /** Called by UsbService on the main thread with each frame that the board sends. */
    void onFrame(byte[] frame) {
        // Byte 2 picks the frame kind: 5 carries the id answer and 1 a status. Status frames are
        // ignored while no measurement runs.
        if (frame[2] == 5) {
            deviceIdText.setText(Device.parseIdResponseBytes(frame));
        } else if (frame[2] == 1 && appState.measurementInProgress) {
            // Kept so a sweep can tell whether this frame added a sample.
            int total = measurement.measurementsTotal;
            if (sweepCurrents == null)
                measurement.pushUpdate(frame);
            else
                measurement.pushUpdate(frame, sweepCurrents[sweepStep]);
            measurement.updateBoundCharts();
            tableHandler.updateLive();
            // Each bound readout shows its expression's latest value with five significant digits,
            // for example 1.234567 as 1.2346. Locale.US keeps the dot as the decimal separator.
            for (int i = 0; i < measurement.boundTextViews.size(); i++) {
                double value = measurement.getLastCalculatedPartValue(measurement.textViewsParts.get(i));
                measurement.boundTextViews.get(i).setText(String.format(Locale.US, "%.5g", value));
            }
            if (sweepCurrents != null) {
                // The sweep steps on only after a sample was added, so a frame that adds none
                // repeats the same current. With 4 currents, sweepStep reaches 4 after the fourth
                // sample and the run stops.
                if (measurement.measurementsTotal > total)
                    sweepStep++;
                if (sweepStep < sweepCurrents.length)
                    handler.postDelayed(requestStatus, statusPeriodMillis);
                else
                    stopMeasurement();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.startStopBtn) {
            if (appState.measurementInProgress)
                stopMeasurement();
            else
                startMeasurement();
        } else if (id == R.id.saveBtn) {
            save();
        } else if (id == R.id.deviceIdBtn) {
            // The request is handed to Device first; checkConnected then only decides whether the
            // not-connected notice appears.
            device.sendIdRequestBytes();
            checkConnected();
        } else if (id == R.id.setHeatingBtn) {
            // readNumber has already shown its own notice when it returns null.
            Double current = readNumber(heaterCurrentEdit);
            if (current != null) {
                device.setHeating(current);
                checkConnected();
            }
        } else if (id == R.id.setLedBtn) {
            Double current = readNumber(ledCurrentEdit), pulseWidth = readNumber(ledPwEdit);
            // The LED command is sent only when both fields parse and differ from the values
            // Device last set, so pressing again with the same values sends nothing.
            if (current != null && pulseWidth != null && !device.sameLedParams(current, pulseWidth)) {
                device.setLedCurrent(current, pulseWidth);
                checkConnected();
            }
        } else if (id == R.id.chargeBtn) {
            device.startCharging();
            checkConnected();
        } else if (id == R.id.equationsBtn) {
            startActivity(new Intent(this, EquationEditorActivity.class));
        } else if (id == R.id.settingsBtn) {
            showSettings();
        } else if (id == R.id.exportBtn) {
            // Shares the table's text form through the system chooser.
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, tableHandler.toString());
            startActivity(Intent.createChooser(send, getString(R.string.export)));
        } else if (id == R.id.deleteBtn) {
            // Asks for one saved title, with none preselected; the choice returns to onSelect as
            // DELETE_SELECTION.
            showSelector(db.loadMeasurementsTitles(), new ArrayList<String>(), "DELETE_SELECTION", 0, getString(R.string.select_to_delete));
        } else if (tableHandler.headerButtons.contains(v) && !appState.measurementInProgress) {
            int column = tableHandler.headerButtons.indexOf(v);
            ArrayList<String> selected = new ArrayList<>();
            if (column < tableHandler.getExpressions().size())
                selected.add(tableHandler.getExpressions().get(column));
            // senderId carries the column index back to onSelect.
            showSelector(equationsHandler.getAxes(getLab()), selected, "TABLE_COLUMN_SELECTION", column, getString(R.string.select_column));
        }
    }

    private boolean checkConnected() {
        // Device.usbInitialized is static and becomes true only once the board has been handed to
        // Device.
        if (!Device.usbInitialized)
            popUpText(getString(R.string.device_not_connected));
        return Device.usbInitialized;
    }

    private Double readNumber(EditText field) {
        try {
            // parseDouble ignores surrounding spaces and accepts forms like 1e-3. Empty or other
            // text throws, so the caller gets null after the notice.
            return Double.parseDouble(field.getText().toString());
        } catch (NumberFormatException e) {
            popUpText(getString(R.string.not_a_number));
            return null;
        }
    }

    private String getLab() {
        return new PreferenceWrapper(this).getString("lab", "ANY LAB");
    }

    /**
     * Nothing starts without an open board.
     */
    private void startMeasurement() {
        if (!checkConnected())
            return;
        PreferenceWrapper preferences = new PreferenceWrapper(this);
        boolean sweep = preferences.getBoolean("sweep", false);
        // The old live series are unmapped before the axes are reset, while ChartHandler can still
        // find them.
        unmapLiveSeries();
        chartHandler.removeMarkedPoint();
        chartHandler.setDefaultAxes(sweep);
        chartHandler.setAxesLabels(chartHandler.getSelectedXAxis(), chartHandler.getSelectedYAxis());

        measurement = new Measurement();
        // The map is not stored here; unmapLiveSeries later reaches live maps through
        // chartHandler.measurementsMaps.
        new Measurement2SeriesMap(measurement, chartHandler);
        measurement.startMeasurement();
        tableHandler.bindToMeasurement(measurement);
        // The X and Y readouts follow the chart's selected axes, and onFrame rewrites them with
        // each status.
        measurement.bindExpressionToTextView((TextView) findViewById(R.id.readoutX), (TextView) findViewById(R.id.unitX), chartHandler.getSelectedXAxis());
        measurement.bindExpressionToTextView((TextView) findViewById(R.id.readoutY), (TextView) findViewById(R.id.unitY), chartHandler.getSelectedYAxis());

        sweepCurrents = null;
        if (sweep) {
            // Without settings the sweep runs linearly from 0 to the LED maximum in 2 steps. The
            // tests expect sweep_steps of 4 to yield exactly 4 samples.
            sweepCurrents = Calc.getSweepArray(preferences.getDouble("sweep_start_current", 0),
                    preferences.getDouble("sweep_end_current", Device.Constraints.Led.maxCurrent),
                    preferences.getInt("sweep_steps", 2), preferences.getBoolean("sweep_log", false), true);
            sweepStep = 0;
        }
        // The flag is set before posting, or the first run of requestStatus would return at once.
        appState.measurementInProgress = true;
        startStopBtn.setText(R.string.stop);
        handler.post(requestStatus);
    }

    private void stopMeasurement() {
        // Pending requests are removed first, so no further status is asked for after the stop.
        handler.removeCallbacks(requestStatus);
        measurement.stopMeasurement();
        measurement.updateBoundCharts();
        appState.measurementInProgress = false;
        startStopBtn.setText(R.string.start);
        // While live, the table shows the newest sample in its first data row; after the stop it
        // is refilled from the first sample on.
        tableHandler.fillTableWithSeriesData(measurement);
        chartHandler.repaint();
    }

    private void save() {
        String name = seriesNameEdit.getText().toString().trim();
        if (name.isEmpty() || measurement == null) {
            // When both the name and the measurement are missing, the nothing-to-save notice is
            // the one shown.
            popUpText(getString(measurement == null ? R.string.nothing_to_save : R.string.empty_name));
            return;
        }
        measurement.dump(db, name);
        popUpText(getString(R.string.saved) + " " + name);
    }

    private void showSettings() {
        Dialogues.SettingsFragment settings = new Dialogues.SettingsFragment();
        // Added to the back stack, so Back pops it and the listener in onCreate calls refresh.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, settings).addToBackStack(null).commit();
        // Runs the transaction now so getView is not null on the next line.
        getSupportFragmentManager().executePendingTransactions();
        settings.getView().setBackgroundColor(Color.WHITE);
    }

    /** Back on the main screen: the lab, replot period, equations and columns may have changed. */
    private void refresh() {
        equationsHandler.refresh();
        ArrayList<String> columns = equationsHandler.getSelectedAxes();
        // Column headers change only when the saved selection differs and no measurement runs.
        // Header buttons past the selection's end show the functions label; with 2 columns and 3
        // buttons, the third shows it.
        if (!columns.equals(tableHandler.getExpressions()) && !appState.measurementInProgress) {
            for (int i = 0; i < tableHandler.headerButtons.size(); i++)
                tableHandler.headerButtons.get(i).setText(i < columns.size() ? columns.get(i) : getString(R.string.functions));
            tableHandler.changeColumns();
        }
        // The chart is left alone during a measurement so the live series keeps plotting.
        if (!appState.measurementInProgress)
            chartHandler.refresh();
    }

    /** The live series leave the chart before it is rebuilt, while ChartHandler can still find them. */
    private void unmapLiveSeries() {
        // Iterates over a copy, because unmap may change measurementsMaps.
        for (Measurement2SeriesMap map : new ArrayList<>(chartHandler.measurementsMaps))
            map.unmap();
    }

    private void replot(boolean useUserLimits) {
        unmapLiveSeries();
        chartHandler.plotSelectedMeasurements(useUserLimits);
    }

    private void delete(String name) {
        // A measurement is stored under two keys plus an entry in the titles list, and all three
        // are removed.
        db.remove(name + "_props");
        db.remove(name + "_data");
        ArrayList<String> titles = db.loadMeasurementsTitles();
        titles.remove(name);
        db.saveMeasurementsTitles(titles);
        // Live series are unmapped only when the deleted measurement is plotted.
        if (chartHandler.getSelectedMeasurementsTitles().contains(name))
            unmapLiveSeries();
        chartHandler.removeMeasurement(name);
        tableHandler.removeMeasurement(name);
        popUpText(getString(R.string.deleted) + " " + name);
    }

    private void showSelector(ArrayList<String> options, ArrayList<String> selected, String handleBy, int senderId, String title) {
        // With nothing to choose, a notification is shown instead of an empty dialog.
        if (options.isEmpty()) {
            Dialogues.showNotification(getString(R.string.msg_on_no_options_to_select), this);
            return;
        }
        Bundle args = new Bundle();
        args.putBoolean("SELECT_MULTIPLE", false);
        args.putStringArrayList("SELECTABLE_STRINGS", options);
        args.putStringArrayList("SELECTED_STRINGS", selected);
        args.putString("HANDLE_BY", handleBy);
        args.putInt("SENDER_ID", senderId);
        args.putString("SELECT_TITLE", title);
        DialogFragment selector = new Dialogues.StringSelectorDialog();
        selector.setArguments(args);
        // The dialog's fragment tag equals handleBy, the caller name it passes back to onSelect.
        selector.show(getSupportFragmentManager(), handleBy);
    }

    @Override
    public void onSelect(DialogFragment dialogFragment, ArrayList<String> selectedStrings, String caller, int senderId) {
        // copied: the dialog keeps editing its own list
        ArrayList<String> selected = new ArrayList<>(selectedStrings);
        switch (caller) {
            case "MEASUREMENTS_SELECTION":
                chartHandler.setSelectedMeasurementsTitles(selected);
                replot(false);
                if (selected.size() > 0)
                    tableHandler.fillTableWithSeriesData(new Measurement(selected.get(0), db));
                break;
            case "X_AXIS_SELECTION":
                // Selection is single, so element 0 is the only choice.
                chartHandler.selectXAxis(selected.get(0));
                replot(false);
                break;
            case "Y_AXIS_SELECTION":
                chartHandler.selectYAxis(selected.get(0));
                replot(false);
                break;
            case "TABLE_COLUMN_SELECTION":
                // senderId is the header button index set in onClick.
                tableHandler.headerButtons.get(senderId).setText(selected.get(0));
                tableHandler.changeColumns();
                // Keeps the equation handler in step, so the next refresh does not switch the
                // columns back.
                equationsHandler.setSelectedAxes(tableHandler.getExpressions());
                break;
            case "DELETE_SELECTION":
                delete(selected.get(0));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancel(DialogFragment dialogFragment) {
    }

    public void setUserAxesLimits(double[] limits) {
        // Cloned, so later changes to the caller's array do not affect the stored limits.
        userAxisLimits = limits.clone();
    }

    public double[] getUserAxisLimits() {
        // Returns the stored array itself; NaN entries mean unset.
        return userAxisLimits;
    }

    public void popUpText(final String text) {
        // Toasts need the main thread, so this can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
