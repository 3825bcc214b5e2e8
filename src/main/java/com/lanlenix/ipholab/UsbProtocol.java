/*
 * Builds fixed-length command requests for a USB device and turns its error byte into readable
 * text. Each command has one static template array. safeInitBytes writes the header and
 * command-type bytes into all five templates. Each getter then writes the command number, plus any
 * parameters, from index 2 onward and appends a CRC32 through addCrc32. Getters return the
 * template itself, so every call overwrites the array a previous caller received; the templates,
 * the CRC32 calculator and crc32bytes are static state shared by all calls. safeInitBytes must run
 * before the first getter, or the header and type bytes stay zero.
 */
package com.lanlenix.ipholab;

import java.util.zip.CRC32;

public class UsbProtocol {

    private static final String TAG = "UsbProtocol";

    public static final int responseBytesLength = 30;
    private static final byte headerByte = 27;
    private static final int defaultCmdNr = 17;

    // bytes: header + command type + CmdNr (+ params) + Crc32; header and type are set in safeInitBytes()
    private static byte[] statusCmdTemplate = new byte[7], // CmdNr + Crc32
            chargingCmdTemplate = new byte[7], // CmdNr + Crc32
            heatingCmdTemplate = new byte[9], // CmdNr + heating params + Crc32
            ledParamsCmdTemplate = new byte[10], // CmdNr + LedParams + Crc32
            idCmdTemplate = new byte[7]; // CmdNr + Crc32
    private static CRC32 crc32calculator = new CRC32();
    private static byte[] crc32bytes = new byte[4];

    public static void safeInitBytes() {
        statusCmdTemplate[0] = headerByte;
        statusCmdTemplate[1] = 1;

        chargingCmdTemplate[0] = headerByte;
        chargingCmdTemplate[1] = 2;

        heatingCmdTemplate[0] = headerByte;
        heatingCmdTemplate[1] = 3;

        ledParamsCmdTemplate[0] = headerByte;
        ledParamsCmdTemplate[1] = 4;

        idCmdTemplate[0] = headerByte;
        idCmdTemplate[1] = 5;
    }


    public static class UnitTests {

        private static boolean T_getStatusCmdBytes() {
            byte[] actualBytes = UsbProtocol.getStatusCmdBytes(17);
            // TODO: finish implementation
            byte[] expectedBytes = new byte[]{};

            boolean testIsSuccessful;
            testIsSuccessful = (actualBytes.length == 7);
            for (int i = 0; i < actualBytes.length; i++)
                testIsSuccessful = (testIsSuccessful && actualBytes[i] == expectedBytes[i]);
            return testIsSuccessful;
        }

        /**
         * The overall result is that of the single status-request test.
         */
        public static boolean runAllUnitTests() {
            boolean allSuccess = T_getStatusCmdBytes();
            return allSuccess;
        }

    }

    /**
     * Adds CRC32 to the `bytes` array, starting at `start_idx`.
     *
     * @param bytes     - Full request
     * @param start_idx - Start index of crc32 checksum in the whole request
     */
    public static void addCrc32(byte[] bytes, int start_idx) {
        // Example: the seven-byte status request with start_idx 3 passes because 7 is not less
        // than 3 + 4; the checksum covers bytes 0 to 2 and fills bytes 3 to 6.
        if (bytes.length < start_idx + 4)
            throw new ArrayIndexOutOfBoundsException("\"start\" parameter and bytes length does not leave enough place for crc32.");
        // Reset is required because the calculator is shared; without it the checksum would
        // continue from the previous request's bytes.
        crc32calculator.reset();
        crc32calculator.update(bytes, 0, start_idx);
        // getValue returns the unsigned 32-bit checksum in a long, and the cast keeps its low 32
        // bits; Converter spreads them into crc32bytes, which are then copied in order.
        Converter.intToByteArrayLittleEndian((int) crc32calculator.getValue(), crc32bytes);
        bytes[start_idx] = crc32bytes[0];
        bytes[start_idx + 1] = crc32bytes[1];
        bytes[start_idx + 2] = crc32bytes[2];
        bytes[start_idx + 3] = crc32bytes[3];
    }

