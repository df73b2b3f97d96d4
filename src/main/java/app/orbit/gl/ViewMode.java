package app.orbit.gl;

/**
 * Chooses the flat map or globe projection for the GL programs.
 */
public enum ViewMode {
    /**
     * Display the earth as a flat map.
     */
    MAP,

    /**
     * Display the earth as a 3d globe.
     */
    GLOBE
}
