// The start: runs the app under Robolectric, its host here, as a user would. It plugs in the
// measuring board's stand-in, starts MainActivity, binds UsbService as Android would, asks the
// board's id, sets the heater and charges, measures for three seconds, prints what the screen
// shows and saves a screenshot to target/screen.png where native graphics works.
// Run: mvn -B -q test -Dtest=LabStart -Dsurefire.failIfNoSpecifiedTests=false
package com.lanlenix.ipholab;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabStart {

    /** Starts the app with the board plugged in and the USB service bound. */
    public static ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        UsbService service = Robolectric.buildService(UsbService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class), service.onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    @Test
    public void run() throws Exception {
        MeasuringBoard.attach(RuntimeEnvironment.getApplication(), true);
        final MainActivity activity = start().get();
        final TextView deviceId = activity.findViewById(R.id.deviceIdText);
        activity.findViewById(R.id.deviceIdBtn).performClick();
        MeasuringBoard.waitFor(() -> deviceId.length() > 0);
        System.out.println("Device ID: " + deviceId.getText());

        ((EditText) activity.findViewById(R.id.heaterCurrentEdit)).setText("0.3");
        activity.findViewById(R.id.setHeatingBtn).performClick();
        activity.findViewById(R.id.chargeBtn).performClick();
        activity.findViewById(R.id.startStopBtn).performClick();
        for (int i = 1; i <= 30; i++) {
            final int samples = i;
            MeasuringBoard.waitFor(() -> activity.measurement.measurementsTotal >= samples);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        activity.findViewById(R.id.startStopBtn).performClick();
        shadowOf(getMainLooper()).idle();

        System.out.printf("Chart: %s against %s, %d points measured%n", activity.chartHandler.getSelectedYAxis(),
                activity.chartHandler.getSelectedXAxis(), activity.measurement.measurementsTotal);
        System.out.println("Readouts: " + text(activity, R.id.readoutX) + " " + text(activity, R.id.unitX) + ", "
                + text(activity, R.id.readoutY) + " " + text(activity, R.id.unitY));
        TableLayout table = activity.findViewById(R.id.table);
        for (int r = 0; r < table.getChildCount(); r += r < 3 ? 1 : 9) {
            TableRow row = (TableRow) table.getChildAt(r);
            StringBuilder line = new StringBuilder();
            for (int c = 0; c < row.getChildCount(); c++)
                line.append(String.format("%12s", ((TextView) row.getChildAt(c)).getText()));
            System.out.println(line);
        }
        try {
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Screenshot: target/screen.png");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("No screenshot: native graphics is not available here (" + e + ")");
        }
    }

    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
