// Stands in for GPUImage's GPUImageFilter (base of the app's GPUImagePinchFilter): holds no GL
// program; nothing is rendered.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
    public GPUImageFilter(String vertexShader, String fragmentShader) {
    }

    public void onInit() {
    }

    public int getProgram() {
        return 0;
    }

    protected void setFloat(int location, float value) {
    }
}
