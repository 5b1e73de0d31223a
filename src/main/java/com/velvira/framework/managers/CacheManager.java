/*
 * Static helpers that read text from raw resources or from the app's private internal storage, and
 * that write text to that storage. Reads go character by character into a StringBuilder through an
 * InputStreamReader with the default charset. Exceptions are printed rather than thrown, so
 * callers see a null result or a skipped write.
 */
package com.velvira.framework.managers;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class CacheManager {
    /**
     * Found means openRawResource did not throw: a missing id raises Resources.NotFoundException,
     * which is caught, and false is returned.
     */
    public static boolean existsRawFile(Context context, int file2Check) {
        boolean fileFound = false;
        try {
            context.getResources().openRawResource(file2Check);
            fileFound = true;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return fileFound;
    }

    /**
     * Returns null if the resource id is missing or reading fails; otherwise returns the whole
     * resource as one string.
     */
    public static String readDataFromRaw(Context context, int fileId) {
        String resultData = null;
        try {
            InputStream is = context.getResources().openRawResource(fileId);
            resultData = convertStreamToString(is);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultData;
    }

    public static void writeDataIntoInternal(Context context, String filename, String data) {
        OutputStreamWriter out = null;
        FileOutputStream outputStream = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name instead of appending to it.
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            out = new OutputStreamWriter(outputStream);
            out.write(data);
            // Flushing pushes the buffered characters to the file before the writer and stream are
            // closed.
            out.flush();
            try {
                out.close();
                outputStream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (out != null) {
                    out.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (Throwable th) {
            try {
                if (out != null) {
                    out.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            throw th;
        }
    }

    /**
     * Has three outcomes: an existing file returns its full text, a missing file is created empty
     * and "" is returned, and a read failure returns null.
     */
    public static String readDataFromInternal(Context context, String filename) {
        FileInputStream inputStream = null;
        String resultData = null;
        try {
            File file = context.getFileStreamPath(filename);
            if (file.exists()) {
                inputStream = context.openFileInput(filename);
                BufferedReader input = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    int c = input.read();
                    if (c == -1) {
                        break;
                    }
                    sb.append((char) c);
                }
                resultData = sb.toString();
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } else {
                // create the missing file empty
                writeDataIntoInternal(context, filename, "");
                resultData = "";
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (Throwable th) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            throw th;
        }
        return resultData;
    }

    /**
     * Reads until read returns -1 and then closes the given stream; a failure on close is printed,
     * and the text read so far is still returned.
     */
    private static String convertStreamToString(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        while (true) {
            int c = reader.read();
            if (c == -1) {
                break;
            }
            stringBuilder.append((char) c);
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }
}
