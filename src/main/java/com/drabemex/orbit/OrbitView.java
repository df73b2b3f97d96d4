/*
 * Displays a satellite's orbit over a map or globe background chosen by the view mode. The mode,
 * ground station and satellite setters rebuild the Renderer from the current global location and
 * selection, then queue a fast and a high-quality render on a shared thread pool. update is driven
 * with the current time and re-renders once it has moved more than a minute, holding back the
 * high-quality pass while the timeline runs. onDraw also renders a frame synchronously to paint
 * the background and the satellite overlay.
 */
package com.drabemex.orbit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.orbit.predict.GeoLocation;
import com.orbit.predict.TimeSource;
import com.drabemex.base.DeviceUtils;
import com.drabemex.base.SatelliteData;
import com.drabemex.observable_keys.ClockKey;
import com.drabemex.observable_keys.GroundStationSource;
import com.drabemex.observable_keys.SelectionKey;
import com.drabemex.orbit.render.OrbitFrame;
import com.drabemex.viewer.R;
import com.drabemex.viewer.TimelineView;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OrbitView extends ImageView {

    /**
     * Shared by every instance and sized one below the core count, at least one: 4 cores give 3
     * threads, 1 core gives 1.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(
            Math.max(Runtime.getRuntime().availableProcessors() - 1, 1));

    private Renderer renderer;
    private OverlayPainter overlay;
    private ViewMode viewMode;

    volatile long lastTimestamp;
    private boolean redrawPending;
    /**
     * Starts at -2, distinct from the -1 used for no satellite, so the first setSatellite call,
     * even with null, builds the overlay and renderer.
     */
    private volatile int satId = -2;

    public OrbitView(Context context) {
        super(context);
    }

    public OrbitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Renderer createRenderer() {
        GeoLocation location = GroundStationSource.getLocation();
        SatelliteData satellite = SelectionKey.getValue().satellite;
        TimeSource timeSource = satellite != null ? satellite.getTimeSource() : null;
        return new Renderer(location, satellite, timeSource, viewMode);
    }

    private static void postBitmap(ImageView view, Bitmap bitmap) {
        try {
            view.getHandler().post(new PostImageRunnable(view, bitmap));
        } catch (Exception error) {
            /* No handler, e.g. view detached */
        }
    }

    /**
     * The field is copied to a local so the queued task keeps the renderer current at request time
     * even if a setter replaces it; lastTimestamp is recorded only when a render is actually
     * queued.
     */
    private void requestRender(Date date, boolean highQuality) {
        if (renderer == null) {
            return;
        }

        lastTimestamp = date.getTime();
        int width = getWidth();
        int height = getHeight();
        Renderer renderer = this.renderer;
        executor.execute(new RenderTask(this, date, this, renderer, width, height, highQuality));
    }

    /**
     * Example: a 90 second jump exceeds MINUTE_IN_MILLIS, queues a fast render and marks a redraw
     * pending; while the timeline runs the high-quality pass waits, and the first call after it
     * stops queues it.
     */
    void update(Date date, boolean forceUpdate) {
        invalidate();

        // Re-render when the time moved by more than a minute
        if (Math.abs(date.getTime() - lastTimestamp) > DateUtils.MINUTE_IN_MILLIS || forceUpdate) {
            redrawPending = true;
            requestRender(date, false);
        }

        if (redrawPending && !TimelineView.isRunning()) {
            redrawPending = false;
            requestRender(date, true);
        }
    }

    int getSatID() {
        return satId;
    }

    long getTimestamp() {
        return lastTimestamp;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer == null) {
            return;
        }

        Date date = ClockKey.getDate();
        OrbitFrame frame = renderer.render(date, getWidth(), getHeight(), true);

        if (viewMode == ViewMode.MAP) {
            OverlayPainter.drawBackground(canvas, frame);
        }
        if (overlay != null) {
            overlay.draw(canvas, date, frame);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored: MAP uses a 2:1 shape, so width 1080 gives height 540, and
        // the globe modes are square.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        if (viewMode == ViewMode.MAP) {
            setMeasuredDimension(width, width / 2);
        } else {
            setMeasuredDimension(width, width);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        requestRender(ClockKey.getDate(), true);
    }

    /**
     * Queues a fast render followed by a high-quality one for the same time.
     */
    void setGroundStation(GeoLocation location) {
        renderer = createRenderer();
        Date date = ClockKey.getDate();
        requestRender(date, false);
        requestRender(date, true);
    }

    void setMode(ViewMode mode) {
        // viewMode is set before createRenderer because the renderer is built with it.
        viewMode = mode;
        renderer = createRenderer();

        // Display type 2 selects the _nm variants; an unrecognised mode falls back to the plain
        // day image.
        boolean highContrast = DeviceUtils.getDisplayType() == 2;

        int resource;
        if (mode == ViewMode.MAP) {
            resource = highContrast ? R.drawable.day_nm : R.drawable.day;
        } else if (mode == ViewMode.GLOBE_ABOVE) {
            resource = highContrast ? R.drawable.globe_a_nm : R.drawable.globe_a;
        } else if (mode == ViewMode.GLOBE_PLANE) {
            resource = highContrast ? R.drawable.globe_b_nm : R.drawable.globe_b;
        } else {
            resource = R.drawable.day;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 16 bits per pixel, half the memory of ARGB_8888, with no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap day = BitmapFactory.decodeResource(getResources(), resource, options);

        setImageBitmap(day);
    }

    void setSatellite(SatelliteData satellite) {
        int id = satellite != null ? satellite.id : -1;
        if (id != satId) {
            satId = id;
            overlay = satellite != null ? new OverlayPainter(
                    satellite, satellite.getTimeSource()) : null;
            renderer = createRenderer();
            Date date = ClockKey.getDate();
            requestRender(date, false);
            requestRender(date, true);
        }
    }
}
