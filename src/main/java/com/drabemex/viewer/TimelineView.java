/*
 * Draws a horizontal time scale centered on the secondary clock's current time, with tick marks
 * and, at the default zoom, colored bars for satellite passes in up to four rows. timeToX and
 * getMillisPerPixel turn times into pixel positions for every drawing step, and drags or taps move
 * that same clock. refreshPasses keeps passesKey and a listener on it current, and that listener
 * invalidates the view so onDraw runs again. drawPasses rebuilds its cached slot layout only when
 * the key hands back a different pass array. The view registers its listeners on attach and
 * removes them on detach.
 */
package com.drabemex.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.drabemex.base.App;
import com.drabemex.observable_keys.PassesKey;

import app.util.AppUtilsKt;

import app.orbit.PassEvent;
import app.orbit.PassPoint;
import app.orbit.SatellitePass;

import app.astro.ObserverRegistry;
import app.astro.Satellite;
import app.astro.Settings;
import app.astro.Theme;

import app.data.FilterStore;
import app.data.LocationSource;
import app.data.NavLinks;
import app.data.SatelliteCache;
import app.data.TimeTicker;

import app.viewer.TimelineRefreshListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Displays a timeline showing pass times.
 */
public class TimelineView extends View
{
	/**
	 * One laid-out pass bar: its pixel bounds at layout time, its start time for finding x again
	 * each frame, and a row from 0 to 3.
	 */
	public static class PassSlot
	{
		public final SatellitePass pass;
		public final long time;
		public final int left;
		public final int right;
		public final float width;
		public final int row;

		/**
		 * left is floored and right rounded, so the integer bounds used in overlap tests cover the
		 * float span, while width keeps the exact length; e.g. left 10.6 and right 20.4 give
		 * bounds 10 and 20 and width 9.8.
		 */
		public PassSlot(SatellitePass pass, long time, float left, float right, int row)
		{
			this.pass = pass;
			this.time = time;
			this.left = (int)Math.floor(left);
			this.right = Math.round(right);
			this.width = right - left;
			this.row = row;
		}
	}

	public final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
	public final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * Picks the scale in getMillisPerPixel and the tick style in onDraw; it is read again in the
	 * constructor.
	 */
	public FilterStore.Filter zoom = FilterStore.current();
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * The constructor replaces this with a key that matches radio mode.
	 */
	public PassesKey passesKey = PassesKey.create(TimeTicker.secondaryClock.timestamp(), null, Satellite.Category.VISIBLE.bitmask, false);
	public ObserverRegistry.BaseListener passesListener;
	public TimelineRefreshListener refreshListener;
	/**
	 * Cached row layout, valid while lastPasses is the same array instance that passesKey returns.
	 */
	public final List<PassSlot> passSlots = new ArrayList<>();
	public SatellitePass[] lastPasses;

	/**
	 * Gesture state set on ACTION_DOWN: whether the gesture still counts as a tap, and the finger
	 * x and clock time it started from.
	 */
	public boolean isTap;
	public float touchStartX;
	public long touchStartTime;

