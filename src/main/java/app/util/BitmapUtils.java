/*
 * Decodes drawable resources into bitmaps and adjusts their pixels in place. decodeFitResource
 * hands off to decodeScaledResource. That method reads the image bounds first, asks
 * calculateSampleSize for a power-of-two subsampling factor, and then decodes. It sets the density
 * fields so the decoder also rescales the image to one requested dimension. calculateSampleSize
 * reads the device memory class once and caches it in a static field shared by every call.
 * decodeResource and decodeScaledResource return mutable bitmaps where they set inMutable, so the
 * results can be passed to applyAlphaAndBackground.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class BitmapUtils {

    /**
     * Read once when the class loads, then compared against HONEYCOMB before inMutable is set.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * -1 means the memory class has not been read yet; the first calculateSampleSize call replaces
     * it with the value in megabytes.
     */
    private static int cachedMemoryClass = -1;
    private static final Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);


    /**
     * Does nothing for a null or immutable bitmap. The SRC pass redraws the bitmap onto itself
     * with the paint alpha, replacing each pixel with an alpha-scaled copy of itself. The DST_OVER
     * pass then paints backColor only underneath, so translucent areas blend with the background.
     * setHasAlpha(true) comes first so the alpha written by the first pass is kept; the final
     * setHasAlpha(false) marks the now fully composited result as opaque.
     */
    static public void applyAlphaAndBackground(@Nullable Bitmap bitmap, int alpha, int backColor){
        if(null != bitmap && bitmap.isMutable()) {
            // apply the alpha to the bitmap, then draw the background colour behind it
            bitmap.setHasAlpha(true);
            {
                Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                paint.setAlpha(alpha);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(bitmap, 0, 0, paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                paint.setColor(backColor);
                canvas.drawPaint(paint);
                bitmap.setHasAlpha(false);
            }
        }
    }


    /**
     * Doubles the sample size while one more halving would still leave both dimensions at or above
     * the request. Example: a 2000x1500 image with a 400x300 request goes from 1 to 2 to 4, then
     * stops because 2000/4/2 = 250 < 400. Decoding at 4 gives 500x375. A null config throws in the
     * switch.
     */
    private static int calculateSampleSize(@NonNull final Activity activity, final int imageWidth, final int imageHeight,
                                           final int reqWidth, final int reqHeight, Bitmap.Config config){
        {
            // cached value of the memory class, since it won't change
            if(-1 == cachedMemoryClass) {
                cachedMemoryClass = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            }
        }
        // set the inSampleSize, expecting multiples of 2
        int sampleSize = 1;
        // scale the bitmap, if necessary
        while(true) {
            // Integer division; a required dimension of 0 or less never triggers the break on its
            // own, so the other dimension decides.
            if((imageWidth / sampleSize) / 2 < reqWidth || (imageHeight / sampleSize) / 2 < reqHeight) {
                break;
            }
            sampleSize <<= 1;
        }
        int byteCount;
        // byteCount first holds bytes per pixel for the config, then the byte count. A switch on
        // a null config throws NullPointerException.
        switch(config) {
            case ALPHA_8:
                byteCount = 1;
                break;
            case ARGB_4444:
            case RGB_565:
                byteCount = 2;
                break;
            default:
                byteCount = 4;
                break;
        }
        // on low-memory devices, halve large images that would otherwise be decoded at full size
        byteCount *= (imageHeight * imageWidth);
        // Only applies when no subsampling was chosen. Example: 1200x1000 at 4 bytes per pixel is
        // 4,800,000 bytes, above the 4,194,304 limit, so on a device with a memory class under 24
        // the image is decoded at 2.
        if(cachedMemoryClass < 24 && 1 == sampleSize && byteCount > (1024 * 1024 * 4)) {
            sampleSize += 1;
        }
        return sampleSize;
    }

    /**
     * Returns null when resId is 0 or decoding fails. Equal inDensity and inTargetDensity with
     * inScaled false keep the native pixel size. A null config falls back to ARGB_8888. The result
     * is mutable so it can be drawn into.
     */
    @Nullable
    static public Bitmap decodeResource(final Context context, final int resId, final Bitmap.Config config)
    {
        @Nullable Bitmap bm = null;
        if(0 != resId){
            final Resources res = context.getResources();
            final BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            opt.inTargetDensity = opt.inDensity;
            opt.inScaled = false;
            opt.inJustDecodeBounds = false;
            opt.inSampleSize = 1;
            opt.inPreferredConfig = (null == config ? Bitmap.Config.ARGB_8888 : config);
            opt.inMutable = true;
            bm = BitmapFactory.decodeResource(res, resId, opt);
            if(null != bm){
                // DENSITY_NONE stops canvases from rescaling the bitmap by screen density when
                // drawing it.
                bm.setDensity(Bitmap.DENSITY_NONE);
            }
        }
        return bm;
    }

    /**
     * Returns null unless resId is nonzero and both requested dimensions are positive. Scaling is
     * done by the decoder: setting inDensity to the source size and inTargetDensity to the
     * requested size makes it scale by their ratio.
     */
    private static Bitmap decodeScaledResource(@NonNull final Activity activity, final int resId, final int reqWidth, final int reqHeight,
                                               final Bitmap.Config config, final boolean fitToWidth){
        @Nullable Bitmap btmp = null;
        if(0 != resId && reqWidth > 0 && reqHeight > 0) {
            final Resources res = activity.getResources();
            final BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            opt.inTargetDensity = opt.inDensity;
            opt.inPreferredConfig = config;
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, opt);
            final int imageHeight = opt.outHeight;
            int sampleSize = calculateSampleSize(activity, opt.outWidth, imageHeight, reqWidth, reqHeight, config);
            btmp = null;
            boolean isFinished = false; // scoped outside loop
            int loopCount = 2;
            // loopCount starts at 2 and is decremented before the test, so the body executes at
            // most once.
            while(!isFinished && --loopCount > 0) {
                // Re-reads the bounds with the sample size applied, so the ratios below use the
                // subsampled dimensions.
                if(sampleSize > 1) {
                    opt.inDensity = DisplayMetrics.DENSITY_DEFAULT;
                    opt.inTargetDensity = opt.inDensity;
                    opt.inJustDecodeBounds = true;
                    opt.inSampleSize = sampleSize;
                    BitmapFactory.decodeResource(res, resId, opt);
                }
                if(opt.outWidth > 0 && opt.outHeight > 0) {
                    final float widthRatio = (((float)opt.outWidth)/((float)reqWidth));
                    final float heightRatio = (((float)opt.outHeight)/((float)reqHeight));
                    // Picks the axis with the smaller ratio when fitToWidth is set. Example: a
                    // 500x375 source with a 400x200 request gives ratios 1.25 and 1.875. Width is
                    // chosen, so density 500 to 400 scales by 0.8 and yields 400x300. The width
                    // matches and the height covers the request. With fitToWidth false, the larger
                    // ratio is chosen instead.
                    if((fitToWidth && widthRatio < heightRatio) || (!fitToWidth && widthRatio > heightRatio)) {
                        opt.inTargetDensity = reqWidth;
                        opt.inDensity = opt.outWidth;
                    } else {
                        opt.inTargetDensity = reqHeight;
                        opt.inDensity = opt.outHeight;
                    }
                    opt.inSampleSize = sampleSize;
                    opt.inJustDecodeBounds = false;
                    opt.inDither = false;
                    opt.inPreferredConfig = config;

                    if(sdkVersion >= Build.VERSION_CODES.HONEYCOMB){
                        opt.inMutable = true;
                    }
                    btmp = BitmapFactory.decodeResource(res, resId, opt);
                }
                // Only a non-null bitmap with positive dimensions counts as success; otherwise any
                // partial result is recycled.
                if(null != btmp && btmp.getWidth() > 0 && btmp.getHeight() > 0){
                    btmp.setDensity(Bitmap.DENSITY_NONE);
                    isFinished = true;
                } else {
                    if(null != btmp) {
                        btmp.recycle();
                        btmp = null;
                    }
                    sampleSize <<= 1;
                }
            }
        }
        return btmp;
    }

    /**
     * Always scales with fitToWidth set, so the result covers the requested box along the chosen
     * axis.
     */
    @Nullable
    public static Bitmap decodeFitResource(@NonNull final Activity activity, final int resId,
                                           final int reqWidth, final int reqHeight,
                                           final Bitmap.Config config){
        return decodeScaledResource(activity, resId, reqWidth, reqHeight, config, true);
    }

}
