/*
 * Prepares the scene for one orbit view. The constructor creates the globe renderer, the line
 * shader and two marker sets, and sets global GL state; update is then called with a time, station
 * and satellite. update passes sun and observer directions, a coverage cosine and colours to the
 * globe, and moves the station and satellite markers. It then refreshes the track buffers through
 * updateLineProgram and finally rebuilds viewMatrix from a camera chosen by viewType. The
 * satellite's Orbit is kept in the ephemeris field between these steps, and updateLineProgram
 * relies on update having set it non-null.
 */
package app.orbit.gl;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.drabemex.base.App;
import com.drabemex.orbit.OrbitViewGL;

import app.astro.Satellite;
import app.astro.Settings;
import app.astro.Theme;
import app.orbit.GroundStation;
import app.orbit.Orbit;
import app.orbit.Sun;
import app.orbit.Vector3;
import app.util.AppUtilsKt;

import java.util.Calendar;

public class OrbitRenderer {
    public final OrbitViewGL.ViewMode viewType;

    public GlobeRenderer globe;
    public Orbit ephemeris;
    public GlProgram lineProgram;
    public StationMarker centerMarkers;
    public StationMarker bottomMarkers;

    public final float[] viewMatrix = new float[16];
    public final float[] modelMatrix = new float[16];
    public final float[] mvpMatrix = new float[16];


    public OrbitRenderer(OrbitViewGL.ViewMode viewType, Satellite sat, int bgSize, int markerSize) {
        this.viewType = viewType;

        // init gl
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.setIdentityM(mvpMatrix, 0);

        // create program
        Context c = App.getContext();
        // Only the MAP view type yields the flat map; every other view type draws the globe.
        ViewMode mode = viewType == OrbitViewGL.ViewMode.MAP ? ViewMode.MAP : ViewMode.GLOBE;
        globe = new GlobeRenderer(c, mode);
        lineProgram = new GlProgram(mode);

        // adjust marker size
        float maxMarkerSize = 1f;
        if (viewType == OrbitViewGL.ViewMode.MAP)
            maxMarkerSize = 0.72f;

        Theme theme = Theme.current();
        // Marker size is 32 density-scaled pixels as a fraction of the view size, shrunk to 72% on
        // the map. For example, density 2 and markerSize 640 give 0.1, or 0.072 on the map.
        float markerHeight = maxMarkerSize * (theme.displayDensity * 32f / (float) markerSize);
        float markerWidth = maxMarkerSize * (theme.displayDensity * 32f / (float) bgSize);

        // create position markers
        int iconIndex = sat != null ? sat.getCategoryIndex() : 1;
        centerMarkers = new StationMarker(c, mode, iconIndex, StationMarker.Anchor.CENTER, markerWidth, markerHeight);
        bottomMarkers = new StationMarker(c, mode, 5, StationMarker.Anchor.BOTTOM, markerWidth, markerHeight);

        // set background color and blend mode
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // set line thickness
        GLES20.glLineWidth(1.5f * theme.displayDensity);

        // depth test for 3d marker rendering
        GLES20.glDepthFunc(GLES20.GL_GEQUAL);
        GLES20.glClearDepthf(-10.0f);
    }