	public TimelineView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		zoom = FilterStore.current();
		boolean isRadio = NavLinks.isRadioMode();
		// Radio mode requests radio satellites with the radio flag set; otherwise it requests
		// visible satellites.
		passesKey = PassesKey.create(
				TimeTicker.secondaryClock.timestamp(),
				null,
				(isRadio ? Satellite.Category.RADIOSAT : Satellite.Category.VISIBLE).bitmask,
				isRadio);
		// Passing true makes sure a listener exists on the key that was just created.
		refreshPasses(true);
		ObserverRegistry.register(refreshListener = new TimelineRefreshListener(
				this,
				TimeTicker.secondaryClock,
				NavLinks.INSTANCE,
				LocationSource.instance,
				SatelliteCache.INSTANCE,
				FilterStore.INSTANCE,
				Settings.MAG_LIMIT,
				Settings.MIN_ELEVATION,
				Settings.LIVECHART_RADIO_MODE
		));
	}

	/**
	 * The view follows its sources only while it is in a window, so a closed details screen stops
	 * searching passes.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		ObserverRegistry.register(refreshListener);
		ObserverRegistry.register(passesListener);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		ObserverRegistry.unregister(refreshListener);
		ObserverRegistry.unregister(passesListener);
	}

	/**
	 * Draws one tick from y 2 down to 6 dp. Ticks with drawText set are thick and in the primary
	 * color, others thin and in the secondary color, and any text is centered on x below the tick.
	 */
	public final void drawTick(Canvas canvas, float x, String text, boolean drawText)
	{
		Theme skyTheme = Theme.current();
		float tickLength = 6 * skyTheme.displayDensity;
		float tickTextSize = skyTheme.smallTextSize;

		paint.setColor(drawText ? skyTheme.primaryTextColor : skyTheme.secondaryTextColor);
		paint.setStrokeWidth(drawText ? 3 : 1);
		canvas.drawLine(x, 2, x, tickLength, paint);
		if(text != null)
		{
			float textWidth = paint.measureText(text);
			canvas.drawText(text, x - textWidth / 2, tickTextSize + tickLength + 2, paint);
		}
	}

	public final void drawPasses(Canvas canvas, float top)
	{
		Theme skyTheme = Theme.current();
		float passHeight = skyTheme.microTextSize + 2;
		paint.setStrokeWidth(passHeight);
		paint.setTextSize(skyTheme.microTextSize);
		paint.setShadowLayer(1, 0, 0, Color.BLACK);
		final float slotHeight = passHeight;
		// A stroked line is centered on its y, so a half-slot shift puts row 0's bar just below
		// top.
		top += slotHeight / 2;
		TextPaint textPaint = new TextPaint(paint);
		boolean isRadio = NavLinks.isRadioMode();
		SatellitePass[] passes = passesKey.getItems();
		// Compares references, so layout runs again only when passesKey returns a new array, not
		// on every frame.
		if(passes != lastPasses)
		{
			boolean radioMode = NavLinks.isRadioMode();
			passSlots.clear();
			SatellitePass[] sorted = passesKey.getItems();
			// Outside radio mode a copy is sorted by ascending minMagnitude, so brighter passes
			// claim the lower rows first and the key's own array keeps its order.
			if(!radioMode)
				sorted = Arrays.copyOf(sorted, sorted.length);
			if(!radioMode)
			{
				try
				{
					Arrays.sort(sorted, (a, b) -> Float.compare(a.minMagnitude, b.minMagnitude));
				}
				catch(Exception ignored) {}
			}
			for(SatellitePass pass : sorted)
			{
				PassEvent startEvent = radioMode ? pass.getCeRiseEvent() : pass.getVisibleStartEvent();
				PassEvent endEvent = radioMode ? pass.getCeSetEvent() : pass.getVisibleEvent();
				// A pass without both events for the current mode gets no bar.
				if(startEvent == null || endEvent == null)
					continue;
				float x1 = timeToX(startEvent.time);
				float x2 = timeToX(endEvent.time);
				// take the first of four rows where the pass overlaps no other pass
				int row = -1;
				// For example, with a row-0 slot from 100 to 150, a pass from 140 to 200 overlaps
				// it and goes to row 1. A pass that overlaps in all four rows is dropped.
				for(int candidateRow = 0; candidateRow < 4; candidateRow++)
				{
					boolean overlap = false;
					for(PassSlot prev : passSlots)
						overlap |= x2 >= prev.left && x1 <= prev.right && prev.row == candidateRow;
					if(!overlap)
					{
						row = candidateRow;
						break;
					}
				}
				if(row != -1)
					passSlots.add(new PassSlot(pass, startEvent.time, x1, x2, row));
			}
			lastPasses = passes;
		}
		// x1 is recomputed from the stored time each frame, so bars follow the clock while width
		// stays fixed. timeToX shifts every time by the same amount, so the rows stay free of
		// overlaps while the scale is unchanged.
		for(int i = 0; i < passSlots.size(); i++)
		{
			PassSlot passSlot = passSlots.get(i);
			float x1 = timeToX(passSlot.time);
			float y = top + passSlot.row * slotHeight;
			Satellite satellite = SatelliteCache.satellite(passSlot.pass.satellite.satelliteId);
			PassPoint magnitudeModel = satellite.visible ? passSlot.pass.getBestEvent() : passSlot.pass.getMaxElevationEvent();
			// Only visible satellites with a real magnitude use it; anything else falls back to 6,
			// and radio mode caps it at 3, so a radio pass of magnitude 4.5 is colored as 3.
			float magnitude = satellite.visible && magnitudeModel != null && magnitudeModel.magnitude != Float.MAX_VALUE ? magnitudeModel.magnitude : Float.NaN;
			if(Float.isNaN(magnitude))
				magnitude = 6;
			if(isRadio)
				magnitude = Math.min(magnitude, 3f);
			paint.setColor(AppUtilsKt.getMagnitudeColor(magnitude));
			canvas.drawLine(x1, y, x1 + passSlot.width, y, paint);
			paint.setColor(skyTheme.primaryTextColor);
			// The name is cut with an ellipsis to the bar's pixel width, measured with textPaint,
			// which was copied from paint after the micro text size was set.
			String label = TextUtils.ellipsize(passSlot.pass.satellite.shortName, textPaint, passSlot.width, TextUtils.TruncateAt.END).toString();
			canvas.drawText(label, x1, y + slotHeight / 2 - 2, paint);
		}
		// Clears the shadow so the center line and border drawn afterwards have none.
		paint.setShadowLayer(0, 0, 0, Color.BLACK);
	}

	/**
	 * Snaps to the start of the hour, steps back an hour at a time until that point is at or left
	 * of x 0, then walks in 5-minute steps to one date-label width past the right edge, so labels
	 * near that edge still draw. Full hours get a thick tick with the time and half hours a thin
	 * tick with the date. At density 1 and the default scale, steps are 30 px apart.
	 */
	public final void drawHourTicks(Canvas canvas)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(TimeTicker.secondaryClock.timestamp());
		calendar.set(
			calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH),
			calendar.get(Calendar.DAY_OF_MONTH),
			calendar.get(Calendar.HOUR_OF_DAY),
			0,
			0);
		while(timeToX(calendar.getTimeInMillis()) > 0)
			calendar.add(Calendar.HOUR, -1);
		int margin = (int)paint.measureText(dateFormat.format(calendar.getTimeInMillis()));
		while(timeToX(calendar.getTimeInMillis()) < getWidth() + margin)
		{
			float x = timeToX(calendar.getTimeInMillis());
			boolean drawText = calendar.get(Calendar.MINUTE) == 0;
			boolean showDate = calendar.get(Calendar.MINUTE) == 30;
			DateFormat format = showDate ? dateFormat : timeFormat;
			String text = drawText || showDate ? format.format(calendar.getTimeInMillis()) : null;
			drawTick(canvas, x, text, drawText);
			calendar.add(Calendar.MINUTE, 5);
		}
	}

	/**
	 * The result is divided by display density, so the scale is per dp; at density 2 the default
	 * 10000 becomes 5000 ms per pixel. The zoom scales apply only once App is initialized.
	 */
	public final float getMillisPerPixel()
	{
		if(App.initialized)
			switch(zoom)
			{
				case OUTER_PLANETS:
					return 1.5e8f / Theme.current().displayDensity;
				case INNER_PLANETS:
					return 1.5e7f / Theme.current().displayDensity;
			}
		return 10000f / Theme.current().displayDensity;
	}

	/**
	 * Maps time linearly with the clock's current time at the center; with width 1000, density 1
	 * and the default zoom, a time 60 s ahead gives 500 + 60000 / 10000 = 506.
	 */
	public final float timeToX(long time)
	{
		final float center = getWidth() / 2;
		long deltaMillis = time - TimeTicker.secondaryClock.timestamp();
		float deltaPixels = deltaMillis / getMillisPerPixel();
		return center + deltaPixels;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		Theme skyTheme = Theme.current();
		float tickLength = 6 * skyTheme.displayDensity;
		float tickTextSize = skyTheme.smallTextSize;
		paint.setTextSize(tickTextSize);
		paint.setColor(skyTheme.textColorMuted);
		if(App.initialized)
			switch(zoom)
			{
				// Monthly ticks from a January 1 at or left of the left edge; January gets a thick
				// tick with the date, July a thin one with the date.
				case OUTER_PLANETS:
				{
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(TimeTicker.secondaryClock.timestamp());
					calendar.set(
						calendar.get(Calendar.YEAR),
						Calendar.JANUARY,
						1,
						0,
						0,
						0);
					while(timeToX(calendar.getTimeInMillis()) > 0)
						calendar.add(Calendar.YEAR, -1);
					int margin = (int)paint.measureText(dateFormat.format(calendar.getTimeInMillis()));
					while(timeToX(calendar.getTimeInMillis()) < getWidth() + margin)
					{
						float x = timeToX(calendar.getTimeInMillis());
						boolean drawText = calendar.get(Calendar.MONTH) == Calendar.JANUARY;
						boolean showDate = calendar.get(Calendar.MONTH) == Calendar.JULY;
						String text = drawText || showDate ? dateFormat.format(calendar.getTimeInMillis()) : null;
						drawTick(canvas, x, text, drawText);
						calendar.add(Calendar.MONTH, 1);
					}
					break;
				}
				// Daily ticks, with a thick tick and the date on the first of each month.
				case INNER_PLANETS:
				{
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(TimeTicker.secondaryClock.timestamp());
					calendar.set(
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						0,
						0,
						0,
						0);
					while(timeToX(calendar.getTimeInMillis()) > 0)
						calendar.add(Calendar.MONTH, -1);
					int margin = (int)paint.measureText(dateFormat.format(calendar.getTimeInMillis()));
					while(timeToX(calendar.getTimeInMillis()) < getWidth() + margin)
					{
						float x = timeToX(calendar.getTimeInMillis());
						boolean drawText = calendar.get(Calendar.DAY_OF_MONTH) == 1;
						String text = drawText ? dateFormat.format(calendar.getTimeInMillis()) : null;
						drawTick(canvas, x, text, drawText);
						calendar.add(Calendar.DAY_OF_MONTH, 1);
					}
					break;
				}
				default:
				{
					drawHourTicks(canvas);
					// Pass bars start below the tick labels, at label size plus tick length plus 6
					// pixels.
					drawPasses(canvas, tickTextSize + tickLength + 6);
				}
			}
		else
		{
			drawHourTicks(canvas);
			drawPasses(canvas, tickTextSize + tickLength + 6);
		}

		int w = getWidth();
		int h = getHeight();
		// The center line marks the clock's current time, and a half-alpha line along the top edge
		// forms a border.
		paint.setColor(skyTheme.dayColorSaturated);
		paint.setStrokeWidth(2 * skyTheme.displayDensity);
		float center = w / 2;
		canvas.drawLine(center, 2, center, h - 2, paint);
		paint.setColor(skyTheme.textColorMuted);
		paint.setAlpha(0xff / 2);
		canvas.drawLine(0, 0, w, 0, paint);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getAction())
		{
			// Records where and at what clock time the gesture began; TimeTicker.running stays
			// true until the gesture ends.
			case MotionEvent.ACTION_DOWN:
				touchStartX = event.getX();
				touchStartTime = TimeTicker.secondaryClock.timestamp();
				TimeTicker.running = true;
				isTap = true;
				break;
			case MotionEvent.ACTION_MOVE:
				float deltaX = event.getX() - touchStartX;
				// Dragging right moves time back: at 10000 ms per pixel, a 50 px drag to the right
				// sets the clock 500000 ms before the start time.
				long time = touchStartTime - (long)(getMillisPerPixel() * deltaX);
				TimeTicker.secondaryClock.pulse(time);
				// isTap stays true only while the finger has never moved 16 dp from where it
				// went down. Any larger move clears it for the rest of the gesture.
				isTap &= Math.abs(event.getX() - touchStartX) < 16 * Theme.current().displayDensity;
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture (a parent took it) is never a tap.
				isTap = false;
			// Reached from ACTION_CANCEL as well, with no break in between, so running is cleared
			// either way. A tap moves the clock so the tapped point becomes the center; tapping
			// 100 px right of center at 10000 ms per pixel moves it 1000000 ms ahead. After a
			// drag, the clock is passed to notifyChanged instead.
			case MotionEvent.ACTION_UP:
				TimeTicker.running = false;
				if(isTap)
				{
					float tapDeltaX = event.getX() - getWidth() / 2;
					long tapTime = TimeTicker.secondaryClock.timestamp() + (long)(getMillisPerPixel() * tapDeltaX);
					TimeTicker.secondaryClock.pulse(tapTime);
				}
				else
					ObserverRegistry.notifyChanged(TimeTicker.secondaryClock);
				break;
		}
		// Returning true claims the gesture, so move and up events keep arriving after down.
		return true;
	}

	/**
	 * Updates passesKey for the clock time and mode through reuseOrCreate. A new listener is made
	 * only when a different key object comes back or the caller forces it, and the old listener is
	 * unregistered first. The listener only invalidates the view, which lets drawPasses pick up
	 * the new array.
	 */
	public final void refreshPasses(boolean ignoreEffectiveKeyChange)
	{
		PassesKey oldKey = passesKey;
		long time = TimeTicker.secondaryClock.timestamp();
		boolean radioMode = NavLinks.isRadioMode();
		int categories = (radioMode ? Satellite.Category.RADIOSAT : Satellite.Category.VISIBLE).bitmask;
		passesKey = PassesKey.reuseOrCreate(passesKey, time, 2, 2, categories, radioMode);
		if(passesKey != oldKey || ignoreEffectiveKeyChange)
		{
			if(passesListener != null)
				ObserverRegistry.unregister(passesListener);
			passesListener = new ObserverRegistry.BaseListener(passesKey)
			{
				@Override
				public void onChanged(ObserverRegistry.Source which)
				{
					TimelineView.this.invalidate();
				}
			};
			ObserverRegistry.register(passesListener);
		}
	}
}
