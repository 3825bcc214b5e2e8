/*
 * Checks, without any UI, the rules the app's jobs rest on: derivatives, expression parsing and
 * validity, sweep arrays, units, byte order and current encodings, command and identifier byte
 * layouts, and how Measurement turns status frames into samples. frame builds a board frame from
 * physical values through the same Converter encodings the app decodes. withCrc builds an expected
 * command separately with java.util.zip.CRC32, so the protocol tests compare the app's bytes
 * against an independent computation. The Measurement tests push frames in order and read back the
 * sample arrays and counters.
 */
package com.lanlenix.ipholab;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: calculations, byte conversions, the board protocol, measurements. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** A status frame as the board sends it. */
    private static byte[] frame(int ticks, double uT, double uL, double uC, double iH, double iL, int errCode) {
        // Fills a 30-byte frame field by field. uT, uL and iH are 16-bit values over 0 to 3.3 at
        // offsets 6, 8 and 17. uC is 24 bits over -10.05 to 10.04998 at offset 10. The LED current
        // sits at 15, the tick counter is four little-endian bytes at 19, and the error code is at
        // 25.
        byte[] f = new byte[30];
        f[2] = 1;
        System.arraycopy(Converter.convertToBytesLE(uT, 16, 0, 65535, 0.0, 3.3), 0, f, 6, 2);
        System.arraycopy(Converter.convertToBytesLE(uL, 16, 0, 65535, 0.0, 3.3), 0, f, 8, 2);
        System.arraycopy(Converter.convertToBytesLE(uC, 24, 0, 16777200, -10.05, 10.04998), 0, f, 10, 3);
        System.arraycopy(Converter.getLedCurrentBytes(iL), 0, f, 15, 2);
        System.arraycopy(Converter.convertToBytesLE(iH, 16, 0, 65535, 0.0, 3.3), 0, f, 17, 2);
        Converter.intToByteArrayLittleEndian(ticks, f, 19, 4);
        f[25] = (byte) errCode;
        // The checksum is added only after every other field has been written.
        UsbProtocol.addCrc32(f, 26);
        return f;
    }

    /**
     * A shorthand frame with uT at 0.6, uC as given, and every other value and the error code at
     * zero.
     */
    private static byte[] frame(int ticks, double uC) {
        return frame(ticks, 0.6, 0, uC, 0, 0, 0);
    }

    /**
     * Builds an expected command: the given values as bytes, then the CRC32 of those bytes in four
     * bytes, lowest first. For example, {27, 1, 5} becomes seven bytes.
     */
    private static byte[] withCrc(int... bytes) {
        byte[] b = new byte[bytes.length + 4];
        for (int i = 0; i < bytes.length; i++)
            b[i] = (byte) bytes[i];
        CRC32 crc = new CRC32();
        crc.update(b, 0, bytes.length);
        long v = crc.getValue();
        for (int i = 0; i < 4; i++)
            b[bytes.length + i] = (byte) (v >>> (8 * i));
        return b;
    }

    @Test
    public void derivativesUseOneSidedDifferencesAtTheEdges() {
        double[] x = {0, 0.1, 0.3, 0.6};
        double[] y = new double[4];
        for (int i = 0; i < 4; i++)
            y[i] = x[i] * x[i];
        // The samples lie on y = x² with uneven steps. The first point uses the forward difference
        // (0.01 - 0) / 0.1 = 0.1, and the last uses the backward difference (0.36 - 0.09) / 0.3 =
        // 0.9. The inner points give the exact 2x: 0.2 at x = 0.1 and 0.6 at x = 0.3.
        assertEquals((0.01 - 0) / 0.1, Calc.getDerivativeLive(y, x, 0, -1), 1e-12);
        assertEquals(2 * 0.1, Calc.getDerivativeLive(y, x, 1, 0), 1e-12);
        assertEquals(2 * 0.3, Calc.getDerivativeLive(y, x, 2, 0), 1e-12);
        assertEquals((0.36 - 0.09) / 0.3, Calc.getDerivativeLive(y, x, 3, 1), 1e-12);
        // The whole-array form gives the same edge values as the live form.
        double[] all = Calc.getDerivative(y, x);
        assertEquals(1.0 * 0.1, all[0], 1e-12);
        assertEquals(0.9, all[3], 1e-12);
    }

    @Test
    public void variableNamesSkipTheOnesInsideDerivatives() {
        // Names come out in a fixed order, not by position in the text, so "t*uL-iH" yields t
        // last. The uC inside duC is not counted on its own.
        assertEquals(Arrays.asList("uC", "duC"), Calc.getVarNames("duC/(uC*uC+0.001)"));
        assertEquals(Arrays.asList("duC"), Calc.getVarNames("duC*2"));
        assertEquals(Arrays.asList("uL", "iH", "t"), Calc.getVarNames("t*uL-iH"));
    }

    @Test
    public void validityOfEquations() {
        assertTrue(Calc.isValid("duC*duT + t/uL"));
        assertTrue(Calc.isValid("exp(uC)"));
        // Unbalanced brackets, an empty function argument and two operators in a row are each
        // rejected.
        assertFalse(Calc.isValid("exp(duC*duT + t/uL"));
        assertFalse(Calc.isValid("cos()"));
        assertFalse(Calc.isValid("uC*/2"));
    }

    @Test
    public void sweepArrays() {
        // Linear sweeps space points evenly and include both ends; log sweeps space them by equal
        // ratios, such as 1, 10, 100.
        assertArrayEquals(new double[]{0, 0.25, 0.5, 0.75, 1}, Calc.getSweepArray(0, 1, 5, false), 1e-12);
        assertArrayEquals(new double[]{1, 10, 100}, Calc.getSweepArray(1, 100, 3, true), 1e-9);
        // a log axis from 0 goes on from 1e-5
        assertArrayEquals(new double[]{0, 1e-5, Math.sqrt(1e-5 * 0.01), 0.01}, Calc.getSweepArray(0, 0.01, 4, true), 1e-12);
        // The extra flag snaps each current to what the LED encoding can hold. The 0.025 A
        // midpoint comes back as its byte round trip, which differs from 0.025, while the end
        // value 0.05 stays.
        double[] led = Calc.getSweepArray(0, 0.05, 3, false, true);
        assertEquals(Converter.getLedCurrentAmps(Converter.getLedCurrentBytes(0.025)), led[1], 0);
        assertNotEquals(0.025, led[1], 0);
        assertEquals(0.05, led[2], 1e-12);
    }

    @Test
    public void units() {
        assertEquals("s", Calc.getUnit("t"));
        assertEquals("V", Calc.getUnit("uC"));
        assertEquals("mA", Calc.getUnit("iL"));
        assertEquals("V/s", Calc.getUnit("duT"));
        // Text that is not one known quantity, such as an expression, gets "?".
        assertEquals("?", Calc.getUnit("uC*2"));
    }

    @Test
    public void byteOrder() {
        byte[] b = {1, 2, 3, 4};
        // The bytes 1, 2, 3, 4 read as 0x04030201 little-endian and 0x01020304 big-endian; the
        // offset form reads three bytes from index 1, giving 0x040302.
        assertEquals(0x04030201, Converter.byteArrayLittleEndianToInt(b));
        assertEquals(0x01020304, Converter.byteArrayBigEndianToInt(b));
        assertEquals(0x040302, Converter.byteArrayLittleEndianToInt(b, 1, 3));
        // Bytes are read unsigned. So 0xFF gives 255, not -1, and 0x80 as the high byte gives
        // 0x0180 rather than a negative number, whether read by offset or from a whole array.
        assertEquals(0xFF, Converter.byteArrayLittleEndianToInt(new byte[]{(byte) 0xFF, 0}));
        byte[] high = {0, 1, (byte) 0x80, 1};
        assertEquals(0x0180, Converter.byteArrayBigEndianToInt(high, 1, 2));
        assertEquals(0x0180, Converter.byteArrayBigEndianToInt(new byte[]{1, (byte) 0x80}));
        assertEquals(0x0180, Converter.byteArrayLittleEndianToInt(high, 2, 2));
        byte[] out = new byte[4];
        // Writing stores the lowest byte first.
        Converter.intToByteArrayLittleEndian(0x0A0B0C0D, out);
        assertArrayEquals(new byte[]{0x0D, 0x0C, 0x0B, 0x0A}, out);
    }

    @Test
    public void ledCurrentRangeFlagRoundTrip() {
        // A small current leaves the high bit of the second byte clear and a large one sets it.
        // Each round trip lands within one part in 4095 of 0.001 A or 0.05 A respectively.
        byte[] small = Converter.getLedCurrentBytes(0.0005).clone();
        assertEquals(0, small[1] & 0x80);
        assertEquals(0.0005, Converter.getLedCurrentAmps(small), 0.001 / 4095);
        byte[] large = Converter.getLedCurrentBytes(0.02).clone();
        assertEquals(0x80, large[1] & 0x80);
        assertEquals(0.02, Converter.getLedCurrentAmps(large), 0.05 / 4095);
        // The milliamp form is the amp value times 1000, so 0.02 A reads as 20.
        assertEquals(20, Converter.getLedCurrentMilliAmps(large), 0.05 / 4095 * 1000);
    }

    @Test
    public void heaterCurrentBytesRunFromHighToLow() {
        // The heater code runs opposite to the current. 0 A is the full code 0x0FFF (bytes FF 0F,
        // lowest first), and 0.5 A or more is 0.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x0F}, Converter.getHeaterCurrentBytes(0));
        assertArrayEquals(new byte[]{0, 0}, Converter.getHeaterCurrentBytes(0.5));
        assertArrayEquals(new byte[]{0, 0}, Converter.getHeaterCurrentBytes(2));
        // A middle value survives the round trip to within one part in 4095 of 0.5 A.
        assertEquals(0.2, Converter.getHeaterCurrentAmps(Converter.getHeaterCurrentBytes(0.2).clone()), 0.5 / 4095);
    }

    @Test
    public void commandLayoutsAndCrc() {
        new Device();
        // Every command is 27, then a command number from 1 to 5, then its arguments, then the
        // CRC32. Status carries one argument (5 here). Heating puts its two current bytes after
        // its argument. LED parameters put the current bytes and then the pulse byte after theirs.
        assertArrayEquals(withCrc(27, 1, 5), UsbProtocol.getStatusCmdBytes(5));
        assertArrayEquals(withCrc(27, 2, 17), UsbProtocol.getChargingCmdBytes());
        assertArrayEquals(withCrc(27, 3, 7, 0x12, 0x34), UsbProtocol.getHeatingCmdBytes(new byte[]{0x12, 0x34}, 7));
        assertArrayEquals(withCrc(27, 4, 9, 1, 0x82, 5), UsbProtocol.getLedParamsCmdBytes(new byte[]{1, (byte) 0x82}, (byte) 5, 9));
        assertArrayEquals(withCrc(27, 5, 17), UsbProtocol.getIdCmdBytes());
        // getLedCurrentPWbyte(0.5) gives 5, the pulse byte value used above.
        assertEquals(5, Converter.getLedCurrentPWbyte(0.5));
    }

    @Test
    public void idAnswerReadsGroupsInReverse() {
        // Bytes 4 to 17 hold 0 to 13, with 17 then overwritten by 0xFF. The identifier splits them
        // into groups of 2, 5 and 7 bytes. It writes each group last byte first as upper-case hex
        // pairs and joins the groups with dots.
        byte[] answer = new byte[30];
        for (int i = 4; i < 18; i++)
            answer[i] = (byte) (i - 4);
        answer[17] = (byte) 0xFF;
        assertEquals("0100.0605040302.FF0C0B0A090807", Device.parseIdResponseBytes(answer));
    }

    @Test
    public void frameBytesBecomeValues() {
        Measurement m = new Measurement();
        m.startMeasurement();
        // Ticks 100 and 110 give times 0 and 0.1 s, so time starts at the first frame and one tick
        // is 10 ms. Voltages read back within one encoding step, and the heater and LED currents
        // come back in mA, as 250 and 20.
        m.pushUpdate(frame(100, 1.2, 2.0, -3.5, 0.25, 0.02, 0));
        m.pushUpdate(frame(110, 1.3, 2.1, -3.4, 0.25, 0.02, 0));
        assertEquals(2, m.measurementsTotal);
        assertEquals(0, m.t[0], 0);
        assertEquals(0.1, m.t[1], 1e-12);
        assertEquals(1.2, m.uT[0], 3.3 / 65535);
        assertEquals(2.0, m.uL[0], 3.3 / 65535);
        assertEquals(-3.5, m.uC[0], 20.1 / 16777200);
        assertEquals(250, m.iH[0], 0);
        assertEquals(20, m.iL[0], 0.05 / 4095 * 1000);
    }

    @Test
    public void framesWithErrorOrRepeatedTimeAreDropped() {
        Measurement m = new Measurement();
        m.startMeasurement();
        m.pushUpdate(frame(100, 1));
        // A frame with a non-zero error code is dropped, and so is one repeating the last kept
        // tick count (100). The later 110 is then taken.
        m.pushUpdate(frame(110, 1.1, 0, 1, 0, 0, 0x08));
        assertEquals(1, m.measurementsTotal);
        m.pushUpdate(frame(100, 1.2));
        assertEquals(1, m.measurementsTotal);
        m.pushUpdate(frame(110, 1.3));
        assertEquals(2, m.measurementsTotal);
        assertEquals(1.3, m.uC[1], 1e-5);
    }

    @Test
    public void framesBeyondTheArraysAreDropped() {
        Measurement m = new Measurement();
        m.startMeasurement();
        // One frame more than the arrays hold is pushed, and the count stops at maxMeasurements.
        for (int i = 1; i <= m.maxMeasurements + 1; i++)
            m.pushUpdate(frame(10 * i, 1));
        assertEquals(m.maxMeasurements, m.measurementsTotal);
    }

    @Test
    public void loadingIntoAUsedMeasurementStartsTimeAfresh() {
        Database db = new Database(RuntimeEnvironment.getApplication());
        Measurement saved = new Measurement();
        saved.startMeasurement();
        saved.pushUpdate(frame(100, 1));
        saved.pushUpdate(frame(110, 1));
        saved.dump(db, "early");
        Measurement m = new Measurement();
        m.startMeasurement();
        // m already holds a sample at tick 500. Loading the saved measurement still gives times 0
        // and 0.1, so the earlier start tick does not carry over.
        m.pushUpdate(frame(500, 1));
        m.load(db, "early");
        assertArrayEquals(new double[]{0, 0.1}, Arrays.copyOf(m.t, 2), 1e-12);
    }

    @Test
    public void boardCounterRestartKeepsTimeGoing() {
        Measurement m = new Measurement();
        m.startMeasurement();
        m.pushUpdate(frame(500, 1));
        m.pushUpdate(frame(510, 1));
        // The counter drops from 510 to 3. Time moves on by 0.1 s at the drop and then follows the
        // new counter, giving 0, 0.1, 0.2, 0.3.
        m.pushUpdate(frame(3, 1));
        m.pushUpdate(frame(13, 1));
        assertArrayEquals(new double[]{0, 0.1, 0.2, 0.3}, Arrays.copyOf(m.t, 4), 1e-12);
    }

    @Test
    public void derivativesAndExpressionsOverLiveSamples() {
        Measurement m = new Measurement();
        // The expression is added before the start so it is computed alongside each sample.
        m.addExpression("2*uC+t");
        m.startMeasurement();
        for (int i = 0; i < 4; i++)
            m.pushUpdate(frame(10 * i + 10, 0.5 * i));
        // While live, the newest sample is not yet calculated, so three of four are; stopping
        // completes the last one.
        assertEquals(3, m.calculatedTotal);
        m.stopMeasurement();
        assertEquals(4, m.calculatedTotal);
        double[] expression = m.getPart("2*uC+t");
        for (int i = 0; i < 4; i++) {
            assertEquals("duC at " + i, 5, m.duC[i], 1e-4);
            assertEquals(2 * m.uC[i] + m.t[i], expression[i], 1e-12);
        }
        // getLastCalculatedPartValue returns the part's value at the last calculated sample.
        assertEquals(expression[3], m.getLastCalculatedPartValue(expression), 0);
    }
}
