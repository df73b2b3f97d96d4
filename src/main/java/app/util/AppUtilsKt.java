/*
 * Static helpers for a satellite-tracking app: pass sharing text and calendar intents, theme and
 * resource lookups, tinting, animators and interpolators, OpenGL textures and shader programs,
 * satellite and star data, UTC calendar math, and small byte, string and collection routines.
 * Satellite data comes in two ways: fetchSatellites streams a downloaded XML list through
 * parseSatellitesXml, and loadLocalSatellites decodes the cached message file from
 * getSatellitesCacheFile through toSatelliteList, which toSatInfosMessage inverts. The OpenGL
 * helpers issue GLES20 calls directly, so they need a current GL context on the calling thread,
 * with loadTexture building on createTexture and createGlProgram on compileShader. The calendar
 * helpers all route through copyToUtcCalendar. The stars field is the one piece of state that a
 * method here both sets and reads, as a lazy cache for loadStars.
 */
package app.util;

import static android.opengl.GLES20.*;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.opengl.GLUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;
import android.view.InflateException;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.PathInterpolatorCompat;

import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.RoundedCornerTreatment;

import app.orbit.GroundStation;
import app.orbit.JulianDate;
import app.orbit.PassPoint;
import app.astro.AppLog;
import app.astro.Satellite;
import app.astro.Settings;
import app.astro.Theme;
import app.data.LocationSource;
import app.data.NetworkState;

import com.drabemex.base.App;
import com.drabemex.observable_keys.SatellitesLoader.DownloadListTask;
import com.drabemex.proto.DrateRixMessage;
import com.drabemex.proto.SatInfosMessage;
import com.drabemex.proto.Star;
import com.drabemex.proto.Stars;
import com.drabemex.viewer.R;

import androidx.appcompat.widget.TintTypedArray;


import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Future;

import javax.microedition.khronos.egl.EGL10;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Static helpers for graphics, animation, resources and satellite data.
 */
public class AppUtilsKt {

	public static Method reflectedMethod;
	public static Field reflectedField;
	public static boolean fieldLookupDone;
	public static LayoutTransition layoutTransition;
	public static boolean isLoaded;
	/**
	 * Lazily filled by loadStars; once non-null it is returned as is, including the empty list
	 * stored on failure.
	 */
	public static List<Star> stars;

	private static final int VALUE_TYPE_FLOAT = 0;
	private static final int VALUE_TYPE_INT = 1;
	private static final int VALUE_TYPE_PATH = 2;
	private static final int VALUE_TYPE_COLOR = 3;
	private static final int VALUE_TYPE_UNDEFINED = 4;

