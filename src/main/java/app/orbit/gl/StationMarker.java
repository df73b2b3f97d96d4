/*
 * Draws one icon from a 4 × 4 texture atlas as a coloured quad that always faces the camera,
 * marking a point on the map or the globe. updateTransform chooses the icon, colour and position.
 * It rewrites the quad's texture coordinates only when the icon changes and puts a pure
 * translation into modelMatrix. draw then replaces the rotation part of modelMatrix from the
 * view-projection matrix, scales it and renders with blending. draw depends on the translation
 * left by updateTransform, so updateTransform has to run first for the marker to appear at its
 * point rather than at the origin.
 */
package app.orbit.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.drabemex.viewer.R;

import app.util.AppUtilsKt;

import app.orbit.Vector3;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class StationMarker {
    public final ViewMode mode;
    public final float scaleX;
    public final float scaleY;
    public final Anchor anchor;
    public final FloatBuffer vertexBuffer;
    public final ShortBuffer indexBuffer;
    public final int program;
    public final int positionLocation;
    public final int texCoordLocation;
    public final int mvpLocation;
    public final int textureLocation;
    public final int colorLocation;
    public final int textureId;
    public int cachedIndex;
    /**
     * Tint multiplied into the texture colour by the fragment shader; replaced on each
     * updateTransform.
     */
    public int color;
    public final float[] modelMatrix = new float[] {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };


    public final float[] mvpMatrix = new float[] {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };

    public final float[] viewMatrix = new float[] {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };

    public enum Anchor {
        CENTER,
        BOTTOM
    }

    public StationMarker(Context context, ViewMode mode, int icon, Anchor anchor, float scaleX, float scaleY) {
        this.mode = mode;
        // cachedIndex records which atlas cell the vertex buffer currently holds, so
        // updateTransform can skip rewriting it.
        this.cachedIndex = icon;
        this.anchor = anchor;
        this.scaleX = scaleX;
        this.scaleY = scaleY;

        short indices[] = { 0, 1, 2,  0, 2, 3 };
        // put leaves the index buffer positioned at its end; draw rewinds it before use.
        indexBuffer = AppUtilsKt.allocateShortBuffer(indices.length).put(indices);
        vertexBuffer = AppUtilsKt.allocateFloatBuffer(5 * 4);
        fillVertices(vertexBuffer, anchor, cachedIndex);

        program = AppUtilsKt.createGlProgram("uniform mat4 u_MvpMatrix;\n\nattribute vec4 a_Position;\nattribute vec2 a_TexCoordinate;\n\nvarying vec2 v_TexCoordinate;\n\nvoid main () {\n   gl_Position = u_MvpMatrix * a_Position;\n   v_TexCoordinate = a_TexCoordinate;\n}",
                "precision mediump float;\n\nuniform sampler2D u_Texture;\nuniform vec4 u_Color;\n\nvarying vec2 v_TexCoordinate;\n\nvoid main () {\n\tgl_FragColor = texture2D(u_Texture, v_TexCoordinate) * u_Color;\n}\n");

        positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
        mvpLocation = GLES20.glGetUniformLocation(program, "u_MvpMatrix");
        textureLocation = GLES20.glGetUniformLocation(program, "u_Texture");
        colorLocation = GLES20.glGetUniformLocation(program, "u_Color");

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off density scaling keeps the atlas at its own pixel size, so the quarter-cell
        // texture coordinates line up with the bitmap.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.gl_icons, options);
        textureId = AppUtilsKt.createTexture(bitmap, false);
        bitmap.recycle();
    }

    // The icon atlas is a 4 x 4 grid; picks the cell for iconIndex
    public static void fillVertices(FloatBuffer buffer, Anchor anchor, int iconIndex) {
        // Cells are numbered four per row; index 5 gives column 1 and row 1, so u spans 0.25 to
        // 0.5 and v spans 0.75 to 0.5.
        int x = iconIndex % 4;
        int y = iconIndex / 4;
        float u0 = x * 0.25f;
        float v0 = 1f - y * 0.25f;
        float u1 = u0 + 0.25f;
        float v1 = v0 - 0.25f;
        float vertices[];
        // BOTTOM puts the quad from y = 0 to 2, so the icon sits above its point like a pin;
        // CENTER spans -1 to 1 around it.
        if (anchor == Anchor.BOTTOM) {
            vertices = new float[]{
                    -1,  0,  0,  u0, v0,
                    1,  0,  0,  u1, v0,
                    1,  2,  0,  u1, v1,
                    -1,  2,  0,  u0, v1,
            };
        } else {
            vertices = new float[]{
                    -1, -1,   0,  u0, v0,
                    1, -1,  0,  u1, v0,
                    1, 1,  0,  u1, v1,
                    -1, 1,  0,  u0, v1,
            };
        }

        // Writing from position 0 overwrites the previous cell in place; the buffer is left at
        // position 20, and draw rewinds it.
        buffer.position(0);
        buffer.put(vertices);
    }

    public void draw(float[] vpMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glEnable(GLES20.GL_BLEND);

        // Copy the inverse view rotation so the marker always faces the camera
        Matrix.transposeM(viewMatrix, 0, vpMatrix, 0);

        // Only the upper 3 × 3 block is copied, so elements 12 to 14 keep the translation from
        // updateTransform. Because that block is rewritten on every call, the scale below is
        // applied once rather than compounding across frames.
        modelMatrix[0] = viewMatrix[0];
        modelMatrix[1] = viewMatrix[1];
        modelMatrix[2] = viewMatrix[2];

        modelMatrix[4] = viewMatrix[4];
        modelMatrix[5] = viewMatrix[5];
        modelMatrix[6] = viewMatrix[6];

        modelMatrix[8] = viewMatrix[8];
        modelMatrix[9] = viewMatrix[9];
        modelMatrix[10] = viewMatrix[10];

        Matrix.scaleM(modelMatrix, 0, scaleX, scaleY, 1);
        Matrix.multiplyMM(mvpMatrix, 0, vpMatrix, 0, modelMatrix, 0);

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        AppUtilsKt.setUniformColor(colorLocation, color);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLocation, 0);

        vertexBuffer.position(0);
        // Both attributes read the same interleaved buffer with a 20-byte stride; the texture
        // coordinates start three floats in.
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);
        indexBuffer.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void updateTransform(int iconIndex, Vector3 position, double deltaLongitude, int color) {
        this.color = color;
        if (cachedIndex != iconIndex) {
            fillVertices(vertexBuffer, anchor, iconIndex);
            cachedIndex = iconIndex;
        }
        float translateX;
        float translateY;
        float translateZ;
        if (mode == ViewMode.MAP) {
            // The marker longitude and the centre are both in radians, and diff is the offset in
            // half-turns, wrapped once into -1..1. A longitude of 170° with centre -170° gives
            // 340/180 ≈ 1.89, wrapped to about -0.11.
            double centerLongitude = Math.toRadians(deltaLongitude) ;
            double diff = (position.longitude() - centerLongitude) / Math.PI;
            if (diff > 1) {
                diff -= 2;
            }

            if (diff < -1) {
                diff += 2;
            }
            translateX = (float) diff;
            // Latitude ±π/2 maps to ±1, the top and bottom edges of the map square.
            translateY = (float) (2.0 * position.latitude() / Math.PI);
            translateZ = 0;
        } else {
            // Dividing by Earth's radius in kilometres puts the surface at radius 1, matching the
            // unit sphere mesh; the axes are permuted so the vector's z becomes the vertical y.
            Vector3 normalized = position.scale(1 / 6378.14);
            translateX = (float) normalized.yComponent;
            translateY = (float) normalized.zComponent;
            translateZ = (float) normalized.xComponent;
        }
        // Resets the model matrix to a pure translation; draw fills in its rotation and scale.
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, translateX, translateY, translateZ);
    }
}
