/*
 * Builds one satellite from the attributes of an XML element: fromXml collects them over defaults,
 * cleans the alternative names and passes everything to the constructor, which derives
 * displayName. The category and name then select a list index and an icon. getOrbit parses the TLE
 * text on first use and caches the result. equals and hashCode look only at satelliteId, so two
 * instances with the same id count as one in sets and maps whatever their other fields hold.
 */
package app.astro;

import android.text.TextUtils;

import com.drabemex.viewer.R;

import app.orbit.Orbit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public final class Satellite {
    /**
     * Placeholder with id -1, category 2 and NaN magnitudes, so it gets list index 3 and the
     * ic_rocket icon.
     */
    public static final Satellite UNKNOWN_SATELLITE = new Satellite(-1, 2, "Unknown satellite", "", "1 25544U 98067A   15092.22361256  .00016906  00000-0  24910-3 0  99952 25544 051.6459 103.5125 0006800 162.3182 298.1506 15.55507152936214", "", "", Float.NaN, Float.NaN, false, false, false);

    public final String name, alternativeNames, displayName;
    public final float magnitude, maxMagnitude;
    public final String tle;
    public Orbit orbit;
    public final String uplinkFrequency;
    public final String downlinkFrequency;
    public final boolean iridium, visible, hamRadio;
    public final int satelliteId;
    public final int category;

    public Satellite(int satelliteId, int category, String name, String alternativeNames, String tle, String uplinkFrequency, String downlinkFrequency, float magnitude, float maxMagnitude, boolean visible, boolean hamRadio, boolean iridium) {
        this.satelliteId = satelliteId;
        this.category = category;
        this.name = name;
        this.alternativeNames = alternativeNames;
        // Null or empty alternative names give just the name; name "Alpha" with "Beta" gives
        // "Alpha (Beta)".
        this.displayName =((alternativeNames != null) && (alternativeNames.length() > 0)) ? String.format("%s (%s)", name, alternativeNames) : name;
        this.tle = tle;
        this.uplinkFrequency = uplinkFrequency;
        this.downlinkFrequency = downlinkFrequency;
        this.magnitude = magnitude;
        this.maxMagnitude = maxMagnitude;
        this.visible = visible;
        this.hamRadio = hamRadio;
        this.iridium = iridium;
    }

    /**
     * Reads only the attributes of the element the parser is on and does not move the parser.
     * Absent attributes keep the defaults below and unknown ones are ignored. A malformed number
     * in satid, cat, mag or maxmag throws NumberFormatException out of this method.
     */
    public static Satellite fromXml(XmlPullParser xml) {
        int satelliteId = 0, category = 0;
        String name = "", altNames = "", tle = "", uplink = "", downlink = "";
        float magnitude = Float.NaN, maxMagnitude = Float.NaN;
        boolean visible = false, hamRadio = false, iridium = false;

        for (int i = 0; i < xml.getAttributeCount(); i++) {
            String attr = xml.getAttributeName(i), value = xml.getAttributeValue(i);

            switch (attr) {
                case "satid":
                    satelliteId = Integer.parseInt(value);
                    break;
                case "cat":
                    category = Integer.parseInt(value);
                    break;
                case "name":
                    name = value;
                    break;
                case "alternativeNames":
                    altNames = value;
                    break;
                case "tle":
                    tle = value;
                    break;
                case "uplink":
                    uplink = value;
                    break;
                case "downlink":
                    downlink = value;
                    break;
                case "mag":
                    magnitude = Float.parseFloat(value);
                    break;
                case "maxmag":
                    maxMagnitude = Float.parseFloat(value);
                    // -100 marks an unknown maximum magnitude and is stored as NaN, the same as a
                    // missing attribute.
                    if (maxMagnitude == -100)
                        maxMagnitude = Float.NaN;
                    break;
                case "vis":
                    // Only "1" or "true" in any case counts as set; anything else, such as "yes",
                    // gives false.
                    visible = value.equals("1") || value.equalsIgnoreCase("true");
                    break;
                case "ham":
                    hamRadio = value.equals("1") || value.equalsIgnoreCase("true");
                    break;
                case "irid":
                    iridium = value.equals("1") || value.equalsIgnoreCase("true");
                    break;
            }
        }

        // For name "Alpha", "Alpha; Beta ;Gamma" becomes "Beta, Gamma": entries are trimmed, and
        // those equal to the name (case-sensitive) are dropped. If every entry matches the name,
        // the result is empty and displayName is just the name.
        if (altNames.length() > 0) {
            String[] altNamesArray = altNames.split(";");
            List<String> cleanAltNames = new ArrayList<>(altNamesArray.length);

            for (int i=0; i<altNamesArray.length; i++) {
                String altName = altNamesArray[i].trim();

                if (!altName.equals(name)) {
                    cleanAltNames.add(altName);
                }
            }

            altNames = TextUtils.join(", ", cleanAltNames);
        }

        return new Satellite(satelliteId, category, name, altNames, tle, uplink, downlink, magnitude, maxMagnitude, visible, hamRadio, iridium);
    }

    /**
     * Category 12 gives 0, 5 gives 2 and 2 gives 3. Any other category gives 7 when the name
     * starts with Starlink in any case, and 1 otherwise. A name shorter than eight characters
     * never matches.
     */
    public int getCategoryIndex() {
        switch(category) {
            case 12: return 0;
            case 2: return 3;
            case 5: return 2;
            default:
                return name.regionMatches(true, 0, "Starlink", 0, 8) ? 7 : 1;
        }
    }

    /**
     * When Orbit throws, the field stays null, null is returned, and parsing is tried again on
     * each later call.
     */
    public Orbit getOrbit() {
        if (orbit == null) {
            try {
                orbit = new Orbit(tle);
            } catch (Exception e) {}
        }

        return orbit;
    }

    /**
     * Category is checked before the iridium flag and the name prefix, so an iridium satellite in
     * category 5 still gets ic_radiosat.
     */
    public int getIconRes() {
        switch(category) {
            case 12: return R.drawable.ic_iss;
            case 5: return R.drawable.ic_radiosat;
            case 2: return R.drawable.ic_rocket;
        }

        if (iridium) {
            return R.drawable.ic_events;
        }

        if (name.regionMatches(true, 0, "Starlink", 0, 8))
            return R.drawable.ic_starlink;

        return R.drawable.ic_satellite;
    }

    public boolean isRadioSatellite() {
        if (!hamRadio) {
            return false;
        }

        // Satellite 25544 counts as a radio satellite only while ISS_VISIBLE_PASSES_ONLY is off,
        // and that setting defaults to true.
        if (satelliteId == 25544) {
            //noinspection RedundantIfStatement
            if (Settings.ISS_VISIBLE_PASSES_ONLY.getBoolean()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        return
                (o == this) || (

                    (o instanceof Satellite) && (
                        (((Satellite)o).satelliteId == this.satelliteId)
                    )
                )
        ;
    }

    /**
     * Passes the raw TLE text rather than the cached orbit.
     */
    public app.orbit.Satellite toSummary() {
        return new app.orbit.Satellite(satelliteId, name, tle, magnitude);
    }

    @Override
    public int hashCode() {
        return -2090309396 + satelliteId;
    }

    @Override
    public String toString() {
        // Locale.US keeps the decimal point whatever the device language; a NaN magnitude prints
        // as NaN.
        return String.format(Locale.US, "Satellite(%d, %s, mag: %.2f, iridium: %b)", satelliteId, name, magnitude, iridium);
    }

    /**
     * Bit flags for filtering; the combined values are ORs of the single flags, and bit 2 belongs
     * to no single constant.
     */
    public enum Category {
        ISS(1),
        SATELLITE(4),
        RADIOSAT(8),
        ROCKET(16),
        PLANET(32),
        GROUP(64),
        /**
         * 1|2|4|8|16|64 = 95: every bit here except PLANET's 32.
         */
        ARTIFICAL(1 | 2 | 4 | 8 | 16 | 64),
        /**
         * 1|2|4|16|64 = 87: the same as ARTIFICAL without RADIOSAT's 8.
         */
        VISIBLE(1 | 2 | 4 | 16 | 64);

        public final int bitmask;

        Category(int bitmask) {
            this.bitmask = bitmask;
        }
    }
}