    public void update(long time, GroundStation station, Satellite sat, boolean nightOverride) {
        // get orbital position
        this.ephemeris = sat != null ? sat.getOrbit() : null;
        // Vector3.NAN marks a missing position and is tested below by reference, so only that
        // exact instance counts as missing.
        Vector3 pos = ephemeris != null ? ephemeris.propagate(time, false)[0] : Vector3.NAN;

        // update sun and gmst
        globe.longitudeOffset = 0.0;
        globe.latitudeOffset = 0.0;
        globe.zoom = 1.0;
        double gmst = AppUtilsKt.getGmstRadians(time);
        // Rotating by -GMST turns the inertial sun direction into the Earth-fixed frame of the
        // globe; satellite positions get the same rotation below.
        Vector3 sunDir = Sun.directionAt(time).rotateZ(-gmst).normalized();
        globe.sunDir = sunDir;
        // On the globe with a known position the view centres on the sub-satellite direction; the
        // map, or a missing position, centres on the station.
        Vector3 center = globe.mode == ViewMode.GLOBE && pos != Vector3.NAN ? pos.rotateZ(-gmst) : station.ecefPosition;
        globe.observerDir = center.normalized();

        // calculate the area in which the satellite is above the minimum elevation
        if (pos != Vector3.NAN) {
            // calculate satellite height and observer height
            double obsHeight = 6378140 + station.altitude;
            double satHeight = (pos.magnitude() - 6378.14) * 1000;
            // Heights are in metres: the position is in kilometres, so its distance from the
            // centre minus the 6378.14 km radius is scaled by 1000. With minimum elevation e the
            // central angle is pi/2 - e - asin(cos e * R / (R + h)); for e = 0 its cosine reduces
            // to R / (R + h), about 0.941 for a 400 km orbit.
            double minElevation = Math.toRadians(Settings.MIN_ELEVATION.getFloat());

            // cosine of the earth central angle of that area
            globe.minCos = Math.cos(Math.PI / 2 - minElevation -
                    Math.asin(Math.cos(minElevation) * obsHeight / (satHeight + obsHeight)));

            // calculate highlight colors
            Theme theme = Theme.current();
            boolean nightMode = Theme.getCurrentMode() == Theme.NIGHT_THEME;
            globe.stationColor = nightMode ? theme.dayColor : Color.WHITE;
            globe.ringColor = nightMode ? theme.dayColorBright :
                    (globe.mode == ViewMode.MAP ? Color.RED : Color.argb(255, 0, 204, 0));
        } else {
            // With no position, 1000 is a value no cosine reaches, and colour value 0 has zero
            // alpha.
            globe.minCos = 1000.0;
            globe.stationColor = 0;
            globe.ringColor = 0;
        }

        // update station marker
        boolean nightMode = Theme.getCurrentMode() == Theme.NIGHT_THEME;
        Theme theme = Theme.current();
        int tint = nightMode ? theme.dayColorBright : Color.WHITE;
        bottomMarkers.updateTransform(5, station.ecefPosition, 0, tint);

        // The track and satellite marker update only when both a satellite and an orbit exist,
        // which updateLineProgram needs since it reads ephemeris without a null check.
        if (sat != null && ephemeris != null) {
            // update program
            updateLineProgram(time, nightOverride);

            // update satellite
            int symbolIndex = sat.getCategoryIndex();
            Vector3 ecefPos = pos.rotateZ(-gmst);
            // The marker takes the day highlight colour when the orbit's illumination at this time
            // is above zero, else the night one.
            boolean isVisible = ephemeris.illumination(time) > 0;
            int markerColor = isVisible ? theme.dayHighlightColor : theme.nightHighlightColor;
            centerMarkers.updateTransform(symbolIndex, ecefPos, 0, markerColor);
        }

        // reorient view matrix based on view type
        Vector3 camera;
        Vector3 up;
        // Switches on the ordinal of OrbitViewGL.ViewMode, so reordering that enum changes which
        // camera each view type gets.
        switch (viewType.ordinal()) {
            case 2: {
                // fixed view if there is no orbit
                if (ephemeris == null) {
                    camera = new Vector3(0, 0, 1);
                    up = new Vector3(-1, 0, 0);
                    break;
                }

                // look along the orbit normal
                double orbitPeriod = ephemeris.periodDays() * 24 * 60 * 60;
                Vector3 camera1, camera2;
                Calendar cal = Calendar.getInstance();
                synchronized (cal) {
                    cal.setTimeInMillis(time);
                    cal.add(Calendar.SECOND, (int) -orbitPeriod / 8);
                    camera1 = ephemeris.positionAt(cal.getTimeInMillis());
                    cal.add(Calendar.SECOND, (int) orbitPeriod / 4);
                    camera2 = ephemeris.positionAt(cal.getTimeInMillis());
                }
                // The normal is turned into the Earth-fixed frame and placed two units from the
                // origin, looking at the centre with the Z axis up.
                camera = camera1.normalized().cross(camera2.normalized()).rotateZ(-gmst).normalized().scale(2);
                up = new Vector3(0, 0, 1);
                break;
            }
            case 1: {
                // fixed view if there is no orbit
                if (ephemeris == null) {
                    camera = new Vector3(1, 0, 0);
                    up = new Vector3(0, 0, 1);
                    break;
                }

                // apply view transform rotating with satellite position, but looking down
                Vector3 camera1 = ephemeris.propagate(time, false)[0].rotateZ(-gmst);
                // The camera sits two units out along the current position. Up is the cross
                // product of that radial and the motion over the next 10 seconds, i.e. the orbit
                // normal, so the track runs sideways across the view.
                Vector3 camera2 = ephemeris.positionAt(time + 10000).rotateZ(-gmst);
                camera = camera1.normalized().scale(2);
                up = camera.cross(camera2.subtract(camera1)).normalized();
                break;
            }
            default: {
                // default view
                camera = new Vector3(1, 0, 0);
                up = new Vector3(0, 0, 1);
                break;
            }
        }

        // apply view transform in the mesh axes (x, y, z = Earth-fixed y, z, x), as StationMarker does
        Matrix.setLookAtM(viewMatrix, 0, (float) camera.yComponent, (float) camera.zComponent, (float) camera.xComponent, 0, 0, 0, (float) up.yComponent, (float) up.zComponent, (float) up.xComponent);
    }


