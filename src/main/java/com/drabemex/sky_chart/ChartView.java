/*
 * Draws an observer-centred sky chart inside a pan-and-zoom view and lets the user pick what is
 * shown on it. drawSky paints the slow-changing sky into cacheBitmap: stars, constellation lines
 * and names, comets, planets, the moon and sun, the selected pass track and peak arrow, a flare
 * marker, the horizon ring, azimuth ticks, cardinal letters and altitude circles. onDraw copies
 * that cache, then draws live overlays on top: the clock text, icons and labels for satellites
 * currently in a pass, and a marker for the device orientation. The cache is repainted when the
 * size, dirty flag or flip mode changes, when time moves more than two minutes from drawTime, or
 * when the selected pass becomes active or inactive. Pass data comes from passesKey, whose
 * observer registration updatePasses keeps current. Taps publish the nearest pass or body to
 * SelectionStore.
 */
package com.drabemex.sky_chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.drabemex.observable_keys.PassesKey;
import com.drabemex.proto.Comet;
import com.drabemex.proto.Constellation;
import com.drabemex.proto.ConstellationLine;
import com.drabemex.proto.ConstellationLines;
import com.drabemex.proto.Constellations;
import com.drabemex.proto.Star;
import com.drabemex.viewer.R;

import app.util.AppUtilsKt;

import app.orbit.PassEvent;
import app.orbit.PositionSource;
import app.orbit.FlareEvent;
import app.orbit.MoonModel;
import app.orbit.SatellitePass;
import app.orbit.PassPoint;
import app.orbit.Orbit;
import app.orbit.Sun;
import app.orbit.Vector3;
import app.orbit.GroundStation;
import app.orbit.Planet;
import app.orbit.gl.OrbitTrack;
import app.astro.ConstellationData;
import app.astro.ObserverRegistry;
import app.astro.Satellite;
import app.astro.MutableCoordinate;
import app.astro.Coordinate;
import app.astro.AppLog;
import app.astro.Settings;
import app.astro.Theme;
import app.astro.PlanetRenderer;
import app.data.LocationSource;
import app.data.NavLinks;
import app.data.SatelliteCache;
import app.data.SelectionStore;
import app.data.TimeTicker;
import app.data.CometStore;
import app.ar.overlay.ChartRenderer;
import app.ar.overlay.TextLabel;
import app.ar.overlay.PanZoomView;
import app.ar.overlay.OrientationTracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@SuppressLint("InlinedApi")
public class ChartView extends PanZoomView
{
	/**
	 * Renderer whose paint, point, transform and labels drawSky reuses as scratch, so their values
	 * after a call are whatever the last drawing step left in them.
	 */
	public final ChartRenderer projection;
	
	/**
	 * When this equals a planet, the moon or the sun, drawSky draws that body highlighted.
	 */
	@Nullable public PositionSource selectedBody = null;
	
	/**
	 * Chart instant in epoch milliseconds; overlays use it on every frame, while the cached sky
	 * uses the copy taken into drawTime.
	 */
	public long time;
	/**
	 * Time the cache was last painted for; setTime compares against it to decide whether the
	 * cached sky is stale.
	 */
	public long drawTime = 0;
	
	/**
	 * Icons rasterised once from drawables; onDraw picks one per satellite from its icon resource.
	 */
	public final Bitmap issBitmap, satelliteBitmap, starlinkBitmap, radiosatBitmap, rocketBitmap;
	/**
	 * Multiply tints for satellite icons: visibleFilter when the satellite counts as seen at the
	 * current time, hiddenFilter otherwise.
	 */
	public final ColorFilter visibleFilter, hiddenFilter;
	/**
	 * Identifies the set of passes read by onDraw and by taps; updatePasses replaces it whenever
	 * reuseOrCreate returns a different key.
	 */
	@Nullable public PassesKey passesKey;
	/**
	 * When non-null, its roll drives the altitudeTracking hysteresis, and onDraw draws a marker
	 * for its bearing or azimuth.
	 */
	@Nullable public OrientationTracker orientation;
	/**
	 * Its track and peak arrow are drawn only while isPassActive holds for it at drawTime.
	 */
	public @Nullable SatellitePass selectedPass = null;
	public @Nullable FlareEvent selectedFlare = null;
	/**
	 * Whether selectedPass was active when the cache was painted; setTime repaints once this stops
	 * matching.
	 */
	public boolean selectedVisible;
	
	/**
	 * Null before the first successful rebuild and after both allocation attempts fail; onDraw
	 * then calls drawSky on its own canvas.
	 */
	public @Nullable Bitmap cacheBitmap = null;
	/**
	 * Latched by updateFlip: set above -10 degrees of roll, cleared below -30, and left unchanged
	 * in between.
	 */
	public boolean altitudeTracking = false;
	
	/**
	 * Height reused when a measure pass reports 0 or a value of 10000 or more.
	 */
	public int lastMeasuredHeight;
	/**
	 * ACTION_DOWN position, used on ACTION_UP to tell a tap from a drag.
	 */
	public float touchDownX;
	public float touchDownY;
	
	/**
	 * Satellite name labels for one onDraw call; cleared each frame, then overlap-resolved and
	 * drawn.
	 */
	public final List<TextLabel> labels = new ArrayList<>(8);
	/**
	 * Paint, scratch point and path reused by onDraw on every frame rather than allocated per
	 * draw.
	 */
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final MutableCoordinate tmpPoint = new MutableCoordinate();
	public final Path path = new Path();
	/**
	 * The one registration this view holds; it is unregistered before a replacement is registered
	 * and again on detach.
	 */
	public @Nullable ObserverRegistry.BaseListener passesListener;
	
	/**
	 * passesKey must exist before updatePasses, which hands it to reuseOrCreate. The call true
	 * forces the first listener registration. During construction the width is still 0, so any
	 * rebuildBitmap reached through updateFlip returns at once.
	 */
	public ChartView(final Context context, final AttributeSet attributeSet)
	{
		super(context, attributeSet);
		
		final Theme theme = Theme.current();
		
		projection = new ChartRenderer(context);
		// Both filters take colours from the theme current at construction, so a later theme
		// change does not retint them.
		visibleFilter = new PorterDuffColorFilter(theme.dayChartColor, PorterDuff.Mode.MULTIPLY);
		hiddenFilter = new PorterDuffColorFilter(theme.nightChartColor, PorterDuff.Mode.MULTIPLY);
		
		issBitmap = loadBitmap(context, R.drawable.sky_iss);
		satelliteBitmap = loadBitmap(context, R.drawable.sky_satellite);
		starlinkBitmap = loadBitmap(context, R.drawable.sky_starlink);
		radiosatBitmap = loadBitmap(context, R.drawable.sky_radiosat);
		rocketBitmap = loadBitmap(context, R.drawable.sky_rocket);
		
		time = TimeTicker.secondaryClock.timestamp();
		passesKey = createPassesKey(time);
		// drawSky and onDraw clip with clipPath, which hardware-accelerated canvases support only
		// from API 18, so older systems fall back to a software layer.
		setSoftwareLayer(this);
		updatePasses(true);
		updateFlip();
	}
	
	/**
	 * Called by the listener when the chart mode setting changes; the cache is repainted only if
	 * the resulting flip mode differs.
	 */
	public static void refresh(final ChartView view)
	{
		view.updateFlip();
	}
	
	/**
	 * Radio mode selects the RADIOSAT category and otherwise VISIBLE; the radio flag is also
	 * passed to the key.
	 */
	@NonNull
	public static PassesKey createPassesKey(final long time)
	{
		final Satellite.Category categories = NavLinks.isRadioMode() ? Satellite.Category.RADIOSAT : Satellite.Category.VISIBLE;
		return PassesKey.create(time, null, categories.bitmask, NavLinks.isRadioMode());
	}
	
