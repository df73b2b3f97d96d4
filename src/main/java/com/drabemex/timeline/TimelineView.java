/*
 * Draws a horizontally scrolling time axis centred on the shared current time, with tick marks,
 * sky shading at the default scale, and satellite passes laid out in up to four rows. timeToX and
 * xToTime convert between milliseconds and pixels through timePerPixel, whose scale depends on
 * App.simpleMode and the mode ordinal, and every drawing step goes through them. A change to any
 * observed key calls refresh, which may swap the pass subscription, clears cachedNightPasses and
 * invalidates, so the next onDraw rebuilds the pass layout in drawPasses. Touch drags write the
 * shared time keys directly, and a tap selects the time under the finger.
 */
package com.drabemex.timeline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.drabemex.base.App;
import com.drabemex.observable_keys.EphemerisKeys;
import com.drabemex.observable_keys.LocationKeys;
import com.drabemex.observable_keys.PassesKey;
import com.drabemex.observable_keys.ScaleKeys;
import com.drabemex.observable_keys.TimeKeys;
import com.drabemex.observable_keys.ZoneKeys;

import astro.Body;
import astro.Ephemeris;
import astro.Pass;
import astro.PassPoint;
import astro.SkyEvent;

import util.Colors;
import util.PassUtils;
import util.Settings;
import util.Style;
import util.Subscriptions;

import sky.SkyColors;

import timeline_util.PassOrder;
import timeline_util.PassSubscription;
import timeline_util.SkyOrder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Timeline showing satellite passes.
 */

public class TimelineView extends View
{
	public static final int ZERO_INDEX = 0;

	/**
	 * Shared by every drawing step; each helper sets its own colour, stroke width or text size
	 * before drawing, so the order of calls in onDraw decides what later lines inherit.
	 */
	public final TextPaint textPaint;
	/**
	 * Used only for the sky gradient rectangles, and its shader is replaced for each segment.
	 */
	public final Paint fillPaint;

	/**
	 * Layout for the current pass array, rebuilt in drawPasses only when that array's identity
	 * changes.
	 */
	public final List<PassSlot> slots;

	public final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
	public final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	public PassesKey nightPasses;
	/**
	 * Identity cache of the array the slots were built from; null forces a rebuild on the next
	 * draw.
	 */
	public Pass[] cachedNightPasses;

	/**
	 * Read at construction and on each refresh; its ordinal picks both the tick layout in onDraw
	 * and the scale in timePerPixel.
	 */
	public ScaleKeys.Scale mode;

	/**
	 * Gesture state captured on ACTION_DOWN; moves are measured from these values, so the offset
	 * does not build up from event to event.
	 */
	public float touchStartX;
	public long touchStartTime;
	public boolean tapCandidate;

	/**
	 * Subscription to the current pass key; null until refresh first gets a different key from
	 * PassesKey.advance.
	 */
	public Subscriptions.Subscription subscription;
	/** Registered only while the view is attached, so a removed view is not kept. */
	public final Subscriptions.Subscription settingsSubscription;

	public TimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mode = ScaleKeys.get();
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		fillPaint = new Paint();
		nightPasses = PassesKey.create(TimeKeys.current.get(), 0);

		slots = new ArrayList<>();