    private void updateLineProgram(long time, boolean force) {
        // POINTS must agree with the 500 used for GlProgram's buffer sizes. SPEED divides the
        // track seconds into frames, and BUCKETS is the multiple that frameCount is rounded up to.
        final int POINTS = 500, SPEED = 30, BUCKETS = 300;

        final Orbit ephemeris = this.ephemeris;
        final GlProgram program = lineProgram;
        // Unless force is set, a call within 30 s of the last fill, before or after it, keeps the
        // old buffers.
        if (Math.abs(time - program.lastUpdate) < 30000 && !force) return;
        program.lastUpdate = time;

        // calculate sun position
        double gmst = AppUtilsKt.getGmstRadians(time);
        Vector3 sunPos = Sun.directionAt(time).rotateZ(-gmst)
                .scale(1.4959787066E8);

        // calculate position points
        long startTime = (time / 300000) * 300000;
        double trackLength = ephemeris.getTrackSeconds() *
                (program.mode == ViewMode.MAP ? 1.5 : 1);
        OrbitTrack track = new OrbitTrack(ephemeris, startTime, trackLength, POINTS,
                program.mode == ViewMode.MAP ? OrbitTrack.Frame.EARTH : OrbitTrack.Frame.INERTIAL_ROTATED);
        Vector3[] points = track.getPoints();

        // animation parameters
        double animationOffset = -trackLength / 2;
        // For example, 5400 track seconds give 5400 / 30 = 180 frames, rounded up to 300; 650
        // frames would become 900.
        int frameCount = (int) (ephemeris.getTrackSeconds() / SPEED);
        frameCount = (frameCount + (BUCKETS-1)) / BUCKETS * BUCKETS;
        // Seconds of track between consecutive points, at least 1, so animationOffset runs from
        // -trackLength/2 at the first point to near +trackLength/2 at the last.
        double velocity = Math.max(1, trackLength / (double) POINTS);

        // fill vertex buffer
        program.vertexBuffer.position(0);
        program.colorBuffer.position(0);
        float p0e = 0, p0a = 0;

        for (int i = 0; i < POINTS; i++, animationOffset += velocity) {
            // calculate position
            Vector3 p = points[i].scale(1/6_378.14);
            double p1a, p1e, p1dst;
            if (program.mode == ViewMode.MAP) {
                double lonOffset = 0;
                p1e = (p.longitude() - Math.toRadians(lonOffset)) / Math.PI;
                if (p1e > 1) p1e -= 2;
                if (p1e < -1) p1e += 2;
                p1a = p.latitude() * 2;
                p1dst = 0;
                p1a /= Math.PI;
            } else {
                p1e = p.yComponent;
                p1a = p.zComponent;
                p1dst = p.xComponent;
            }

            // don't connect points with straight line across screen
            boolean leap = program.mode == ViewMode.MAP && Math.abs((float) p1e - p0e) > .5f;

            // calculate color
            Vector3 posKm = points[i];
            // A point counts as sunlit unless its angle from the sun exceeds pi minus the Earth's
            // angular radius seen from it. At 6778 km from the centre that radius is about 70
            // degrees, so points more than about 110 degrees from the sun are dark.
            boolean isDay = Math.PI - Math.asin(6378.14 / posKm.magnitude()) - sunPos.angleTo(posKm) > 0;
            Theme theme = Theme.current();
            int highlightColor = isDay ? theme.dayHighlightColor : theme.nightHighlightColor;

            // calculate animation
            boolean active = ((int) (((double) (startTime) / 1000 + animationOffset) / frameCount) & 0x1) != 0;
            // Points alternate between active and dimmed by the parity of the block index of
            // (startTime in seconds + offset) / frameCount. Every point behind the current time,
            // with a negative offset, stays active.
            active |= animationOffset < 0;
            // Alpha fades linearly from 1 at the track centre to 0 at both ends, is halved for
            // inactive points, and is stored as 0 to 200 in the colour byte.
            double alpha  = 1 - Math.abs(animationOffset) / (trackLength / 2);
            if (!active) alpha *= 0.5;

            // write point. inner points are written twice to form line segments; at a leap the previous point is repeated.
            byte r = (byte) ((highlightColor >> 16) & 0xFF);
            byte g = (byte) ((highlightColor >> 8) & 0xFF);
            byte b = (byte) (highlightColor & 0xFF);
            byte a = (byte) (alpha * 200);
            // Vertices pair into segments: point i's first copy ends the segment from point i-1,
            // and its second copy starts the next one. At a longitude wrap the first copy repeats
            // the previous point, so that segment has zero length instead of crossing the map.
            if (leap) program.vertexBuffer.put(p0e).put(p0a).put((float) p1dst);
            else program.vertexBuffer.put((float) p1e).put((float) p1a).put((float) p1dst);
            program.colorBuffer.put(r).put(g).put(b).put(a);
            if (i != 0 && i != POINTS - 1) {
                program.vertexBuffer.put((float) p1e).put((float) p1a).put((float) p1dst);
                program.colorBuffer.put(r).put(g).put(b).put(a);
            }

            p0e = (float) p1e;
            p0a = (float) p1a;
        }

        // Positions are rewound so readers of the buffers start at the first vertex.
        program.vertexBuffer.position(0);
        program.colorBuffer.position(0);
    }
}