    /**
     * Get a status cmd request (with CRC32 checksum). Same as `getStatusCmdBytes()`.
     *
     * @param generate if false, just returns the static byte array as it is
     * @return a get status cmd request
     */
    public static byte[] getStatusCmdBytes(boolean generate) {
        byte[] b;
        // With generate false the template comes back unchanged. It carries the command number and
        // checksum of the last generation, or zeros if none has run yet.
        if (!generate)
            b = statusCmdTemplate;
        else
            b=getStatusCmdBytes();
        return b;
    }

    public static byte[] getStatusCmdBytes(int cmdNr) {
        // The cast keeps only the low eight bits, so 200 is sent as -56 and 256 as 0; the default
        // 17 fits unchanged.
        statusCmdTemplate[2] = (byte) cmdNr;
        addCrc32(statusCmdTemplate, 3);
        return statusCmdTemplate;
    }

    /**
     * Assumes defaultCmdNr.
     *
     * @return a pre-initialized AND CHANGING byte array to "get status" request
     */
    public static byte[] getStatusCmdBytes() {
        return getStatusCmdBytes(defaultCmdNr);
    }

    public static byte[] getChargingCmdBytes(int cmdNr) {
        chargingCmdTemplate[2] = (byte) cmdNr;
        addCrc32(chargingCmdTemplate, 3);
        return chargingCmdTemplate;
    }

    public static byte[] getChargingCmdBytes() {
        return getChargingCmdBytes(defaultCmdNr);
    }

    public static byte[] getHeatingCmdBytes(byte[] heatingParamsBytes, int cmdNr) {
        heatingCmdTemplate[2] = (byte) cmdNr;
        // Only the first two parameter bytes are used, and a shorter array throws
        // ArrayIndexOutOfBoundsException; the checksum then fills indices 5 to 8 of the nine-byte
        // request.
        heatingCmdTemplate[3] = heatingParamsBytes[0];
        heatingCmdTemplate[4] = heatingParamsBytes[1];
        addCrc32(heatingCmdTemplate, 5);
        return heatingCmdTemplate;
    }

    public static byte[] getHeatingCmdBytes(byte[] heatingParamsBytes) {
        return getHeatingCmdBytes(heatingParamsBytes, defaultCmdNr);
    }

    public static byte[] getLedParamsCmdBytes(byte[] paramBytes, byte pulseWidth, int cmdNr) {
        ledParamsCmdTemplate[2] = (byte) cmdNr;
        ledParamsCmdTemplate[3] = paramBytes[0];
        ledParamsCmdTemplate[4] = paramBytes[1];
        // Pulse width sits after the two parameter bytes, so the checksum runs from index 6 to
        // index 9, the last of ten bytes.
        ledParamsCmdTemplate[5] = pulseWidth;
        addCrc32(ledParamsCmdTemplate, 6);
        return ledParamsCmdTemplate;
    }

    public static byte[] getLedParamsCmdBytes(byte[] paramBytes, byte pulseWidth) {
        return getLedParamsCmdBytes(paramBytes, pulseWidth, defaultCmdNr);
    }

    public static byte[] getIdCmdBytes() {
        return getIdCmdBytes(defaultCmdNr);
    }

    public static byte[] getIdCmdBytes(int cmdNr) {
        idCmdTemplate[2] = (byte) cmdNr;
        addCrc32(idCmdTemplate, 3);
        return idCmdTemplate;
    }

    public static String getErrorType(byte errorByte) {
        StringBuilder errorSb = new StringBuilder("Errors:\n");

        // byteToBits returns the least significant bit first, so index 3 is mask 0x08. For
        // example, 0x18 sets indices 3 and 4 and yields the bad-parameter and protocol-timeout
        // lines.
        boolean[] errors = Utils.byteToBits(errorByte);

        if (errors[1]) {
            errorSb.append("");
        }
        if (errors[2]) {
            errorSb.append("");
        }
        if (errors[3])
            errorSb.append("\tBad parameter\n");
        if (errors[4])
            errorSb.append("\tprotocol timeout\n");
        if (errors[5])
            errorSb.append("\thardware error\n");
        if (errors[6])
            errorSb.append("\tmissed current ADC24 conversion\n");
        if (errors[7])
            errorSb.append("\tbad ADC20 (due to calibration)\n");

        // With none of the checked bits set, the result is only the heading line.
        return errorSb.toString();
    }

}
