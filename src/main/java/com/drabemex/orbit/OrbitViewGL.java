/*
 * Renders a satellite's orbit over a textured globe or flat map on a TextureView, doing all GL
 * work on a dedicated render thread with its own EGL context. Setters on the UI side store the
 * ground station, satellite and time in volatile fields and, holding the shared lock, raise
 * updatePending (rebuild the model matrix, then call renderer.update with true) or redrawPending
 * (call renderer.update with false), then notify. The thread applies any raised flags, draws one
 * frame, and waits on the lock until another flag is raised or a stop is requested. The thread
 * starts when the surface becomes available and is stopped and joined when it is destroyed,
 * freeing its GL objects and EGL state on its own thread.
 */
package com.drabemex.orbit;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.TextureView;

import app.astro.AppLog;
import app.astro.EglWindow;
import app.astro.Satellite;
import app.astro.Theme;
import app.data.LocationSource;
import app.data.SatelliteCache;
import app.data.SelectionStore;
import app.data.TimeTicker;
import app.orbit.gl.GlProgram;
import app.orbit.gl.GlobeRenderer;
import app.orbit.gl.OrbitRenderer;
import app.orbit.gl.StationMarker;
import app.orbit.GroundStation;
import app.orbit.Orbit;
import app.util.AppUtilsKt;

import java.nio.Buffer;
import java.util.Date;

import javax.microedition.khronos.egl.EGL10;