	/** Build pass event text for sharing. */
	@NonNull
	public static String buildShareText(@NonNull Context context, @NonNull PassPoint event) {
		// Elevation and azimuth come in radians; the elevation is rounded to whole degrees for
		// display.
		int degrees = (int) Math.round(Math.toDegrees(event.elevation));
		// Adding 360 before the remainder maps negative azimuths down to -360 into [0, 360).
		double azimuth = (Math.toDegrees(event.azimuth) + 360) % 360;
		// Picks one of 16 compass sectors, each 22.5 degrees wide and centred on its direction,
		// hence the 11.25 offset: azimuth 100 gives 111.25 / 22.5 = 4.94, so index 4; azimuth 350
		// gives 16.05, so 16, which wraps to 0.
		int direction = (int) ((11.25 + azimuth) / 22.5) % 16;
		String[] directions = context.getResources().getStringArray(R.array.directions_array);
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(context.getString(R.string.share_elevation), degrees)).append('\n');
		sb.append(String.format(context.getString(R.string.share_azimuth), Math.round(azimuth), directions[direction]))
			.append('\n');
		// The magnitude line is left out when the magnitude is NaN or Float.MAX_VALUE.
		if (!Float.isNaN(event.magnitude) && event.magnitude != Float.MAX_VALUE)
			sb.append(String.format(context.getString(R.string.share_magnitude), event.magnitude));
		return sb.toString();
	}

	/** Build location URI. */
	@NonNull
	public static String buildGeoUri(@NonNull GroundStation location) {
		// A non-empty location name is returned unchanged in place of a geo URI.
		String query = location.name;
		if (!query.isEmpty())
			return query;
		// Locale.US keeps the decimal separator a dot whatever the device locale; latitude 51.5
		// and longitude -0.12 give "geo:51.500,-0.120".
		return String.format(Locale.US, "geo:%.03f,%.03f", location.getLatitude(), location.getLongitude());
	}

	/** Create Intent to create a new calendar entry. */
	@NonNull
	public static Intent createCalendarEventIntent() {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		// Prefills the event location from the current location data, using the name or coordinate
		// text built by buildGeoUri.
		intent.putExtra(CalendarContract.Events.EVENT_LOCATION, buildGeoUri(LocationSource.createLocationData()));
		return intent;
	}

	/** Calculate distance. */
	public static float distance(float x1, float y1, float x2, float y2) {
		return (float) Math.hypot(x2 - x1, y2 - y1);
	}

	/** Linear interpolation between x1 and x2. */
	public static float lerp(float x1, float x2, float amount) {
		// amount 0.25 between 0 and 8 yields 2. Values outside [0, 1] extrapolate beyond the ends.
		return (1 - amount) * x1 + amount * x2;
	}

	/** Set uniform color. */
	public static void setUniformColor(int location, int color) {
		// Splits a packed ARGB int into RGBA floats in [0, 1] in the order glUniform4f expects:
		// 0x80FF0000 gives (1, 0, 0, 128/255).
		glUniform4f(
			location,
			(color >> 16 & 0xFF) / 255f,
			(color >> 8 & 0xFF) / 255f,
			(color & 0xFF) / 255f,
			(color >> 24 & 0xFF) / 255f);
	}

	/** Converts density-independent pixels to pixels. */
	public static float dpToPx(@NonNull Context context, int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/** Compares two characters, optionally ignoring case. */
	public static final boolean charsEqual(char first, char second, boolean ignoreCase) {
		if (first == second) {
			return true;
		}
		if (!ignoreCase) {
			return false;
		}
		// Both upper- and lower-case forms are compared, because some characters match in only one
		// of the two case mappings.
		if (Character.toUpperCase(first) == Character.toUpperCase(second)) {
			return true;
		}
		return Character.toLowerCase(first) == Character.toLowerCase(second);
	}

	/** Returns the second value, throwing if it is null. */
	public static <T> T requireSecondNotNull(T first, T second) {
		if (second == null) {
			// Throwing null raises a NullPointerException.
			throw null;
		}
		return second;
	}

	/** Get attribute of theme, or value:<code>attributeDefault</code> if not set. */
	public static int getThemeIntOrDefault(@NonNull Context context, int attribute, int attributeDefault) {
		// Returns the raw data word whatever the resolved type, so a non-integer attribute still
		// yields its data rather than the default.
		TypedValue typedValue = resolveThemeAttribute(context, attribute);
		if (typedValue != null)
			return typedValue.data;
		return attributeDefault;
	}

	/** Get boolean theme attribute, or value:<code>attributeDefault</code> if not set. */
	public static boolean getThemeBoolean(@NonNull Context context, int attribute, boolean attributeDefault) {
		TypedValue typedValue = resolveThemeAttribute(context, attribute);
		// Only a value typed as boolean counts; an attribute that resolves to another type also
		// gives the default.
		if (typedValue != null && typedValue.type == TypedValue.TYPE_INT_BOOLEAN)
			return typedValue.data != 0;
		return attributeDefault;
	}

	/** Get drawable from TypedArray, backward-compatible. */
	public static Drawable getDrawableCompat(@NonNull Context context, @NonNull TypedArray typedArray, int index) {
		// A referenced resource id is loaded through AppCompatResources so vector and themed
		// drawables work. An inline value has id 0 and falls through to the typed array's own
		// getter.
		if (typedArray.hasValue(index)) {
			int id = typedArray.getResourceId(index, 0);
			if (id != 0) {
				Drawable drawable = AppCompatResources.getDrawable(context, id);
				if (drawable != null)
					return drawable;
			}
		}
		return typedArray.getDrawable(index);
	}

	/** Get color state list from TypedArray, preferring a referenced resource. */
	public static ColorStateList getColorStateList(@NonNull Context context, @NonNull TypedArray typedArray, int index) {
		// Same preference as getDrawableCompat: a referenced resource first, then the typed
		// array's inline value.
		if (typedArray.hasValue(index)) {
			int id = typedArray.getResourceId(index, 0);
			if (id != 0) {
				ColorStateList colorStateList = AppCompatResources.getColorStateList(context, id);
				if (colorStateList != null)
					return colorStateList;
			}
		}
		return typedArray.getColorStateList(index);
	}

	/** Get color state list from a tint typed array, preferring a referenced resource. */
	public static ColorStateList getColorStateList(@NonNull Context context, @NonNull TintTypedArray tintTypedArray, int index) {
		if (tintTypedArray.hasValue(index)) {
			int id = tintTypedArray.getResourceId(index, 0);
			if (id != 0) {
				ColorStateList colorStateList = AppCompatResources.getColorStateList(context, id);
				if (colorStateList != null)
					return colorStateList;
			}
		}
		return tintTypedArray.getColorStateList(index);
	}

	/** Get color state list from TypedArray, backward-compatible. */
	public static ColorStateList getColorStateListCompat(
		@NonNull Context context, @NonNull TypedArray typedArray, int index) {
		// From API 23 the typed array resolves theme-aware color lists itself. Below that only the
		// resource id is passed on, so the attribute has to reference a resource.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return typedArray.getColorStateList(index);
		else
			return AppCompatResources.getColorStateList(context, typedArray.getResourceId(index, 0));
	}

	/**
	 * Waits for a computation to finish and returns its result. Will not return until the future
	 * has finished, masking any InterruptedExceptions.
	 */
	public static <V> V awaitFuture(Future<V> future) {
		try {
			boolean wasInterrupted = false;
			try {
				// get is retried after each interruption so the call returns only once the future
				// has completed. Exceptions from the computation propagate through the outer
				// catch.
				while (true) {
					try {
						return future.get();
					} catch (InterruptedException ignored) {
						wasInterrupted = true;
					}
				}
			} finally {
				// The interrupt flag swallowed by the loop is restored before leaving, so callers
				// further up still see the interruption.
				if (wasInterrupted) {
					Thread.currentThread().interrupt();
				}
			}
		} catch (Throwable thrown) {
			// rethrowUndeclared throws the original throwable unwrapped, including checked
			// ExecutionException, without it being declared here.
			throw rethrowUndeclared(thrown);
		}
	}

	/** Resolve theme attribute. */
	@Nullable
	public static TypedValue resolveThemeAttribute(@NonNull Context context, int attribute) {
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = context.getTheme();
		// The true flag resolves references through to their final value, so typedValue.data holds
		// the resolved value, not a reference id.
		if (theme.resolveAttribute(attribute, typedValue, true))
			return typedValue;
		return null;
	}

	/** Start satellites download if connected. */
	public static void downloadSatellitesIfConnected() {
		// The state is set to LOADING before the task starts, so a repeat call sees LOADING
		// instead of CONNECTED and starts no second download.
		if (NetworkState.current() == NetworkState.Connectivity.CONNECTED) {
			NetworkState.setState(NetworkState.Connectivity.LOADING);
			new DownloadListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Returns the attribute's data word or throws IllegalArgumentException naming the caller and
	 * the attribute's resource name when the theme leaves it unset.
	 */
	public static int requireThemeAttribute(@NonNull Context context, int attribute, String name) {
		TypedValue typedValue = resolveThemeAttribute(context, attribute);
		if (typedValue == null) {
			throw new IllegalArgumentException(String.format(
					"%1$s requires a value for the %2$s attribute to be set in your app theme. "
							+ "You can either set the attribute in your theme or update "
							+ "your theme to inherit from Theme.MaterialComponents (or a descendant).",
					name, context.getResources().getResourceName(attribute)));
		}
		return typedValue.data;
	}

	/**
	 * Uses the view's canonical class name as the caller name in the error message.
	 */
	public static int requireThemeAttribute(@NonNull View view, int attribute) {
		return requireThemeAttribute(view.getContext(), attribute, view.getClass().getCanonicalName());
	}

	/** Composites the overlay, with its alpha scaled by opacity, over the base color. */
	public static int applyAlpha(int base, int overlay, float opacity) {
		// The overlay's own alpha is scaled first: an opaque black overlay at opacity 0.5 gets
		// alpha 128 and then composites over base, half darkening it.
		return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlay, Math.round(Color.alpha(overlay) * opacity)), base);
	}

	/** Loads an interpolator from XML. */
	public static Interpolator loadInterpolator(@NonNull Context context, int id) {
		// From API 21 the platform loader handles every interpolator type, including path
		// interpolators.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return AnimationUtils.loadInterpolator(context, id);
		}

		Interpolator interp = null;
		XmlResourceParser parser = null;
		try {
			// Below API 21 these three ids are mapped to androidx equivalents instead of being
			// parsed; any other id is read from its XML resource.
			switch (id) {
				case android.R.interpolator.fast_out_linear_in:
					return new androidx.interpolator.view.animation.FastOutLinearInInterpolator();
				case android.R.interpolator.fast_out_slow_in:
					return new androidx.interpolator.view.animation.FastOutSlowInInterpolator();
				case android.R.interpolator.linear_out_slow_in:
					return new androidx.interpolator.view.animation.LinearOutSlowInInterpolator();
				default:
					break;
			}

			parser = context.getResources().getAnimation(id);
			context.getResources();
			context.getTheme();
			interp = parseInterpolator(context, parser);
		} catch (XmlPullParserException e) {
			// Parse and read failures are rethrown as Resources.NotFoundException carrying the id
			// in hex, with the original exception as cause.
			Resources.NotFoundException ex =
					new Resources.NotFoundException("Can't load animation resource ID #0x" + Integer.toHexString(id));
			ex.initCause(e);
			throw ex;
		} catch (IOException e) {
			Resources.NotFoundException ex =
					new Resources.NotFoundException("Can't load animation resource ID #0x" + Integer.toHexString(id));
			ex.initCause(e);
			throw ex;
		} finally {
			// The parser is closed on every path, including the early returns inside the switch.
			if (parser != null) parser.close();
		}

		return interp;
	}

	/**
	 * Walks start tags until the end tag at the starting depth or the end of the document. Each
	 * recognized tag replaces the previous result, so the last one wins, and an unknown tag name
	 * throws. Returns null when no start tag is found.
	 */
	public static Interpolator parseInterpolator(@NonNull Context context, XmlPullParser parser)
			throws XmlPullParserException, IOException {
		Interpolator interpolator = null;
		// Make sure we are on a start tag.
		int type;
		int depth = parser.getDepth();

		// The loop stops at the end tag whose depth is no deeper than where parsing started, so
		// nested elements are consumed without leaving the enclosing element.
		while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
				&& type != XmlPullParser.END_DOCUMENT) {

			if (type != XmlPullParser.START_TAG) {
				continue;
			}

			// The attribute set reads from the parser's current position, so it describes the tag
			// just reached.
			AttributeSet attrs = Xml.asAttributeSet(parser);

			String name = parser.getName();

			if (name.equals("linearInterpolator")) {
				interpolator = new LinearInterpolator();
			} else if (name.equals("accelerateInterpolator")) {
				interpolator = new AccelerateInterpolator(context, attrs);
			} else if (name.equals("decelerateInterpolator")) {
				interpolator = new DecelerateInterpolator(context, attrs);
			} else if (name.equals("accelerateDecelerateInterpolator")) {
				interpolator = new AccelerateDecelerateInterpolator();
			} else if (name.equals("cycleInterpolator")) {
				interpolator = new CycleInterpolator(context, attrs);
			} else if (name.equals("anticipateInterpolator")) {
				interpolator = new AnticipateInterpolator(context, attrs);
			} else if (name.equals("overshootInterpolator")) {
				interpolator = new OvershootInterpolator(context, attrs);
			} else if (name.equals("anticipateOvershootInterpolator")) {
				interpolator = new AnticipateOvershootInterpolator(context, attrs);
			} else if (name.equals("bounceInterpolator")) {
				interpolator = new BounceInterpolator();
			} else if (name.equals("pathInterpolator")) {
				interpolator = new PathInterpolatorCompat(context, attrs, parser);
			} else {
				throw new RuntimeException("Unknown interpolator name: " + parser.getName());
			}
		}
		return interpolator;
	}

	/** Utility function to create a new keyframe of the same type with a different fraction.
	 *
	 * @param keyframe The original keyframe to copy from.
	 * @param fraction The fraction to assign to the new keyframe.
	 * @return A new keyframe with the parameters specified.
	 */
	public static Keyframe createNewKeyframe(Keyframe keyframe, float fraction) {
		// Only the value type and the new fraction carry over; the original keyframe's value and
		// interpolator are not copied.
		Keyframe newKeyframe;

		if (keyframe.getType() == float.class) {
			newKeyframe = Keyframe.ofFloat(fraction);
		} else if (keyframe.getType() == int.class) {
			newKeyframe = Keyframe.ofInt(fraction);
		} else {
			newKeyframe = Keyframe.ofObject(fraction);
		}
		return newKeyframe;
	}

	/**
	 * True when the TypedValue type lies in the platform's range of color-integer types.
	 */
	public static boolean isColorType(int type) {
		return (type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT);
	}

	/** Creates a circular reveal animator for the widget. */
	public static Animator createRevealAnimator(
			CircularRevealWidget widget, float centerX, float centerY, float maxCenterDistance) {
		// This property animator keeps the widget's RevealInfo in step with the reveal and is all
		// that is returned before API 21.
		ObjectAnimator revealInfoAnimator =
				ObjectAnimator.ofObject(
						widget,
						CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL,
						CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL,
						new CircularRevealWidget.RevealInfo[]{new CircularRevealWidget.RevealInfo(centerX, centerY, maxCenterDistance)});

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return revealInfoAnimator;
		}

		// The platform reveal starts from the widget's current radius, so RevealInfo must be set
		// before this call.
		CircularRevealWidget.RevealInfo revealInfo = widget.getRevealInfo();
		if (revealInfo == null) {
			throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
		}

		Animator revealAnimator =
				ViewAnimationUtils.createCircularReveal(
						(View) widget, (int) centerX, (int) centerY, revealInfo.radius, maxCenterDistance);
		// Both animators run together, so the widget's reveal state and the clipped view animate
		// in step.
		AnimatorSet transitionAnimatorSet = new AnimatorSet();
		transitionAnimatorSet.playTogether(revealInfoAnimator, revealAnimator);
		return transitionAnimatorSet;
	}

	/** Load texture, halving the sample size on each failed attempt. */
	public static int loadTexture(Context context, int resourceId) {
		// The first decode reads only the image bounds, so no pixel memory is allocated to learn
		// the width.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inScaled = false;
		BitmapFactory.decodeResource(context.getResources(), resourceId, options);
		int width = options.outWidth;
		int[] maxTextureDimension = new int[1];
		// Queries the device's texture size limit, which needs a current GL context on this
		// thread.
		glGetIntegerv(GL_MAX_TEXTURE_SIZE, maxTextureDimension, 0);
		int textureDimension = maxTextureDimension[0];
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Up to four attempts with sample sizes 1, 2, 4 and 8. A width of 8192 against a limit of
		// 4096 skips the first attempt and decodes at sample size 2. A failed decode or upload is
		// logged and the next size is tried; 0 is returned after four misses.
		for (int i = 0; i < 4; i++) {
			if (width <= textureDimension) {
				try {
					Bitmap resourceBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
					int texture = createTexture(resourceBitmap, true);
					// The bitmap is recycled once its pixels are uploaded; the texture keeps its
					// own copy.
					resourceBitmap.recycle();
					if (texture != 0) {
						return texture;
					}
				} catch (Exception e) {
					AppLog.debugFormat(
						String.format(Locale.US, "Failed to load texture %d, inSampleSize = %d", resourceId, options.inSampleSize), e);
				}
			}
			options.inSampleSize *= 2;
			width /= 2;
		}

		return 0;
	}

	/**
	 * Creates a new OpenGL texture and binds it as 2D texture.
	 *
	 * @param bitmap Bitmap data used for the texture.
	 * @param filter Whether to generate mipmaps and use a mipmap minification filter.
	 */
	public static int createTexture(Bitmap bitmap, boolean filter) {
		int[] texHandle = new int[1];
		glGenTextures(1, texHandle, 0);

		if (texHandle[0] != 0) {
			glBindTexture(GL_TEXTURE_2D, texHandle[0]);
			// A mipmap minification filter needs the mipmap levels generated below, so filter
			// selects both together.
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, filter ? GL_LINEAR_MIPMAP_NEAREST : GL_LINEAR);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
			GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
			if (filter) glGenerateMipmap(GL_TEXTURE_2D);
		}
		// A zero handle means glGenTextures produced no name, which is reported by throwing; on
		// success the new texture stays bound to GL_TEXTURE_2D.
		if (texHandle[0] == 0) {
			throw new RuntimeException("Error creating texture.");
		}
		return texHandle[0];
	}

	/** Tints the drawable with the primary text color in night mode. */
	public static Drawable tintDrawable(@NonNull Drawable drawable) {
		// Only the night theme is tinted. mutate keeps the color filter off other drawables that
		// share the same constant state.
		if (Theme.getCurrentMode() == Theme.NIGHT_THEME)
			drawable.mutate().setColorFilter(
				Theme.current().primaryTextColor, PorterDuff.Mode.MULTIPLY);
		return drawable;
	}

	/** Helper to create a theme tinted drawable using the provided attribute. */
	public static Drawable tintDrawableWithAttr(
			@NonNull Context context, @NonNull Drawable drawable, int attr) {
		// Wrapping lets DrawableCompat apply a tint list on older API levels as well.
		drawable = DrawableCompat.wrap(drawable);
		TypedArray styledAttributes =
				context.obtainStyledAttributes(new int[]{attr});
		ColorStateList colorStateList = getColorStateListCompat(context, styledAttributes, 0);
		// The typed array is recycled right after reading; the color state list it returned stays
		// usable.
		styledAttributes.recycle();
		if (colorStateList != null)
			DrawableCompat.setTintList(drawable, colorStateList);
		return drawable;
	}

	/** Color filter for the drawable's current state, or null without tint or mode. */
	public static PorterDuffColorFilter createTintFilter(Drawable drawable, ColorStateList tint, PorterDuff.Mode tintMode) {
		if (tint != null && tintMode != null) {
			// The color is chosen for the drawable's current state, with 0 when the list has no
			// match, so callers rebuild the filter when the state changes.
			int color = tint.getColorForState(drawable.getState(), 0);
			return new PorterDuffColorFilter(color, tintMode);
		}
		return null;
	}

	/** Maps a tint mode attribute value to a PorterDuff mode. */
	public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
		// Values not listed fall back to defaultMode.
		switch (value) {
			case 3:
				return PorterDuff.Mode.SRC_OVER;
			case 5:
				return PorterDuff.Mode.SRC_IN;
			case 9:
				return PorterDuff.Mode.SRC_ATOP;
			case 14:
				return PorterDuff.Mode.MULTIPLY;
			case 15:
				return PorterDuff.Mode.SCREEN;
			case 16:
				return PorterDuff.Mode.ADD;
			default:
				return defaultMode;
		}
	}

	/** Creates the corner treatment for a corner family: 1 is cut, anything else rounded. */
	public static CornerTreatment createCornerTreatment(int cornerFamily) {
		switch (cornerFamily) {
			case 0:
				return new RoundedCornerTreatment();
			case 1:
				return new CutCornerTreatment();
			default:
				return new RoundedCornerTreatment();
		}
	}

	/** Whether the theme is marked as light. */
	public static boolean isLightTheme(@NonNull Context context) {
		// Reads the appcompat isLightTheme flag, false when the theme does not set it.
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.isLightTheme});
		boolean light = typedArray.getBoolean(0, false);
		typedArray.recycle();
		return light;
	}

	/** Read raw text from resources. */
	public static String readRawResourceText(@NonNull Context context, int resourceId) throws IOException {
		InputStream inputStream = context.getResources().openRawResource(resourceId);
		// Text is decoded as UTF-8 and copied in 2048-character chunks into a string writer.
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		char[] copyBuffer = new char[2048];
		Writer writer = new StringWriter();
		try {
			int bytesRead;
			while ((bytesRead = reader.read(copyBuffer)) != -1) {
				writer.write(copyBuffer, 0, bytesRead);
			}
		} finally {
			// Closing the reader also closes the resource stream; a failure while closing is
			// ignored so any read error is what propagates.
			try {
				reader.close();
			} catch (IOException ignored) {
			}
		}
		return writer.toString();
	}

	/** Compiles a shader of the given type; returns 0 on failure. */
	public static int compileShader(int shaderType, @Nullable String source) {
		// A zero handle means the shader object could not be created, and 0 is also the failure
		// value passed back to callers.
		int shader = glCreateShader(shaderType);
		if (shader == 0) {
			return 0;
		}
		glShaderSource(shader, source);
		checkGlError();
		glCompileShader(shader);
		checkGlError();
		final int[] compileStatus = new int[1];
		glGetShaderiv(shader, GL_COMPILE_STATUS, compileStatus, 0);
		// On a failed compile the info log is written out and the shader deleted, so callers only
		// ever hold compiled shaders.
		if (compileStatus[0] == 0) {
			AppLog.error(glGetShaderInfoLog(shader));
			glDeleteShader(shader);
			return 0;
		}

		return shader;
	}

	/**
	 * Creates a new OpenGL program with the specified vertex and fragment shader.
	 *
	 * @param vertexShaderCode   The shader of a drawable vertex.
	 * @param fragmentShaderCode The shader of a drawable fragment.
	 */
	public static int createGlProgram(
		String vertexShaderCode, String fragmentShaderCode) {
		// Each step returns 0 as soon as one stage fails, so callers test for 0 instead of
		// catching exceptions.
		int vertexShader = compileShader(GL_VERTEX_SHADER, vertexShaderCode);
		if (vertexShader == 0) {
			return 0;
		}
		int fragmentShader = compileShader(GL_FRAGMENT_SHADER, fragmentShaderCode);
		if (fragmentShader == 0) {
			return 0;
		}

		int program = glCreateProgram();
		if (program == 0) {
			return 0;
		}

		glAttachShader(program, vertexShader);
		checkGlError();
		glAttachShader(program, fragmentShader);
		checkGlError();
		glLinkProgram(program);
		checkGlError();
		// Once linked, the program keeps its executable, so both shaders are detached and deleted
		// right away.
		glDetachShader(program, vertexShader);
		glDetachShader(program, fragmentShader);
		glDeleteShader(vertexShader);
		glDeleteShader(fragmentShader);
		checkGlError();
		final int[] linkStatus = new int[1];
		glGetProgramiv(program, GL_LINK_STATUS, linkStatus, 0);
		// A failed link is logged and the program deleted before returning 0.
		if (linkStatus[0] == 0) {
			AppLog.error(glGetProgramInfoLog(program));
			glDeleteProgram(program);
			return 0;
		}
		return program;
	}

	/** Logs the last EGL error, if any. */
	public static void checkEglError(EGL10 egl) {
		// Only logs the error code; rendering continues either way.
		int error = egl.eglGetError();
		if (error != EGL10.EGL_SUCCESS) {
			AppLog.error("EGL error = 0x" + Integer.toHexString(error));
		}
	}

	/** Logs the last OpenGL error, if any. */
	public static void checkGlError() {
		int error = glGetError();
		if (error != GL_NO_ERROR) {
			AppLog.error("GL error = 0x" + Integer.toHexString(error));
		}
	}

	/** Downloads and parses the satellite list from the given URL. */
	public static List<Satellite> fetchSatellites(String urlString) throws IOException, XmlPullParserException {
		URL url = new URL(urlString);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		try {
			// The whole XML body is parsed before the connection is released in the finally block.
			return parseSatellitesXml(new BufferedInputStream(urlConnection.getInputStream()));
		} finally {
			urlConnection.disconnect();
		}
	}

	/** Parses the Sat tags of an XML stream into satellites; unparsable tags are skipped. */
	public static List<Satellite> parseSatellitesXml(InputStream inputStream) throws IOException,
		XmlPullParserException {
		List<Satellite> satellites = new ArrayList<>(128);
		XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
		xmlPullParserFactory.setNamespaceAware(false);
		XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
		xmlPullParser.setInput(inputStream, null);
		// Runs through every parser event; each start tag named Sat, in any case, is handed to
		// Satellite.fromXml.
		for (int type = xmlPullParser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xmlPullParser.next()) {
			try {
				if (type == XmlPullParser.START_TAG && xmlPullParser.getName().equalsIgnoreCase("Sat"))
					satellites.add(Satellite.fromXml(xmlPullParser));
			} catch (Exception e) {
				// A tag that fails to parse is logged and skipped, so one bad entry does not lose
				// the rest of the list.
				AppLog.warnWithCause("Tag not parsed: ", e);
			}
		}
		return satellites;
	}

	/** Converts a SatInfos message to satellites. */
	public static List<Satellite> toSatelliteList(SatInfosMessage message) {
		// uplink and downlink fall back to empty strings when absent. The other wrapped fields are
		// unboxed directly, so each must be present in every entry.
		List<DrateRixMessage> info = message.info;
		List<Satellite> satellites = new ArrayList<>(info.size());
		for (DrateRixMessage drateRix: info)
			satellites.add(
				new Satellite(drateRix.id.intValue(), drateRix.category.intValue(), drateRix.name,
					drateRix.alternative_names, drateRix.tle,
					drateRix.uplink != null ? drateRix.uplink : "",
					drateRix.downlink != null ? drateRix.downlink : "",
					drateRix.magnitude.floatValue(), drateRix.max_magnitude.floatValue(),
					drateRix.is_visible.booleanValue(), drateRix.is_ham.booleanValue(),
					drateRix.is_iridium.booleanValue()));
		return satellites;
	}

	/** Populate SatInfos message with properties from a satellite list. */
	public static SatInfosMessage toSatInfosMessage(@NonNull Collection<Satellite> satellites) {
		// The reverse of toSatelliteList: each satellite becomes one entry, field for field, in
		// the message's info list.
		SatInfosMessage.Builder satInfosBuilder = new SatInfosMessage.Builder();
		satInfosBuilder.info = new ArrayList<>();
		for (Satellite satellite: satellites)
			satInfosBuilder.info.add(
				new DrateRixMessage.Builder()
					.id(satellite.satelliteId)
					.category(satellite.category)
					.name(satellite.name)
					.alternative_names(satellite.alternativeNames)
					.tle(satellite.tle)
					.uplink(satellite.uplinkFrequency)
					.downlink(satellite.downlinkFrequency)
					.magnitude(satellite.magnitude)
					.max_magnitude(satellite.maxMagnitude)
					.is_visible(satellite.visible)
					.is_ham(satellite.hamRadio)
					.is_iridium(satellite.iridium)
					.build());
		return satInfosBuilder.build();
	}

	/** Read satellites message from local storage. */
	public static List<Satellite> loadLocalSatellites() {
		try {
			List<Satellite> satellites = Collections.emptyList();
			File satellitesFile = getSatellitesCacheFile();
			// Without an app context there is no cache directory, and an empty list is returned.
			if (satellitesFile == null)
				return satellites;
			long lastModified;
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(satellitesFile);
				// On any decode failure satellites keeps the empty list, so callers get an empty
				// result instead of an exception.
				satellites = toSatelliteList(
					SatInfosMessage.ADAPTER.decode(fileInputStream));
				AppLog.verbose(
					String.format(Locale.US, "Loaded local satellite data (%d entries)", satellites.size()));
			} catch (FileNotFoundException e) {
				AppLog.info("No satellite data stored");
			} catch (Exception e) {
				AppLog.infoWithCause("Failed to load satellites", e);
			} finally {
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException ignored) {
					}
				}
			}
			// Data is reported up to date when the file was written within the last 24 hours; a
			// missing file has lastModified 0 and is reported as outdated.
			lastModified = satellitesFile.lastModified();
			AppLog.verbose(String.format((System.currentTimeMillis() - lastModified) < (24 * 60 * 60 * 1000)
				? "Local satellite data is up to date (%s)"
				: "Local satellite data is outdated (%s)",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(lastModified)));
			return satellites;
		} catch (Throwable thrown) {
			throw AppUtilsKt.rethrowUndeclared(thrown);
		}
	}

	/** Color for a magnitude, blended according to the magnitude limit. */
	public static int getMagnitudeColor(float magnitude) {
		// With the limit L unset it defaults to 8. The ratio is sqrt((m - L) / (-2 - L)) clamped
		// to [0, 1]: with L = 8, magnitude -2 gives 1 (brightest) and magnitude 3 gives sqrt(0.5),
		// about 0.71. Magnitudes fainter than L give NaN, which min and max pass through and which
		// blendColors casts to weight 0, so the dark base color is used.
		float magLimit = Settings.MAG_LIMIT.getFloat();
		if (Float.isNaN(magLimit))
			magLimit = 8f;
		float percent = (float) Math.pow((magnitude - magLimit) / (-2f - magLimit), 0.5);
		float ratio = Math.max(Math.min(percent, 1f), 0f);
		return blendColors(0xFF333333, Theme.current().dayColorBright, ratio);
	}

	/** Blend two colors by a certain ratio; the result is opaque. */
	public static int blendColors(int color1, int color2, float ratio) {
		// The weights add up to 255. Red and blue are scaled together in one int (mask 0xff00ff)
		// and green separately; each product's high byte is kept and shifted into place. Blending
		// opaque black with white at ratio 0.5 gives weight 127, and 255 × 127 = 0x7E81, so each
		// channel is 0x7E and the result is 0xFF7E7E7E.
		int weight2 = (int) (ratio * 255f);
		int weight1 = 255 - weight2;
		return ((color1 & 0xff00ff) * weight1 + (color2 & 0xff00ff) * weight2 & ~0xff00ff
				| 0xff0000 & (0xff00 & color1) * weight1 + (color2 & 0xff00) * weight2) >> 8 | 0xff000000;
	}

	/** Load stars from raw message. */
	public static List<Star> loadStars() {
		// A missing context or a read error stores an empty list, which is then cached and
		// returned from then on.
		if (stars == null) {
			Context context = App.getContext();
			if (context == null)
				stars = Collections.emptyList();
			else {
				InputStream inputStream = null;
				try {
					inputStream = context.getResources().openRawResource(R.raw.stars);
					// Decodes the raw stars resource as a Stars protocol message and keeps its
					// list.
					stars = Stars.ADAPTER.decode(inputStream).stars;
				} catch (IOException e) {
					AppLog.warnWithCause("Could not read stars message", e);
					stars = Collections.emptyList();
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException ignored) {
						}
					}
				}
			}
		}
		return stars;
	}

	/** Modulo whose result has the sign of the cycle. */
	public static int getFloorMod(int angle, int cycle) {
		// Java's % keeps the sign of the dividend, so -30 % 360 is -30; adding the cycle gives
		// 330.
		int mod = angle % cycle;
		return mod < 0 ? mod + cycle : mod;
	}

	/** Plays all animators together, with a placeholder animator spanning the longest one. */
	public static void playAnimatorsWithDelay(AnimatorSet set, List<Animator> animators) {
		// The total is the latest end time over all animators: one with delay 100 and duration 300
		// and one with duration 250 give 400.
		long totalDuration = 0;
		for (Animator animator: animators) {
			totalDuration = Math.max(totalDuration, animator.getStartDelay() + animator.getDuration());
		}
		// Placeholder animator that lasts for the total animation time
		Animator animatorSetEndHelper = ValueAnimator.ofInt(0, 0);
		animatorSetEndHelper.setDuration(totalDuration);
		animators.add(0, animatorSetEndHelper);
		set.playTogether(animators);
	}

	/** Allocates a direct float buffer in native byte order. */
	public static FloatBuffer allocateFloatBuffer(int size) {
		// Allocated directly and in native byte order so GL can read it; size counts floats, at 4
		// bytes each.
		return ByteBuffer.allocateDirect(4 * size).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/** Allocates a direct short buffer in native byte order. */
	public static ShortBuffer allocateShortBuffer(int size) {
		// size counts shorts, at 2 bytes each.
		return ByteBuffer.allocateDirect(2 * size).order(ByteOrder.nativeOrder()).asShortBuffer();
	}

	/** Cache file for satellite data. */
	@Nullable
	public static File getSatellitesCacheFile() {
		Context context = App.getContext();
		// Lives in the app cache directory, which the system may clear, so callers have to handle
		// a missing file.
		return context != null ? new File(context.getCacheDir(), "satellites.dat") : null;
	}

	/** Cache file for comet data. */
	@Nullable
	public static File getCometsCacheFile() {
		Context context = App.getContext();
		return context != null ? new File(context.getCacheDir(), "comets.dat") : null;
	}

	/** Map capacity that holds the expected number of entries without rehashing. */
	public static final int newCapacity(int size) {
		// Values 0 to 2 just add 1; larger values divide by a 0.75 load factor and add 1, so 12
		// becomes 17; from 2^30 up the result is Integer.MAX_VALUE; negative sizes are returned
		// unchanged.
		if (size >= 0) {
			if (size < 3) {
				size++;
			} else if (size < 1073741824) {
				size = (int) (size / 0.75F + 1.0F);
			} else {
				size = Integer.MAX_VALUE;
			}
		}
		return size;
	}

	/**
	 * Returns the reference so a check can be written inline; a null throws NullPointerException
	 * carrying the given message.
	 */
	public static <T> T checkNotNull(T reference, String message) {
		if (reference == null) {
			throw new NullPointerException(message);
		}
		return reference;
	}

	/**
	 * The message object is turned into text only when the check fails.
	 */
	public static void checkState(boolean expression, Object message) {
		if (!expression) {
			throw new IllegalStateException(String.valueOf(message));
		}
	}

	/**
	 * Used as a size hint: a Collection reports its actual size, any other Iterable gets
	 * defaultSize.
	 */
	public static final <T> int collectionSizeOrDefault(Iterable<? extends T> iterable, int defaultSize) {
		return iterable instanceof Collection ? ((Collection<?>) iterable).size() : defaultSize;
	}

	/** Returns the only element of the array. */
	public static final char singleChar(char[] chars) {
		// Empty arrays throw NoSuchElementException and arrays of two or more throw
		// IllegalArgumentException, so only a one-element array returns.
		int length = chars.length;
		if (length == 0) {
			throw new NoSuchElementException("Array is empty.");
		}
		if (length != 1) {
			throw new IllegalArgumentException("Array has more than one element.");
		}
		return chars[0];
	}

	public static final <T> List<T> singletonList(T element) {
		return Collections.singletonList(element);
	}

	public static final <T> Set<T> singletonSet(T element) {
		return Collections.singleton(element);
	}

	/**
	 * Builds an immutable one-entry map from the pair's first and second values.
	 */
	public static final <K, V> Map<K, V> mapOfPair(kotlin.Pair<? extends K, ? extends V> pair) {
		return Collections.<K, V>singletonMap(pair.getFirst(), pair.getSecond());
	}

	public static final int reverseBytesInt(int x) {
		// 0x11223344 becomes 0x44332211: the outer bytes swap through the shifts by 24 and the
		// inner two through the masked shifts by 8.
		return (x << 24) | (x >>> 24) | ((x & 0xff00) << 8) | ((x & 0xff0000) >>> 8);
	}

	public static final long reverseBytesLong(long v) {
		// The same swap over eight bytes; the first mask isolates the top byte, which is then
		// moved down to the bottom.
		return (v & 0xffL) << 56 | ((~0xffffffffffffffL & v) >>> 56 | (0xff000000000000L & v) >>> 40
				| (0xff0000000000L & v) >>> 24 | (0xff00000000L & v) >>> 8 | (0xff000000L & v) << 8
				| (0xff0000L & v) << 24 | (0xff00L & v) << 40);
	}

	/** Whether the byte ranges of the two arrays are equal. */
	public static final boolean arrayRangeEquals(byte[] first, int firstOffset, byte[] second, int secondOffset, int byteCount) {
		// No bounds checks are done here; the caller keeps both offset ranges inside their arrays.
		// A byteCount of 0 returns true.
		for (int index = 0; index < byteCount; index++) {
			if (first[index + firstOffset] != second[index + secondOffset]) {
				return false;
			}
		}
		return true;
	}

	public static final byte[] asUtf8ToByteArray(String string) {
		return string.getBytes(kotlin.text.Charsets.UTF_8);
	}

	/** Encodes the string as UTF-8; unpaired surrogates become '?'. */
	public static final byte[] commonAsUtf8ToByteArray(String string) {
		// Four bytes per char is the most any char can need, since a surrogate pair takes two
		// chars for four bytes; the array is trimmed to the length actually written.
		byte[] bytes = new byte[string.length() * 4];
		int length = string.length();
		for (int index = 0; index < length; index++) {
			char first = string.charAt(index);
			// Until the first non-ASCII char each byte is written at the same index as its char;
			// from there the slower loop below encodes the rest with its own write position.
			if (first >= '\u0080') {
				// Non-ASCII character found: encode the rest of the string.
				int size = string.length();
				int position = index;
				while (index < size) {
					char current = string.charAt(index);
					int next;
					if (current < '\u0080') {
						next = position + 1;
						bytes[position] = (byte) current;
						index++;
						// Copy a run of ASCII characters.
						while (index < size && string.charAt(index) < '\u0080') {
							bytes[next] = (byte) string.charAt(index);
							index++;
							next++;
						}
					} else if (current < '\u0800') {
						// Two-byte form: "é" (U+00E9) gives 0xE9 >> 6 | 0xC0 = 0xC3 and 0xE9 &
						// 0x3F | 0x80 = 0xA9.
						bytes[position] = (byte) (current >> 6 | 0xc0);
						bytes[position + 1] = (byte) (current & 0x3f | 0x80);
						next = position + 2;
						index++;
					} else if ('\ud800' <= current && current <= '\udfff') {
						// A high surrogate followed by a low surrogate is combined into one
						// supplementary code point and written as four bytes; any other surrogate
						// becomes '?' (63).
						if (current <= '\udbff' && size > index + 1
								&& '\udc00' <= string.charAt(index + 1) && string.charAt(index + 1) <= '\udfff') {
							int codePoint = string.charAt(index + 1) + (current << 10) - 56613888;
							bytes[position] = (byte) (codePoint >> 18 | 0xf0);
							bytes[position + 1] = (byte) (codePoint >> 12 & 0x3f | 0x80);
							bytes[position + 2] = (byte) (codePoint >> 6 & 0x3f | 0x80);
							bytes[position + 3] = (byte) (codePoint & 0x3f | 0x80);
							next = position + 4;
							index += 2;
						} else {
							bytes[position] = 63;
							next = position + 1;
							index++;
						}
					} else {
						bytes[position] = (byte) (current >> 12 | 0xe0);
						bytes[position + 1] = (byte) (current >> 6 & 0x3f | 0x80);
						bytes[position + 2] = (byte) (current & 0x3f | 0x80);
						next = position + 3;
						index++;
					}
					position = next;
				}
				return Arrays.copyOf(bytes, position);
			}
			bytes[index] = (byte) first;
		}
		return Arrays.copyOf(bytes, string.length());
	}

	public static final boolean regionMatches(String text, int thisOffset, String other, int otherOffset, int length,
			boolean ignoreCase) {
		// Both branches go to String.regionMatches; ignoreCase picks the case-insensitive
		// overload.
		return !ignoreCase
				? text.regionMatches(thisOffset, other, otherOffset, length)
				: text.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
	}

	public static final <T> void appendElement(Appendable appendable, T element,
			kotlin.jvm.functions.Function1<? super T, ? extends CharSequence> transform) throws IOException {
		// A given transform takes precedence. Without one, char sequences and null are appended
		// directly, a Character as a single char, and anything else through String.valueOf.
		if (transform != null) {
			appendable.append((CharSequence) transform.invoke(element));
		} else if (element == null || element instanceof CharSequence) {
			appendable.append((CharSequence) element);
		} else if (element instanceof Character) {
			appendable.append(((Character) element).charValue());
		} else {
			appendable.append(String.valueOf(element));
		}
	}

	public static final int checkRadix(int radix) {
		// Only radixes 2 through 36 are accepted; the radix is returned so the check can be used
		// inline.
		if (2 > radix || 36 < radix) {
			throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new kotlin.ranges.IntRange(2, 36));
		}
		return radix;
	}

	public static final <T> Class<T> toJavaObjectType(kotlin.reflect.KClass<T> kotlinClass) {
		// Primitive classes are swapped for their boxed types by name, so a KClass for int yields
		// Integer.class; non-primitive classes are returned as they are.
		Class objectType = ((kotlin.jvm.internal.ClassBasedDeclarationContainer) kotlinClass).getJClass();

		if (!objectType.isPrimitive()) {
			return objectType;
		}

		String name = objectType.getName();

		switch (name) {
			case "boolean":
				objectType = Boolean.class;
				break;
			case "char":
				objectType = Character.class;
				break;
			case "byte":
				objectType = Byte.class;
				break;
			case "short":
				objectType = Short.class;
				break;
			case "int":
				objectType = Integer.class;
				break;
			case "float":
				objectType = Float.class;
				break;
			case "long":
				objectType = Long.class;
				break;
			case "double":
				objectType = Double.class;
				break;
			case "void":
				objectType = Void.class;
				break;
		}
		return objectType;
	}

	public static final <T> kotlin.reflect.KClass<T> getKotlinClass(Class<T> javaClass) {
		return kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(javaClass);
	}

	/** Whether the error is the "getsockname failed" assertion with a cause. */
	public static final boolean isAndroidGetsocknameError(AssertionError error) {
		// True only when the error has a cause and its message contains "getsockname failed".
		if (error.getCause() != null) {
			String message = error.getMessage();
			if (message != null && kotlin.text.StringsKt.indexOf(message, "getsockname failed", 0, false) >= 0) {
				return true;
			}
		}
		return false;
	}

	/** Whether a request with this method may carry a body. */
	public static boolean permitsRequestBody(String method) {
		// The comparison is case-sensitive, so only upper-case "GET" and "HEAD" are refused a
		// body.
		return !method.equals("GET") && !method.equals("HEAD");
	}

	/** Parses key=value pairs separated by '&', ',' or '?' from the scheme-specific part. */
	public static Map<String, String> parseQueryParameters(URI uri) {
		HashMap<String, String> parameters = new HashMap<>();
		// The scheme-specific part is split on '&', ',' and '?'. For "geo:0,0?q=a" the pieces are
		// "0", "0" and "q=a", giving {q=a}. Pieces without exactly one '=' are dropped, and a
		// repeated key keeps its last value.
		String[] pairs = uri.getSchemeSpecificPart().split("[&,?]");
		for (String pair : pairs) {
			String[] keyValue = pair.split("=");
			if (keyValue.length == 2) {
				parameters.put(keyValue[0], keyValue[1]);
			}
		}
		return parameters;
	}

	/**
	 * Checks that the given range of bytes in an array of bytes falls within the bounds
	 * of the array.
	 *
	 * @throws ArrayIndexOutOfBoundsException When the range of bytes does not fall within the array bounds.
	 */
	public static final void checkBounds(long arrayLength, long from, long to) {
		// OR-ing from and to is negative when either one is, which catches both in a single test.
		// Subtracting instead of adding keeps from plus to from overflowing. Length 10, offset 4
		// and count 7 throws, since 10 - 4 = 6 < 7.
		if ((from | to) < 0L || (from > arrayLength || arrayLength - from < to)) {
			throw new ArrayIndexOutOfBoundsException("size=" + arrayLength + " offset=" + from + " byteCount=" + to);
		}
	}

	/** Start of the UTC day containing the given time. */
	public static long getUtcDayStartMillis(long dateMillis) {
		// 1.5 days after the epoch (129600000 ms) truncates to 86400000, the start of that UTC
		// day.
		Calendar date = createUtcCalendar();
		date.setTimeInMillis(dateMillis);
		return truncateToDate(date).getTimeInMillis();
	}

	/** Today's date as a UTC calendar at midnight. */
	public static Calendar getTodayCalendar() {
		// The default-zone calendar is converted to UTC before truncation, so the date returned is
		// the current UTC date.
		return truncateToDate(Calendar.getInstance());
	}

	/** Returns the UTC time zone. */
	@NonNull
	public static TimeZone getUtcTimeZone() {
		return TimeZone.getTimeZone("UTC");
	}

	/** Get date calendar object with truncated time. */
	public static Calendar truncateToDate(Calendar calendar) {
		// Copying into UTC first means the year, month and day fields are read as UTC values.
		Calendar source = copyToUtcCalendar(calendar);
		Calendar truncated = createUtcCalendar();
		// Setting only the date on a cleared calendar leaves the hour, minute, second and
		// millisecond fields at zero.
		truncated.set(source.get(Calendar.YEAR), source.get(Calendar.MONTH), source.get(Calendar.DATE));
		return truncated;
	}

	/** Create Calendar in Universal Coordinated time zone. */
	public static Calendar createUtcCalendar() {
		return copyToUtcCalendar(null);
	}

	/** Create a UTC calendar with the time of the given one, or cleared if it is null. */
	public static Calendar copyToUtcCalendar(Calendar calendar) {
		Calendar instance = Calendar.getInstance(getUtcTimeZone());
		if (calendar == null) {
			// A cleared calendar has all fields unset and stands at the epoch until fields are
			// set.
			instance.clear();
		} else {
			instance.setTimeInMillis(calendar.getTimeInMillis());
		}
		return instance;
	}

	/** Greenwich mean sidereal time in radians, in the range [0, 2π). */
	public static double getGmstRadians(long timeMillis) {
		double centuries = JulianDate.centuriesSinceJ2000(timeMillis);
		// The remainder is the milliseconds since UTC midnight for non-negative times; it is
		// converted to seconds below and added to the century polynomial.
		double dayMillis = timeMillis % DateUtils.DAY_IN_MILLIS;
		// IEEEremainder reduces the angle to [-π, π], and the next line shifts negative results up
		// by 2π into [0, 2π).
		double gmst = Math.IEEEremainder((dayMillis * 0.001
				+ (((0.093104 - 6.2e-06 * centuries) * centuries + 8.640184812866E06) * centuries + 24110.54841)) / 13750.987,
				2 * Math.PI);
		return gmst < 0.0 ? gmst + 2 * Math.PI : gmst;
	}

	/** Throws the given throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUndeclared(Throwable thrown) throws T {
		// The generic cast is erased at runtime, so the original throwable, checked or not, is
		// thrown unwrapped; the RuntimeException return type lets callers write throw
		// rethrowUndeclared(...).
		throw (T) thrown;
	}
}
