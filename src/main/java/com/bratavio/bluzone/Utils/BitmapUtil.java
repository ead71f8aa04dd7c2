package com.bratavio.bluzone.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Size;

import java.io.File;

public class BitmapUtil {

    /**
     * Decodes an image file, down-sampled by the largest power of two that keeps both sides at
     * least as large as the requested size. A zero size (a view not laid out yet) decodes it whole.
     * Returns null when the file is not a decodable image.
     */
    public static Bitmap decodeFile(File file, Size size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int sampleSize = 1;
        if (size.getWidth() > 0 && size.getHeight() > 0) {
            while (options.outWidth / (sampleSize * 2) >= size.getWidth()
                    && options.outHeight / (sampleSize * 2) >= size.getHeight()) {
                sampleSize *= 2;
            }
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
