/*
 * Unpacks one ZIP file, fixed at construction, into a directory by streaming each entry through a
 * single shared buffer. Before writing anything for an entry, extractTo resolves the entry's
 * canonical path and compares it with the canonical destination. The run either finishes or stops
 * at the first entry that resolves outside the destination. Files already written before that
 * entry stay where they are, because nothing is removed on failure.
 */
package com.melvovel.aiq.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a ZIP archive into a directory.
 */
public final class ZipFileExtractor {

    private static final String TAG = ZipFileExtractor.class.getSimpleName();

    private final File zipFile;

    public ZipFileExtractor(File zipFile) {
        this.zipFile = zipFile;
    }

    /**
     * Extracts every entry under the destination, creating directories as needed and replacing
     * files that are already there. An entry whose path would leave the destination (for example
     * "../x") stops the extraction with an IOException.
     */
    public void extractTo(File destination) throws IOException {
        IOUtils.createDirectories(destination);
        // The trailing separator turns the prefix test below into a directory test. With
        // destination /data/app, an entry that resolves to /data/app2/x does not start with
        // "/data/app/" and is rejected.
        String destinationPath = destination.getCanonicalPath() + File.separator;

        Log.d(TAG, "Extracting [zipFile, destination]: [" + zipFile.getPath() + ", " + destination.getPath() + "]");
        ZipInputStream input = new ZipInputStream(new FileInputStream(zipFile));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                File target = new File(destination, entry.getName());
                if (!target.getCanonicalPath().startsWith(destinationPath)) {
                    throw new IOException("Zip entry is outside the destination [entry]: [" + entry.getName() + "]");
                }
                if (entry.isDirectory()) {
                    IOUtils.createDirectories(target);
                } else {
                    IOUtils.createDirectories(target.getParentFile());
                    OutputStream output = new FileOutputStream(target);
                    try {
                        int read;
                        // Reading from the ZipInputStream ends at the end of the current entry, so
                        // this loop copies only that entry's bytes.
                        while ((read = input.read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                        }
                    } finally {
                        output.close();
                    }
                }
                input.closeEntry();
            }
        } finally {
            input.close();
        }
    }
}
