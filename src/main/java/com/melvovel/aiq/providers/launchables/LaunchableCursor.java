/*
 * An in-memory cursor with a fixed set of launchable columns. Its blob reads return the contents
 * of a file rather than a stored value: getBlob treats the column's string value as a local file
 * path and reads that whole file into a byte array. A client asking for the icon column as a blob
 * therefore gets the image bytes, not the path.
 */
package com.melvovel.aiq.providers.launchables;

import android.database.MatrixCursor;

import com.melvovel.aiq.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class LaunchableCursor extends MatrixCursor
{
    public LaunchableCursor()
    {
        // Column order is positional and must match the value order in
        // LaunchableStore.addMetaDataToCursor; "_id" comes first.
        super(new String[] {
            "_id",
            "id",
            "name",
            "type",
            "url",
            "icon",
            "message",
            "downloadStatus",
            "progress",
	        "mock",
            "solution"
        });
    }
    
    @Override
    public byte[] getBlob(int columnIndex)
    {
        // Any column index is handled this way, not just "icon": its string value is treated as a
        // file path.
        return retrieveLaunchableIcon(columnIndex);
    }
    
    private byte[] retrieveLaunchableIcon(int columnIndex)
    {
        byte[] result = null;
        
        // A null or empty path skips the file read, so the result is null.
        String filePath = getString(columnIndex);
        
        if (!StringUtils.isEmpty(filePath))
        {
            ByteArrayOutputStream output = new ByteArrayOutputStream();            
            FileInputStream stream = null;            
            
            try
            {
                stream = new FileInputStream(filePath);                
                copy(stream, output);                
            }
            catch (IOException e)
            {
                // An unreadable icon yields no blob
                return result;
            }
            finally
            {
                // The stream is still null when the FileInputStream constructor threw, for example
                // on a missing file.
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException ignored) { }
                }
                
            }
            
            // Reached only after a full copy; a read failure returns null above rather than a
            // partial array.
            result = output.toByteArray();
        }
        
        return result;
    }

    private static void copy(InputStream input, OutputStream output) throws IOException
    {
        // Copies in 4096-byte chunks until read returns -1, writing only the count actually read,
        // so a short final read adds no stale bytes.
        byte[] buffer = new byte[4096];
        int read;
        
        while ((read = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, read);
        }
    }
}
