// Stands in for GPUImage's OpenGL ES renderer (jp.co.cyberagent.android.gpuimage.GPUImage): no GL
// here, so "applying" a filter gives a plain solid grey cover of the image's size (none without an
// image), revealing nothing.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
    private Bitmap image;

    public GPUImage(Context context) {
    }

    public void setFilter(GPUImageFilter filter) {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public Bitmap getBitmapWithFilterApplied() {
        if (image == null) {
            return null;
        }
        Bitmap cover = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        cover.eraseColor(0xFF9E9E9E);
        return cover;
    }
}
