package app.list;

import java.util.ArrayList;

/**
 * Rows are held in an index-addressed list that may be filled out of order and contain null gaps.
 */
public abstract class RowListBase extends ListContent {
    public final ArrayList<ListItem> rows = new ArrayList<>();

    @Override
    public ListItem getItem(int position) {
        return rows.get(position);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    /**
     * Writing past the end pads with null. For example, putRow(5, r) on 2 rows leaves indices 2–4
     * null and size 6.
     */
    public void putRow(int position, ListItem row) {
        if (position == rows.size()) {
            rows.add(row);
        } else {
            // fill the gap with empty slots so the row can be placed at its position
            while (rows.size() <= position)
                rows.add(null);

            rows.set(position, row);
        }
    }
}
