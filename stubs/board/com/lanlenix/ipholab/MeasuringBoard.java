// Stand-in for the measuring board, a USB device that this machine lacks, for Robolectric runs
// (the tests and the start). attach() plugs it in: one USB device whose interface has a bulk IN
// and a bulk OUT endpoint. Its UsbManager shadow hands it the connection that the app opens; it
// reads the app's commands from that connection's bulk transfers (header 27, type, cmdNr, params,
// CRC32; a bad CRC is ignored) and queues its answers for the app's UsbRequest reads. It keeps
// the heater current, the LED current and pulse width and a charging state, and answers a status request (type 1) with a 30-byte frame laid out as
// Measurement.Stm32Answer.parse reads it and an id request (type 5) with its id. The physics is
// plain first order: uC charges for a second after Charge and then decays, uT follows the heater
// current and uL grows with the LED current. Time is the looper clock, so runs are repeatable.
// src/test/resources/robolectric.properties installs its shadows.
package com.lanlenix.ipholab;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbRequest;

public class MeasuringBoard {

    /** The UsbManager of a run with the board: opening the board's device connects the board. */
    @Implements(UsbManager.class)
    public static class UsbManagerShadow extends ShadowUsbManager {

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection connection = super.openDevice(device);
            if (attached != null && attached.device == device)
                attached.connection = connection;
            return connection;
        }

