/*
 * Builds the Earth geometry and shader program for one view. In MAP mode that is a single textured
 * square spanning -1..1; otherwise it is a unit-radius textured sphere. Both store position and
 * texture coordinate interleaved, five floats per vertex, with a triangle index list. It then
 * compiles the program, trying the high-precision fragment shader and falling back to the
 * medium-precision one, using the night-theme variants when the night theme is active, and
 * resolves each attribute and uniform location by name. The non-final fields hold per-frame
 * values, with defaults, that pair with those locations.
 */
package app.orbit.gl;

import android.content.Context;
import android.opengl.GLES20;

import com.drabemex.viewer.R;

import app.util.AppUtilsKt;

import app.astro.AppLog;
import app.astro.Theme;

import app.orbit.Vector3;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GlobeRenderer {
    public final ViewMode mode;
    public FloatBuffer vertexBuffer;
    public ShortBuffer indexBuffer;
    public final int tintColorLocation;
    public final int positionLocation;
    public final int texCoordLocation;
    public final int mvpLocation;
    public final int sunDirLocation;
    public final int observerDirLocation;
    public final int textureLocation;
    public final int nightTextureLocation;
    public final int minCosLocation;
    public final int longitudeOffsetLocation;
    public final int latitudeOffsetLocation;
    public final int zoomLocation;
    public final int stationColorLocation;
    public final int ringColorLocation;
    public int indexCount;
    public Vector3 sunDir = new Vector3(1, 0 ,0);
    public Vector3 observerDir = new Vector3(1, 0, 0);
    public double minCos = 0.5;
    public double longitudeOffset = 0;
    public double latitudeOffset = 0;
    public double zoom = 1;
    public final int programId;
    public final int dayTextureId;
    public final int lightsTextureId;
    public final int tintColor;
    public int stationColor = -1;
    public int ringColor = 0;

    public GlobeRenderer(Context context, ViewMode mode) {
        this.mode = mode;
        if (mode == ViewMode.MAP) {
            // Each row is x, y, z, u, v; the corner at (-1, -1) takes v = 1 and (-1, 1) takes v =
            // 0, so the image's top row lands at the top of the square.
            float[] squareCoordinates = {
                    -1, -1, 0, 0, 1,
                    1, -1, 0, 1, 1,
                    1, 1, 0, 1, 0,
                    -1, 1, 0, 0, 0
            };
            vertexBuffer = AppUtilsKt.allocateFloatBuffer(squareCoordinates.length).put(squareCoordinates);
            vertexBuffer.position(0);
            short indices[] = { 0, 1, 2,  0, 2, 3 };
            indexBuffer = AppUtilsKt.allocateShortBuffer(indices.length);
            indexBuffer.put(indices);
            indexBuffer.position(0);
            indexCount = indices.length;
        } else {
            // Sphere mesh: 32 latitude rows of 65 vertices (position + texture coordinate)
            vertexBuffer = AppUtilsKt.allocateFloatBuffer(65 * 32 * 5);
            // dy1 runs 0..1 over the rows, so latitude goes from -π/2 at row 0 (the south pole, y
            // = -1) to π/2 at row 31.
            for (int y = 0; y < 32; y++) {
                float dy1 = (float) y / 31;
                float latitude = (float) (Math.PI * (dy1 - 0.5f));
                float verticalOffset = (float) Math.sin(latitude);
                // There are 65 columns for 64 segments: the last column repeats the first position
                // at longitude 2π with u one higher, so the texture does not run backwards across
                // the seam.
                for (int x = 0; x < 65; x++) {
                    float dx1 = (float) x / 64;
                    float longitude = (float) (2 * Math.PI * dx1);
                    // Longitude 0 points along +z and π/2 along +x; for example x = 16 gives dx1 =
                    // 0.25, so vx = cos(latitude) and vz is about 0.
                    float vx = (float) (Math.sin(longitude) * Math.cos(latitude));
                    float vz = (float) (Math.cos(longitude) * Math.cos(latitude));
                    // Across a row u runs from 0.5 to 1.5, and v runs from 1 at the south pole to
                    // 0 at the north pole.
                    vertexBuffer.put(vx).put(verticalOffset).put(vz).put(dx1 + 0.5f).put(1 - dy1);
                }
            }
            indexBuffer = AppUtilsKt.allocateShortBuffer(3 * 64 * 31 * 2);
            // Each quad joins row y with row y - 1, hence the start at 1; 31 row gaps times 64
            // columns times two triangles of three indices gives the 11904 allocated, and the
            // largest index, 2079, fits in a short.
            for (int y = 1; y < 32; y++) {
                for (int x = 0; x < 64; x++) {
                    short i0 = (short) (y * 65 + x);
                    short i1 = (short) (i0 + 1);
                    // i3 and i2 are the vertices directly below i0 and i1 in the previous row.
                    short i3 = (short) (i0 - 65);
                    short i2 = (short) (i3 + 1);

                    indexBuffer.put(i0).put(i3).put(i1);
                    indexBuffer.put(i3).put(i2).put(i1);
                }
            }
            indexBuffer.position(0);
            vertexBuffer.position(0);
            indexCount = 3 * 64 * 31 * 2;
        }

        boolean nightMode = Theme.getCurrentMode() == Theme.NIGHT_THEME;
        int programId = 0;

        // Any exception while reading or compiling is logged and leaves programId at 0, which
        // triggers the medium-precision attempt below.
        try {
            int fs = nightMode ? R.raw.orbit_nm_fs_highp : R.raw.orbit_fs_highp;
            programId = AppUtilsKt.createGlProgram("uniform mat4 u_MvpMatrix;\n\nattribute vec4 a_Position;\nattribute vec2 a_TexCoordinate;\n\nvarying vec2 v_TexCoordinate;\n\nvoid main () {\n   gl_Position = u_MvpMatrix * a_Position;\n   v_TexCoordinate = a_TexCoordinate;\n}",
                    AppUtilsKt.readRawResourceText(context, fs));
        } catch (Exception ex) {
            AppLog.errorWithCause("Failed to load highp fragment shader", ex);
        }

        // The fallback also runs when the highp attempt returned 0 without throwing.
        if (programId == 0) {
            try {
                int fs = nightMode ? R.raw.orbit_nm_fs_mediump : R.raw.orbit_fs_mediump;
                programId = AppUtilsKt.createGlProgram("uniform mat4 u_MvpMatrix;\n\nattribute vec4 a_Position;\nattribute vec2 a_TexCoordinate;\n\nvarying vec2 v_TexCoordinate;\n\nvoid main () {\n   gl_Position = u_MvpMatrix * a_Position;\n   v_TexCoordinate = a_TexCoordinate;\n}",
                        AppUtilsKt.readRawResourceText(context, fs));
            } catch (Exception ex) {
                AppLog.errorWithCause("Failed to load mediump fragment shader", ex);
            }
        }

        this.programId = programId;
        positionLocation = GLES20.glGetAttribLocation(programId, "a_Position");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "a_TexCoordinate");
        mvpLocation = GLES20.glGetUniformLocation(programId, "u_MvpMatrix");
        sunDirLocation = GLES20.glGetUniformLocation(programId, "u_SunDir");
        observerDirLocation = GLES20.glGetUniformLocation(programId, "u_ObserverDir");
        textureLocation = GLES20.glGetUniformLocation(programId, "u_Texture");
        nightTextureLocation = GLES20.glGetUniformLocation(programId, "u_NightTexture");
        minCosLocation = GLES20.glGetUniformLocation(programId, "u_MinCos");
        longitudeOffsetLocation = GLES20.glGetUniformLocation(programId, "u_LongitudeOffset");
        latitudeOffsetLocation = GLES20.glGetUniformLocation(programId, "u_LatitudeOffset");
        zoomLocation = GLES20.glGetUniformLocation(programId, "u_Zoom");
        stationColorLocation = GLES20.glGetUniformLocation(programId, "u_StationColor");
        ringColorLocation = GLES20.glGetUniformLocation(programId, "u_RingColor");
        // u_TintColor is looked up only for the night shaders; in day mode the location is fixed
        // at 0 and tintColor at -1.
        tintColorLocation = nightMode ? GLES20.glGetUniformLocation(programId, "u_TintColor") : 0;
        dayTextureId = AppUtilsKt.loadTexture(context, R.drawable.day);
        lightsTextureId = AppUtilsKt.loadTexture(context, R.drawable.lights);
        tintColor = nightMode ? Theme.current().primaryTextColor : -1;
    }
}
