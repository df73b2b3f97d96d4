/*
 * Tests the orbit tab of DetailsScreen for a satellite and a planet, reading the figures back from
 * its text views, and checks that a tap on a drawn planet selects it. The renderer is built for
 * each ViewMode without OpenGL running; its model and view matrices and its line vertex buffer are
 * read directly to show that the marker lies on the orbit line and that the camera is placed as
 * each mode requires.
 */
package app.orbit.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.drabemex.orbit.OrbitViewGL;
import com.drabemex.orbit.planets.PlanetsView;
import com.drabemex.viewer.Host;
import com.drabemex.viewer.R;

import app.ar.overlay.DetailsScreen;
import app.astro.MutableCoordinate;
import app.astro.Satellite;
import app.data.SelectionStore;
import app.orbit.GroundStation;
import app.orbit.Planet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The orbit tab of the details screen. OpenGL does not run here, so the renderer's
 * matrices and vertices are checked without drawing.
 */
@RunWith(RobolectricTestRunner.class)
public class OrbitTabTest {
    /**
     * Set only by the tests that open a screen; tearDown closes it when it is not null.
     */
    private DetailsScreen screen;

    @Before
    public void setUp() {
        Host.reset();
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.close();
        }
    }

    @Test
    public void satelliteOrbitTabShowsFactsFromItsElements() throws Exception {
        screen = new DetailsScreen();
        screen.open(DetailsScreen.ISS_PASS, DetailsScreen.ISS_PEAK, 1);
        // The stand-in's ISS elements: mean motion 15.498 revolutions a day, inclination 51.64°.
        assertEquals(1440 / 15.498, number(R.id.periodView), 0.1);
        assertEquals(51.6, number(R.id.inclinationView), 0.01);
        assertEquals(7.66, number(R.id.velocityView), 0.1);
        // The orbit views are shown for a satellite and hidden for a planet, as the next test
        // checks.
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.orbitViews).getVisibility());
    }

    @Test
    public void planetOrbitTabPlacesThePlanetsWherePlanetPutsThem() throws Exception {
        screen = new DetailsScreen();
        screen.open("detail://body?kind=planet&index=5", 0, 1);
        // Running 400 ms of host time lets the planet screen lay out before its views are read.
        Host.run(400);
        assertEquals(View.GONE, screen.activity.findViewById(R.id.orbitViews).getVisibility());
        assertEquals(11.86, number(R.id.periodView), 0.01);

        PlanetsView planets = screen.activity.findViewById(R.id.planetsView);
        MutableCoordinate point = new MutableCoordinate();
        // projectTo writes the screen x into latitude and the screen y into longitude, which is
        // how the touch events below use them.
        planets.projectTo(point, Planet.get(6).heliocentricPosition(planets.time));
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same place and the same moment form a tap on the projected
        // position.
        planets.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) point.latitude, (float) point.longitude, 0));
        planets.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, (float) point.latitude, (float) point.longitude, 0));
        Host.run(100);
        // The tap must select exactly the Planet instance that was projected, not only an equal
        // one.
        assertSame(Planet.get(6), SelectionStore.current().body);
    }

    @Test
    public void rendererCameraMarkerAndOrbitLineShareTheMeshAxes() {
        Satellite iss = new Satellite(25544, 12, "ISS", "", "1 25544U 98067A   26348.50000000  .00012000  00000+0  22000-3 0  9997"
                + "2 25544  51.6400 120.5000 0006500  80.1000 280.0000 15.49800000480005", "", "", -1.8f, Float.NaN, true, true, false);
        GroundStation munich = new GroundStation("", "", 48.14, 11.58, 0);
        // A multiple of 5 minutes, so the orbit line is centred on this time.
        long time = 1797234300000L;
        for (OrbitViewGL.ViewMode mode : OrbitViewGL.ViewMode.values()) {
            // A renderer sized 720 by 360 is built and updated for each mode, so every mode is
            // held to the same marker-on-line rule.
            OrbitRenderer renderer = new OrbitRenderer(mode, iss, 720, 360);
            renderer.update(time, munich, iss, true);
            // Entries 12 to 14 of the column-major model matrix are its translation, the marker's
            // position; w = 1 makes it multiply as a point.
            float[] marker = {renderer.centerMarkers.modelMatrix[12], renderer.centerMarkers.modelMatrix[13], renderer.centerMarkers.modelMatrix[14], 1};
            // Point 250 of the 500 is the one at the given time; its first copy is vertex 499.
            float[] line = new float[3];
            // Each vertex takes three floats, so the position 499 * 3 makes get read exactly the
            // x, y and z of vertex 499.
            renderer.lineProgram.vertexBuffer.position(499 * 3);
            renderer.lineProgram.vertexBuffer.get(line);
            for (int i = 0; i < 3; i++) {
                assertEquals(mode + " marker on the line", marker[i], line[i], 0.01);
            }
            float[] eye = new float[4];
            // Multiplying by the view matrix gives the marker in eye coordinates, where the camera
            // looks along negative z.
            Matrix.multiplyMV(eye, 0, renderer.viewMatrix, 0, marker, 0);
            float[] corner = new float[4];
            // The corner (1, 1, 0) shows the map's orientation: it stays at (1, 1) only if north
            // is up and east is to the right.
            Matrix.multiplyMV(corner, 0, renderer.viewMatrix, 0, new float[] {1, 1, 0, 1}, 0);
            switch (mode) {
                case MAP:
                    // The map faces the camera, north up and east to the right.
                    assertEquals(1, corner[0], 1e-5);
                    assertEquals(1, corner[1], 1e-5);
                    break;
                case GLOBE_ABOVE:
                    // The camera looks straight down on the satellite.
                    assertEquals(0, Math.hypot(eye[0], eye[1]), 1e-3);
                    break;
                default:
                    // Seen along the orbit normal, the satellite is as far as the Earth's centre.
                    assertEquals(-2, eye[2], 0.01);
            }
        }
    }

    private double number(int id) {
        // The text is split on a space or a degree sign and only the first token is parsed, so
        // "51.6°" yields 51.6.
        return Double.parseDouble(((TextView) screen.activity.findViewById(id)).getText().toString().split(" |°")[0]);
    }
}
