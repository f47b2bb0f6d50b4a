/*
 * Static helpers for showing counts, shrinking picked images before upload, and reading a file
 * into memory. compressImage opens the image twice through openStream: first to read only its
 * size, then to decode it at a power-of-two sample. It then scales the decoded image exactly and
 * writes a JPEG into the cache directory.
 */
package com.selnebex.SMSAddict;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /**
     * Longest side of a compressed image, in pixels.
     */
    private static final int MAX_IMAGE_SIDE = 1280;

    private static final int JPEG_QUALITY = 80;

    /**
     * Shortens a count with a letter suffix: 999 stays "999", 1200 gives "1.2K", 1000000 gives
     * "1M", 2500000000 gives "2.5B".
     */
    public static String formatToLetterSuffix(long value) {
        // Negative values format their magnitude and add a leading "-", so -1500 gives "-1.5K".
        if (value < 0) {
            return "-" + formatToLetterSuffix(-value);
        }
        if (value < 1000) {
            return String.valueOf(value);
        }
        String[] suffixes = {"K", "M", "B", "T", "P", "E"};
        long divisor = 1000;
        int index = 0;
        // Example 2500000000: divisor 1000 leaves 2500000, so it grows to 1000000, which leaves
        // 2500, so it grows to 1000000000, which leaves 2; the loop stops at index 2, "B". The
        // index limit stops at "E".
        while (value / divisor >= 1000 && index < suffixes.length - 1) {
            divisor *= 1000;
            index++;
        }
        // One decimal, truncated so 1999 shows "1.9K" rather than "2.0K"; ".0" is left out.
        long tenths = value / (divisor / 10);
        // Example 1050: tenths is 10, and 10 % 10 is 0, so the result is "1K".
        String text = tenths % 10 == 0 ? String.valueOf(tenths / 10) : (tenths / 10) + "." + (tenths % 10);
        return text + suffixes[index];
    }

    /**
     * Writes a JPEG copy of the image, scaled down so its longest side is at most MAX_IMAGE_SIDE,
     * into the app's cache.
     *
     * @return the path of the copy, or null when the image cannot be read.
     */
    public static String compressImage(Uri uri, Context context) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = openStream(uri, context);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample while halving once more would still leave the longest side at
            // least MAX_IMAGE_SIDE, so the decode never drops below the target. Example 5000 px:
            // 5000/2 = 2500 sets 2, then 5000/4 = 1250 stops, giving about 2500 px.
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_IMAGE_SIDE) {
                options.inSampleSize *= 2;
            }
            in = openStream(uri, context);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            // decodeStream gives null when the data is not an image it can decode.
            if (bitmap == null) {
                return null;
            }

            int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longest > MAX_IMAGE_SIDE) {
                // Example: 2500x1875 gives a scale of 0.512 and a 1280x960 result; Math.max(1,
                // ...) keeps a very thin image from rounding to zero pixels.
                float scale = MAX_IMAGE_SIDE / (float) longest;
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                // createScaledBitmap can return the same bitmap, and that one is still in use, so
                // it must not be recycled.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }

            // A timestamped name in the cache directory, which the system may clear; callers get
            // only the path.
            File file = new File(context.getCacheDir(), "compressed_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            Log.d("myLogs", "compressImage " + e);
            return null;
        }
    }

    private static InputStream openStream(Uri uri, Context context) throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return in;
    }

    public static byte[] fullyReadFileToBytes(File file) throws IOException {
        // The file length is only the starting capacity; the loop reads to the end of the stream,
        // so the whole file is returned even if its size has changed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) file.length());
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }
}
