/*
 * Owns the USB link to the board for the bound MainActivity. open(MainActivity) takes the first
 * device in UsbManager's list and either opens it at once or requests permission; the granted
 * answer comes back through permissionReceiver, which opens the device then. Opening a device
 * picks its first interface with bulk IN and OUT endpoints, claims it, starts the reader thread
 * and then calls the activity's onBoardOpened. The reader queues one UsbRequest at a time and
 * posts each filled frame to the main thread for onFrame, while write sends commands on the
 * caller's thread.
 */
package com.lanlenix.ipholab;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * The USB link to the measuring board, bound by MainActivity. open() takes the first attached USB
 * device (asking permission first when needed), claims its interface that has a bulk IN and a
 * bulk OUT endpoint and starts a reader thread that hands each answer frame to the activity on
 * the main thread; write() sends a command.
 */
public class UsbService extends Service {

    private static final String TAG = "UsbService";
    /**
     * The permission reply is an intent aimed at this package by setPackage and caught by
     * permissionReceiver.
     */
    static final String ACTION_USB_PERMISSION = "com.lanlenix.ipholab.USB_PERMISSION";
    /**
     * Upper bound for each bulk write.
     */
    private static final int writeTimeoutMillis = 1000;

    public class UsbBinder extends Binder {
        UsbService getService() {
            return UsbService.this;
        }
    }

    private final IBinder binder = new UsbBinder();
    /**
     * Frames are posted through this handler, so onFrame updates views on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UsbManager usbManager;
    /**
     * Set in open(MainActivity) before any device is opened; both onBoardOpened and every frame go
     * to it.
     */
    private MainActivity activity;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;
    private UsbRequest request;

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // When permission is denied, nothing happens and no new request is made.
            if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                open(device);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // From API 33 a receiver can be registered as not exported, so it hears only this app's
        // broadcasts.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(permissionReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(permissionReceiver);
        // Closing the request makes the reader thread's queue or wait fail, which ends that
        // thread.
        if (request != null)
            request.close();
        if (connection != null) {
            // The interface is released before the connection is closed.
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        super.onDestroy();
    }

    /** Opens the first attached board for the activity, which hears of it in onBoardOpened. */
    public void open(MainActivity activity) {
        this.activity = activity;
        // Returns after the first device whether it was opened or permission was requested, so
        // only one device is ever tried.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (usbManager.hasPermission(device)) {
                open(device);
            } else {
                Intent answer = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
                // The PendingIntent is mutable so that the system can add the device and the
                // granted flag as extras.
                usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, answer, PendingIntent.FLAG_MUTABLE));
            }
            return;
        }
        Log.d(TAG, "no USB device attached");
    }

    private void open(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    in = endpoint;
                else
                    out = endpoint;
            }
            if (in == null || out == null)
                continue;
            connection = usbManager.openDevice(device);
            // The force argument true lets the claim detach a kernel driver bound to the
            // interface.
            if (connection == null || !connection.claimInterface(candidate, true)) {
                Log.w(TAG, "could not open " + device.getDeviceName());
                return;
            }
            usbInterface = candidate;
            endpointOut = out;
            request = new UsbRequest();
            // Reads go through this request on the IN endpoint; writes use endpointOut directly.
            request.initialize(connection, in);
            startReading(connection, request);
            activity.onBoardOpened(this);
            return;
        }
        Log.w(TAG, device.getDeviceName() + " has no bulk IN and OUT endpoints");
    }

    /** Reads responseBytesLength-byte frames until the request is closed. */
    private void startReading(final UsbDeviceConnection connection, final UsbRequest request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // A fresh buffer per frame is needed because its array is handed to the main
                    // thread, where a reused buffer could be overwritten before onFrame reads it.
                    ByteBuffer buffer = ByteBuffer.allocate(UsbProtocol.responseBytesLength);
                    // requestWait blocks until a queued request completes. A failed queue, a
                    // failed wait or a different request ends the thread.
                    if (!request.queue(buffer, UsbProtocol.responseBytesLength) || connection.requestWait() != request)
                        return;
                    final byte[] frame = buffer.array();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.onFrame(frame);
                        }
                    });
                }
            }
        }, TAG).start();
    }

    public void write(byte[] bytes) {
        // Does nothing before a device is opened. bulkTransfer blocks the calling thread for up to
        // writeTimeoutMillis.
        if (connection != null)
            connection.bulkTransfer(endpointOut, bytes, bytes.length, writeTimeoutMillis);
    }
}
