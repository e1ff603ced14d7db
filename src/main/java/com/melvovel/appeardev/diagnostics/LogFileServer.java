/*
 * Serves the current log file through the debug web server, handling full downloads,
 * If-Modified-Since checks and a single byte range. handleRequest checks that
 * LogConfiguration.LOG_FILE exists and stores it in logFile. It answers 304 when the file is not
 * newer than the client's copy, then sends either the whole file as a chunked stream or one range
 * read into memory. serveRangedLogs and addLastModifiedHeader read the logFile field, so they rely
 * on handleRequest having set it first. Dates are parsed and written with dateFormatter's HTTP
 * date pattern.
 */
package com.melvovel.appeardev.diagnostics;

import android.util.Log;

import com.melvovel.aiq.utils.LogConfiguration;
import com.melvovel.aiq.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class LogFileServer extends DebugWebServer.DebugResponseHandler {
    private static final String TAG = LogFileServer.class.getSimpleName();

    private final DebugWebServer server;
    private File logFile;
    /**
     * The pattern is the HTTP date form, and Locale.US keeps day and month names in English
     * whatever the device locale is, so browsers can parse Last-Modified and send it back
     * unchanged.
     */
    private SimpleDateFormat dateFormatter;

    public LogFileServer(DebugWebServer server) {
        this.server = server;
        dateFormatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US);
    }

    @Override
    public String getEndpoint() {
        return "logs";
    }

    @Override
    public Response handleRequest(String uri, Map<String, String> headers) {
        Response response;
        if (LogConfiguration.LOG_FILE != null && LogConfiguration.LOG_FILE.exists()) {
            logFile = LogConfiguration.LOG_FILE;
            // Header names are looked up in lower case. The file time has millisecond precision
            // but the header has only whole seconds, so a file written at 10:00:00.400 compares as
            // newer than a header of 10:00:00 and is sent again.
            if (headers.containsKey("If-Modified-Since".toLowerCase())) {
                try {
                    Date modifiedSince = dateFormatter.parse(headers.get("If-Modified-Since".toLowerCase()));
                    Date lastModified = new Date(logFile.lastModified());
                    if (lastModified.compareTo(modifiedSince) <= 0) {
                        return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_MODIFIED, "text/plain; charset=UTF-8", "");
                    }

                } catch (ParseException e) {
                    Log.d(TAG, "Could not parse If-Modified-Since", e);
                    // A date that cannot be parsed falls back to the whole file, even when a Range
                    // header was also sent.
                    return serveLogs();
                }
            }
            if (headers.containsKey("Range".toLowerCase())) {
                String range = headers.get("Range".toLowerCase()).toLowerCase();

                // Only the bytes unit is handled, and any other unit gets 501. Below, a
                // non-numeric bound gives 416 and a read failure gives 500 with the exception
                // message.
                if (!range.startsWith("bytes")) {
                    response = server.getErrorResponse(Status.NOT_IMPLEMENTED, Status.NOT_IMPLEMENTED.getDescription());
                } else {
                    try {
                        response = serveRangedLogs(range);
                    } catch (IndexOutOfBoundsException e) {
                        Log.d(TAG, "Ranges out of bounds", e);
                        response = server.getErrorResponse(Status.RANGE_NOT_SATISFIABLE, "The requested range is out of bounds");
                    } catch (IOException e) {
                        Log.d(TAG, "Couldn't properly read the logs", e);
                        response = server.getErrorResponse(Status.INTERNAL_ERROR, e.getMessage());
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Error when parsing ranges", e);
                        response = server.getErrorResponse(Status.RANGE_NOT_SATISFIABLE, "Range has to be integer");
                    }
                }


            } else {
                response = serveLogs();
            }
        } else {
            response = server.getErrorResponse(Status.NOT_FOUND, Status.NOT_FOUND.getDescription());
        }

        return response;
    }

    private Response serveLogs() {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(LogConfiguration.LOG_FILE);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not find log file", e);
        }
        Response response = NanoHTTPD.newChunkedResponse(Status.OK, "text/plain; charset=UTF-8", fis);
        response.addHeader("Accept-Ranges", "bytes");
        addLastModifiedHeader(response);
        return response;
    }

    /**
     * Returns {start, end}, with -1 for a missing side. "bytes=100-199" gives {100, 199}.
     * "bytes=-300" gives {-1, 300} because the empty first part counts as no start. "bytes=200-"
     * gives {200, -1} because String.split drops the trailing empty part. Only one range is
     * understood: "bytes=0-9,20-29" leaves "9,20" as the end, and parseInt throws
     * NumberFormatException.
     */
    private int[] getRangeBounds(String ranges) {
        int[] rangeNumbers = new int[]{-1, -1};

        String[] splitRanges = ranges.split("=");
        if (splitRanges.length > 1) {
            String[] startEnd = splitRanges[1].split("-");
            if (startEnd.length > 1) {
                if (StringUtils.isEmpty(startEnd[0])) {
                    rangeNumbers[1] = Integer.parseInt(startEnd[1]);
                } else {
                    rangeNumbers[0] = Integer.parseInt(startEnd[0]);
                    rangeNumbers[1] = Integer.parseInt(startEnd[1]);
                }

            } else {
                rangeNumbers[0] = Integer.parseInt(startEnd[0]);
            }

        }

        return rangeNumbers;
    }

    /**
     * Turns the parsed bounds into an inclusive start and end plus a byte count, all measured
     * against the file size at this moment.
     */
    private Response serveRangedLogs(String ranges) throws IOException {
        int[] rangeResult = getRangeBounds(ranges);
        int start = rangeResult[0];
        int end = rangeResult[1];

        int byteLength = (int) logFile.length();
        Response response;
        int newLength;

        // With a 1000-byte file, "bytes=-300" gives start 700, end 999 and length 300. A suffix
        // longer than the file is cut down to the whole file.
        if (start == -1 && end > 0) {
            // Suffix range: the last "end" bytes of the file
            newLength = Math.min(end, byteLength);
            start = (byteLength - newLength);
            end = byteLength - 1;
        } else if (end == -1 && start >= 0) {
            newLength = byteLength - start;
            end = byteLength - 1;
        } else {
            // An end past the file is clamped, so "bytes=900-1500" becomes 900-999 with length
            // 100.
            if (end >= byteLength) {
                end = byteLength - 1;
            }
            newLength = (end - start + 1);
        }

        // A start at or past the end of the file, or a clamped end below the start, answers 416.
        // For example, "bytes=1200-1300" on 1000 bytes clamps the end to 999 and gives length
        // -200.
        if (start >= byteLength || newLength < 0) {
            response = server.getErrorResponse(Status.RANGE_NOT_SATISFIABLE, Status.RANGE_NOT_SATISFIABLE.getDescription());

        } else {
            // The requested bytes are copied into a buffer and the file is closed in finally
            // before the response is built, so the file handle is never held by the response
            // stream.
            RandomAccessFile raf = new RandomAccessFile(logFile, "r");
            byte[] buffer;
            try {
                raf.skipBytes(start);

                buffer = new byte[newLength];
                raf.read(buffer, 0, newLength);
            } finally {
                raf.close();
            }
            InputStream is = new ByteArrayInputStream(buffer);

            response = NanoHTTPD.newChunkedResponse(Status.PARTIAL_CONTENT, "text/plain; charset=UTF-8", is);
            // For the suffix example this gives "bytes 700-999/1000". Content-Length below matches
            // the buffer size.
            String contentRange = "bytes " + start + "-" + end + "/" + byteLength;
            response.addHeader("Content-Range", contentRange);

            response.addHeader("Content-Length", Integer.toString(newLength));

            addLastModifiedHeader(response);
            // The server's common headers are added here, on the ranged reply, and not in
            // serveLogs.
            server.addCommonHeaders(response);


        }
        return response;
    }

    /**
     * Skips the header if the file has disappeared between the check in handleRequest and this
     * call.
     */
    private void addLastModifiedHeader(Response response) {
        if (logFile.exists()) {
            String lastModified = dateFormatter.format(new Date(logFile.lastModified()));
            response.addHeader("Last-Modified", lastModified);
        }
    }
}
