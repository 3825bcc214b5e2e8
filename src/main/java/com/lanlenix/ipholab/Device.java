/*
 * Sends command byte arrays over a USB service. Each command method builds its bytes through
 * UsbProtocol, with Converter for current values, and writes them. When no service is attached it
 * sends nothing and clears usbInitialized. The service and the usbInitialized flag are static, so
 * every Device shares them. The last requested heating and LED values and the running command
 * counter belong to one instance. initUsb must run before any command can reach the device.
 */
package com.lanlenix.ipholab;

import android.util.Log;

public class Device {
    /**
     * Set by initUsb and cleared by any command method that finds no service attached.
     */
    public static boolean usbInitialized = false;
    /**
     * Static, so a service passed to initUsb on one instance is used by every instance.
     */
    private static UsbService usbService = null;
    public double lastHeatingCurrent, lastLedCurrent, lastLedCurrentPw;
    /**
     * Passed to the LED-parameter and status commands. It goes up after each LED, charging and id
     * command even when nothing is sent, but after a status command only when one was written.
     */
    private int cmdNr = 0;
    private static final String TAG = "Device";

    public Device(){
        // Runs on every construction, before any command bytes are built through UsbProtocol.
        UsbProtocol.safeInitBytes();
    }

    /**
     * Limits are held as non-final public statics, so any code may change them at run time and
     * every reader sees the new value.
     */
    public static class Constraints{
        public static class Heater{
            public static double maxCurrent = 0.5;
            public static double minCurrent = 0;
            public static double maxCurrentMeasured = 3.3;
            public static double minCurrentMeasured = 0;
            public static int maxCurrentBinary = 0;
            public static int minCurrentBinary = 4095;
            public static int maxCurrentBinaryMeasured = 65535;
            public static int minCurrentBinaryMeasured = 0;
        }

        public static class Led{
            public static double maxCurrent = 0.05;
            public static double maxCurrent2 = 0.001;
            public static double minCurrent = 0;
            public static int maxCurrentBinary = 4095;
            public static int minCurrentBinary = 0;
        }

        public static class Time{
            public static double experimentResolution = 0.1;
            public static double minResolution = 0.01;
        }
    }

    public void initUsb(UsbService service){
        usbService = service;
        usbInitialized = true;
    }

    public void setHeating(double heaterCurrent){

        if (usbService!=null) {
            // scale the requested current before converting it to the command bytes
            double scaledHeaterCurrent = heaterCurrent > 0 ? 0.139 + heaterCurrent/2.2 : 0;

            byte[] heatingBytes = UsbProtocol.getHeatingCmdBytes(Converter.getHeaterCurrentBytes(scaledHeaterCurrent));
            // The unscaled request is remembered, not the scaled value that is sent.
            lastHeatingCurrent = heaterCurrent;
            usbService.write(heatingBytes);
        }
        else{
            usbInitialized = false;
        }
    }

    public boolean sameLedParams(double ledCurrent, double ledCurrentPw){
        // Uses exact double comparison against the values stored by the last setLedCurrent that
        // found a service. Before any such call both fields are 0.0, so (0, 0) counts as
        // unchanged.
        return lastLedCurrent==ledCurrent && lastLedCurrentPw == ledCurrentPw;
    }

    public void setLedCurrent(double ledCurrent, double ledCurrentPw){
        if (usbService!=null) {
            // cmdNr is sent with its value from before the increment at the end of this method.
            byte[] ledBytes = UsbProtocol.getLedParamsCmdBytes(Converter.getLedCurrentBytes(ledCurrent), Converter.getLedCurrentPWbyte(ledCurrentPw), cmdNr);
            lastLedCurrent = ledCurrent;
            lastLedCurrentPw = ledCurrentPw;
            usbService.write(ledBytes);
        }
        else{
            Device.usbInitialized = false;
        }
        cmdNr++;
    }

    public void startCharging(){
        if (usbService!=null) {
            byte[] chargeBytes = UsbProtocol.getChargingCmdBytes();

            usbService.write(chargeBytes);
        }
        else{
            Device.usbInitialized = false;
        }
        cmdNr++;
    }

    public void sendIdRequestBytes(){
        Log.d(TAG, "Sending id request bytes...");
        byte[] idRequestBytes = UsbProtocol.getIdCmdBytes();

        Utils.logByteArray("id request bytes are", idRequestBytes);
        Log.d(TAG, String.format("%s", usbService));
        if (usbService != null){
            Log.d(TAG, "Sent id request bytes");
            usbService.write(idRequestBytes);
        }
        else{
            usbInitialized = false;
        }
        cmdNr++;
    }

    /**
     * Needs at least 18 bytes. Bytes 0 to 3 are not read, and each byte prints as two uppercase
     * hex digits, negative values included.
     */
    public static String parseIdResponseBytes(byte[] idResponseBytes){
        // readable id of the form aaaa.bbbbbbbbbb.cccccccccccccc, each group read from its bytes in reverse order
        return String.format("%02X%02X" + ".%02X%02X%02X%02X%02X" + ".%02X%02X%02X%02X%02X%02X%02X",
                idResponseBytes[5],
                idResponseBytes[4],
                idResponseBytes[10],
                idResponseBytes[9],
                idResponseBytes[8],
                idResponseBytes[7],
                idResponseBytes[6],
                idResponseBytes[17],
                idResponseBytes[16],
                idResponseBytes[15],
                idResponseBytes[14],
                idResponseBytes[13],
                idResponseBytes[12],
                idResponseBytes[11]
        );
    }

    public void getStatus(){

        if (usbService!=null) {
            Log.d(TAG, "getStatus: sending"+cmdNr);
            byte[] statusBytes = UsbProtocol.getStatusCmdBytes(cmdNr);
            usbService.write(statusBytes);
            // Here the counter advances only after a write, unlike the other command methods.
            cmdNr++;
        }
        else{
            Log.d(TAG, "getStatus: service null");
            usbInitialized = false;
        }
    }
}