public class OrbitViewGL extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * MAP lays the view out at half its width in height and draws with depth testing off; both
     * globe modes shrink by orbit altitude and clear and test depth.
     */
    public enum ViewMode {
        MAP, GLOBE_ABOVE, GLOBE_PLANE
    }

    /**
     * Owns the EGL window and renderer; every GL call in this view is made from its run loop.
     */
    public class RenderThread extends Thread {
        public final SurfaceTexture surfaceTexture;
        public volatile boolean stopRequested = false;

        public RenderThread(SurfaceTexture surfaceTexture) {
            this.surfaceTexture = surfaceTexture;
            // Raising the flag here makes the first loop pass build the model matrix before
            // anything is drawn.
            updatePending = true;
        }

        @Override
        public void run() {
            super.run();
            // Initialize EGL
            EglWindow window = new EglWindow(surfaceTexture);
            // The loop branches on renderer.viewType, not on the outer mode field, so the mode is
            // fixed when the thread starts.
            OrbitRenderer renderer = new OrbitRenderer(mode, satellite, viewWidth, viewHeight);
            // The loop ends on a stop request or as soon as EGL reports an error.
            while (!stopRequested && window.egl.eglGetError() == EGL10.EGL_SUCCESS) {
                if (updatePending) {
                    // Clearing the flag before reading the inputs means a setter that fires
                    // mid-update raises it again, and that change is handled on the next pass
                    // rather than lost.
                    updatePending = false;
                    // Update projection matrix
                    int vWidth = viewWidth;
                    int vHeight = viewHeight;
                    Satellite satellite = OrbitViewGL.this.satellite;
                    long orbitTime = time;
                    // A zero size is skipped so vHeight / vWidth never divides by zero; the
                    // renderer is still updated.
                    if (vWidth != 0 && vHeight != 0) {
                        Orbit orbit = satellite != null ? satellite.getOrbit() : null;
                        float zoomScale;
                        // Globe modes shrink the globe so the orbit fits: at an altitude of 420
                        // km, 6378.14 / 6798.14 ≈ 0.938, times 0.9 ≈ 0.844.
                        if (renderer.viewType != ViewMode.MAP && orbit != null) {
                            // Re-anchor the orbit when its epoch is more than an hour away
                            if (Math.abs(orbitTime - orbit.updatedAt) > DateUtils.HOUR_IN_MILLIS)
                                orbit.updateApsides(orbitTime);
                            // 6378.14 km is the Earth's equatorial radius
                            zoomScale = (float) (6378.14 / (orbit.altitude + 6378.14)) * 0.9f;
                        } else {
                            zoomScale = 1.0f;
                        }
                        float k = renderer.viewType == ViewMode.MAP ? 2 : 1;
                        // Landscape views shrink x and stretch y by the reciprocal. For a 1000x500
                        // map, 500/1000*2 = 1.0 leaves both axes unscaled; the same size as a
                        // globe gives 0.5, halving x and doubling y. Square and portrait views use
                        // 1.
                        float viewScale = vWidth >= vHeight ? (float) vHeight / vWidth * k : 1.0f;
                        Matrix.setIdentityM(renderer.modelMatrix, 0);
                        renderer.modelMatrix[0] = viewScale * zoomScale;
                        renderer.modelMatrix[5] = (1.0f / viewScale) * zoomScale;
                        renderer.modelMatrix[10] = 0.1f;
                    }
                    renderer.update(OrbitViewGL.this.time, OrbitViewGL.this.groundStation, OrbitViewGL.this.satellite, true);
                }
                // Time and station changes only refresh renderer data, so the altitude re-anchor
                // and zoom above are not recomputed for them.
                if (redrawPending) {
                    redrawPending = false;
                    renderer.update(OrbitViewGL.this.time, OrbitViewGL.this.groundStation, OrbitViewGL.this.satellite, false);
                }
                // Draw the frame
                if (window.egl.eglMakeCurrent(window.display, window.surface, window.surface, window.context)) {
                    // Map layers are painted in draw order with no depth buffer; globe modes clear
                    // and test depth so the far side is hidden.
                    if (renderer.viewType == ViewMode.MAP) {
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                    } else {
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                    }
                    // Concatenate the two matrices
                    Matrix.multiplyMM(renderer.mvpMatrix, 0,
                            renderer.modelMatrix, 0, renderer.viewMatrix, 0);
                    // Draw the textured globe
                    GlobeRenderer globe = renderer.globe;
                    GLES20.glUseProgram(globe.programId);
                    GLES20.glEnableVertexAttribArray(globe.positionLocation);
                    GLES20.glEnableVertexAttribArray(globe.texCoordLocation);
                    GLES20.glUniformMatrix4fv(globe.mvpLocation, 1, false, renderer.mvpMatrix, 0);
                    GLES20.glUniform3f(globe.sunDirLocation,
                            (float) globe.sunDir.xComponent, (float) globe.sunDir.yComponent, (float) globe.sunDir.zComponent);
                    GLES20.glUniform3f(globe.observerDirLocation,
                            (float) globe.observerDir.xComponent, (float) globe.observerDir.yComponent, (float) globe.observerDir.zComponent);
                    GLES20.glUniform1f(globe.minCosLocation, (float) globe.minCos);
                    GLES20.glUniform1f(globe.longitudeOffsetLocation, (float) globe.longitudeOffset);
                    GLES20.glUniform1f(globe.latitudeOffsetLocation, (float) globe.latitudeOffset);
                    GLES20.glUniform1f(globe.zoomLocation, (float) globe.zoom);
                    AppUtilsKt.setUniformColor(globe.stationColorLocation, globe.stationColor);
                    AppUtilsKt.setUniformColor(globe.ringColorLocation, globe.ringColor);
                    // The tint uniform is set only in the night theme; otherwise it keeps whatever
                    // value it last held in this program.
                    if (Theme.getCurrentMode() == Theme.NIGHT_THEME)
                        AppUtilsKt.setUniformColor(globe.tintColorLocation, globe.tintColor);
                    // The day texture goes on unit 0 and the lights texture on unit 1, and each
                    // sampler uniform is given its unit index.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, globe.dayTextureId);
                    GLES20.glUniform1i(globe.textureLocation, 0);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, globe.lightsTextureId);
                    GLES20.glUniform1i(globe.nightTextureLocation, 1);
                    // Interleaved vertices: 3 position floats followed by 2 texture coordinate floats
                    ((Buffer) globe.vertexBuffer).position(0);
                    // The 20-byte stride is the five floats of one vertex; moving the buffer
                    // position to 3 makes texture coordinates start after the three position
                    // values.
                    GLES20.glVertexAttribPointer(globe.positionLocation, 3, GLES20.GL_FLOAT, false, 20, globe.vertexBuffer);
                    ((Buffer) globe.vertexBuffer).position(3);
                    GLES20.glVertexAttribPointer(globe.texCoordLocation, 2, GLES20.GL_FLOAT, false, 20, globe.vertexBuffer);
                    ((Buffer) globe.indexBuffer).position(0);
                    // Indices are unsigned shorts, so the mesh can address at most 65536 vertices.
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, globe.indexCount, GLES20.GL_UNSIGNED_SHORT, globe.indexBuffer);
                    GLES20.glDisableVertexAttribArray(globe.texCoordLocation);
                    GLES20.glDisableVertexAttribArray(globe.positionLocation);
                    // Station markers are drawn beneath the orbit only in map mode.
                    if (renderer.viewType == ViewMode.MAP)
                        renderer.bottomMarkers.draw(renderer.mvpMatrix);
                    // Render the orbit line and markers
                    if (renderer.ephemeris != null) {
                        GlProgram line = renderer.lineProgram;
                        GLES20.glUseProgram(line.program);
                        GLES20.glEnable(GLES20.GL_BLEND);
                        GLES20.glEnableVertexAttribArray(line.positionLocation);
                        GLES20.glEnableVertexAttribArray(line.colorLocation);
                        GLES20.glUniformMatrix4fv(line.mvpLocation, 1, false, renderer.mvpMatrix, 0);
                        GLES20.glVertexAttribPointer(line.positionLocation, 3, GLES20.GL_FLOAT, false, 0, line.vertexBuffer);
                        // Colors are four normalized unsigned bytes per vertex, mapped to 0..1.
                        GLES20.glVertexAttribPointer(line.colorLocation, 4, GLES20.GL_UNSIGNED_BYTE, true, 0, line.colorBuffer);
                        // 998 vertices as GL_LINES make 499 separate segments; both line buffers
                        // must hold at least that many entries.
                        GLES20.glDrawArrays(GLES20.GL_LINES, 0, 998);
                        GLES20.glDisableVertexAttribArray(line.colorLocation);
                        GLES20.glDisableVertexAttribArray(line.positionLocation);
                        GLES20.glDisable(GLES20.GL_BLEND);
                        // Depth testing is turned off before the center markers so they draw over
                        // the globe and orbit.
                        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                        renderer.centerMarkers.draw(renderer.mvpMatrix);
                    } else {
                        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                    }
                    if (!window.egl.eglSwapBuffers(window.display, window.surface))
                        AppLog.error("Failed to swap buffers!");
                    AppUtilsKt.checkEglError(window.egl);
                }
                // The flags are checked and the wait entered while holding the same lock the
                // setters use to raise and notify, so a change made between the check and the wait
                // cannot be missed. An interrupt just loops again.
                synchronized (lock) {
                    if (stopRequested)
                        break;
                    else {
                        try {
                            if (!updatePending && !redrawPending) lock.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
            // Release GL resources
            GlobeRenderer globe = renderer.globe;
            // GL objects are deleted here on the render thread, before the context is unbound and
            // destroyed below.
            GLES20.glDeleteTextures(2, new int[]{globe.dayTextureId, globe.lightsTextureId}, 0);
            GLES20.glDeleteProgram(renderer.lineProgram.program);
            StationMarker bottomMarkers = renderer.bottomMarkers;
            GLES20.glDeleteTextures(1, new int[]{bottomMarkers.textureId}, 0);
            GLES20.glDeleteProgram(bottomMarkers.program);
            StationMarker centerMarkers = renderer.centerMarkers;
            GLES20.glDeleteTextures(1, new int[]{centerMarkers.textureId}, 0);
            GLES20.glDeleteProgram(centerMarkers.program);
            // Tear down EGL
            window.texture.release();
            // The context is unbound before the surface and context are destroyed and the display
            // terminated.
            window.egl.eglMakeCurrent(window.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            window.egl.eglDestroySurface(window.display, window.surface);
            window.egl.eglDestroyContext(window.display, window.context);
            window.egl.eglTerminate(window.display);
        }
    }

    /**
     * Written from the UI side and read by the render thread on each pass.
     */
    public volatile GroundStation groundStation;
    public volatile Satellite satellite;
    /**
     * Not volatile; it is read by onMeasure and when a render thread starts.
     */
    public ViewMode mode = ViewMode.GLOBE_ABOVE;
    public volatile int viewWidth, viewHeight;
    public volatile long time;
    /**
     * Raised by the setters while holding lock and cleared by the render thread before it acts on
     * them.
     */
    public volatile boolean updatePending, redrawPending;
    /**
     * Guards the pending flags and is the monitor the render thread waits on.
     */
    public final Object lock = new Object();

    public RenderThread renderThread;

    public OrbitViewGL(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        groundStation = LocationSource.getLocationData();
        time = TimeTicker.secondaryClock.timestamp();
        // Raises updatePending before any render thread exists, which is harmless because the
        // thread constructor raises it too.
        setSatellite(SelectionStore.current().satellite);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Map mode is twice as wide as it is tall; globe modes are square.
        setMeasuredDimension(width, mode == ViewMode.MAP ? width / 2 : width);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The size is stored before the thread starts because the renderer is constructed from it.
        viewWidth = width;
        viewHeight = height;
        (renderThread = new RenderThread(surface)).start();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (lock) {
            // Set under the lock and followed by notify so a waiting thread wakes and leaves its
            // loop.
            renderThread.stopRequested = true;
            lock.notify();
        }
        try {
            // Waits at most 5 s; if the thread is still running, the reference is dropped anyway.
            renderThread.join(5000);
        } catch (InterruptedException e) {
            AppLog.debugFormat("Failed to join render thread", e);
        }
        renderThread = null;
        // Returning false tells TextureView not to release the SurfaceTexture itself; the render
        // thread releases window.texture during teardown.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        synchronized (lock) {
            // A size change needs the full update path so the model matrix is rebuilt.
            updatePending = true;
            lock.notify();
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void setGroundStation(GroundStation groundStation) {
        synchronized (lock) {
            this.groundStation = groundStation;
            redrawPending = true;
            lock.notify();
        }
    }

    /**
     * No flag or notify is raised; a running render thread keeps its mode, and the change affects
     * the next measure and the next render thread.
     */
    public void setMode(ViewMode mode) {
        this.mode = mode;
    }

    public void setSatellite(Satellite satellite) {
        // A null selection falls back to the cached satellite with id 25544.
        if (satellite == null)
            satellite = SatelliteCache.satellite(25544);
        synchronized (lock) {
            this.satellite = satellite;
            updatePending = true;
            lock.notify();
        }
    }

    public void setTime(Date time) {
        synchronized (lock) {
            this.time = time.getTime();
            // Only a redraw is requested, so the orbit re-anchor in the update branch does not run
            // for time changes alone.
            redrawPending = true;
            lock.notify();
        }
    }

}