        /** The user allows the app to use the device. */
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent answer) {
            grantPermission(device);
            Intent granted = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
            try {
                answer.send(RuntimeEnvironment.getApplication(), 0, granted);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The board's end of a connection: each bulk transfer out is a command that the board reads. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbDeviceConnectionShadow extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection realConnection;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (attached == null || attached.connection != realConnection)
                return -1;
            attached.read(Arrays.copyOf(buffer, length));
            return length;
        }
    }

    /** A read request on the board's connection: it waits for the board's next frame. */
    @Implements(UsbRequest.class)
    public static class UsbRequestShadow extends ShadowUsbRequest {
        private MeasuringBoard board;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            board = attached != null && attached.connection == connection ? attached : null;
            return super.initialize(connection, endpoint) && board != null;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            try {
                byte[] frame = board.frames.take();
                if (frame.length == 0)
                    return false;
                buffer.put(frame, 0, Math.min(length, frame.length));
                return true;
            } catch (InterruptedException e) {
                return false;
            }
        }

        @Implementation
        protected void close() {
            super.close();
            if (board != null)
                board.frames.add(new byte[0]);
        }
    }

    private static final byte HEADER = 27;
    private static final double chargedVoltage = 5, chargeMillis = 1000, chargeTau = 200, dischargeTau = 4000;
    private static final double roomTempVoltage = 0.6, heatingVoltsPerAmp2 = 4, tempTau = 5000;
    private static MeasuringBoard attached;

    final UsbDevice device;
    private final byte[] id = {0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D};
    private UsbDeviceConnection connection;
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private long lastUpdateMillis = SystemClock.uptimeMillis(), chargeUntilMillis = -1;
    private final byte[] heaterSetBytes = new byte[2], ledBytes = new byte[2];
    double heaterCurrent, ledCurrent, uC, uT = roomTempVoltage, uL;
    int ledPulseWidth, ignoredCommands;

    private MeasuringBoard(UsbDevice device) {
        this.device = device;
    }

    /** Plugs a board in; with permission the app may open it at once, else it has to ask. */
    public static MeasuringBoard attach(Context context, boolean permission) {
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "board", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "board", 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 0, 0, 0, "lab",
                "measuring board", "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        attached = new MeasuringBoard(device);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) shadowOf(usbManager)).addOrUpdateUsbDevice(device, permission);
        return attached;
    }

    /** Runs the main looper until the condition holds, as the board's answers arrive; false after 5 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    private static int commandLength(int type) {
        switch (type) {
            case 1: case 2: case 5: return 7;
            case 3: return 9;
            case 4: return 10;
            default: return -1;
        }
    }

    /** Reads the commands in what the app sent; a command cut short or of no known type is dropped. */
    private void read(byte[] sent) {
        int i = 0;
        while (i + 1 < sent.length) {
            int length = commandLength(sent[i + 1]);
            if (sent[i] != HEADER || length < 0 || i + length > sent.length) {
                i++;
                continue;
            }
            handle(Arrays.copyOfRange(sent, i, i + length));
            i += length;
        }
    }

    private void handle(byte[] command) {
        int crcStart = command.length - 4;
        byte[] check = command.clone();
        UsbProtocol.addCrc32(check, crcStart);
        for (int i = crcStart; i < command.length; i++) {
            if (check[i] != command[i]) {
                ignoredCommands++;
                return;
            }
        }
        long now = SystemClock.uptimeMillis();
        update(now);
        switch (command[1]) {
            case 1:
                answer(statusFrame(command[2], now));
                break;
            case 2:
                chargeUntilMillis = now + (long) chargeMillis;
                break;
            case 3:
                heaterSetBytes[0] = command[3];
                heaterSetBytes[1] = command[4];
                double setpoint = Converter.getHeaterCurrentAmps(heaterSetBytes);
                // the app asks for 0.139 A + I / 2.2 to get the current I
                heaterCurrent = setpoint > 0.139 ? (setpoint - 0.139) * 2.2 : 0;
                break;
            case 4:
                ledBytes[0] = command[3];
                ledBytes[1] = command[4];
                ledCurrent = Converter.getLedCurrentAmps(ledBytes);
                ledPulseWidth = command[5];
                uL = ledCurrent > 0 ? 1.7 + 0.05 * Math.log(1 + ledCurrent / 1e-6) : 0;
                break;
            case 5:
                byte[] frame = frame(5, command[2]);
                System.arraycopy(id, 0, frame, 4, id.length);
                answer(frame);
                break;
        }
    }

    private void update(long now) {
        double dt = now - lastUpdateMillis;
        lastUpdateMillis = now;
        if (now <= chargeUntilMillis)
            uC += (chargedVoltage - uC) * (1 - Math.exp(-dt / chargeTau));
        else
            uC *= Math.exp(-dt / dischargeTau);
        double tempTarget = roomTempVoltage + heatingVoltsPerAmp2 * heaterCurrent * heaterCurrent;
        uT += (tempTarget - uT) * (1 - Math.exp(-dt / tempTau));
    }

    private static byte[] frame(int type, byte cmdNr) {
        byte[] frame = new byte[UsbProtocol.responseBytesLength];
        frame[0] = HEADER;
        frame[1] = (byte) frame.length;
        frame[2] = (byte) type;
        frame[3] = cmdNr;
        return frame;
    }

    private byte[] statusFrame(byte cmdNr, long now) {
        byte[] frame = frame(1, cmdNr);
        System.arraycopy(Converter.convertToBytesLE(uT, 16, 0, 65535, 0.0, 3.3), 0, frame, 6, 2);
        System.arraycopy(Converter.convertToBytesLE(uL, 16, 0, 65535, 0.0, 3.3), 0, frame, 8, 2);
        System.arraycopy(Converter.convertToBytesLE(uC, 24, 0, 16777200, -10.05, 10.04998), 0, frame, 10, 3);
        System.arraycopy(heaterSetBytes, 0, frame, 13, 2);
        System.arraycopy(ledBytes, 0, frame, 15, 2);
        System.arraycopy(Converter.convertToBytesLE(heaterCurrent, 16, 0, 65535, 0.0, 3.3), 0, frame, 17, 2);
        // the board's counter runs in 10 ms ticks since it was powered
        Converter.intToByteArrayLittleEndian((int) (now / 10), frame, 19, 4);
        frame[25] = 0;
        return frame;
    }

    private void answer(byte[] frame) {
        UsbProtocol.addCrc32(frame, frame.length - 4);
        frames.add(frame);
    }
}
