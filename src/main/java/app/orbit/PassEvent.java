/*
 * A timestamped event of one EventType whose natural order is by time, so event lists sort
 * chronologically; ElevationCrossing and FlareEvent extend it.
 */
package app.orbit;

import java.util.Date;

public class PassEvent implements Comparable {
    public final long time;
    public final EventType type;

    public PassEvent(long time, EventType type) {
        this.time = time;
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    @Override
    public int compareTo(Object o) {
        // Orders by time alone, so events of different types at the same millisecond compare as 0
        // while equals still tells them apart.
        long t1 = getTime();
        long t2 = ((PassEvent) o).getTime();
        return t1 < t2 ? -1 : t1 == t2 ? 0 : 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, not a subclass.
        if (o == null || getClass() != o.getClass()) return false;

        PassEvent passEvent = (PassEvent) o;
        return type == passEvent.type && time == passEvent.time;
    }

    @Override
    public int hashCode() {
        int result = (int) (time ^ (time >>> 32));
        result = 31 * result + type.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return String.format("%tc, %s", new Date(time), type.name());
    }
}
