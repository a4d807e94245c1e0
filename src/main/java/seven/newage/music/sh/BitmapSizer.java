package seven.newage.music.sh;

import android.graphics.BitmapFactory;

public final class BitmapSizer {
    private BitmapSizer() {
    }

    /**
     * The largest power of two that keeps both decoded dimensions at or above the requested ones,
     * from the bounds in options (a 2048x2048 image with a 1024x1024 bound gives 2).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
