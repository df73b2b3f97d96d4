/*
 * Merges several list contents into one time-ordered list. The constructor copies every item from
 * each source in turn and sorts the combined list. It also unions the sources' keys, so the merged
 * list reports every key any source depends on. Items are copied once, so later changes in a
 * source do not show until a new instance is built.
 */
package app.list;

import app.astro.ObserverRegistry.Source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CombinedRowList extends ListContent {
    public final long start;
    public final ListContent[] sources;
    public final Set<Source> keys;
    public final List<ListItem> mergedRows;
    public final long end;

    public CombinedRowList(long start, long end, ListContent... sources) {
        this.start = start;
        this.end = end;
        this.sources = sources;

        // Summing the counts first lets the list and set be sized up front, so they need no
        // regrowth while filling.
        int size = 0;
        for (ListContent source : sources)
            size += source.getCount();

        ArrayList<ListItem> mergedRows = new ArrayList<>(size);
        Set<Source> keys = new HashSet<>(size);

        for (ListContent source : sources) {
            for (int i = 0; i < source.getCount(); ++i) {
                mergedRows.add(source.getItem(i));
            }
            keys.addAll(source.getSources());
        }

        // Sorting uses ListItem's natural ordering, so rows from different sources interleave. The
        // sort is stable, so equal items keep their source order.
        Collections.sort(mergedRows);

        this.mergedRows = mergedRows;
        this.keys = keys;
    }

    @Override
    public Set<Source> getSources() {
        return keys;
    }

    @Override
    public ListItem getItem(int position) {
        return mergedRows.get(position);
    }

    @Override
    public int getCount() {
        return mergedRows.size();
    }
}
