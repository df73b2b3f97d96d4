/*
 * Shows a ListContent as an Android list whose rows are the source items that are still recent,
 * narrowed by a text filter, with fast-scroll sections by first letter and a set of rows the user
 * has selected. getItems computes the filtered list on first use and caches it. The Filter from
 * getFilter recomputes that list from new filter text, and publishResults installs it and clears
 * the section lists so that buildSections rebuilds them on next use. getView asks each item to
 * build its own view, then applies the highlight color to the current item or to selected items.
 */
package app.list;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;

import app.astro.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Adapter for satellite event lists to enable display in a list view. */
public class ContentAdapter extends BaseAdapter implements Filterable, SectionIndexer {
    public final Context context;
    public final boolean highlightCurrent;
    public final int highlightColor;

    public ListContent source;
    public long now;
    public ListItem currentItem;

    public List<ListItem> items = null;

    public String filterText = null;
    public String[] filterWords = new String[0];

    public Set<ListItem> selected = new HashSet<>();

    public ContentAdapter(Context context, ListContent source, long now, ListItem currentItem,
                          boolean highlightCurrent) {
        this.context = context;
        this.source = source;
        this.highlightCurrent = highlightCurrent;
        this.currentItem = currentItem;
        this.now = now;
        // Keeps the RGB of the theme's night color and forces alpha to 0x80, half transparent; for
        // example 0xFF112233 becomes 0x80112233.
        this.highlightColor = (Theme.current().nightColor & 0xFFFFFF) | 0x80000000;
    }

    public Set<ListItem> getSelected() {
        // Read-only view of the selection; changes go through setSelected so that rows are
        // recolored and observers notified.
        return Collections.unmodifiableSet(this.selected);
    }

    public final List<ListItem> getItems() {
        // A null list means not yet computed; publishResults replaces it with each new filter
        // result.
        if (this.items == null)
            this.items = this.filterItems();
        return this.items;
    }

    /**
     * Only if the whole-text pass finds nothing does the word-by-word pass run. For the filter
     * "iss pass", a name such as "iss (zarya)" fails the first pass, but the second keeps any name
     * containing "iss" or "pass". With no filter text, both passes keep every recent item.
     */
    public final List<ListItem> filterItems() {
        // The source count is an upper bound on the result, so the list never has to grow.
        List<ListItem> items = new ArrayList<>(this.source.getCount());
        // First pass gathers complete matches
        for (int i = 0; i < this.source.getCount(); ++i) {
            ListItem item = this.source.getItem(i);
            // Filter out time-expired events
            if (item.isRecent(this.now)) {
                // Keep items whose name contains the whole filter text
                boolean add = this.filterText == null || item.toString().toLowerCase(Locale.US).contains(this.filterText);
                if (add) items.add(item);
            }
        }
        // Second pass accepts items matching any single filter word
        if (items.isEmpty()) {
            for (int i = 0; i < this.source.getCount(); ++i) {
                ListItem item = this.source.getItem(i);
                // Filter out time-expired events
                if (item.isRecent(this.now)) {
                    // Keep items whose name contains any of the filter words
                    boolean add = true;
                    if (this.filterText != null) {
                        add = false;
                        String name = item.toString().toLowerCase(Locale.US);
                        for (String term : this.filterWords) {
                            if (name.contains(term)) {
                                add = true;
                                break;
                            }
                        }
                    }
                    if (add) items.add(item);
                }
            }
        }
        return items;
    }