	/**
	 * Renders a drawable at its intrinsic pixel size into a new ARGB_8888 bitmap. The drawable
	 * needs a positive intrinsic width and height, because createBitmap rejects sizes of zero or
	 * less. Before Lollipop, the drawable is wrapped and mutated so it gets its own state.
	 */
	@SuppressWarnings("deprecation")
	public static Bitmap loadBitmap(final Context context, @DrawableRes final int drawableResId)
	{
		@Nullable Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			drawable = DrawableCompat.wrap(drawable).mutate();
		}
		
		final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		
		return bitmap;
	}
	
	/**
	 * True only when time falls inside [rise, set], with both ends inclusive. A missing rise gives
	 * Long.MAX_VALUE and a missing set gives Long.MIN_VALUE, so such passes are inactive. Example:
	 * rise 1000 and set 5000 give true for time 5000 and false for 5001. A null pass is inactive.
	 */
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public static boolean isPassActive(@Nullable final SatellitePass selectedPass, final long time)
	{
		if (selectedPass == null) return false;
		
		final PassEvent riseEvent = selectedPass.riseEvent;
		final PassEvent setEvent = selectedPass.setEvent;
		
		final long riseTime = riseEvent != null ? riseEvent.time : Long.MAX_VALUE;
		final long setTime = setEvent != null ? setEvent.time : Long.MIN_VALUE;
		
		return (time >= riseTime && time <= setTime);
	}
	
	public static void setSoftwareLayer(final View view)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	/**
	 * updateFlip may repaint the cache, and invalidate redraws the orientation overlay that now
	 * depends on this tracker.
	 */
	public void setObserver(@Nullable final OrientationTracker orientation)
	{
		this.orientation = orientation;
		this.updateFlip();
		this.invalidate();
	}
	
	/**
	 * Paints the sky for the current time, origin at the chart centre, with two nested saves. The
	 * outer save holds the pan-zoom matrix and the centring translate. The inner save clips to the
	 * chart disc and is restored before the ring, ticks, letters and circles, so those can sit
	 * outside the disc. Records drawTime and selectedVisible for setTime.
	 */
	public final void drawSky(final Canvas canvas)
	{
		drawTime = time;
		selectedVisible = isPassActive(selectedPass, drawTime);
		// The selected pass is drawn only while it is active at drawTime.
		final SatellitePass pass = selectedVisible ? selectedPass : null;
		
		canvas.save();
		canvas.concat(matrix);
		
		final FlareEvent flare = selectedFlare;
		final PositionSource body = selectedBody;
		final int width = getWidth();
		final int height = getHeight();
		final float zoom = getZoom();
		
		// Used here as the chart's diameter; radius is half of it.
		final int dimension = ChartRenderer.computeRadius(width, height);
		canvas.translate(width / 2, height / 2);
		
		final Paint skyPaint = projection.paint;
		final MutableCoordinate point = projection.point;
		
		final Theme theme = Theme.current();
		skyPaint.setColor(theme.passiveBackgroundColor);
		final int radius = dimension / 2;
		canvas.drawCircle(0, 0, radius, skyPaint);
		// Everything up to the matching restore is clipped to the disc, so stars, lines and tracks
		// near the edge are cut at the horizon circle.
		canvas.save();
		
		final Path clip = new Path();
		clip.addCircle(0, 0, radius, Path.Direction.CCW);
		canvas.clipPath(clip);
		
		// All local positions are relative to this station: the pass observer when a pass is
		// shown, otherwise the current location.
		final GroundStation station = pass != null ? pass.observer : LocationSource.getLocationData();
		// Non-null only together with pass; later code reads it only inside pass != null blocks.
		final Satellite passSatellite = pass != null ? SatelliteCache.satellite(pass.satellite.satelliteId) : null;
		// Cleared so the overlap pass after the sun sees only labels collected during this paint.
		projection.labels.clear();
		
		// Star positions are converted to the local frame once per paint, index for index with the
		// catalog, and shared by the line and star loops.
		final List<Star> stars = AppUtilsKt.loadStars();
		final int starCount = stars.size();
		final List<Vector3> starPositions = new ArrayList<>(starCount);
		for (int ii = 0; ii < starCount; ii++)
		{
			final Star star = stars.get(ii);
			starPositions.add(station.toLocal(drawTime, ChartRenderer.toCartesian(star.right_ascension.doubleValue(), star.declination.doubleValue())));
		}
		
		// constellation lines get more opaque on denser screens
		int lineColor = Theme.current().constellationLineColor;
		// Density is truncated to an int. For example, 1.5 gives level 1 and alpha 0x44, and 2.75
		// gives level 2 and alpha 0x66. Levels outside 1 to 3 keep the theme's own alpha.
		final int densityLevel = (int) Theme.current().displayDensity;
		switch (densityLevel)
		{
			case 1:
				// The mask keeps the RGB bytes and replaces only the alpha byte.
				lineColor = (lineColor & 0xffffff) | 0x44000000;
				break;
			case 2:
				lineColor = (lineColor & 0xffffff) | 0x66000000;
				break;
			case 3:
				lineColor = (lineColor & 0xffffff) | 0x99000000;
				break;
		}
		skyPaint.setColor(lineColor);
		// Stroke width 0 draws hairlines, one pixel wide whatever the canvas scale.
		skyPaint.setStrokeWidth(0);
		
		final Context context = projection.context;
		
		// star indices of each constellation line are built once from the raw resource
		if (ConstellationData.lineIndices == null)
		{
			// Decoded once into a static cache. On a read error the list is empty, and the
			// resulting empty index table is still stored.
			List<ConstellationLine> lines;
			InputStream stream = null;
			try
			{
				stream = context.getResources().openRawResource(R.raw.constellation_lines);
				lines = ConstellationLines.ADAPTER.decode(stream).lines;
			}
			catch (final IOException exc)
			{
				AppLog.errorWithCause("Could not read constellation lines message", exc);
				lines = Collections.emptyList();
			}
			finally
			{
				// The stream is closed in finally whether or not decoding succeeded; errors on
				// close are ignored.
				if (stream != null)
					try
					{
						stream.close();
					}
					catch (final IOException ignored)
					{
					}
			}
			
			final int[][] indices = new int[lines.size()][];
			final List<Star> catalog = AppUtilsKt.loadStars();
			// Maps each hip number to its catalog position; a duplicate hip keeps the later
			// position.
			final HashMap<Integer, Integer> starIndex = new HashMap<>();
			final int catalogSize = catalog.size();
			for (int ii = 0; ii < catalogSize; ii++)
				starIndex.put(catalog.get(ii).hip, ii);
			
			final int lineCount = lines.size();
			for (int ii = 0; ii < lineCount; ii++)
			{
				final List<Integer> hips = lines.get(ii).hips;
				indices[ii] = new int[hips.size()];
				for (int jj = 0; jj < hips.size(); jj++)
				{
					final Integer index = starIndex.get(hips.get(jj));
					// A hip missing from the catalog falls back to index 0.
					indices[ii][jj] = index != null ? index : 0;
				}
			}
			ConstellationData.lineIndices = indices;
		}
		
		final int[][] lineIndices = ConstellationData.lineIndices;
		// Consecutive stars of each line are joined. A segment is drawn when either end is at or
		// above the horizon, and the clip trims any part that leaves the disc.
		for (int ii = 0; ii < lineIndices.length; ii++)
		{
			boolean previousAbove = false;
			double previousX = 0;
			double previousY = 0;
			for (int jj = 0; jj < lineIndices[ii].length; jj++)
			{
				final Vector3 position = starPositions.get(lineIndices[ii][jj]);
				// projectBody writes x into point.latitude and y into point.longitude; every
				// drawing call below reads them that way.
				projection.projectBody(point, position, radius);
				final boolean above = position.latitude() >= 0;
				
				if (jj != 0 && (above || previousAbove))
					canvas.drawLine((float) previousX, (float) previousY, (float) point.latitude, (float) point.longitude, skyPaint);
				
				previousX = point.latitude;
				previousY = point.longitude;
				previousAbove = above;
			}
		}
		
		final Theme starTheme = Theme.current();
		final float density = starTheme.displayDensity;
		final List<Star> catalog = AppUtilsKt.loadStars();
		final int catalogSize = catalog.size();
		for (int ii = 0; ii < catalogSize; ii++)
		{
			// Reset for each star, because single-letter names lower it below.
			float labelScale = 0.67f;
			final Vector3 position = starPositions.get(ii);
			// Stars need a strictly positive altitude here, while constellation lines above also
			// accept zero.
			if (position.latitude() > 0)
			{
				final Star star = catalog.get(ii);
				final float magnitude = star.magnitude;
				// Base radius is linear in magnitude: magnitude -1.44 gives brightest and
				// magnitude 5 gives 0.5, both scaled by density/2. At density 2 that is 4.2 px for
				// magnitude -1.44 and 0.5 px for magnitude 5, before interpolate with zoom.
				final float brightest = 0.7f * density + 2.8f;
				final float slope = (brightest - 0.5f) / -6.44f;
				final float size = ChartRenderer.interpolate((slope * magnitude + (brightest - -1.44f * slope)) * density / 2, zoom, 0.15f);
				
				// Stars whose radius times zoom is below 0.3 density-pixels are skipped
				// completely.
				if (size * zoom >= 0.3f * density)
				{
					projection.projectBody(point, position, radius);
					skyPaint.setColor(starTheme.starColor);
					// Alpha falls by 24 per magnitude: 230 at magnitude 0 and 110 at magnitude 5.
					// Magnitude -1.44 would give 264, which is capped at 255.
					skyPaint.setAlpha(Math.min((int) (230 - magnitude * 24), 255));
					canvas.drawCircle((float) point.latitude, (float) point.longitude, size, skyPaint);
					
					if (zoom > 2.3f && !star.name.isEmpty())
					{
						skyPaint.setColor(starTheme.labelColor);
						// The label fade is zoom/3 - 1.3, clamped to 0..1. It is 0 up to zoom 3.9
						// and reaches full opacity at zoom 6.9, so labels allowed from zoom 2.3
						// are still transparent until 3.9.
						skyPaint.setAlpha((int) (Math.max(0.0, Math.min(zoom / 3f - 1.3f, 1.0)) * 255.0));
						if (star.name.length() == 1) labelScale = 0.5f;
						skyPaint.setTextSize(ChartRenderer.interpolate(starTheme.microTextSize * labelScale, zoom, 0.15f));
						// The label sits just right of the disc. Subtracting half the ascent,
						// which is negative, moves the baseline down so the text centres
						// vertically on the star.
						canvas.drawText(star.name, (float) point.latitude + size + 1, (float) point.longitude - skyPaint.ascent() / 2 - 1, skyPaint);
					}
				}
			}
		}
		
		// Constellation names fade in as zoom/3 - 0.3. That gives about 34 of 255 just past zoom
		// 1.3 and full opacity from zoom 3.9 on.
		if (zoom > 1.3f)
		{
			skyPaint.setTextSize(ChartRenderer.interpolate(Theme.current().microTextSize, zoom, 0.15f));
			skyPaint.setColor(Theme.current().constellationNameColor);
			skyPaint.setAlpha((int) (Math.min(zoom / 3f - 0.3f, 1.0) * 255.0));
			
			// Decoded and cached once, with the same empty-list fallback as the line data.
			if (ConstellationData.constellations == null)
			{
				List<Constellation> constellations;
				InputStream stream = null;
				try
				{
					stream = context.getResources().openRawResource(R.raw.constellations);
					constellations = Constellations.ADAPTER.decode(stream).constellations;
				}
				catch (final IOException exc)
				{
					AppLog.errorWithCause("Could not read constellations message", exc);
					constellations = Collections.emptyList();
				}
				finally
				{
					if (stream != null)
						try
						{
							stream.close();
						}
						catch (final IOException ignored)
						{
						}
				}
				ConstellationData.constellations = constellations;
			}
			
			final List<Constellation> constellations = ConstellationData.constellations;
			final int constellationCount = constellations.size();
			for (int ii = 0; ii < constellationCount; ii++)
			{
				final Constellation constellation = constellations.get(ii);
				// Names are placed at each constellation's right ascension and declination, with
				// no horizon test.
				final Vector3 position = station.toLocal(drawTime, ChartRenderer.toCartesian(constellation.right_ascension, constellation.declination));
				projection.projectBody(point, position, radius);
				projection.drawLabel(constellation.name, (float) point.latitude, (float) point.longitude, canvas);
			}
		}
		
		final Theme cometTheme = Theme.current();
		// The sun is projected first so that each comet can be turned relative to it.
		projection.projectBody(point, station.toLocal(drawTime, Sun.INSTANCE.positionAt(drawTime)), radius);
		final double sunX = point.latitude;
		final double sunY = point.longitude;
		
		final List<Comet> comets = CometStore.instance.comets;
		final int cometCount = comets.size();
		for (int ii = 0; ii < cometCount; ii++)
		{
			final Comet comet = comets.get(ii);
			final Vector3 position = station.toLocal(drawTime, ChartRenderer.toCartesian(comet.right_ascension, comet.declination));
			projection.projectBody(point, position, radius);
			
			final float cometWidth = projection.cometBitmap.getWidth();
			final float cometHeight = projection.cometBitmap.getHeight();
			
			// orient the comet bitmap along the direction to the sun
			final Matrix cometMatrix = projection.transform;
			cometMatrix.reset();
			// The bitmap is anchored at its bottom centre. After the -90 turn and the turn by the
			// angle towards the sun, the bitmap extends away from the sun from the comet's
			// position.
			cometMatrix.postTranslate(-cometWidth / 2, -cometHeight);
			cometMatrix.postRotate(-90);
			cometMatrix.postRotate((float) Math.toDegrees(Math.atan2(sunY - point.longitude, sunX - point.latitude)));
			cometMatrix.postTranslate((float) point.latitude, (float) point.longitude);
			
			skyPaint.setAlpha(255);
			skyPaint.setColor(Color.WHITE);
			skyPaint.setColorFilter(projection.cometTint);
			canvas.drawBitmap(projection.cometBitmap, cometMatrix, skyPaint);
			// The tint is cleared so later drawing with skyPaint is not tinted.
			skyPaint.setColorFilter(null);
			
			skyPaint.setColor(cometTheme.labelColor);
			skyPaint.setAlpha((int) (Math.min(zoom / 3f - 0.3f, 1.0) * 255.0));
			skyPaint.setTextSize(ChartRenderer.interpolate(cometTheme.microTextSize * 0.67f, zoom, 0.15f));
			// The name is offset right by half the comet bitmap's width divided by zoom, plus one
			// pixel.
			canvas.drawText(comet.name, cometWidth / 2 / zoom + (float) point.latitude + 1, (float) point.longitude - skyPaint.ascent() / 2 - 1, skyPaint);
		}
		
		final float planetDensity = Theme.current().displayDensity;
		// Planet indices 1 to 6. Radius is (2 - 0.4 * magnitude) * density before interpolate, so
		// magnitude -2 gives 2.8 density-pixels and magnitude 5 gives 0. A planet equal to
		// selectedBody is drawn selected.
		for (int index = 1; index <= 6; index++)
		{
			final Planet planet = Planet.get(index);
			projection.drawBody(station.toLocal(drawTime, planet.positionAt(drawTime)),
					ChartRenderer.interpolate((2 - planet.magnitudeAt(drawTime) * 0.4f) * planetDensity, zoom, 0.15f),
					zoom, canvas, dimension, point, PlanetRenderer.planetName(context, index), false, planet.equals(body));
		}
		
		final MoonModel moon = MoonModel.INSTANCE;
		final Vector3 moonPosition = station.toLocal(drawTime, MoonModel.moonPosition(drawTime));
		// The moon is drawn only with strictly positive altitude. drawPhase is placed at the
		// coordinates drawBody leaves in point.
		if (moonPosition.latitude() > 0)
		{
			final float size = ChartRenderer.interpolate(Theme.current().displayDensity * 12, zoom, 0.15f);
			final String moonName = context.getResources().getString(R.string.moon);
			final Theme moonTheme = Theme.current();
			final boolean selected = moon.equals(body);
			projection.drawBody(moonPosition, size / 2 - 1, zoom, canvas, dimension, point, moonName, true, selected);
			
			final int color = selected ? moonTheme.highlightColor : moonTheme.moonColor;
			// Shadow side of the phase: the moon or highlight colour blended with black.
			final int shadowColor = AppUtilsKt.blendColors(color, Color.BLACK, 0.8f);
			PlanetRenderer.drawPhase(canvas, drawTime, (float) point.latitude, (float) point.longitude, size, size, color, shadowColor);
		}
		
		final Vector3 sunPosition = station.toLocal(drawTime, Sun.INSTANCE.positionAt(drawTime));
		// The sun is drawn only above the horizon, as a square bitmap of side size centred on its
		// projection. The comet tint marks it as selected.
		if (sunPosition.latitude() > 0)
		{
			final float size = ChartRenderer.interpolate(Theme.current().displayDensity * 18, zoom, 0.15f);
			final String sunName = context.getResources().getString(R.string.sun);
			final boolean selected = Sun.INSTANCE.equals(body);
			final float half = size / 2;
			projection.drawBody(sunPosition, half - 1, zoom, canvas, dimension, point, sunName, true, selected);
			
			skyPaint.setColor(Color.WHITE);
			skyPaint.setColorFilter(selected ? projection.cometTint : projection.sunTint);
			final float left = (float) point.latitude - half;
			final float top = (float) point.longitude - half;
			final RectF rect = new RectF(left, top, left + size, size + top);
			canvas.drawBitmap(projection.sunBitmap, null, rect, skyPaint);
			skyPaint.setColorFilter(null);
		}
		
		// Labels collected during this paint are spread apart, then drawn clipped to the chart.
		TextLabel.resolveOverlaps(projection.labels);
		TextLabel.drawClipped(projection.labels, canvas, skyPaint, dimension);
		
		// track of the selected pass, highlighted where the satellite is visible
		if (pass != null)
		{
			final Theme trackTheme = Theme.current();
			skyPaint.setStrokeWidth(ChartRenderer.interpolate(trackTheme.displayDensity * 2, zoom, 0));
			
			final PassEvent riseEvent = pass.riseEvent;
			final PassEvent setEvent = pass.setEvent;
			
			// A track needs both rise and set times.
			if (riseEvent != null && setEvent != null)
			{
				final long riseTime = riseEvent.time;
				final long setTime = setEvent.time;
				
				// For a ham-radio satellite in radio mode the whole track counts as visible.
				// Otherwise the visible rise and set bound it, and a missing visible rise or set
				// leaves no segment highlighted.
				long visibleStart = Long.MIN_VALUE;
				long visibleEnd = Long.MAX_VALUE;
				if (!passSatellite.hamRadio || !NavLinks.isRadioMode())
				{
					@Nullable final PassEvent visibleRise = pass.getVisibleRiseEvent();
					@Nullable final PassEvent visibleSet = pass.getVisibleSetEvent();
					visibleStart = visibleRise != null ? visibleRise.time : Long.MAX_VALUE;
					visibleEnd = visibleSet != null ? visibleSet.time : Long.MIN_VALUE;
				}
				
				final GroundStation passStation = pass.observer;
				final Orbit orbit = pass.satellite.orbit;
				final long midTime = (riseTime + setTime) / 2;
				// 128 inertial samples centred on the pass midpoint, with span in seconds. For
				// example, rise 0 and set 600000 ms give midpoint 300000 and span 600 s.
				final OrbitTrack orbitTrack = new OrbitTrack(orbit, midTime, (setTime - riseTime) / 1000f, 128, OrbitTrack.Frame.INERTIAL);
				final Vector3[] positions = orbitTrack.getPoints();
				
				final List<ChartRenderer.TimedItem> points = new ArrayList<>(pass.events.size() + 128);
				for (int ii = 0; ii < positions.length; ii++)
				{
					// Milliseconds between samples. A 600 s span over 128 points gives 4687.5, and
					// the cast truncates it to 4687 before multiplying.
					final double step = orbitTrack.span * 1000.0 / orbitTrack.pointCount;
					points.add(new ChartRenderer.TimedItem((long) step * ii + orbitTrack.startTime, positions[ii]));
				}
				
				// Exact positions at each pass event are added so the line passes through them.
				// The list is then sorted by TimedItem's natural order.
				for (int ii = 0; ii < pass.events.size(); ii++)
				{
					final long eventTime = pass.events.get(ii).time;
					points.add(new ChartRenderer.TimedItem(eventTime, orbit.positionAt(eventTime)));
				}
				
				Collections.sort(points);
				
				double previousX = 0;
				double previousY = 0;
				for (int ii = 0; ii < points.size(); ii++)
				{
					final ChartRenderer.TimedItem trackPoint = points.get(ii);
					final long pointTime = trackPoint.time;
					projection.projectBody(point, passStation.toLocal(pointTime, trackPoint.position), radius);
					
					if (ii != 0)
					{
						// Each segment is coloured by its end time, highlighted inside
						// (visibleStart, visibleEnd].
						final boolean visible = pointTime > visibleStart && pointTime <= visibleEnd;
						skyPaint.setColor(visible ? trackTheme.highlightColor : trackTheme.trackColor);
						canvas.drawLine((float) previousX, (float) previousY, (float) point.latitude, (float) point.longitude, skyPaint);
					}
					
					previousX = point.latitude;
					previousY = point.longitude;
				}
			}
		}
		
		// arrow head at the peak of the selected pass, pointing along the track
		if (pass != null)
		{
			final PassPoint peakEvent;
			// In radio mode a ham-radio satellite's arrow marks maximum elevation; otherwise it
			// marks the pass's best event.
			if (passSatellite.hamRadio && NavLinks.isRadioMode())
				peakEvent = pass.getMaxElevationEvent();
			else
				peakEvent = pass.getBestEvent();
			
			if (peakEvent != null)
			{
				final Theme arrowTheme = Theme.current();
				// && binds tighter than ||, so this is (ham radio in radio mode) or ((visible flag
				// or magnitude within limit) and peak visible).
				final boolean highlighted = passSatellite.hamRadio && NavLinks.isRadioMode() || (passSatellite.visible || passSatellite.magnitude <= Settings.MAG_LIMIT.getFloat()) && peakEvent.visible;
				skyPaint.setColor(highlighted ? arrowTheme.highlightColor : arrowTheme.trackColor);
				skyPaint.setStrokeWidth(ChartRenderer.interpolate(Theme.current().displayDensity * 2, zoom, 0));
				final float arrowSize = ChartRenderer.interpolate(arrowTheme.mediumTextSize, zoom, 0);
				
				final long peakTime = peakEvent.time;
				// Positions 15 s before and after the peak give the direction of travel at the
				// peak.
				projection.plotBody(point, pass, peakTime - 15000, radius);
				final double beforeX = point.latitude;
				final double beforeY = point.longitude;
				projection.plotBody(point, pass, peakEvent.time, radius);
				final double peakX = point.latitude;
				final double peakY = point.longitude;
				projection.plotBody(point, pass, peakTime + 15000, radius);
				final double afterX = point.latitude;
				final double afterY = point.longitude;
				
				// normal is the unit vector perpendicular to the motion and direction is the unit
				// vector along it. For a move from (0,0) to (10,0), normal is (0,1) and direction
				// is (1,0). The wings land at peak + (-1,±1) * halfSize, opening backwards from
				// the tip.
				final double deltaY = beforeY - afterY;
				final double deltaX = afterX - beforeX;
				final double normalScale = 1.0 / Math.hypot(deltaY, deltaX);
				final double normalX = deltaY * normalScale;
				final double normalY = normalScale * deltaX;
				final double forwardY = afterY - beforeY;
				final double directionScale = 1.0 / Math.hypot(deltaX, forwardY);
				final double directionX = deltaX * directionScale;
				final double directionY = forwardY * directionScale;
				final double halfSize = arrowSize / 2f;
				
				// Coordinate is used here as a 2D vector, with latitude as x.
				final Coordinate wing = new Coordinate((normalX * -1.0 - directionX) * halfSize, (normalY * -1.0 - directionY) * halfSize);
				final double wingX = wing.latitude + peakX;
				final double wingY = wing.longitude + peakY;
				
				final float tipX = (float) peakX;
				final float tipY = (float) peakY;
				canvas.drawLine(tipX, tipY, (float) ((normalX - directionX) * halfSize + peakX), (float) ((normalY - directionY) * halfSize + peakY), skyPaint);
				canvas.drawLine(tipX, tipY, (float) wingX, (float) wingY, skyPaint);
			}
		}
		
		if (flare != null)
		{
			// Flare marker placed from the flare's azimuth and elevation on the full chart radius,
			// tinted with the day colour.
			final Bitmap flareBitmap = loadBitmap(context, R.drawable.sky_iss);
			final float halfWidth = flareBitmap.getWidth() / 2f;
			final float halfHeight = flareBitmap.getHeight() / 2f;
			projection.projectPoint(point, flare.azimuth, flare.elevation, dimension / 2f);
			skyPaint.setColor(Color.WHITE);
			skyPaint.setColorFilter(new PorterDuffColorFilter(Theme.current().dayChartColor, PorterDuff.Mode.MULTIPLY));
			canvas.drawBitmap(flareBitmap, (float) point.latitude - halfWidth, (float) point.longitude - halfHeight, skyPaint);
			skyPaint.setColorFilter(null);
		}
		
		// Ends the disc clip; the ring and everything after it is drawn unclipped.
		canvas.restore();
		
		// horizon ring
		final Theme ringTheme = Theme.current();
		final float diameter = dimension;
		// Ring width scales with the chart. RING_WIDTH 4 on a 900 px diameter gives 20 px; the
		// stroke is centred at radius 440, so its outer edge touches 450.
		final float ringWidth = Settings.RING_WIDTH.getFloat() * diameter / 180f;
		skyPaint.setStrokeWidth(ringWidth);
		skyPaint.setColor(ringTheme.horizonColor);
		skyPaint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(0, 0, (diameter - ringWidth) / 2, skyPaint);
		
		final float tickWidth = ChartRenderer.interpolate(ringTheme.displayDensity, zoom, 0);
		skyPaint.setStyle(Paint.Style.FILL);
		skyPaint.setStrokeWidth(tickWidth * 1.5f);
		skyPaint.setTextSize(Theme.current().smallTextSize);
		skyPaint.setColor(ringTheme.gridColor);
		
		final float textRadius;
		final float tickStart;
		final float tickEnd;
		// BIG_CHART puts ticks and degree labels inside the rim; otherwise they sit outside it.
		if (Settings.BIG_CHART.getBoolean())
		{
			tickStart = radius - 1;
			final float tickLength = ringTheme.displayDensity * 4;
			tickEnd = tickStart - tickLength;
			textRadius = tickStart - ringTheme.smallTextSize - tickLength;
		}
		else
		{
			tickStart = radius + 1;
			tickEnd = ringTheme.displayDensity * 3 + tickStart;
			textRadius = ringTheme.displayDensity * 6 + tickStart;
		}
		
		// Used to turn a text width into degrees of arc. A 20 px label on radius 400
		// (circumference about 2513) spans about 2.9 degrees.
		final float circumference = (float) (2 * Math.PI * textRadius);
		final float negativeRadius = -textRadius;
		final RectF textOval = new RectF(negativeRadius, negativeRadius, textRadius, textRadius);
		final Path textPath = new Path();
		
		// azimuth ticks every 15 degrees, labelled except at the cardinal points
		for (int angle = 0; angle < 360; angle += 15)
		{
			final double radians = Math.toRadians(angle);
			final float sin = (float) Math.sin(radians);
			final float cos = (float) Math.cos(radians);
			skyPaint.setAlpha(255);
			canvas.drawLine(tickStart * sin, tickStart * cos, tickEnd * sin, tickEnd * cos, skyPaint);
			
			// Multiples of 90 get no number because the cardinal letters go there.
			if (angle % 90 != 0)
			{
				int label = angle;
				// Horizontal flip mirrors the number, so 45 reads 315; vertical flip rotates it,
				// so 45 reads 225.
				if (projection.flipMode == ChartRenderer.FlipMode.FLIP_HORIZONTAL) label = 360 - angle;
				if (projection.flipMode == ChartRenderer.FlipMode.FLIP_VERTICAL) label = (angle + 180) % 360;
				
				// The width is measured without the degree sign; the arc gets 5 extra degrees of
				// room.
				final float textAngle = skyPaint.measureText(String.format(Locale.US, "%d", label)) * 360f / circumference;
				skyPaint.setAlpha(128);
				textPath.reset();
				final String text = String.format(Locale.US, "%d\u00b0", label);
				
				// Between 90 and 270 the arc is swept backwards, and the ascent offset drops the
				// text below the path, so the numbers read left to right there too.
				if (angle > 90 && angle < 270)
				{
					textPath.addArc(textOval, textAngle / 2 + (270 - angle), -(textAngle + 5));
					canvas.drawTextOnPath(text, textPath, 0, -skyPaint.ascent() - ringTheme.displayDensity * 2, skyPaint);
				}
				else
				{
					textPath.addArc(textOval, 270 - angle - textAngle / 2, textAngle + 5);
					canvas.drawTextOnPath(text, textPath, 0, 0, skyPaint);
				}
			}
		}
		
		skyPaint.setAlpha(255);
		skyPaint.setTextSize(ringTheme.mediumTextSize);
		
		final float letterRadius;
		if (Settings.BIG_CHART.getBoolean())
			letterRadius = tickStart - ringTheme.mediumTextSize / 2 - ringTheme.displayDensity * 5;
		else
			letterRadius = ringTheme.displayDensity * 3 + (ringTheme.mediumTextSize / 2 + tickStart);
		
		final Resources resources = context.getResources();
		// Ordinal 0 puts E on the left and W on the right. Ordinal 1 swaps E and W. Ordinal 2 puts
		// N at the bottom with E on the right. Other ordinals draw no letters.
		switch (projection.flipMode.ordinal())
		{
			case 0:
				projection.drawLabel(resources.getString(R.string.skychart_north_abbr), 0, -letterRadius, canvas);
				projection.drawLabel(resources.getString(R.string.skychart_south_abbr), 0, letterRadius, canvas);
				projection.drawLabel(resources.getString(R.string.skychart_east_abbr), -letterRadius, 0, canvas);
				projection.drawLabel(resources.getString(R.string.skychart_west_abbr), letterRadius, 0, canvas);
				break;
			case 1:
				projection.drawLabel(resources.getString(R.string.skychart_north_abbr), 0, -letterRadius, canvas);
				projection.drawLabel(resources.getString(R.string.skychart_south_abbr), 0, letterRadius, canvas);
				projection.drawLabel(resources.getString(R.string.skychart_west_abbr), -letterRadius, 0, canvas);
				projection.drawLabel(resources.getString(R.string.skychart_east_abbr), letterRadius, 0, canvas);
				break;
			case 2:
				projection.drawLabel(resources.getString(R.string.skychart_north_abbr), 0, letterRadius, canvas);
				projection.drawLabel(resources.getString(R.string.skychart_south_abbr), 0, -letterRadius, canvas);
				projection.drawLabel(resources.getString(R.string.skychart_east_abbr), letterRadius, 0, canvas);
				projection.drawLabel(resources.getString(R.string.skychart_west_abbr), -letterRadius, 0, canvas);
				break;
		}
		
		// altitude circles every 22.5 degrees
		skyPaint.setStyle(Paint.Style.STROKE);
		// Circles at 0, 22.5, 45 and 67.5 degrees. The radius shrinks linearly with altitude, so
		// 45 degrees lies at half the chart radius. The horizon circle is opaque and the others
		// faint.
		for (double altitude = 0; altitude < 90; altitude += 22.5)
		{
			skyPaint.setAlpha(altitude == 0 ? 255 : 48);
			canvas.drawCircle(0, 0, (int) ((1 - altitude / 90) * dimension / 2.0), skyPaint);
		}
		
		skyPaint.setAlpha(255);
		skyPaint.setStyle(Paint.Style.FILL);
		// Ends the save that holds the matrix and the centring translate, leaving the caller's
		// canvas as it was.
		canvas.restore();
	}
	
	/**
	 * Projects a position for the current time, not drawTime, onto a chart sized from the view's
	 * present size.
	 */
	public final void projectPoint(final MutableCoordinate point, final GroundStation station, final Vector3 relativePosition)
	{
		final Vector3 local = station.toLocal(time, relativePosition);
		final int dimension = ChartRenderer.computeRadius(getWidth(), getHeight());
		projection.projectBody(point, local, dimension / 2);
	}
	
	public final long getDisplayedTime()
	{
		return displayedTime(selectedFlare, selectedPass);
	}
	
	/**
	 * The time a flare or pass is shown at, as getDisplayedTime gives it for the selected ones.
	 */
	public static long displayedTime(@Nullable final FlareEvent selectedFlare, @Nullable final SatellitePass selectedPass)
	{
		// Returns 0 with nothing selected. A flare takes precedence. A pass uses its
		// getCeRiseEvent time when present, and otherwise its maximum elevation time.
		long result = 0;
		
		if (selectedFlare != null)
		{
			result = selectedFlare.time;
		}
		else if (selectedPass != null)
		{
			@Nullable final PassEvent aboveHorizonEvent = selectedPass.getCeRiseEvent();
			result = aboveHorizonEvent != null ? aboveHorizonEvent.time : selectedPass.maxElevationEvent.time;
		}
		
		return result;
	}
	
	/**
	 * The cache is repainted only when time is more than 2 minutes (120000 ms) from drawTime, or
	 * when the selected pass's active state changes. A 90 s step therefore keeps the cached sky
	 * and redraws only the overlays.
	 */
	public void setTime(final long time)
	{
		this.time = time;
		
		if (Math.abs(time - drawTime) > TimeUnit.MINUTES.toMillis(2) || selectedVisible != isPassActive(selectedPass, time))
			rebuildBitmap();
		
		updatePasses(false);
		
		invalidate();
	}
	
	/**
	 * Does nothing while the view has no size. The bitmap is reallocated only on a size change:
	 * ARGB_8888 first, then RGB_565. If both fail it stays null, and onDraw paints the sky
	 * directly.
	 */
	public final void rebuildBitmap()
	{
		if (getWidth() == 0 || getHeight() == 0) return;
		
		if (cacheBitmap == null || cacheBitmap.getWidth() != getWidth() || cacheBitmap.getHeight() != getHeight())
		{
			if (cacheBitmap != null)
			{
				cacheBitmap.recycle();
				cacheBitmap = null;
			}
			
			try
			{
				cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			}
			catch (final OutOfMemoryError exc)
			{
				AppLog.debugFormat("Can't allocate 32 bit sky chart bitmap", exc);
			}
			
			if (cacheBitmap == null)
				try
				{
					cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
				}
				catch (final OutOfMemoryError exc)
				{
					AppLog.debugFormat("Can't allocate 16 bit sky chart bitmap", exc);
					this.invalidate();
					return;
				}
			
		}
		
		final boolean surfaceIs16Bits = cacheBitmap.getConfig() == Bitmap.Config.RGB_565;
		// RGB_565 has no alpha channel, so it is cleared to the background colour instead of
		// transparent.
		cacheBitmap.eraseColor(surfaceIs16Bits ? Theme.current().passiveBackgroundColor : Color.TRANSPARENT);
		final Canvas bitmapCanvas = new Canvas(cacheBitmap);
		drawSky(bitmapCanvas);
		invalidate();
	}
	
	/**
	 * Chart mode setting 1 always flips horizontally. Mode 2 flips vertically while
	 * altitudeTracking is set and horizontally otherwise. Any other value means no flip. For
	 * example, a roll of -20 degrees keeps whichever tracking state it follows. The cache is
	 * repainted only when the mode actually changes.
	 */
	public final void updateFlip()
	{
		ChartRenderer.FlipMode flipMode = ChartRenderer.FlipMode.FLIP_HORIZONTAL;
		
		// hysteresis between -10 and -30 degrees
		final double roll = orientation != null ? orientation.roll : 0;
		if (roll > Math.toRadians(-10)) altitudeTracking = true;
		if (roll < Math.toRadians(-30)) altitudeTracking = false;
		
		switch (Settings.SKYCHART_MODE.getInt())
		{
			case 1:
				flipMode = ChartRenderer.FlipMode.FLIP_HORIZONTAL;
				break;
			case 2:
				flipMode = altitudeTracking ? ChartRenderer.FlipMode.FLIP_VERTICAL : ChartRenderer.FlipMode.FLIP_HORIZONTAL;
				break;
			default:
				flipMode = ChartRenderer.FlipMode.NO_FLIP;
				break;
		}
		
		if (flipMode != projection.flipMode)
		{
			projection.flipMode = flipMode;
			rebuildBitmap();
		}
	}
	
	/**
	 * The new key is compared by identity with the old one. The listener is replaced only on a new
	 * key or when forced, and it watches both the key and the chart mode setting: a mode change
	 * re-evaluates flipping, and anything else just redraws.
	 */
	public final void updatePasses(final boolean forceUpdate)
	{
		final PassesKey oldPassesKey = passesKey;
		final Satellite.Category categories = NavLinks.isRadioMode() ? Satellite.Category.RADIOSAT : Satellite.Category.VISIBLE;
		passesKey = PassesKey.reuseOrCreate(passesKey, time, 2, 2, categories.bitmask, NavLinks.isRadioMode());
		final boolean newPasses = passesKey != oldPassesKey;
		
		if (newPasses || forceUpdate)
		{
			if (passesListener != null) ObserverRegistry.unregister(passesListener);
			
			passesListener = new ObserverRegistry.BaseListener(passesKey, Settings.SKYCHART_MODE)
			{
				@Override
				public void onChanged(final ObserverRegistry.Source source)
				{
					if (source == Settings.SKYCHART_MODE) ChartView.refresh(ChartView.this);
					else ChartView.this.invalidate();
				}
			};
			
			ObserverRegistry.register(passesListener);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// The registry would otherwise keep a removed chart.
		if (passesListener != null) ObserverRegistry.unregister(passesListener);
	}
	
	/**
	 * Repaints the cache when dirty or resized, then copies it, or draws the sky directly if there
	 * is no cache. The clock text is drawn in view coordinates. The pan-zoom matrix is applied
	 * afterwards for satellites and the orientation marker.
	 */
	@Override
	public void onDraw(final Canvas canvas)
	{
		final int width = getWidth();
		final int height = getHeight();
		
		if (dirty || cacheBitmap == null || cacheBitmap.getWidth() != width || cacheBitmap.getHeight() != height)
		{
			rebuildBitmap();
			dirty = false;
		}
		
		final int dimension = ChartRenderer.computeRadius(width, height);
		
		if (cacheBitmap != null)
		{
			paint.setColor(Color.WHITE);
			canvas.drawBitmap(cacheBitmap, 0, 0, paint);
		}
		else
			drawSky(canvas);
		
		final boolean todayDate;
		
		final Calendar calendar = Calendar.getInstance();
		// todayDate compares the day of year of the primary clock with that of the chart time.
		synchronized (calendar)
		{
			calendar.setTimeInMillis(TimeTicker.primaryClock.timestamp());
			final int dayOfYearNow = calendar.get(Calendar.DAY_OF_YEAR);
			calendar.setTimeInMillis(time);
			final int dayOfYearWas = calendar.get(Calendar.DAY_OF_YEAR);
			todayDate = dayOfYearNow == dayOfYearWas;
		}
		
		final Theme theme = Theme.current();
		paint.setColor(theme.secondaryTextColor);
		paint.setTextSize(theme.smallTextSize);
		paint.setStrokeWidth(0);
		// The first line's baseline sits one text height down. The date is shown only when it is
		// not today, with the time on the line below.
		float textYPos = theme.smallTextSize;
		
		if (!todayDate)
		{
			final String textToDraw = theme.dateFormat.format(time);
			final float textWidthF = paint.measureText(textToDraw);
			// Text is right-aligned with a 4 density-pixel margin.
			canvas.drawText(textToDraw, getWidth() - textWidthF - (4 * theme.displayDensity), textYPos, paint);
			textYPos += theme.smallTextSize;
		}
	
		{
			final String textToDraw = theme.timeFormat.format(time);
			final float textWidthF = paint.measureText(textToDraw);
			canvas.drawText(textToDraw, getWidth() - textWidthF - (4 * theme.displayDensity), textYPos, paint);
		}
	
		// From here on, drawing uses the same centred chart coordinates as drawSky.
		canvas.concat(matrix);
		canvas.translate(width / 2, height / 2); //translate by half the size
		final boolean timeChanged = (time != getDisplayedTime());
	
		// Satellite icons are drawn only when the chart time differs from the selection's
		// displayed time, or while the secondary clock is pending.
		if (timeChanged || TimeTicker.secondaryClock.pending)
		{
			canvas.save();
		
			labels.clear();
			path.reset();
			path.addCircle(0, 0, dimension / 2, Path.Direction.CCW);
			canvas.clipPath(path);
		
			// While the selected pass is active, labels of other satellites are suppressed.
			final boolean selectedActive = isPassActive(selectedPass, time);
		
			@NonNull @Size(min = 1) final SatellitePass[] passes = passesKey.getItems();
		
			for (int ii = 0; ii < passes.length; ii++)
			{
				final SatellitePass visiblePass = passes[ii];
			
				if (isPassActive(visiblePass, time))
				{
					final Satellite satellite = SatelliteCache.satellite(visiblePass.satellite.satelliteId);
					// In radio mode a ham-radio satellite counts as seen. Otherwise it must be
					// inside its visible rise and set, both inclusive.
					boolean above = (satellite.hamRadio && NavLinks.isRadioMode());
					if (!above)
					{
						@Nullable final PassEvent riseEvent = visiblePass.getVisibleRiseEvent();
						@Nullable final PassEvent setEvent = visiblePass.getVisibleSetEvent();
				
						final long riseTime = riseEvent != null ? riseEvent.time : Long.MAX_VALUE;
						final long setTime = setEvent != null ? setEvent.time : Long.MIN_VALUE;
						above = (time >= riseTime && time <= setTime);
					}
				
					final ColorFilter colorFilter = above ? visibleFilter : hiddenFilter;
					paint.setColorFilter(colorFilter);
				
					final Theme iconTheme = Theme.current();
					final float size = ChartRenderer.interpolate(24 * iconTheme.displayDensity, getZoom(), 0.15f);
				
					// The icon is centred on the satellite's projected position at the current
					// time, with a side of 24 density-pixels before interpolate.
					projectPoint(tmpPoint, visiblePass.observer, visiblePass.satellite.orbit.positionAt(time));
					final float moveX = (float) tmpPoint.latitude - (size / 2);
					final float moveY = (float) tmpPoint.longitude - (size / 2);
				
					final Bitmap bitmap;
					switch (satellite.getIconRes())
					{
						default:
							// Unmatched icons use the Starlink bitmap when the name starts with
							// "Starlink", ignoring case, and the generic satellite bitmap
							// otherwise.
							bitmap = satellite.name.regionMatches(true, 0, "Starlink", 0, 8) ? starlinkBitmap : satelliteBitmap;
							break;
						case R.drawable.ic_rocket:
							bitmap = rocketBitmap;
							break;
						case R.drawable.ic_iss:
							bitmap = issBitmap;
							break;
						case R.drawable.ic_radiosat:
							bitmap = radiosatBitmap;
							break;
					}
				
					final RectF rect = new RectF(moveX, moveY, moveX + size, size + moveY);
					canvas.drawBitmap(bitmap, null, rect, paint);
					paint.setColorFilter(null);
				
					final boolean selected = visiblePass.satellite.equals(selectedPass != null ? selectedPass.satellite : null);
					final boolean starlink = satellite.name.regionMatches(true, 0, "Starlink", 0, 8);
					// A label is added for the selected satellite, or for any non-Starlink
					// satellite when no selected pass is active. The selected one uses the larger
					// small text size.
					if (selected || (!selectedActive && ! starlink))
					{
						final int overlayColor = above ? iconTheme.dayChartColor : iconTheme.nightChartColor;
						final float border = size / 2;
						final int radius = dimension / 2;
						final float textSize = ChartRenderer.interpolate(selected ? iconTheme.smallTextSize : iconTheme.microTextSize, getZoom(), 0.15f);
						labels.add(new TextLabel((float) tmpPoint.latitude, (float) tmpPoint.longitude, border, radius, satellite.name, textSize, overlayColor, paint));
					}
				}
			}
		
			TextLabel.resolveOverlaps(labels);
			TextLabel.drawClipped(labels, canvas, paint, dimension);
			canvas.restore();
		}
	
		if (orientation != null)
		{
			// With altitudeTracking set, a crosshair circle marks the bearing at the roll, with
			// negative roll clamped to the horizon. Its radius and stroke are divided by zoom.
			if (altitudeTracking)
			{
				final double azimuth = orientation.bearing;
				final double altitude = orientation.roll;
			
				final int color = Theme.current().primaryTextColor;
			
				projection.projectPoint(tmpPoint, azimuth, Math.max(altitude, 0), dimension / 2);
			
				final float posX = (float) tmpPoint.latitude;
				final float posY = (float) tmpPoint.longitude;
				final float d = 12 * Theme.current().displayDensity / getZoom();
			
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2 * Theme.current().displayDensity / getZoom());
				paint.setColor(color);
			
				canvas.drawCircle(posX, posY, d, paint);
			
				paint.setAlpha(96);
				canvas.drawLine(posX, posY - d, posX, posY + d, paint);
				canvas.drawLine(posX - d, posY, posX + d, posY, paint);
				paint.setAlpha(255);
			}
			else
			{
				// Otherwise a filled triangle points at the azimuth. Its two base corners sit 0.05
				// either side on the outer radius and its apex on the inner radius. With BIG_CHART
				// it sits just inside the rim; without it, it sits outside the rim and reaches to
				// half the smaller view side.
				final double azimuth = orientation.azimuth;
			
				final Theme scopeTheme = Theme.current();
				final int minWidth = (int) ChartRenderer.interpolate(scopeTheme.displayDensity, getZoom(), 0);
				path.reset();
				final boolean bigChart = Settings.BIG_CHART.getBoolean();
				final float outerRadius = (dimension / 2) + (bigChart ? -minWidth : minWidth);
				final float innerRadius = bigChart ? outerRadius - scopeTheme.smallTextSize : Math.min(getWidth(), getHeight()) / 2;
			
				projection.projectPoint(tmpPoint, azimuth - 0.05, 0, outerRadius);
				path.moveTo((float) tmpPoint.latitude, (float) tmpPoint.longitude);
				projection.projectPoint(tmpPoint, azimuth, 0, innerRadius);
				path.lineTo((float) tmpPoint.latitude, (float) tmpPoint.longitude);
			
				projection.projectPoint(tmpPoint, azimuth + 0.05, 0, outerRadius);
				path.lineTo((float) tmpPoint.latitude, (float) tmpPoint.longitude);
			
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(scopeTheme.dayDarkColor);
				canvas.drawPath(path, paint);
			}
		}
	}
	
	@Override
	@SuppressLint("DrawAllocation")
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// Up to four ancestors are searched for a ScrollView, whose measured height then bounds
		// the chart.
		ViewParent parent = getParent();
		ScrollView scrollView = null;
		
		for (int depth = 0; depth < 4; depth++)
		{
			if (parent instanceof ScrollView)
			{
				scrollView = (ScrollView) parent;
				break;
			}
			
			parent = parent.getParent();
		}
		
		final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int measuredHeight;
		
		if (scrollView != null)
			measuredHeight = scrollView.getMeasuredHeight();
		else
			measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		final int height;
		// A height of 0 or 10000 and more is treated as unusable and replaced by the last good
		// value; otherwise 8 px are taken off. For example, width 1080 and a ScrollView of 1500
		// give height 1492 and a 1080 by 1080 chart.
		if (measuredHeight == 0 || measuredHeight >= 10000)
			height = lastMeasuredHeight;
		else
			height = measuredHeight - 8;
		
		lastMeasuredHeight = height;
		
		//pick the smallest dimension
		final int dimension = Math.min(measuredWidth, height);
		setMeasuredDimension(measuredWidth, dimension);
		
		// While no usable height is known, another layout is posted to measure again.
		if (height == 0 || height > 10000)
		{
			getHandler().post(this::requestLayout);
		}
	}
	
	/**
	 * The superclass handles pan and zoom first. DOWN returns true so the view receives the UP. A
	 * tap is an UP within 24 density-pixels of the down point, measured as dx + dy, and it selects
	 * only when the chart time differs from the displayed time.
	 */
	@SuppressWarnings({"ConstantConditions", "BooleanMethodIsAlwaysInverted"})
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(final MotionEvent event)
	{
		super.onTouchEvent(event);
		
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				touchDownX = event.getX();
				touchDownY = event.getY();
				return true;
			}
			
			case MotionEvent.ACTION_UP:
			{
				final float deltaX = Math.abs(event.getX() - touchDownX);
				final float deltaY = Math.abs(event.getY() - touchDownY);
				final float moveDistance = deltaX + deltaY;
				final float maxMoveDistance = 24 * Theme.current().displayDensity;
				
				final boolean isPress = (moveDistance < maxMoveDistance);
				
				if (isPress && time != getDisplayedTime())
				{
					// The tap is taken relative to the view centre to compare with projected chart
					// coordinates.
					final float shiftX = event.getX() - (getWidth() / 2);
					final float shiftY = event.getY() - (getHeight() / 2);
					double minDistance = Double.MAX_VALUE;
					
					@Nullable SatellitePass newSelectedPass = null;
					
					@NonNull @Size(min = 1) final SatellitePass[] passes = passesKey.getItems();
					
					for (final SatellitePass pass : passes)
					{
						if (isPassActive(pass, time))
						{
							projectPoint(tmpPoint, pass.observer, pass.satellite.orbit.positionAt(time));
							final double distance = Math.hypot(tmpPoint.latitude - shiftX, tmpPoint.longitude - shiftY);
							
							if (distance < minDistance)
							{
								minDistance = distance;
								newSelectedPass = pass;
							}
						}
					}
					
					// The nearest active pass wins if it lies within 48 density-pixels divided by
					// zoom. At density 3 and zoom 2 that is 72 px.
					if (!(minDistance < 48 * Theme.current().displayDensity / getZoom())) newSelectedPass = null;
					
					if (newSelectedPass != null)
					{
						SelectionStore.Selection.publish(new SelectionStore.Selection(newSelectedPass));
						return true;
					}
					
					minDistance = Double.MAX_VALUE;
					@Nullable PositionSource newSelectionBody = null;
					
					// Bodies are projected from the current location and tested against 48
					// density-pixels, with no division by zoom.
					for (final PositionSource celestialBody : bodies)
					{
						final Vector3 relativePosition = celestialBody.positionAt(time);
						projectPoint(tmpPoint, LocationSource.getLocationData(), relativePosition);
						final double distance = Math.hypot(tmpPoint.latitude - shiftX, tmpPoint.longitude - shiftY);
						if (distance < minDistance)
						{
							minDistance = distance;
							newSelectionBody = celestialBody;
						}
					}
					
					if (!(minDistance < 48 * Theme.current().displayDensity)) newSelectionBody = null;
					
					if (newSelectionBody != null)
					{
						SelectionStore.Selection.publish(new SelectionStore.Selection(newSelectionBody));
						return true;
					}
					
					// A tap on empty sky publishes an empty selection, but only when something was
					// selected.
					if (SelectionStore.current().pass != null || SelectionStore.current().body != null)
						SelectionStore.Selection.publish(new SelectionStore.Selection());
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Starts from a fresh key for the current time, forces listener re-registration and repaints
	 * the cache.
	 */
	public void setLocation(final URI locationId)
	{
		passesKey = createPassesKey(time);
		updatePasses(true);
		rebuildBitmap();
	}
	
	/**
	 * Tap targets: the sun, the moon and five planets by index.
	 */
	public final PositionSource[] bodies = {
		Sun.INSTANCE,
		MoonModel.INSTANCE,
		Planet.get(1),
		Planet.get(2),
		Planet.get(4),
		Planet.get(5),
		Planet.get(6)
	};
}