		settingsSubscription = new Subscriptions.Subscription(TimeKeys.current, ZoneKeys.zone, EphemerisKeys.key, ScaleKeys.scale, LocationKeys.location, Settings.units, Settings.clock, Settings.origin, Settings.pressure, Settings.kind, Settings.notice, Settings.prefKey) {
			@Override
			public void onChange(Subscriptions.Change change) { refresh(); }
		};
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Subscriptions.add(settingsSubscription);
		// A pass subscription made by an earlier refresh is registered again here, matching its
		// removal on detach.
		if (subscription != null)
			Subscriptions.add(subscription);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Subscriptions.remove(settingsSubscription);
		if (subscription != null)
			Subscriptions.remove(subscription);
	}

	/**
	 * The tick runs from 2 px down to six units, and a label is centred on x with its baseline a
	 * label height plus 2 px below the tick. Bold ticks use the active colour and a 3 px stroke.
	 */
	public final void drawTick(Canvas canvas, float x, String text, boolean bold) {
		Style style = Style.get();
		float lineTop = 2;
		float lineBottom = style.unit * 6;
		float textTop = lineBottom + style.labelHeight + 2;

		textPaint.setColor(bold ? style.activeColor : style.inactiveColor);
		textPaint.setStrokeWidth(bold? 3 : 1);
		canvas.drawLine(x, lineTop, x, lineBottom, textPaint);

		if (text != null) {
			float hw = textPaint.measureText(text) / 2;
			canvas.drawText(text, x - hw, textTop, textPaint);
		}
	}

	public final void drawPasses(Canvas canvas, float top) {
		Style style = Style.get();

		int linePadding = 2;

		float barHeight = style.textSize + linePadding;

		// Stroke width equals the bar height, so each pass line drawn below becomes a filled bar
		// of that thickness centred on barY.
		textPaint.setStrokeWidth(barHeight);
		textPaint.setTextSize(style.textSize);

		Pass[] passes = nightPasses.passes();

		// Layout is rebuilt when passes() returns a different array instance or refresh cleared the
		// cache. Row assignment uses the x positions from that moment, while drawing recomputes x
		// from slot.time and keeps the stored width.
		if (passes != cachedNightPasses) {
			slots.clear();

			Pass[] current = nightPasses.passes();
			// Sorting a copy leaves the array returned by passes() unchanged.
			Pass[] sorted = Arrays.copyOf(current, current.length);
			Arrays.sort(sorted, PassOrder.BY_START);

			int myZone = ZoneKeys.currentZone();

			for (Pass nightPass : sorted) {
				boolean visible = PassUtils.matches(nightPass.name, myZone);

				PassPoint dotStart = visible ? nightPass.visibleStart() : nightPass.hiddenStart();
				PassPoint dotEnd = visible ? nightPass.visibleEnd() : nightPass.hiddenEnd();

				// A pass lacking either point gets no slot and is not drawn.
				if (dotStart == null || dotEnd == null)
					continue;

				float x = timeToX(dotStart.time);
				float endX = timeToX(dotEnd.time);

				// Take the first of four rows where no earlier pass overlaps; -1 if all are taken
				int slotIndex = -1;
				int row = 0;
				while (row < 4) {
					boolean free = true;
					for (PassSlot slot : slots) {
						// Extents collide when each starts no later than the other ends, so
						// touching ends count. Example: a pass from 100 to 140 px against a row-0
						// slot from 140 to 180 collides and goes to row 1.
						if (endX >= slot.left && x <= slot.right && slot.row == row)
							free = false;
					}

					if (free) {
						slotIndex = row;
						break;
					}

					row++;
				}

				// A pass that collides in all four rows is left out of the layout.
				if (slotIndex != -1)
					slots.add(new PassSlot(nightPass, dotStart.time, x, endX, slotIndex));
			}

			// Keeps the first array from passes(), so a later call returning the same instance
			// reuses the slots.
			cachedNightPasses = passes;
		}

		Context context = App.getContext();
		// Preferences are loaded once into the shared static field; with no context the limit
		// stays at 3.5.
		if (Settings.Prefs.prefs == null && context != null)
			Settings.Prefs.prefs = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
		SharedPreferences prefs = Settings.Prefs.prefs;
		float maxMag = 3.5f;
		if (prefs != null)
			maxMag = prefs.getFloat("mag_limit", 3.5f);

		int myZone = ZoneKeys.currentZone();

		for (int i = 0; i < slots.size(); i++) {
			PassSlot slot = slots.get(i);
			Pass item = slot.pass;

			// x is recomputed from the stored time so bars follow scrolling without a rebuild,
			// while width stays as measured at layout time.
			float x = timeToX(slot.time);
			// Rows stack downward, one bar height plus one unit apart. Example: text size 20 and
			// unit 3 give barHeight 22, so row 2 starts 50 px below top.
			float y = top + ((barHeight + style.unit) * slot.row);

			float mag = item.magnitude;
			// When matches is true, a magnitude above the limit reaches Colors.magnitude as NaN.
			if (PassUtils.matches(item.name, myZone) && mag > maxMag)
				mag = Float.NaN;

			textPaint.setColor(Colors.magnitude(mag));
			float barY = y + (barHeight / 2);

			canvas.drawLine(x, barY, x + slot.width, barY, textPaint);

			textPaint.setColor(Color.BLACK);

			CharSequence text = item.name.text;
			text = TextUtils.ellipsize(text, textPaint, slot.width, TextUtils.TruncateAt.END);

			// ascent is negative, so subtracting it puts the top of the text at y.
			canvas.drawText(text.toString(), x + style.unit, y - textPaint.ascent(), textPaint);
		}
	}

	public final void drawHourTicks(Canvas canvas) {
		// Starts at the top of the current hour and steps back an hour at a time until the tick
		// lies more than half a date label beyond the left edge, then draws every five minutes
		// until the same margin past the right edge. Since stepping starts on minute 0, minute 0
		// gets a bold time label and minute 30 a plain date label.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(TimeKeys.current.get());
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		float halfDateWidth = textPaint.measureText("8888-88-88") / 2;
		while (timeToX(cal.getTimeInMillis()) > -halfDateWidth)
			cal.add(Calendar.HOUR, -1);

		while (timeToX(cal.getTimeInMillis()) < getWidth() + halfDateWidth) {
			float x = timeToX(cal.getTimeInMillis());
			boolean bold = cal.get(Calendar.MINUTE) == 0;
			boolean day = cal.get(Calendar.MINUTE) == 30;
			DateFormat format = day ? dateFormat : timeFormat;
			drawTick(canvas, x, bold || day ? format.format(cal.getTimeInMillis()) : null, bold);
			cal.add(Calendar.MINUTE, 5);
		}
	}

	/**
	 * Inverse of timeToX: pixel distance from the centre, found with integer division of the
	 * width, times timePerPixel. Example: width 1000, x 600 and 2500 ms per pixel give current
	 * plus 250,000 ms.
	 */
	public final long xToTime(float x) {
		long current = TimeKeys.current.get();
		float diff = x - (getWidth() / 2);
		return current + (long)(diff * timePerPixel());
	}

	/**
	 * A span of milliseconds per Style unit, divided by the unit. Example: the default span 7500
	 * with a unit of 3 gives 2500 ms per pixel; ordinals 1 and 2 are 2,000 and 20,000 times that.
	 */
	public final float timePerPixel() {
		float span;
		float width;
		if (App.simpleMode)  {
			span = 10000f;
			width = Style.get().unit ;
		} else {
			switch (mode.ordinal()) {
			case 2:
				span = 150000000f;
				width = Style.get().unit ;
				break;
			case 1:
				span = 15000000f;
				width = Style.get().unit ;
				break;
			default:
				span = 7500f;
				width = Style.get().unit ;
				break;
			}
		}


		return span/ width;
	}

	/**
	 * The current time sits at the centre. Example: width 1000, a time 60,000 ms ahead and 2500 ms
	 * per pixel give 500 + 24 = 524.
	 */
	public final float timeToX(long time) {
		long current = TimeKeys.current.get();
		long diff = time - current;
		float center = getWidth() / 2f;

		return (center + (diff / timePerPixel()));
	}

	public final void refresh() {
		mode = ScaleKeys.get();
		// When the view is not shown only mode is updated.
		if (isShown()) {
			long current = TimeKeys.current.get();
			PassesKey key = PassesKey.advance(nightPasses, current, 2, 2);
			// The old pass subscription is removed before the new one is added, so refresh keeps
			// at most one registered.
			if (key != nightPasses) {
				if (subscription != null)
					Subscriptions.remove(subscription);

				nightPasses = key;
				subscription = new PassSubscription(TimelineView.this, nightPasses);
				Subscriptions.add(subscription);
			}

			// Zone, mode or scale may have changed, so the pass layout is rebuilt on the next draw.
			cachedNightPasses = null;
			invalidate();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		Style style = Style.get();
		float lineTop = 2;
		float lineBottom = style.unit * 6;
		// Passes start 6 px lower than the baseline drawTick uses for labels, so bars sit below
		// the tick labels.
		float textTop = lineBottom + style.labelHeight + 6;

		textPaint.setTextSize(style.labelHeight);
		textPaint.setColor(style.textColor);

		if (App.simpleMode) {
			drawHourTicks(canvas);
			drawPasses(canvas, textTop);
		} else {
			switch (mode.ordinal()) {
			case 2:
				// One tick per month, labelled in January and July
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(TimeKeys.current.get());
				// Months are zero-based, so this is 1 January of the current year at midnight;
				// years then step back until that point is left of the view.
				cal.set(cal.get(Calendar.YEAR), 0, 1, 0, 0, 0);
				while (timeToX(cal.getTimeInMillis()) > 0)
					cal.add(Calendar.YEAR, -1);

				// Ticks continue one date label width past the right edge so a label centred near
				// the edge is still drawn.
				int last = getWidth() + (int) textPaint.measureText(dateFormat.format(cal.getTimeInMillis()));
				while (timeToX(cal.getTimeInMillis()) < last) {
					float x = timeToX(cal.getTimeInMillis());
					boolean bold = cal.get(Calendar.MONTH) == Calendar.JANUARY;
					boolean day = cal.get(Calendar.MONTH) == Calendar.JULY;
					DateFormat format = dateFormat;
					drawTick(canvas, x, bold || day ? format.format(cal.getTimeInMillis()) : null, bold);
					cal.add(Calendar.MONTH, 1);
				}
				break;
			case 1:
				// One tick per day, labelled on the first of each month
				cal = Calendar.getInstance();
				cal.setTimeInMillis(TimeKeys.current.get());
				// Day 0 of a lenient Calendar rolls back to the last day of the previous month.
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 0, 0, 0, 0);
				while (timeToX(cal.getTimeInMillis()) > 0)
					cal.add(Calendar.MONTH, -1);

				last = getWidth() + (int) textPaint.measureText(dateFormat.format(cal.getTimeInMillis()));
				while (timeToX(cal.getTimeInMillis()) < last) {
					float x = timeToX(cal.getTimeInMillis());
					boolean bold = cal.get(Calendar.DAY_OF_MONTH) == 1;
					DateFormat format = dateFormat;
					drawTick(canvas, x, bold ? format.format(cal.getTimeInMillis()) : null, bold);
					cal.add(Calendar.DATE, 1);
				}
				break;
			default:
				// Sky background shaded between sunrise/sunset and twilight crossings
				Ephemeris eph = EphemerisKeys.ephemeris();
				float h = getHeight();
				long left = xToTime(0);
				long right = xToTime(getWidth());
				// Events at both edges make the shading span the whole width even with no crossing
				// in view.
				SkyEvent start = new SkyEvent(left, 17, Body.SUN, eph.altitude(Body.SUN, left));
				SkyEvent end = new SkyEvent(right, 16, Body.SUN, eph.altitude(Body.SUN, right));

				List<SkyEvent> events = new ArrayList<>();
				List<SkyEvent> endpoints = Arrays.asList(start, end);
				// −0.83° is the standard sun altitude for sunrise and sunset, and −6° marks civil
				// twilight.
				List<SkyEvent> sunrise = eph.crossings(left, right, Body.SUN, Math.toRadians(-0.83), false);
				List<SkyEvent> twilight = eph.crossings(left, right, Body.SUN, Math.toRadians(-6f), false);

				events.addAll(endpoints);
				events.addAll(sunrise);
				events.addAll(twilight);
				Collections.sort(events, SkyOrder.BY_TIME);

				SkyEvent prev = null;
				// Each adjacent pair of time-sorted events fills the strip between them with a
				// gradient from the earlier event's colour to the later one's.
				for (SkyEvent ev : events) {
					if (prev != null) {
						float prevX = timeToX(prev.time);
						float evX = timeToX(ev.time);

						fillPaint.setShader(new LinearGradient(prevX, 0, evX, 0, SkyColors.of(prev.color), SkyColors.of(ev.color), Shader.TileMode.CLAMP));
						canvas.drawRect(prevX, 0, evX, h, fillPaint);
					}

					prev = ev;
				}

				drawHourTicks(canvas);
				drawPasses(canvas, textTop);
				break;
			}
		}

		int width = getWidth();
		int height = getHeight();

		textPaint.setColor(style.nowColor);
		textPaint.setStrokeWidth(style.unit * 2);
		// The now line is at the same centre that timeToX maps the current time to.
		canvas.drawLine(Math.round(width / 2f), lineTop, Math.round(width / 2f), height - 2, textPaint);

		textPaint.setColor(style.textColor);
		textPaint.setAlpha(128);
		canvas.drawLine(0, 0, width, 0, textPaint);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStartX = event.getX();
			touchStartTime = TimeKeys.current.get();
			TimeKeys.dragging = true;
			tapCandidate = true;
			break;

		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - touchStartX;
			// Dragging right moves time earlier. Example: 40 px right at 2500 ms per pixel sets
			// the time 100,000 ms before the time at touch-down.
			long newTime = touchStartTime - (long)(dx * timePerPixel());
			TimeKeys.current.set(newTime);
			TimeKeys.selected.set(newTime);

			// Once the finger has moved 16 units or more from the start, the gesture stays a drag
			// even if it comes back.
			tapCandidate = tapCandidate && Math.abs(event.getX() - touchStartX) < Style.get().unit * 16;
			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture ends like a drag: never a tap.
			tapCandidate = false;
		// ACTION_CANCEL falls through into this case after clearing tapCandidate.
		case MotionEvent.ACTION_UP:
			TimeKeys.dragging = false;

			// A tap jumps to the time under the finger; after a drag the current time is announced
			// again through fire.
			if (tapCandidate) {
				long time = xToTime(event.getX());
				TimeKeys.current.set(time);
				TimeKeys.selected.set(time);
			} else {
				Subscriptions.fire(TimeKeys.current);
			}
			break;
		}

		return true;
	}

	@Override
	public void onVisibilityChanged(View view, int visibility) {
		super.onVisibilityChanged(view, visibility);
		// refresh checks isShown itself, so this is harmless when the view becomes hidden.
		refresh();
	}

	/**
	 * Model to store layout information for a pass item.
	 */
	public static class PassSlot {
		public final Pass pass;
		public final long time;
		/**
		 * Left is floored and right rounded for the integer overlap test, while width comes from
		 * the unrounded values. Example: 10.7 and 50.2 give left 10, right 50 and width 39.5.
		 */
		public final int left;
		public final int right;
		public final float width;
		public final int row;

		public PassSlot(Pass pass, long time, float left, float right, int row) {
			this.pass = pass;
			this.time = time;
			this.left = (int)Math.floor(left);
			this.right = Math.round(right);
			this.width = right - left;
			this.row = row;
		}
	}
}
