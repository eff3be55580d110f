// Stands in for GPUImage's swirl filter: no shader, nothing is rendered.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSwirlFilter extends GPUImageFilter {
    public GPUImageSwirlFilter(float angle) {
        super(null, null);
    }
}
