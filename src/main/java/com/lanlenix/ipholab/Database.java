package com.lanlenix.ipholab;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Database {
	final static private String TAG = "Database";

	private Context context;
	
	public Database(Context c) { // context
		context = c;
	}
	
   public boolean fileExists(String fName) {
		try {
			FileInputStream fos = context.openFileInput(fName); // throws if missing, creates nothing
			if (fos != null) {
				fos.close();
				return true;
			}
			return false;
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}	
	} 	
	

	/**
	 * Save a String
	 * Uses Context.MODE_PRIVATE to create / overwrite (if existing)
	 * 
	 * @param filename
	 * @param string
	 */
	public void save(String filename, String string) {
		saveAsBytes(filename, string.getBytes());
	}
	

	public void saveAsBytes(String filename, byte[] bytes) {
	    FileOutputStream fos  = null;
		try {
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE); // create / overwrite(if existing) 
			fos.write(bytes);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	//-----------------------------------------------------------------------------


	/** 
	 * Load content of file as String
	 * 
	 * @param filename
	 * @return file content, or null if empty / not readable
	 */
    
	public String load(String filename) {
		char[] char_array = readAsChars(filename);
		if (char_array.length > 0) 
			return new String(char_array);
		else
			return null; // or empty string?
	}

	/**
	 * Remove a file
	 * 
	 * @param filename
	 */
	public void remove(String filename) {
		try {
		File myDir = context.getFilesDir();
		File file = new File (myDir, filename);
		file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	//-----------------------------------------------------------------------------
		
	
	private final static int ALOT = 1024; // 1kB
	private char[] _buffer = new char[ALOT];

	private char[] readAsChars(String filename) {
		char[] char_array   = new char[ALOT];    // grown as needed
		FileInputStream inputStream = null;
		InputStreamReader isr;
		try {
			inputStream = context.openFileInput(filename);
			isr = new InputStreamReader(inputStream);
			BufferedReader reader = new BufferedReader(isr);
		
			int bytesRead;
			int count = 0;
			int bufferLength = ALOT;
			while((bytesRead = reader.read(_buffer, 0, ALOT)) != -1){		
				count += bytesRead;
				if (count > bufferLength) {
                    if (bytesRead == ALOT)
					    bufferLength = 2* bufferLength; // grow exponentially
                    else 
                    	bufferLength = count; // almost certainly last chunk  
                	char_array = Arrays.copyOf(char_array, bufferLength);
				}
				System.arraycopy(_buffer, 0, char_array, count-bytesRead, bytesRead);

				if (bytesRead < ALOT) // end of stream
					break;
			}
			
			char_array = Arrays.copyOf(char_array, count);

		}  catch (FileNotFoundException e) {
			e.printStackTrace();
			char_array = new char[0];
		}  catch (IOException e) {
			e.printStackTrace();
			char_array = new char[0];
		} finally {
		    if (inputStream != null) try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
		return char_array;
	}

	/**
	 * Load content of file as bytes
	 * 
	 * @param filename
	 * @return file content, or null if file not existing
	 */
	public byte[] readAsBytes(String filename) {
		File file = new File(context.getFilesDir(), filename);
		if (!file.exists()) return null;
		int fileLength = (int) file.length();
		byte[] byte_array = new byte[fileLength];

		FileInputStream inputStream = null;
		try {
			inputStream = context.openFileInput(filename);
			int bytesRead = inputStream.read(byte_array);
			if (bytesRead != fileLength)
				Log.w(TAG, "readAsBytes: expected file len=" + fileLength + ", read len=" + bytesRead);
		}  catch (FileNotFoundException e) {
			e.printStackTrace();
		}  catch (IOException e) {
			e.printStackTrace();
		} finally {
		    if (inputStream != null) try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
		return byte_array;
	}
	
	/** Generic string arrayList request
	 *  
	 * @param fname
	 * @return List of strings
	 */
	private ArrayList<String> loadAsStringArrayList(String fname) {
		ArrayList<String> out = new ArrayList<String>();
		FileInputStream inputStream = null;
		try {
			inputStream = context.openFileInput(fname);
			InputStreamReader isr = new InputStreamReader(inputStream);
			BufferedReader reader = new BufferedReader(isr);
			String line;
			while ((line = reader.readLine()) != null) { // works with "\n" and "\r\n"
				out.add(line);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
		    if (inputStream != null) try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
		return out;
	}

	/** Generic string arrayList save
	 *  
	 * @param fname
	 * @param list
	 */
	private void saveAsStringArrayList(String fname, ArrayList<String> list) {
		String oneString = "";
		for (String s: list) 
			oneString += s +"\n";
		save(fname, oneString);
	}



	/**
	 * Get list of measurement titles (saved).
	 * Returns a new empty list if first call / saved file not existing.
	 * 
	 * @return List of strings
	 */
	final private static String measurementsTitlesFilename = "MeasurementsTitles.txt";

	public ArrayList<String> loadMeasurementsTitles() {
		ArrayList<String> out = loadAsStringArrayList(measurementsTitlesFilename);
		if (out == null) return new ArrayList<String>(); 
		return out;
	}
	

	/**
	 * Add measurement titles to saved list.
	 * Calculates saved and passed to save the new set.
	 * 
	 * @param newTitles
	 */
	public void addMeasurementsTitles(String... newTitles) {
		ArrayList<String> concat = loadMeasurementsTitles();
		for (String newt: newTitles) {
			if (!concat.contains(newt)) { 
				concat.add(newt);
			} else {
				// dont add - already saved
			}
		}
		saveMeasurementsTitles(concat);
	}
	

	/**
	 * Save list as a set of measurement titles.
	 *
	 * @param currTitles
	 */	
	public void saveMeasurementsTitles(ArrayList<String> currTitles) {
		ArrayList<String> newTitles = new ArrayList<String>();
		for (String newt : currTitles) {
			if (!newTitles.contains(newt)) { 
				newTitles.add(newt);
			} else {
				// skip duplicate
			}
		}
		saveAsStringArrayList(measurementsTitlesFilename, newTitles);
	}

	final private static String equationsStringsFilename = "EquationStrings.txt";
	
	public ArrayList<String> loadEquationsStrings() {
		ArrayList<String> out = loadAsStringArrayList(equationsStringsFilename);
		if (out == null)
			return new ArrayList<String>();
		else
			return out;
	}

	public void addEquationsStrings(List<String> newEqStrings) {
		ArrayList<String> concatEqStrings = loadEquationsStrings();
		for (String oneEq: newEqStrings) {
			if (!concatEqStrings.contains(oneEq)) { 
				concatEqStrings.add(oneEq); // add new element
			} else {
				// dont add - already saved
			}
		}
		saveEquationsStrings(concatEqStrings);
	}

	public void saveEquationsStrings(ArrayList<String> currEqStrings) {
		saveAsStringArrayList(equationsStringsFilename, currEqStrings);
	}

	public static class UnitTests {

		private static boolean T_save_load(Context c) {
			Database db = new Database(c);
			StringBuilder outBuff = new StringBuilder(1001);
			for (int i=0; i<100; i++) {
				outBuff.append("");
			}
			String str = outBuff.toString();
			System.currentTimeMillis();
			db.save("test1.txt", str);
			String ret = db.load("test1.txt");
			
			boolean ok = ret != null ? ret.equals(str) : false;
			return ok;
		}


		private static boolean T_saveArrayList_loadArrayList(Context c) {
			Database db = new Database(c);
			ArrayList<String> test = new ArrayList<String>();
			test.add("asdasdasd"); test.add("");
			test.add(""); test.add("");
			db.saveAsStringArrayList("test2.txt", test);
			ArrayList<String> ret = db.loadAsStringArrayList("test2.txt");

			boolean ok = test.equals(ret);
			return ok;
		}

		public static boolean runAllUnitTests(Context c) {
			return T_save_load(c) && T_saveArrayList_loadArrayList(c);
		}

	}


}
