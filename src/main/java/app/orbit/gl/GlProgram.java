/*
 * Compiles a vertex and fragment shader pair that draws vertices in a single per-vertex colour. It
 * looks up the matrix uniform and the position and colour attributes, and allocates the direct
 * buffers that OrbitRenderer.updateLineProgram fills with track vertices.
 */
package app.orbit.gl;

import android.opengl.GLES20;

import app.util.AppUtilsKt;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class GlProgram {
    // data
    public final ViewMode mode;
    /**
     * Time in milliseconds of the last buffer fill, checked before each refill. It starts at 0, so
     * for any current epoch time the first call fills the buffers.
     */
    public long lastUpdate;

    // program
    public final int program;

    // shader parameter locations
    public final int mvpLocation;
    public final int positionLocation;
    public final int colorLocation;

    // buffers
    public final FloatBuffer vertexBuffer;
    public final ByteBuffer colorBuffer;


    public GlProgram(ViewMode mode) {
        this.mode = mode;

        // create opengl program
        program = AppUtilsKt.createGlProgram(
                "uniform mat4 u_MvpMatrix;\n" +
                "\n" +
                "attribute vec4 a_Position;\n" +
                "attribute vec4 a_Color;\n" +
                "\n" +
                "varying vec4 v_Color;\n" +
                "\n" +
                "void main () {\n" +
                "   v_Color = a_Color;\n" +
                "   gl_Position = u_MvpMatrix * a_Position;\n" +
                "}",
                "precision mediump float;\n" +
                "\n" +
                "varying vec4 v_Color;\n" +
                "\n" +
                "void main () {\n" +
                "   gl_FragColor = v_Color;\n" +
                "}\n");

        // get shader parameter locations
        mvpLocation = GLES20.glGetUniformLocation(program, "u_MvpMatrix");
        positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        colorLocation = GLES20.glGetAttribLocation(program, "a_Color");

        // allocate vertex buffer and color buffer
        vertexBuffer = AppUtilsKt.allocateFloatBuffer(500 * 3 * 2 - 6);
        // Sizes match the writes for 500 points, where the first and last points are written once
        // and the rest twice. That gives 998 vertices, that is 998*3 = 2994 floats and 998*4 =
        // 3992 colour bytes.
        colorBuffer = ByteBuffer.allocateDirect((500 * 4 * 2) - 8);
    }
}
