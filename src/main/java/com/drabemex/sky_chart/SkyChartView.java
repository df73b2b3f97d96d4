/*
 * A zoomable sky chart that renders the background sky for the selected pass into an offscreen
 * bitmap. Each frame it overlays satellite icons, their labels, and either a compass arrow or a
 * heading marker chosen by device orientation. In LIVE mode every visible pass from passesKey is
 * drawn at its current position and a tap selects the nearest one. In STATIC mode, for a detail
 * link other than the live one, only the selected pass is drawn and the sky is fixed at its
 * highlight event time. redraw rebuilds the cached bitmap on selection, flip or large clock
 * changes, while onDraw redoes the overlay every frame. onPause and onResume release and restore
 * the refresh task and orientation sensor.
 */
package com.drabemex.sky_chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.satellite.orbit.PassEvent;
import com.satellite.orbit.SatellitePass;
import com.satellite.orbit.SatellitePosition;
import com.satellite.orbit.Observer;
import com.satellite.orbit.TimeSource;
import com.drabemex.base.AppSettings;
import com.drabemex.base.DeviceUtils;
import com.drabemex.base.ErrorLog;
import com.drabemex.base.EventBus;
import com.drabemex.base.RefreshTask;
import com.drabemex.base.ScreenPoint;
import com.drabemex.base.SatelliteData;
import com.drabemex.base.TaskRunner;
import com.drabemex.links.LinkTargets;
import com.drabemex.observable_keys.ClockKey;
import com.drabemex.observable_keys.PassSettingsKey;
import com.drabemex.observable_keys.PassesKey;
import com.drabemex.observable_keys.SatelliteInfoKey;
import com.drabemex.observable_keys.SelectionEvent;
import com.drabemex.observable_keys.SelectionKey;
import com.drabemex.orbit.geometry.OrbitPoint;
import com.drabemex.viewer.PassSource;
import com.drabemex.viewer.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SkyChartView extends ZoomableView
		implements OrientationListener {

	// CONSTRUCTORS --------------------------------------------------------------------------------

	public SkyChartView(Context context) {
		super(context);
		final DeviceUtils dev = DeviceUtils.getInstance();
		// Both constructors perform the same setup.
		renderer = new SkyRenderer(context);
		orientation = new OrientationSensor(context, this);
		brightFilter = new PorterDuffColorFilter(dev.brightTint, PorterDuff.Mode.MULTIPLY);
		darkFilter = new PorterDuffColorFilter(dev.darkTint, PorterDuff.Mode.MULTIPLY);
		issBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sky_iss);
		satelliteBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sky_satellite);
		radiosatBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sky_radiosat);
		rocketBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sky_rocket);
		// Replaced right away by refreshPasses, which also registers the refresh task.
		passesKey = createPassesKey(-3, 6);
		mode = getMode();

		// Every vertex of the compass triangle gets the arrow colour, so the arrow is a single
		// solid colour.
		Arrays.fill(vertexColors, dev.arrowColor);

		TaskRunner.getInstance().execute(this, null);

		// force registers a refresh task even when the key does not change.
		refreshPasses(true);
		updateFlip();
	}

	public SkyChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		DeviceUtils dev = DeviceUtils.getInstance();
		renderer = new SkyRenderer(context);
		orientation = new OrientationSensor(context, this);
		brightFilter = new PorterDuffColorFilter(dev.brightTint, PorterDuff.Mode.MULTIPLY);
		darkFilter = new PorterDuffColorFilter(dev.darkTint, PorterDuff.Mode.MULTIPLY);
		issBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sky_iss);
		satelliteBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sky_satellite);
		radiosatBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sky_radiosat);
		rocketBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.sky_rocket);
		passesKey = createPassesKey(-3, 6);
		mode = getMode();

		Arrays.fill(vertexColors, dev.arrowColor);

		TaskRunner.getInstance().execute(this, null);

		refreshPasses(true);
		updateFlip();
	}

	// FIELDS --------------------------------------------------------------------------------------

	private final List<SkyLabel> visibleItems = new ArrayList<SkyLabel>(8);
	/**
	 * Shared by all drawing code, so colour filter and alpha are reset after each temporary
	 * change.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Scratch output for every projection. Each computePosition or projectAngles call overwrites
	 * the previous result, so values are copied out immediately.
	 */
	private final OrbitPoint point = new OrbitPoint();
	/**
	 * Three x,y pairs forming the compass arrow triangle.
	 */
	private final float[] vertices = new float[6];
	private final int[] vertexColors = new int[6];
	private final SkyRenderer renderer;
	private final OrientationSensor orientation;
	private final ColorFilter brightFilter;
	private final ColorFilter darkFilter;
	private final Bitmap issBitmap;
	private final Bitmap satelliteBitmap;
	private final Bitmap radiosatBitmap;
	private final Bitmap rocketBitmap;
	/**
	 * Selected pass and its observer, taken from selection events; the background sky is drawn for
	 * them.
	 */
	private SatellitePass pass = null;
	private Observer observer = null;
	/**
	 * The moment the background was last rendered for; onTimeChanged compares the clock against
	 * it.
	 */
	private Date time = new Date();
	/**
	 * Cached background. It stays null until the view has a size, and also when neither bitmap
	 * format could be allocated.
	 */
	private Bitmap buffer = null;
	private Mode mode = Mode.LIVE;
	private RefreshTask refreshTask;
	/**
	 * Last usable measured height, reused when a measure pass yields none.
	 */
	private int lastHeight;

	// Upside down related
	private boolean upsideDown = false;

	// Touch handling related
	private float downX;
	/**
	 * Touch-down position, used on release to tell a tap from a drag.
	 */
	private float downY;

	PassesKey passesKey;

	// IMPLEMENTATION ------------------------------------------------------------------------------

	private Bitmap iconFor(SatelliteData satelliteInfo) {
		// Any icon resource other than the three special ones uses the generic satellite bitmap.
		switch (satelliteInfo.getIconResource()) {
		case R.drawable.l_iss:
			return issBitmap;
		case R.drawable.l_radiosat:
			return radiosatBitmap;
		case R.drawable.l_rocket:
			return rocketBitmap;
		default:
			return satelliteBitmap;
		}
	}

	private SatellitePass findPassAt(MotionEvent motionEvent) {
		// Projected positions have their origin at the view centre, so the touch point is shifted
		// to match.
		float x = motionEvent.getX() - getWidth() / 2;
		float y = motionEvent.getY() - getHeight() / 2;
		SatellitePass bestPass = null;
		double bestDistance = Double.MAX_VALUE;
		for (SatellitePass pass : passesKey.getPasses()) {
			if (isPassVisible(pass)) {
				computePosition(point, pass);
				double distance = Math.hypot(point.x - x, point.y - y);
				if (distance < bestDistance) {
					bestPass = pass;
					bestDistance = distance;
				}
			}
		}

		// Only a pass within 48 dp counts as hit; at density 2 that is 96 px. With no visible
		// passes, bestDistance stays at MAX_VALUE and null is returned.
		float maxDistance = 48 * DeviceUtils.getInstance().density;
		return bestDistance < maxDistance ? bestPass : null;
	}

	private static PassesKey createPassesKey(int both, int positionOnly) {
		URI location = PassSettingsKey.getLocationUri();
		// Radio mode requests radio satellite passes; otherwise it requests visible passes.
		return PassesKey.create(
				both,
				positionOnly,
				PassSettingsKey.resolve(location),
				PassSettingsKey.isRadioMode() ? PassSource.RADIOSAT.flags : PassSource.VISIBLE.flags,
				PassSettingsKey.isRadioMode());
	}

	private void drawSky(Canvas canvas) {
		PassEvent event = null;
		if (pass != null) {
			// Radio satellites are shown at their radio highlight event, others at their visual
			// one.
			SatelliteData satelliteInfo = SatelliteInfoKey.get(pass.getSatellite().getId());
			if (satelliteInfo.isRadio) {
				event = pass.getRadioHighlightEvent();
			} else {
				event = pass.getHighlightEvent();
			}
		}

		// Only STATIC mode with a highlight event freezes the sky at that event; otherwise it
		// follows the clock.
		time = mode == Mode.STATIC && event != null ? event.getDate() : ClockKey.now();
		// Restored afterwards, so a caller drawing on the same canvas applies the transform once.
		canvas.save();
		canvas.concat(transform);
		renderer.drawBackground(pass, observer, time, getWidth(), getHeight(), canvas, getZoom());
		canvas.restore();
	}

	private void drawCompass(Canvas canvas, int diameter, double heading) {
		DeviceUtils dev = DeviceUtils.getInstance();

		// Gap between the chart rim and the arrow base, scaled with zoom.
		int inset = (int)SkyRenderer.scaleForZoom(dev.density, getZoom(), 0.25f);
		int maxCompassRadius = Math.min(getWidth(), getHeight());

		// Arrow
		renderer.projectAngles(point, heading - 0.05, 0, diameter / 2 + inset);
		// The arrow base lies at heading ±0.05 just outside the chart rim, and its tip reaches
		// half the smaller view side.
		vertices[0] = (float)point.x;
		vertices[1] = (float)point.y;
		renderer.projectAngles(point, heading, 0, maxCompassRadius / 2);
		vertices[2] = (float)point.x;
		vertices[3] = (float)point.y;
		renderer.projectAngles(point, heading + 0.05, 0, diameter / 2 + inset);
		vertices[4] = (float)point.x;
		vertices[5] = (float)point.y;

		paint.setColor(Color.WHITE);
		canvas.drawVertices(Canvas.VertexMode.TRIANGLES, vertices.length,
				vertices, 0, null, 0, vertexColors, 0, null, 0, 0,
				paint);
	}

	private void drawHeadingMarker(Canvas canvas, int diameter, double heading, double elevation) {
		// Below-horizon elevations are pinned to 0, so the marker stays on the chart rim.
		elevation = Math.max(elevation, 0);

		renderer.projectAngles(point, heading, elevation, diameter / 2);
		float x = (float)point.x, y = (float)point.y;
		float markerSize = SkyRenderer.scaleForZoom(12 * DeviceUtils.getInstance().density, getZoom(), 0.25f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * DeviceUtils.getInstance().density);
		paint.setColor(DeviceUtils.getInstance().markerColor);
		canvas.drawCircle(x, y, markerSize, paint);
		// The cross lines are drawn fainter; alpha is then restored because the paint is shared.
		paint.setAlpha(96);
		canvas.drawLine(x, y - markerSize, x, y + markerSize, paint);
		canvas.drawLine(x - markerSize, y, x + markerSize, y, paint);
		paint.setAlpha(255);
	}

	private void drawPass(Canvas canvas, SatellitePass pass) {
		if (isPassVisible(pass)) {
			// Clips to the chart circle, which is centred at the origin because onDraw has already
			// moved the origin to the view centre.
			Path clipPath = new Path();
			clipPath.addCircle(0, 0,
					SkyRenderer.chartDiameter(getWidth(), getHeight()) / 2,
					Path.Direction.CCW);

			canvas.clipPath(clipPath);

			SatelliteData satelliteInfo = SatelliteInfoKey.get(pass.getSatellite().getId());
			// Radio satellites count as visible only in radio mode; non-radio ones are decided by
			// the block below.
			boolean earthVisible = satelliteInfo.isRadio && PassSettingsKey.isRadioMode();

			// Non-radio satellites are drawn bright only while inside their visible interval.
			if (!satelliteInfo.isRadio) {
				PassEvent startEvent = pass.getVisibleStartEvent();
				PassEvent endEvent = pass.getVisibleEndEvent();
				// A missing start maps to MAX_VALUE and a missing end to MIN_VALUE, so a pass
				// lacking either event is never inside the interval.
				long startTime = startEvent != null ? startEvent.getDate().getTime() : Long.MAX_VALUE;
				long endTime = endEvent != null ? endEvent.getDate().getTime() : Long.MIN_VALUE;
				long t = ClockKey.now().getTime();
				earthVisible = (t >= startTime && t <= endTime);
			}

			// Radio satellite icons are always bright; the others are bright only while visible.
			ColorFilter colorFilter = earthVisible || satelliteInfo.isRadio
					? brightFilter : darkFilter;

			paint.setColorFilter(colorFilter);
			// Base icon size is 24 dp; at density 2 that is 48 px before zoom scaling.
			float iconSize = SkyRenderer.scaleForZoom(24 * DeviceUtils.getInstance().density, getZoom(), 0.33f);
			computePosition(point, pass);
			float x = (float)point.x - iconSize / 2;
			float y = (float)point.y - iconSize / 2;
			canvas.drawBitmap(iconFor(satelliteInfo), null, new RectF(x, y, x + iconSize, y + iconSize),
					paint);
			// Removed so the labels and later drawing are not tinted.
			paint.setColorFilter(null);

			DeviceUtils dev = DeviceUtils.getInstance();
			int color = earthVisible ? dev.visibleLabelColor : dev.hiddenLabelColor;
			ScreenPoint labelLocation = new ScreenPoint((float)point.x + iconSize / 2, (float)point.y);
			float textSize = SkyRenderer.scaleForZoom(dev.labelTextSize, getZoom(), 0.33f);
			// Labels are only collected here; onDraw arranges and draws them after all passes.
			visibleItems.add(new SkyLabel(labelLocation, satelliteInfo.name, textSize, color, paint));
		}
	}

	private void setPass(SatellitePass pass, Observer observer) {
		this.observer = observer;
		this.pass = pass;
		// Every selection change re-renders the background bitmap.
		redraw();
	}

	private void computePosition(OrbitPoint point, SatellitePass pass) {
		// This is the chart diameter, so it is halved to get the projection radius.
		int maxRadius = SkyRenderer.chartDiameter(getWidth(), getHeight());
		// Icons always use the current clock, even in STATIC mode where the background is frozen.
		Date date = ClockKey.now();
		TimeSource timeSource = pass.getSatellite().getTimeSource();
		SatellitePosition position = pass.getOrbit().getPosition(date, timeSource.evaluate(date));
		renderer.projectPosition(point, position, maxRadius / 2);
	}

	private void refreshPasses(boolean force) {
		PassesKey previous = passesKey;
		int flags = PassSettingsKey.isRadioMode() ? PassSource.RADIOSAT.flags : PassSource.VISIBLE.flags;
		// Uses the fixed arguments of the live chart, with pass flags chosen by radio mode as in
		// createPassesKey.
		passesKey = PassesKey.update(passesKey, -3, 6, 2, 2, flags,
				PassSettingsKey.isRadioMode());
		// Keys are compared by reference. The old task is unregistered before the new one is
		// registered, so only one stays on the event bus.
		if (passesKey != previous || force) {
			if (refreshTask != null) {
				EventBus.getInstance().unregister(refreshTask);
			}
			refreshTask = new SkyChartRefreshTask(this);
			EventBus.getInstance().register(refreshTask);
		}
	}

	private boolean isPassVisible(SatellitePass pass) {
		// The interval is inclusive at both ends.
		long time = ClockKey.now().getTime();
		PassEvent startEvent = pass.getStartEvent();
		PassEvent endEvent = pass.getEndEvent();
		long startTime = startEvent != null ? startEvent.getDate().getTime() : Long.MAX_VALUE;
		long endTime = endEvent != null ? endEvent.getDate().getTime() : Long.MIN_VALUE;
		return (time >= startTime && time <= endTime);
	}

	final void updateFlip() {
		int mode = AppSettings.getInstance().skyChartFlip.getInt();
		double elevation = orientation.getElevation();
		// Hysteresis: elevations above -10° switch to upside down, below -30° switch back, and
		// values in between, such as -20°, keep the previous state.
		if (elevation > Math.toRadians(-10)) {
			upsideDown = true;
		}
		if (elevation < Math.toRadians(-30)) {
			upsideDown = false;
		}

		renderer.getFlip();
		Flip newFlip = Flip.NO_FLIP;
		// Setting 1 always flips horizontally, and setting 2 flips vertically only while upside
		// down.
		switch (mode) {
		case 1:
			newFlip = Flip.FLIP_HORIZONTAL;
			break;
		case 2:
			newFlip = upsideDown ? Flip.FLIP_VERTICAL : Flip.FLIP_HORIZONTAL;
			break;
		default:
			newFlip = Flip.NO_FLIP;
		}

		// The bitmap is rebuilt only when the flip actually changes.
		if (newFlip != renderer.getFlip()) {
			renderer.setFlip(newFlip);
			redraw();
		}
	}

	private void redraw() {
		// Before layout there is no size to allocate a buffer for.
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}

		// Start with a 32 bit bitmap; if that can't be allocated, fall back to 16 bits.
		if (buffer == null
				|| buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
			// A buffer of the wrong size is recycled before a new one is allocated.
			if (buffer != null) {
				buffer.recycle();
				buffer = null;
			}
			try {
				buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				// Leaves buffer null so the 16-bit attempt below runs.
				ErrorLog.log("Can't allocate 32 bit sky chart bitmap", e);
			}
			if (buffer == null) {
				try {
					buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
				} catch (OutOfMemoryError e) {
					ErrorLog.log("Can't allocate 16 bit sky chart bitmap", e);
					// Without any buffer, onDraw draws the sky straight onto the view canvas.
					invalidate();
					return;
				}
			}
		}

		boolean is16Bits = buffer.getConfig() == Bitmap.Config.RGB_565;
		// RGB_565 has no alpha channel, so it is filled with the background colour instead of
		// transparent.
		buffer.eraseColor(is16Bits ? DeviceUtils.getInstance().backgroundColor : Color.TRANSPARENT);
		drawSky(new Canvas(buffer));
		invalidate();
	}

	private static Mode getMode() {
		URI location = PassSettingsKey.getLocationUri();
		// Only detail links other than liveDetail freeze the chart; every other location is live.
		return location.getScheme().equals("detail") && !location.equals(LinkTargets.liveDetail)
				? Mode.STATIC : Mode.LIVE;
	}

	// OrientationListener -------------------------------------------------------------------------

	@Override
	public void onOrientationChanged() {
		// The compass or marker depends on heading, so the view is invalidated even when the flip
		// is unchanged.
		updateFlip();
		invalidate();
	}

	public void onSelectionChanged() {
		SelectionEvent event = SelectionKey.getSelection();
		setPass(event.pass, event.observer);
	}

	public void onTimeChanged() {
		refreshPasses(false);
		// In LIVE mode the background is redrawn only after the clock moves more than 120000 ms (2
		// minutes) from the time it was drawn for. A 90-second step only moves the icons.
		long newMillis = ClockKey.now().getTime();
		long oldMillis = time.getTime();
		long delta = newMillis - oldMillis;
		if (mode == Mode.LIVE && Math.abs(delta) > 120000) {
			redraw();
		}
		// A selected pass that is no longer in progress is cleared by publishing an empty
		// selection.
		if (mode == Mode.LIVE && pass != null && !isPassVisible(pass)) {
			SelectionKey.select(new SelectionEvent());
		}

		invalidate();
	}

	public void onPause() {
		orientation.pause();
		// Stops refresh events while paused; onResume registers the same task again.
		if (refreshTask != null) {
			EventBus.getInstance().unregister(refreshTask);
		}
	}

	public void onResume() {
		if (refreshTask != null) {
			EventBus.getInstance().register(refreshTask);
		}
		orientation.resume();
		redraw();
	}

	// View ----------------------------------------------------------------------------------------

	@Override
	public void onDraw(Canvas canvas) {
		// A pending request rebuilds the buffer before it is drawn.
		if (redrawPending) {
			redraw();
			redrawPending = false;
		}

		double heading = orientation.getHeading();
		double elevation = orientation.getElevation();

		int maxRadius = SkyRenderer.chartDiameter(getWidth(), getHeight());
		// The buffer already holds the transformed sky, so it is drawn without the view transform.
		// Without a buffer, drawSky applies the transform itself.
		if (buffer != null) {
			paint.setColor(Color.WHITE);
			canvas.drawBitmap(buffer, 0, 0, paint);
		} else {
			drawSky(canvas);
		}

		// Apply the view's transformation.
		canvas.concat(transform);

		// Change coordinate origin to the Center of the screen
		canvas.translate(getWidth() / 2, getHeight() / 2);

		// Sky things get clipped away outside the mask
		canvas.save();
		// Labels are rebuilt every frame from the passes drawn below.
		visibleItems.clear();
		if (mode == Mode.LIVE) {
			for (SatellitePass p : passesKey.getPasses()) {
				drawPass(canvas, p);
			}
		} else if (pass != null) {
			drawPass(canvas, pass);
		}

		SkyLabel.arrange(visibleItems, maxRadius);
		SkyLabel.drawAll(visibleItems, canvas, paint, maxRadius);

		// Ends the clip set in drawPass, so the compass and marker can extend past the chart
		// circle.
		canvas.restore();

		// When upside down, a marker shows where the device points; otherwise the compass arrow
		// shows the heading.
		if (upsideDown) {
			drawHeadingMarker(canvas, maxRadius, heading, elevation);
		} else {
			drawCompass(canvas, maxRadius, heading);
		}
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The Sky Chart aims to be as large as the containing ScrollView allows.
		ScrollView scrollView = null;
		ViewParent parent = getParent();
		// Searches at most four ancestor levels for a ScrollView.
		for (int i = 0; i < 4; ++i) {
			if (parent instanceof ScrollView) {
				scrollView = (ScrollView)parent;
				break;
			} else {
				parent = parent.getParent();
			}
		}

		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		if (scrollView != null) {
			height = scrollView.getMeasuredHeight();
		} else {
			height = View.MeasureSpec.getSize(heightMeasureSpec);
		}

		// A usable height is reduced by 8 px. A height of zero or 10000 and above falls back to
		// lastHeight. For example, a 1200 px scroll view and 1080 px width give 1192, measured as
		// 1080 × 1080.
		if (height != 0 && height < 10000) {
			height -= 8;
		} else {
			height = lastHeight;
		}
		lastHeight = height;

		// The chart is square and never wider than the available width.
		setMeasuredDimension(width, Math.min(width, height));

		if (height == 0 || height > 10000) {
			// While no usable height is known, another measure pass is queued.
			getHandler().post(new RemeasureRunnable(this));
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Re-applies the selection so the background bitmap is rebuilt at the new size.
		onSelectionChanged();
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// In STATIC mode touches are not handled here, yet every event still returns true.
		boolean result = true;
		super.onTouchEvent(motionEvent);
		if (mode == Mode.LIVE) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = motionEvent.getX();
				downY = motionEvent.getY();
				break;

			case MotionEvent.ACTION_UP:
				float upX = motionEvent.getX();
				float upY = motionEvent.getY();
				float difference = Math.abs(upX - downX) + Math.abs(upY - downY);
				// A tap is total movement under 48 raw pixels, unlike the density-scaled hit
				// radius in findPassAt.
				boolean shouldTap = difference < 48;
				if (shouldTap) {
					SatellitePass pass = findPassAt(motionEvent);
					if (pass != null) {
						SelectionKey.select(new SelectionEvent(pass));
					} else {
						// A tap on empty sky clears the selection and reports the event as
						// unhandled.
						SelectionKey.select(new SelectionEvent());
						result = false;
					}
				} else {
					result = false;
				}
				break;

			default:
				result = false;
				break;
			}
		}
		return result;
	}

	public void setLocation(URI location) {
		// Mode and pass key are recomputed from the current pass settings, and the sky is redrawn
		// for the existing selection.
		mode = getMode();
		passesKey = createPassesKey(-3, 6);
		setPass(pass, observer);
	}

}
