/*
 * Converts between raw 2-, 3- or 4-byte device fields and physical values (volts, amps,
 * milliseconds) by a linear map from a binary range onto a value range. Decoding runs from the
 * endian helpers through convert into the device-specific getters. Encoding runs the other way:
 * convertToBytesLE clamps and scales a value, then writes it through intToByteArrayLittleEndian
 * into shared static buffers. The LED current keeps a range flag in bit 7 of its second byte, set
 * by getLedCurrentBytes and read back by getLedCurrentAmps. A nested UnitTests class checks the
 * helpers.
 */
package com.lanlenix.ipholab;

public class Converter {
	final private static String TAG = "Converter";
	
	/**
	 * Writes the low-order byte first and stops once bytes.length is 2 or 3. A 1-byte array fails
	 * on bytes[1], and a longer array only has its first 4 bytes written. E.g. 0x0FFF into 2 bytes
	 * gives {0xFF, 0x0F}.
	 */
	public static void intToByteArrayLittleEndian(int value, byte[] bytes) { //TODO move to Utils
		bytes[0] =                (byte) (value);
		bytes[1] =                (byte) (value >>> 8);
		if (bytes.length == 2) return;
		bytes[2] =                (byte) (value >>> 16);
		if (bytes.length == 3) return;
		bytes[3] =                (byte) (value >>> 24);
	}

	public static void intToByteArrayLittleEndian(int value, byte[] bytes, int bytesStart, int bytesLength) { //TODO move to Utils
		// Only lengths 2 to 4 pass; the later length tests then pick how many bytes after
		// bytesStart are written, low byte first.
		if ((bytesLength > 4) || (bytesLength <= 1))  throw new ArrayIndexOutOfBoundsException("");
		bytes[bytesStart] =                           (byte) (value);
		if (bytesLength >= 2) bytes[bytesStart + 1] = (byte) (value >>> 8);
		if (bytesLength >= 3) bytes[bytesStart + 2] = (byte) (value >>> 16);
		if (bytesLength == 4) bytes[bytesStart + 3] = (byte) (value >>> 24);
	}

	public static int byteArrayBigEndianToInt(byte[] bytes, int bufferOffset, int payloadLength) { //TODO move to Utils
		// Each byte is masked with 0xff so that a negative Java byte adds 0..255 instead of a
		// sign-extended value. The first byte is most significant, e.g. {0x01, 0x02} with length 2
		// gives 258. With 4 bytes, a first byte of 0x80 or more yields a negative int.
		if (payloadLength == 4) return  (bytes[bufferOffset + 3] & 0xff) + 
							            ((bytes[bufferOffset + 2] & 0xff) << 8) +
							            ((bytes[bufferOffset + 1] & 0xff) << 16) +
							            ((bytes[bufferOffset + 0] & 0xff) << 24);
		if (payloadLength == 3) return  (bytes[bufferOffset + 2] & 0xff) + 
					                   ((bytes[bufferOffset + 1] & 0xff) << 8) +
					                   ((bytes[bufferOffset + 0] & 0xff) << 16);
		if (payloadLength == 2) return  (bytes[bufferOffset + 1] & 0xff) + 
						               ((bytes[bufferOffset + 0] & 0xff) << 8);
		if ((payloadLength <= 1) || (payloadLength > 4)) throw new ArrayIndexOutOfBoundsException("");
		return 0;
	}

	/**
	 * Same big-endian decoding, but the width is the whole array's length, so callers must pass an
	 * exact 2-, 3- or 4-byte array.
	 */
	public static int byteArrayBigEndianToInt(byte[] bytes) { //TODO move to Utils
		int bytesLength = bytes.length;
		if (bytesLength == 4) return  (bytes[3] & 0xff) + 
								     ((bytes[2] & 0xff) << 8) +
								     ((bytes[1] & 0xff) << 16) +
								     ((bytes[0] & 0xff) << 24);
		if (bytesLength == 3) return   (bytes[2] & 0xff) + 
									  ((bytes[1] & 0xff) << 8) +
									  ((bytes[0] & 0xff) << 16);
		if (bytesLength == 2) return (bytes[1] & 0xff) + 
									  ((bytes[0] & 0xff) << 8);
		if ((bytesLength <= 1) || (bytesLength > 4)) throw new ArrayIndexOutOfBoundsException("Bad bytes.length");
		return 0;
	}
	
