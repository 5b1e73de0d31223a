package com.velvira.framework.utils;

import android.content.Context;

import com.velvira.framework.model.TMCApplication;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Utils to read/save objects in file system. Objects must implement {@link Serializable}
 */

public class ObjectUtils {

    /**
     * Reads the {@link java.util.ArrayList} of Objects from file named by given fileName and returns it
     * @param context Context of application
     * @param fileName Filename to read from
     * @param <T> subclass of Serializable
     * @return List of Objects stored in file
     * @throws Exception If some problems during read occurred
     */
    public static <T extends Serializable> ArrayList<T> readFromFile(Context context, String fileName) throws Exception {
        ArrayList<T> objects = new ArrayList<T>();
        FileInputStream fis = null;
        try {
            // openFileInput throws when the file does not exist, and the caller receives that
            // exception.
            fis = context.openFileInput(fileName);
            ObjectInputStream ois = new ObjectInputStream(fis);
            T obj = null;
            // The file holds consecutive objects as written by writeToFile, not one serialized
            // list. Reading stops at end of file or at the first null, so a null in the written
            // list drops it and every element after it.
            do {
                obj = (T) ois.readObject();
                if(obj != null) {
                    objects.add(obj);
                }
            } while (obj != null);
        } catch (EOFException exc) {
            // End of file reached, all objects read
        } catch (Exception exc) {
            // Close before rethrowing so a failed read, e.g. a ClassNotFoundException, does not
            // leave the stream open.
            if (fis != null)
                fis.close();

            throw exc;
        }

        // Reached after a normal end of file. A file written from an empty list gives an empty
        // result.
        if (fis != null)
            fis.close();

        TMCLog.d(TMCApplication.TAG,
                ObjectUtils.class.getName(),
                "readFromFile",
                String.format("Read %d objects", objects.size()));

        return objects;
    }

    /**
     * Tries to read {@link java.util.ArrayList} of Objects of type T from given file, if read failed, returns empty list
     * @param context Context of application
     * @param fileName Filename to read from
     * @param <T> subclass of Serializable
     * @return List of Objects stored in file
     */
    public static <T extends Serializable> ArrayList<T> readFromFileSilent(Context context, String fileName) {
        // Returned unchanged when readFromFile throws, so a missing or unreadable file yields an
        // empty list, never null.
        ArrayList<T> objects = new ArrayList<T>();
        try {
            objects = readFromFile(context, fileName);
        } catch (Exception e) {
            TMCLog.d(TMCApplication.TAG,
                    ObjectUtils.class.getName(),
                    "readFromFileSilent",
                    String.format("Read failed: %s", e.getMessage()));
        }

        return objects;
    }

    /**
     * Writes a list of Objects to a file with name <code>fileName</code>.
     * <br />
     * <strong>Note:</strong> The previously stored file will get overridden.
     * @param context Context of the application
     * @param objects {@link java.util.ArrayList} of objects to write
     * @param fileName Filename to store objects into
     * @param <T> type of the stored objects
     * @throws Exception  If some problem during write occurred
     */
    public static <T> void writeToFile(Context context, ArrayList<T> objects, String fileName) throws Exception {
        FileOutputStream fos = null;
        try {

            TMCLog.d(TMCApplication.TAG,
                    ObjectUtils.class.getName(),
                    "writeToFile",
                    String.format("Writing %d objects to %s", objects.size(), fileName));

            // MODE_PRIVATE replaces any existing file. A failure partway leaves it holding only
            // the objects written so far.
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            if(fos != null) {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                // Each element is written separately, matching the object-by-object loop in
                // readFromFile.
                for(int i = 0; i < objects.size(); i++) {
                    oos.writeObject(objects.get(i));
                }
            }

        } catch (Exception exc) {
            if (fos != null)
                fos.close();

            throw exc;
        }

        if (fos != null)
            fos.close();

        TMCLog.d(TMCApplication.TAG,
               ObjectUtils.class.getName(),
               "writeToFile",
               String.format("Saved %d objects", objects.size()));
    }

    /**
     * Writes a list of Objects to a file with name <code>fileName</code>. If some problem occurred, will not be thrown any exception to the caller.
     * <br />
     * <strong>Note:</strong> The previously stored file will get overridden.
     * @param context Context of the application
     * @param objects {@link java.util.ArrayList} of objects to write
     * @param fileName Filename to store objects into
     * @param <T> type of the stored objects
     */
    public static <T> void writeToFileSilent(Context context, ArrayList<T> objects, String fileName) {
        try {
            writeToFile(context, objects, fileName);
        } catch (Exception exc) {
            // Failures are only logged at debug level, so with a lower TMCLog level they leave no
            // trace.
            TMCLog.d(TMCApplication.TAG,
                    ObjectUtils.class.getName(),
                    "writeToFileSilent",
                    String.format("Failed: %s", exc.getMessage()));
        }
    }
}
