/*
 * Copies streams and files, creates and deletes directory trees, and reads whole streams into
 * strings or JSON. The three copy overloads chain downward. File to file opens a FileInputStream.
 * Stream to file creates the parent folders and opens a FileOutputStream. Both end in the stream
 * to stream copy, which owns and closes both streams, so callers hand over any stream they pass in
 * and must not use it afterwards.
 */
package com.melvovel.aiq.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stream and file helpers.
 */
public final class IOUtils {

    private static final String TAG = IOUtils.class.getSimpleName();

    /**
     * Size of each read in the copy loop: a stream of 20000 bytes is copied in reads of 8192, 8192
     * and 3616 bytes.
     */
    private static final int BUFFER_SIZE = 8192;

    private IOUtils() {
    }

    /**
     * Copies everything from input to output. Both streams are closed afterwards, also when the
     * copy fails.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            // read returns -1 only at the end of the stream; a read of 0 bytes writes nothing and
            // the loop goes on.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // Closed here so a failing close (for example a full disk) is reported to the caller.
            output.close();
        } finally {
            closeQuietly(input);
            // After a successful copy this closes the output a second time. After a failure it is
            // the only close, and its error is only logged so the first exception reaches the
            // caller.
            closeQuietly(output);
        }
    }

    /**
     * Writes the stream to the file, replacing its content. Missing parent directories are
     * created. The input stream is closed afterwards.
     */
    public static void copy(InputStream input, File destination) throws IOException {
        File parent = destination.getParentFile();
        OutputStream output;
        try {
            if (parent != null) {
                createDirectories(parent);
            }
            output = new FileOutputStream(destination);
        } catch (IOException e) {
            closeQuietly(input);
            throw e;
        }
        // From here on the stream copy owns both streams and closes them whatever happens.
        copy(input, output);
    }

    /**
     * Copies one file to another, creating the destination's parent directories.
     */
    public static void copy(File source, File destination) throws IOException {
        if (source == null) {
            throw new FileNotFoundException("No source file to copy");
        }
        // A missing or unreadable source makes the FileInputStream constructor throw before
        // anything is created at the destination.
        copy(new FileInputStream(source), destination);
    }

    /**
     * Creates the directory with its missing parents, unless it is there already.
     */
    static void createDirectories(File directory) throws IOException {
        // mkdirs also returns false when the directory appeared in the meantime, for example
        // created by another thread, so existence is checked again before failing.
        if (!directory.exists() && !directory.mkdirs() && !directory.exists()) {
            throw new IOException("Could not create directory [path]: [" + directory.getPath() + "]");
        }
    }

    /**
     * Deletes a file, or a directory with everything inside it. Failures are only logged.
     */
    public static void deleteRecursive(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Children go first because File.delete removes a directory only when it is
                    // empty; a child that fails leaves its parent non-empty, so both are logged.
                    deleteRecursive(child);
                }
            }
        }
        if (!file.delete()) {
            Log.w(TAG, "Could not delete [path]: [" + file.getPath() + "]");
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String streamToString(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        // The bytes are decoded only after the whole stream is read, so a multi-byte UTF-8
        // character split across two buffer reads still decodes correctly.
        return output.toString("UTF-8");
    }

    /**
     * Reads the whole stream as a JSON object and closes it.
     */
    public static JSONObject streamToJson(InputStream input) throws IOException, JSONException {
        return new JSONObject(streamToString(input));
    }

    /**
     * The text after the last dot of the file name, without the dot. "a/b.tar.gz" gives "gz";
     * a name without an extension, a trailing dot or null gives "".
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        String name = path;
        // Both separators are searched so that a dot in a folder name is ignored: "dir.d/file"
        // gives "", not "d/file".
        int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (separator >= 0) {
            name = name.substring(separator + 1);
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        // A leading dot counts like any other, so ".bashrc" gives "bashrc".
        return name.substring(dot + 1);
    }

    /**
     * Used where a close error must neither hide an earlier exception nor stop cleanup; null is
     * accepted so callers need no check.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, "Could not close stream", e);
            }
        }
    }
}