	//-----------------------------------------------------------------------------------

	public static int byteArrayLittleEndianToInt(byte[] bytes, int bufferOffset, int payloadLength ) { //TODO move to Utils
		// Mirror of the big-endian form: the byte at bufferOffset is least significant, so {0x01,
		// 0x02} gives 0x0201 = 513.
		if (payloadLength == 4) return  (bytes[bufferOffset + 0] & 0xff) + 
							            ((bytes[bufferOffset + 1] & 0xff) << 8) +
							            ((bytes[bufferOffset + 2] & 0xff) << 16) +
							            ((bytes[bufferOffset + 3] & 0xff) << 24);
		if (payloadLength == 3) return  (bytes[bufferOffset + 0] & 0xff) + 
					                   ((bytes[bufferOffset + 1] & 0xff) << 8) +
					                   ((bytes[bufferOffset + 2] & 0xff) << 16);
		if (payloadLength == 2) return  (bytes[bufferOffset + 0] & 0xff) + 
						                ((bytes[bufferOffset + 1] & 0xff) << 8);
		if ((payloadLength <= 1) || (payloadLength > 4)) throw new ArrayIndexOutOfBoundsException("");
		return 0;
	}

	/**
	 * The width comes from bytes.length, so an array with spare trailing bytes is read as a wider
	 * number, not trimmed.
	 */
	public static int byteArrayLittleEndianToInt(byte[] bytes) { //TODO move to Utils
		int bytesLength = bytes.length;
		if (bytesLength == 4) return  (bytes[0] & 0xff) + 
								     ((bytes[1] & 0xff) << 8) +
								     ((bytes[2] & 0xff) << 16) +
								     ((bytes[3] & 0xff) << 24);
		if (bytesLength == 3) return  (bytes[0] & 0xff) + 
									 ((bytes[1] & 0xff) << 8) +
									 ((bytes[2] & 0xff) << 16);
		if (bytesLength == 2) return   (bytes[0] & 0xff) + 
									  ((bytes[1] & 0xff) << 8);
		if ((bytesLength <= 1) || (bytesLength > 4)) throw new ArrayIndexOutOfBoundsException("Bad bytes.length");
		return 0;
	}
	
    //-----------------------------------------------------------------------------------

	public static double convertLE(byte[] bytes, int bufferOffset, int payloadLength, int binMin, int binMax, double valMin, double valMax) {
		return convert(bytes, bufferOffset, payloadLength, binMin, binMax, valMin, valMax, true);
	}
	
	public static double convertLE(byte[] bytes, int binMin, int binMax, double valMin, double valMax) {
		return convert(bytes, binMin, binMax, valMin, valMax, true);
	}
	
	public static double convertBE(byte[] bytes, int bufferOffset, int payloadLength, int binMin, int binMax, double valMin, double valMax) {
		return convert(bytes, bufferOffset, payloadLength, binMin, binMax, valMin, valMax, false);
	}
	public static double convertBE(byte[] bytes, int binMin, int binMax, double valMin, double valMax) {
		return convert(bytes, binMin, binMax, valMin, valMax, false);
	}


