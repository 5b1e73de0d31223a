package nl.solnonia.mijnassistent.utils;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stores one serializable object per file in the app's private files.
 */
public class FileUtils {

	private static final String TAG = "FileUtils";

	/**
	 * Replaces the file's content with the object.
	 */
	public static void writeObjectToFile(Context context, Object object, String fileName) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			try {
				out.writeObject(object);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not write " + fileName, e);
		}
	}

	/**
	 * @return the object stored in the file, or null when the file is missing, empty or unreadable.
	 */
	public static Object readObjectFromFile(Context context, String fileName) {
		try {
			FileInputStream fileIn = context.openFileInput(fileName);
			try {
				if (fileIn.getChannel().size() == 0) {
					return null;
				}
				return new ObjectInputStream(fileIn).readObject();
			} finally {
				fileIn.close();
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (Exception e) {
			Log.e(TAG, "Could not read " + fileName, e);
			return null;
		}
	}

	/**
	 * Empties the file, so that reading it gives null.
	 */
	public static void emptyFile(Context context, String fileName) {
		try {
			context.openFileOutput(fileName, Context.MODE_PRIVATE).close();
		} catch (Exception e) {
			Log.e(TAG, "Could not empty " + fileName, e);
		}
	}
}
