/*
 * Applies a pinch or bulge distortion to a texture with GPUImage. Fragment coordinates are
 * measured from the centre (0.5, 0.5), with y stretched by aspectRatio. Within radius 1.0, the
 * sampled offset from the centre is multiplied by percent = 1 + ((0.5 - dist) / 0.5) * scale. With
 * the default scale -1.5, dist 0 gives percent -0.5, so the offset is flipped and halved. Dist 0.5
 * gives 1, leaving the pixel unchanged, and dist 0.75 gives 1.75.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

public class GPUImagePinchFilter extends GPUImageFilter {

    /**
     * Aspect correction maps y to y * aspectRatio + 0.5 - 0.5 * aspectRatio, which keeps y = 0.5
     * fixed; with aspectRatio 2, y = 0.25 maps to 0.
     */
    public static final String PINCH_FRAGMENT_SHADER = "" +
         "varying highp vec2 textureCoordinate;\n" +
         "\n" +
         "uniform sampler2D inputImageTexture;\n" +
         "\n" +
         "uniform highp float aspectRatio;\n" +
         "highp vec2 center = vec2(0.5,0.5);\n" +
         "highp float radius = 1.0;\n" +
         "uniform highp float scale;\n" +
         "\n" +
         "void main()\n" +
         "{\n" +
         "    highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
         "    highp float dist = distance(center, textureCoordinateToUse);\n" +
         "    textureCoordinateToUse = textureCoordinate;\n" +
         "    \n" +
         "    if (dist < radius)\n" +
         "    {\n" +
         "        textureCoordinateToUse -= center;\n" +
         "        highp float percent = 1.0 + ((0.5 - dist) / 0.5) * scale;\n" +
         "        textureCoordinateToUse = textureCoordinateToUse * percent;\n" +
         "        textureCoordinateToUse += center;\n" +
         "        \n" +
         "        gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse );\n" +
         "    }\n" +
         "    else\n" +
         "    {\n" +
         "        gl_FragColor = texture2D(inputImageTexture, textureCoordinate );\n" +
         "    }\n" +
         "}";

    private int mGLAspectRatio;
    private int mGLScale;

    private float mScale;
    private float mAspectRatio;

    public GPUImagePinchFilter() {
        this(-1.5f, 1.0f);
    }

    public GPUImagePinchFilter(float scale, float aspectRatio) {
        // The vertex shader passes position and texture coordinate through unchanged.
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                PINCH_FRAGMENT_SHADER);
        this.mScale = scale;
        this.mAspectRatio = aspectRatio;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Uniform locations exist only once the program is linked, so they are looked up here. The
        // stored values are then re-applied, letting values given to the constructor reach the
        // shader.
        mGLScale = GLES20.glGetUniformLocation(getProgram(), "scale");
        mGLAspectRatio = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");

        setAspectRatio(mAspectRatio);
        setScale(mScale);
    }

    public void setAspectRatio(final float aspectRatio) {
        this.mAspectRatio = aspectRatio;
        setFloat(mGLAspectRatio, aspectRatio);
    }

    public void setScale(final float scale) {
        this.mScale = scale;
        setFloat(mGLScale, scale);
    }

    public float getScale() {
        return mScale;
    }
}