	public static double convert(byte[] bytes, int bufferOffset, 
		                      int payloadLength, int binMin, int binMax, double valMin, double valMax, boolean isLittleEndian) {
		// Decodes payloadLength bytes starting at bufferOffset, which lets one buffer hold several
		// fields side by side.
		int digitalVal = isLittleEndian
							? byteArrayLittleEndianToInt(bytes, bufferOffset , payloadLength)
							: byteArrayBigEndianToInt(bytes, bufferOffset, payloadLength);
		// The casts to double avoid integer division, and binMin may exceed binMax to invert the
		// scale. Traced: little-endian {0xFF, 0x07} gives 2047; with binMin 0xfff, binMax 0,
		// valMin 0 and valMax 0.5 the result is (2047-4095)/(0-4095)*0.5, about 0.25.
		return (digitalVal - (double) binMin) / (binMax - (double) binMin) * (valMax-valMin) + valMin;
	}
	
	public static double convert(byte[] bytes, 
		                      int binMin, int binMax, double valMin, double valMax) { //TODO move to Utils
		// Whole-array form that defaults to little-endian.
		return convert(bytes, binMin, binMax, valMin, valMax, true);
	}

	public static double convert(byte[] bytes, 
		                      int binMin, int binMax, double valMin, double valMax, boolean isLittleEndian) { //TODO move to Utils
		int digitalVal = isLittleEndian ? byteArrayLittleEndianToInt(bytes) : byteArrayBigEndianToInt(bytes);
		return valMin + (digitalVal - (double) binMin) / (binMax - (double) binMin) * (valMax-valMin);
	}

	/**
	 * Shared output buffers. convertToBytesLE returns one of these arrays itself, so a later call
	 * with the same width overwrites a result the caller still holds; getLedCurrentAmps also
	 * overwrites the 12-bit one. Copy the result if it must be kept.
	 */
	static byte[] _uns24bits = new byte[3];
	static byte[] _uns16bits = new byte[2];
	static byte[] _uns12bits = new byte[2];

	public static byte[] convertToBytesLE(double value, int bitNumber, int binMin, int binMax, double valMin, double valMax) {
		if (value > valMax) value = valMax; // clamp value to [valMin, valMax]
		if (value < valMin) value = valMin;
		// The int cast truncates toward zero. Example: 0.5 on a 0..0.5 scale with bins 0..0xfff
		// gives 0 + (int)(4095 * 1.0) = 4095, stored as {0xFF, 0x0F}. The 12-bit case writes two
		// whole bytes, so values above 0xFFF reach the high nibble of byte 1.
		int binaryRepr = binMin + (int) ((binMax - binMin) * ((value - valMin) / (valMax - valMin)));
		if (bitNumber == 24) {
			intToByteArrayLittleEndian(binaryRepr, _uns24bits);
			return _uns24bits;
		} else if (bitNumber == 16) {
			intToByteArrayLittleEndian(binaryRepr, _uns16bits);
			return _uns16bits;
		} else if (bitNumber == 12) {
			intToByteArrayLittleEndian(binaryRepr, _uns12bits);
			return _uns12bits;
		} else {
			// Only widths 24, 16 and 12 are supported; any other width raises ArithmeticException.
			throw new ArithmeticException("Bad bitNumber");
		}
	}

	static double _voltageVolts = 0D;

	/**
	 * Bin and amp bounds come from Device.Constraints.Heater; the returned array is the shared
	 * 12-bit buffer.
	 */
	static byte[] getHeaterCurrentBytes(double amps) { 
	    // Amp to byte[] (12 bits)
		return convertToBytesLE(amps, 12, 
			                      Device.Constraints.Heater.minCurrentBinary, 
			                      Device.Constraints.Heater.maxCurrentBinary, 
			                      Device.Constraints.Heater.minCurrent, 
			                      Device.Constraints.Heater.maxCurrent);
     }