    public boolean isSelected(ListItem item) {
        // A null item is reported as unselected without querying the set.
        return item != null && this.selected.contains(item);
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public ListItem getItem(int position) {
        List<ListItem> items = getItems();
        ListItem value = null;
        // Positions past the end yield null, which getView turns into an empty View.
        if (position < items.size())
            value = items.get(position);
        return value;
    }

    @Override
    public long getItemId(int position) {
        // Pass intrinsic ID as the one from the unfiltered list if possible.
        long id = -1;
        // The item is looked up by identity (==) in the unfiltered source, so the id is its source
        // index and stays stable while filtering. The result is -1 if the position is out of range
        // or the instance is absent. Each call scans the source.
        ListItem item = getItem(position);
        if (item != null) {
            for (int i = 0; i < this.source.getCount(); i++) {
                if (this.source.getItem(i) == item) {
                    id = i;
                    break;
                }
            }
        }
        return id;
    }

    /** Interface observed by the slider to display section names. */
    public final List<String> sectionLabels = new ArrayList<>(26);
    /**
     * Parallel to sectionLabels: entry i is the filtered-list position where section i begins. An
     * empty list is the signal that buildSections must run.
     */
    public final List<Integer> sectionPositions = new ArrayList<>(26);

    /**
     * Rebuilt only while positions is empty; publishResults clears both lists. First letters are
     * clamped to A–Z, so digits and spaces go under A. A new section starts each time the letter
     * changes. For example, "Mars", "Moon", "Sun" give M at 0 and S at 2.
     */
    public final void buildSections() {
        if (this.sectionPositions.isEmpty()) {
            this.sectionLabels.clear();
            List<ListItem> list = getItems();
            char c, lastC = 0;
            for (int i = 0; i < list.size(); i++) {
                ListItem row = list.get(i);
                String text = row.toString();
                if (text.length() > 0)
                    c = Character.toUpperCase(text.charAt(0));
                else
                    c = ' ';
                if (c < 'A')
                    c = 'A';
                if (c > 'Z')
                    c = 'Z';
                // Sections are not merged or sorted, so unordered names repeat letters: "Mars",
                // "Sun", "Moon" give M, S, M.
                if (c != lastC) {
                    this.sectionLabels.add(Character.toString(c));
                    this.sectionPositions.add(i);
                    lastC = c;
                }
            }
        }
    }

    @Override
    public int getPositionForSection(int section) {
        buildSections();
        if (this.sectionPositions.size() < 1) return 0;
        // The section index is clamped to the valid range; with two sections, section 5 maps to
        // the start of section 1.
        return this.sectionPositions.get(Math.max(Math.min(section, this.sectionPositions.size() - 1), 0));
    }

    @Override
    public int getSectionForPosition(int position) {
        char c;
        ListItem row = getItem(position);
        if (row != null) {
            // Uses the same first-letter clamping as buildSections so the letter matches a label.
            // The first label with that letter wins, even when the letter occurs more than once.
            buildSections();
            String title = row.toString();
            if (title.length() > 0)
                c = Character.toUpperCase(title.charAt(0));
            else
                c = ' ';
            if (c < 'A')
                c = 'A';
            if (c > 'Z')
                c = 'Z';
            for (int i = 0; i < this.sectionLabels.size(); i++) {
                String key = this.sectionLabels.get(i);
                if (key.charAt(0) == c)
                    return i;
            }
        }
        // Covers both a missing row and a letter with no label.
        return 0;
    }

    @Override
    public Object[] getSections() {
        buildSections();
        return this.sectionLabels.toArray();
    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                // Lowercased to match names lowercased with Locale.US.
                ContentAdapter.this.filterText = constraint.toString().toLowerCase(Locale.US);
                // The split words feed the fallback pass of filterItems, which reads filterText
                // and filterWords set here.
                ContentAdapter.this.filterWords = ContentAdapter.this.filterText.split("\\s+");
                // Perform filtering
                FilterResults results = new FilterResults();
                // Runs on the Filter's worker thread and only computes the list; the adapter's own
                // list changes in publishResults.
                List<ListItem> filtered = filterItems();
                results.count = filtered.size();
                results.values = filtered;
                return results;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                //noinspection unchecked
                ContentAdapter.this.items = (List<ListItem>) results.values;
                // Sections are cleared here, on the UI thread, so they rebuild from the new items.
                ContentAdapter.this.sectionLabels.clear();
                ContentAdapter.this.sectionPositions.clear();
                // A non-empty result refreshes rows; an empty one invalidates the data set.
                if (results.count > 0) notifyDataSetChanged();
                else notifyDataSetInvalidated();
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item;
        // Recycled non-date views lose any earlier highlight background before reuse, so a
        // highlight cannot carry over to an unrelated row.
        if (convertView != null && convertView.getTag() != ListItem.ItemType.DATE)
            convertView.setBackgroundColor(Color.TRANSPARENT);
        item = getItem(position);
        View view;
        if (item != null) {
            // A row is highlighted if it is the current item (with highlighting on and the item
            // asking for it) or if it is in the selection set.
            boolean selected = (this.highlightCurrent && item.equals(this.currentItem) && item.isHighlighted())
                    || isSelected(item);
            view = item.createView(this.context, convertView, parent, selected);
            if (selected) {
                // Satellite rows get the highlight only through the flag passed to createView, not
                // through the adapter background.
                if (!(item instanceof SatelliteList.SatelliteRow)) view.setBackgroundColor(this.highlightColor);
            }
        } else {
            view = new View(this.context);
        }
        return view;
    }

    public void setSelected(ViewGroup parent, ListItem item, boolean selected) {
        int i = indexOf(item);
        // Only items that are in the filtered list and report isSelectable change state.
        if (i >= 0 && item.isSelectable()) {
            if (selected) this.selected.add(item);
            else this.selected.remove(item);
            // Zero is fully transparent, which clears the highlight.
            int color = selected ? this.highlightColor : 0;
            getView(i, null, parent).setBackgroundColor(color);
            notifyDataSetChanged();
        }
    }

    /**
     * Matches by equals and returns the first index, or -1 when absent.
     */
    public final int indexOf(ListItem item) {
        List<ListItem> items = getItems();
        for (int i = 0; i < items.size(); ++i)
            if (items.get(i).equals(item)) return i;
        return -1;
    }
}
