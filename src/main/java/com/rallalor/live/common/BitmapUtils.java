/*
 * Bitmap helpers that decode a raw resource at RGB_565, scale it to a target width with the aspect
 * ratio kept, and show the result in an ImageView. New bitmaps come from createBitmapSafely, which
 * retries after requesting garbage collection. The scaling helpers recycle their source bitmap,
 * and out-of-memory failures turn into null results.
 */
package com.rallalor.live.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    /**
     * Draws origin into a new ARGB_8888 bitmap of the truncated scaled size; for example 200x100
     * at 0.5 and 0.5 gives 100x50. origin is recycled only when allocation succeeds; otherwise
     * null is returned and origin is left intact.
     */
    public static Bitmap scaleBitmap(Bitmap origin, float scaleWidth, float scaleHeight) {
        Bitmap newBM = createBitmapSafely(
                (int)(origin.getWidth() * scaleWidth),
                (int)(origin.getHeight() * scaleHeight),
                Bitmap.Config.ARGB_8888);
        if (newBM == null) {
            return null;
        }
        Canvas canvas = new Canvas(newBM);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // Both the draw filter and the paint turn on anti-aliasing and bitmap filtering for
        // smoother scaling.
        PaintFlagsDrawFilter mDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(mDrawFilter);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(origin, matrix, paint);
        origin.recycle();
        return newBM;
    }

    public static Bitmap scaleBitmapToWidth(final Context context,
                                      int width,
                                      Bitmap bitmap) {
        Bitmap b = null;
        try {
            int oh = bitmap.getHeight();
            int ow = bitmap.getWidth();
            // A zero-sized source skips scaling and returns null without being recycled.
            if (ow > 0 && oh > 0) {
                // Keeps the aspect ratio with integer math: a 400x300 source scaled to width 200
                // gives nh = 300 * 200 / 400 = 150, so sw and sh are both 0.5.
                int nh = oh * width / ow;
                float sw = (float) width / bitmap.getWidth();
                float sh = (float) nh / bitmap.getHeight();

                b = scaleBitmap(bitmap, sw, sh);

                // Recycles the source even when scaleBitmap failed and left it intact, so the
                // input is unusable after any call with positive dimensions.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (b == null || b.isRecycled())
                    b = null;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            b = null;
        }
        return b;
    }

    /**
     * Makes up to three attempts, asking for garbage collection twice before each retry. Every
     * Throwable is caught, including OutOfMemoryError and the exception from a zero width, so the
     * result is null rather than an error when all attempts fail.
     */
    public static Bitmap createBitmapSafely(int width, int height, Bitmap.Config config) {
        boolean hasException = false;
        Bitmap bmp = null;
        try {
            bmp = Bitmap.createBitmap(width, height, config);
        } catch (Throwable e) {
            e.printStackTrace();
            hasException = true;
        }
        if (bmp == null || hasException) {
            System.gc();
            System.gc();
            try {
                bmp = Bitmap.createBitmap(width, height, config);
                hasException = false;
            } catch (Throwable e) {
                e.printStackTrace();
                hasException = true;
            }
        }
        if (bmp == null || hasException) {
            System.gc();
            System.gc();
            try {
                bmp = Bitmap.createBitmap(width, height, config);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return bmp;
    }

    public static Bitmap decodeRawResource(Context context,
                                            int resource) {
        Bitmap drawable = null;

        InputStream is = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving decode memory
            // but dropping alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;

            is = context.getResources().openRawResource(resource);

            drawable = BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            drawable = null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // A recycled result is returned as null, so callers only need a null check.
        if (drawable != null && drawable.isRecycled())
            drawable = null;

        return drawable;
    }


    /**
     * Decodes resId, scales it to width and sets it on imageView; on any failure the view keeps
     * its current image.
     */
    public static void setScaledImage(final Context context,
                                      final ImageView imageView,
                                      int width,
                                      int resId,
                                      Bitmap oldBitmap) {
        try {
            Bitmap bitmap = decodeRawResource(context, resId);
            // If decoding returned null, scaleBitmapToWidth throws a NullPointerException that its
            // OutOfMemoryError handler does not catch, so it reaches the Exception handler below.
            bitmap = scaleBitmapToWidth(context, width, bitmap);

            if (bitmap != null && !bitmap.isRecycled()) {
                imageView.setImageBitmap(bitmap);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