     static byte[] getLedCurrentBytes(double amps) {
	    // Amp to byte[] (12 bits + range flag bit)  
		double maxCurr;
		int setBitFlag = 0;
		// Currents up to maxCurrent2 are encoded on a scale topped by maxCurrent2 with the flag
		// clear. Larger ones use maxCurrent as the top, with 0x80 set, and convertToBytesLE clamps
		// them to it.
		if (amps <= Device.Constraints.Led.maxCurrent2) {maxCurr = Device.Constraints.Led.maxCurrent2; setBitFlag = 0;} 
		else {maxCurr = Device.Constraints.Led.maxCurrent; setBitFlag = 0b10000000;}
		byte[] ret = convertToBytesLE(amps, 12, 
			                      Device.Constraints.Led.minCurrentBinary, 
			                      Device.Constraints.Led.maxCurrentBinary, 
			                      Device.Constraints.Led.minCurrent, 
			                      maxCurr);
		// Sets bit 7 of the high byte, outside the 12 data bits, so that getLedCurrentAmps can
		// pick the same scale back. This writes into the shared _uns12bits buffer.
		ret[1] |= setBitFlag;
		return ret;
	}
	
	static double _currentAmps = 0D;

	static byte getLedCurrentPWbyte(double pulseWidth) {
		// Pulse width in steps of 0.1, truncated: 2.5 gives 25. The byte cast keeps the low 8
		// bits, so 12.8 gives 128, stored as -128.
		return (byte) (pulseWidth / 0.1);
	}


    static double getTemperatureVoltage(byte[] valuesBytes) {
		// The whole array is decoded little-endian on a 0..65535 scale mapped to 0..3.3, e.g.
		// 65535 gives 3.3 and 32768 gives about 1.65.
		return convert(valuesBytes, 0, 65535, 0.0, 3.3);
     }

    static double getLedVoltage(byte[] valuesBytes) { 
    	// Same scale and byte order as getTemperatureVoltage.
    	return convert(valuesBytes, 0, 65535, 0.0, 3.3);
    }
     
     static double getCapacitorVoltage(byte[] vBytes) {
	     // Maps 0..16777200, which fits in 3 bytes, onto -10.05..10.04998: 0 gives -10.05 and
	     // 8388600 gives about -0.00001. The array length sets how many bytes are decoded.
	     return convert(vBytes, 0, 16777200, -10.05, 10.04998);
     }

     static double getHeaterCurrentAmps(byte[] iBytes) {
	     return convertLE(iBytes, Device.Constraints.Heater.minCurrentBinary, 
	     	                                    Device.Constraints.Heater.maxCurrentBinary, 
	     	                                    Device.Constraints.Heater.minCurrent, 
	     	                                    Device.Constraints.Heater.maxCurrent);
     }
     
     static double getMeasuredHeaterCurrentMilliAmps(byte[] iBytes) {
     	// Uses the separate measured bounds from Device.Constraints.Heater and scales amps to
     	// milliamps.
     	return  1000D * convertLE(iBytes, Device.Constraints.Heater.minCurrentBinaryMeasured, 
     		                              Device.Constraints.Heater.maxCurrentBinaryMeasured, 
     		                              Device.Constraints.Heater.minCurrentMeasured, 
     		                              Device.Constraints.Heater.maxCurrentMeasured);
     }
     
     static double getLedCurrentAmps(byte[] iBytes) {
    	 double maxC;    	
    	 // Reads the range flag written by getLedCurrentBytes to choose which top current the
    	 // scale used.
    	 if ((iBytes[1] & 0b10000000) != 0) { // range flag bit set
    		 maxC = Device.Constraints.Led.maxCurrent;
    	 } else { // bit 0x0
    		 maxC = Device.Constraints.Led.maxCurrent2;
    	 }
    	 // Copies the value with the flag cleared into the shared 12-bit buffer, so the flag does
    	 // not add 0x8000 to the decoded value and iBytes is left untouched. This overwrites any
    	 // array last returned by convertToBytesLE for 12 bits.
    	 _uns12bits[0] = iBytes[0]; _uns12bits[1] = (byte) (0b01111111 & iBytes[1]);
    	 return convertLE(_uns12bits, Device.Constraints.Led.minCurrentBinary, 
    		                                    Device.Constraints.Led.maxCurrentBinary, 
    		                                    Device.Constraints.Led.minCurrent, 
    		                                    maxC);
     }
     
