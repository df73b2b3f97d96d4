package app.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.net.URI;

/** Abstract representation of an item in a list. */
public abstract class ListItem implements Comparable {
    /**
     * Used as view tags so recycled row views are reused only for the same row type.
     */
    public enum ItemType {
        DATE, FLARE, HEAVENLY_BODY, PASS, PASS_RADIO, SATELLITE, PLANET
    }

    public final long time;

    public ListItem(long time) {
        this.time = time;
    }

    /**
     * Orders by time alone, so items at the same millisecond compare equal. Explicit comparisons
     * avoid the overflow a subtracted long cast to int could give. A non-ListItem argument throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object other) {
        ListItem item = (ListItem) other;
        return this.time < item.time ? -1 : (this.time > item.time) ? 1 : 0;
    }

    /**
     * Creates a view to represent this row.
     *
     * @param context app context
     * @param view view
     * @param parent parent in the view hierarchy
     * @param highlighted whether the row is highlighted
     * @return the view for this row
     */
    abstract public View createView(Context context, View view, ViewGroup parent, boolean highlighted);

    /**
     * Gets the URI this row links to.
     *
     * @return the URI to query for details on this row.
     */
    abstract public URI getUri();

    /**
     * Determine whether this row remains relevant now.  Used to retire bygone observations.
     *
     * @param now the time for which to evaluate recency, in MSec
     * @return whether it's not yet too late to look for this satellite
     */
    public boolean isRecent(long now) {
        // By default a row never expires.
        return true;
    }

    /** Returns whether we are currently expected to highlight this row for attention. */
    public boolean isHighlighted() {
        return false;
    }

    public boolean isSelectable() {
        // By default rows cannot be selected, and ContentAdapter.setSelected then ignores them.
        return false;
    }
}
