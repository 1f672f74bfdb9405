/*
 * Static helpers that read a whole file into a byte array and overwrite a file with given bytes,
 * logging failures instead of throwing them.
 */
package ru.altatro.ckey.sdk.v1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

abstract class FileUtils {

    private static final String TAG = "FileUtils";

    static byte[] readFileBytes(File file) {
        // The buffer is sized from file.length cast to int and filled by a single read call. On an
        // IOException the array is still returned, holding zeros where nothing was read.
        byte[] bytes = new byte[(int) file.length()];

        try (FileInputStream inputStream = new FileInputStream(file)) {
            int readCount = inputStream.read(bytes);
            Logger.debug(TAG, "Read file to byte array: " + readCount);
        } catch (IOException e) {
            Logger.error(TAG, "Cannot read data from file to byte array", e);
        }

        return bytes;
    }

    static boolean writeFileBytes(File file, byte[] content) {
        FileOutputStream outStream = null;
        try {
            // append is false, so existing content is replaced. The result is true once write
            // returns, and a failure while closing is only logged.
            outStream = new FileOutputStream(file, false);

            outStream.write(content);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "Failed to write content to file", e);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    Logger.error(TAG, "Failed to close file stream", e);
                }
            }
        }
        return false;
    }
}