     static double getLedCurrentMilliAmps(byte[] iBytes) {
    	 return getLedCurrentAmps(iBytes) * 1000D;
     }

	static long getAdcTimeMillis(byte[] valueBytes) {
		// Takes the first four bytes as a little-endian count and multiplies by 10 in long
		// arithmetic, e.g. {0x64, 0, 0, 0} gives 1000. Extra bytes are ignored, and a top byte of
		// 0x80 or more makes the count negative.
		return 10L * byteArrayLittleEndianToInt(new byte[]{valueBytes[0], valueBytes[1], valueBytes[2], valueBytes[3]});
	}


	//--------------------------------------- Unit Tests

	public static class UnitTests {
		private static boolean T_byteArrayBigEndianToInt() {
			byte[] t1 = "".getBytes();
			byte[] t2 = "".getBytes();
			boolean ok = byteArrayBigEndianToInt(t1) == 0x04030201;
			ok = ok && byteArrayBigEndianToInt(t2, 1, 3) == 0x060504;
			return ok;
		}

		private static boolean T_byteArrayLittleEndianToInt() {
			byte[] t1 = "".getBytes();
			byte[] t2 = "".getBytes();
			boolean ok = byteArrayLittleEndianToInt(t1) == 0x01020304;
			ok = ok && byteArrayLittleEndianToInt(t2, 1, 3) == 0x040506;
			return ok;

		}

		private static boolean T_convertLE() {
			byte[] test = {(byte)0xFF, 0xF};
			boolean ok = Utils.closeEnough(convertLE(test, 0xfff, 0x0, 0, 0.5), 0);
			test[0] = 0x0; test[1] = 0x0;
			ok = ok && Utils.closeEnough(convertLE(test, 0xfff, 0x0, 0, 0.5), 0.5);
			test[0] = 0x0; test[1] = 0x0;
			ok = ok && Utils.closeEnough(convertLE(test, 0x0, 0xfff, 0, 0.5), 0.0);
			test[0] = (byte) 0xff; test[1] = 0xf;
			ok = ok && Utils.closeEnough(convertLE(test, 0x0, 0xfff, 0, 0.5), 0.5);
			test[0] = (byte) 0xff; test[1] = 0x7;
			// 0x07FF = 2047 on the inverted 0xfff..0 scale lands at about half of 0.5.
			ok = ok && Utils.closeEnough(convertLE(test, 0xfff, 0x0, 0, 0.5), 0.25);
			return ok;
		}

		private static boolean T_convertToBytes() {
			byte[] test = {(byte)0xFF, 0xF};
			// A full-scale 0.5 on bins 0..0xfff must encode to 0x0FFF, i.e. {0xFF, 0x0F}.
			byte[] t2 = convertToBytesLE(0.5, 12, 0, 0xfff, 0, 0.5);
			return t2.length == 0x02 && Utils.arraysEqual(t2, test);
		}

		private static boolean T_getLedCurrentBytes() {
			byte[] t2 = getLedCurrentBytes(0.05);
			byte[] test = {};
			return Utils.arraysEqual(t2, test);
		}

		private static boolean T_getLedCurrentAmps() {
			byte[] test = {(byte)0xFF, (byte)0x8F};
			boolean ok = Utils.closeEnough(getLedCurrentAmps(test), 0.05);
			test[0] = (byte) 0xff; test[1] = 0x0f;
			ok = ok && Utils.closeEnough(getLedCurrentAmps(test), 0.0001);
			return ok;
		}

		public static boolean runAllUnitTests() {
			// The && short-circuits, so evaluation stops at the first failing test, and true is
			// returned only when all pass.
			return T_byteArrayBigEndianToInt() && T_byteArrayLittleEndianToInt()
			       && T_convertLE() && T_convertToBytes() && T_getLedCurrentBytes() && T_getLedCurrentAmps();
		}

	} // class UnitTests

}
