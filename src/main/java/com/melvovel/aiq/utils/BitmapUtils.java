/*
 * Loads image files for display and rewrites image files so they are upright and within a size
 * limit. Both public methods first read only the dimensions, then decode with a power-of-two
 * sample size from getSampleSize that keeps the pixels at least as large as the target, and
 * finally shrink exactly by the factor from getScale, which never enlarges.
 * correctImageRotationAndSize also reads the EXIF orientation and folds the scale and the rotation
 * into one matrix before it overwrites the file.
 */
package com.melvovel.aiq.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decoding, scaling and rotating of image files.
 */
public final class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getSimpleName();

    private BitmapUtils() {
    }

    /**
     * Decodes the image file scaled down, keeping its aspect ratio, so that it fits in maxWidth x
     * maxHeight. Smaller images are not enlarged. Gives null when the file can't be decoded.
     */
    public static Bitmap decodeFile(String path, int maxWidth, int maxHeight) {
        if (path == null) {
            return null;
        }
        // A bounds-only decode allocates no pixels; outWidth and outHeight stay at or below 0 when
        // the file is missing or is not an image.
        BitmapFactory.Options bounds = readBounds(path);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            Log.w(TAG, "Could not decode image [path]: [" + path + "]");
            return null;
        }

        Bitmap bitmap;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Example: a 4000 x 3000 image with 1000 x 1000 bounds gives sample size 2 and decodes
            // at 2000 x 1500, because a further halving would make the height 750, below 1000.
            options.inSampleSize = getSampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory while decoding image [path]: [" + path + "]");
            return null;
        }
        if (bitmap == null) {
            Log.w(TAG, "Could not decode image [path]: [" + path + "]");
            return null;
        }

        // Continuing the example, 2000 x 1500 gives scale min(1, 0.5, 0.667) = 0.5 and a 1000 x
        // 750 result; each side is kept at 1 pixel or more after rounding.
        float scale = getScale(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight);
        if (scale < 1f) {
            int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // createScaledBitmap can hand back its input when nothing changes, so the source is
            // recycled only when a new bitmap was made.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * Rewrites the image file in place so that it is upright (following its EXIF orientation) and
     * its longer side is at most maxSize pixels. JPEG output uses the given quality (0-100); PNG
     * images stay PNG. A file that is already upright and small enough is left untouched.
     *
     * @throws IOException when the file can't be decoded or written
     */
    public static void correctImageRotationAndSize(String path, int maxSize, int jpegQuality) throws IOException {
        BitmapFactory.Options bounds = readBounds(path);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Could not decode image [path]: [" + path + "]");
        }

        int rotation = getRotationDegrees(path);
        // Only the undecoded dimensions are compared, so an image whose longer side is exactly
        // maxSize counts as small enough.
        boolean tooLarge = bounds.outWidth > maxSize || bounds.outHeight > maxSize;
        if (rotation == 0 && !tooLarge) {
            Log.d(TAG, "Image needs no correction [path]: [" + path + "]");
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Both bounds are maxSize, so the loop stops as soon as either side would fall under it: a
        // 4032 x 3024 photo with maxSize 1024 is sampled by 2 and decoded at 2016 x 1512.
        options.inSampleSize = getSampleSize(bounds.outWidth, bounds.outHeight, maxSize, maxSize);
        Bitmap source = BitmapFactory.decodeFile(path, options);
        if (source == null) {
            throw new IOException("Could not decode image [path]: [" + path + "]");
        }

        Matrix matrix = new Matrix();
        // In that example the scale is 1024/2016, about 0.508, which leaves roughly 1024 x 768
        // before rotation.
        float scale = getScale(source.getWidth(), source.getHeight(), maxSize, maxSize);
        if (scale < 1f) {
            matrix.postScale(scale, scale);
        }
        if (rotation != 0) {
            // The rotation is applied after the uniform scale; a 90 or 270 degree turn swaps width
            // and height, which is why the logged size is read from the result.
            matrix.postRotate(rotation);
        }
        // createBitmap can return source itself when the matrix changes nothing (a 2048 x 2048
        // image with maxSize 1024 is sampled down to exactly 1024 x 1024), so the finally block
        // recycles result only when it is a different bitmap.
        Bitmap result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        int width = result.getWidth();
        int height = result.getHeight();

        // The MIME type comes from the bounds decode; any input that is not PNG is re-encoded as
        // JPEG.
        Bitmap.CompressFormat format = "image/png".equals(bounds.outMimeType)
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream output = new FileOutputStream(new File(path));
        try {
            // PNG is lossless, so the quality argument affects only JPEG output.
            if (!result.compress(format, jpegQuality, output)) {
                throw new IOException("Could not write image [path]: [" + path + "]");
            }
        } finally {
            output.close();
            if (result != source) {
                result.recycle();
            }
            source.recycle();
        }
        Log.d(TAG, "Corrected image [path, rotation, width, height]: [" + path + ", " + rotation + ", "
                + width + ", " + height + "]");
    }

    private static BitmapFactory.Options readBounds(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return bounds;
    }

    /**
     * The largest power of two that keeps the decoded image at least as large as the bounds, so
     * the final scaling only shrinks.
     */
    private static int getSampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        while (width / (sampleSize * 2) >= maxWidth && height / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static float getScale(int width, int height, int maxWidth, int maxHeight) {
        // A result of 1 means the image already fits, and callers scale only when it is below 1.
        return Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
    }

    private static int getRotationDegrees(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing orientation tag defaults to normal, and mirrored orientations fall into
            // the default case, so both give 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not read the image orientation [path]: [" + path + "]", e);
            return 0;
        }
    }
}
