/*
 * Produces one header row per local calendar day in a time window, each row marking local
 * midnight. The constructor walks a calendar from the midnight at or before start, one day at a
 * time, up to and including end. Each row binds a two-color weekday and date title into a recycled
 * or inflated view. A row reports itself as recent while the current date has not passed its day.
 */
package app.list;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabemex.viewer.R;

import app.astro.ObserverRegistry;
import app.astro.ObserverRegistry.Source;
import app.astro.Theme;
import app.data.NavLinks;
import app.data.TimeTicker;
import app.util.AppUtilsKt;

import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class DateRowList extends RowListBase {
    /**
     * The rows depend only on the tertiary clock.
     */
    public final Set<Source> keys = ObserverRegistry.singleton(TimeTicker.tertiaryClock);

    @Override
    public Set<Source> getSources() {
        return keys;
    }

    public DateRowList(long start, long end) {
        Calendar calendar = Calendar.getInstance();
        synchronized (calendar) {
            calendar.setTimeInMillis(start);

            // Each row falls at local midnight.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            long time;
            // The check includes end. With start Mon 10:30 and end Wed 00:30, rows fall at Mon
            // 00:00, Tue 00:00 and Wed 00:00.
            while ((time = calendar.getTimeInMillis()) <= end) {
                DateRow row = new DateRow(time);
                rows.add(row);
                // Adding a calendar day instead of 24 hours keeps each row on local midnight
                // across daylight-saving changes.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }

    /**
     * Row whose time is a local midnight; its link points nowhere in particular.
     */
    public static class DateRow extends ListItem {
        public DateRow(long time) {
            super(time);
        }

        @Override
        public URI getUri() {
            return NavLinks.toUri("#");
        }

        @Override
        public View createView(Context context, View convertView, ViewGroup parent, boolean highlighted) {
            if (convertView != null && convertView.getTag() == ItemType.DATE) {
                bindDateView(convertView);

                return convertView;
            }

            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                convertView = inflater.inflate(R.layout.row_date, parent, false);
                convertView.setTag(ItemType.DATE);
                bindDateView(convertView);
                return convertView;
            }

            return new View(context);
        }

        @Override
        public boolean isRecent(long time) {
            boolean recent;

            Calendar calendar = Calendar.getInstance();
            synchronized (calendar) {
                calendar.setTimeInMillis(time);
                int currentYear = calendar.get(Calendar.YEAR);
                int currentDay = calendar.get(Calendar.DAY_OF_YEAR);

                calendar.setTimeInMillis(this.time);

                int year = calendar.get(Calendar.YEAR);
                int day = calendar.get(Calendar.DAY_OF_YEAR);

                // The row is recent while its day is today or later: either a later year, or the
                // same year with an equal or later day of year. For example, a row for 4 March
                // checked on 5 March of the same year gives false.
                recent = (year > currentYear) || (year >= currentYear && day >= currentDay);
            }

            return recent;
        }

        public final void bindDateView(View view) {
            Theme sources = Theme.current();

            Date date = new Date(time);

            int dateTextColor = sources.secondaryTextColor;
            int primaryTextColor = sources.primaryTextColor;

            // blend alpha into the background
            dateTextColor = AppUtilsKt.blendColors(0, dateTextColor, Color.alpha(dateTextColor) / 255f);

            Resources resources = view.getResources();
            long time = this.time;
            // zero-based day of the week
            int dow;
            Calendar currentCalendar = Calendar.getInstance();
            synchronized (currentCalendar) {
                currentCalendar.setTimeInMillis(time);

                dow = currentCalendar.get(Calendar.DAY_OF_WEEK);
            }

            String[] weekList = resources.getStringArray(R.array.weekdays_array);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one indexes the
            // array. An index outside the array yields an empty name.
            dow -= 1;
            String weekDayName = dow >= 0 && dow < weekList.length ? weekList[dow] : "";

            // ~0 >>> 8 is 0x00FFFFFF, so each color loses its alpha byte and prints as six hex
            // digits.
            String title = String.format(Locale.GERMANY,
                    "<span style=\"color: 0x%06X\">%s </span>" +
                            "<span style=\"color: 0x%06X\">%s</span>",
                    dateTextColor & (~0 >>> 8),
                    weekDayName,
                    primaryTextColor & (~0 >>> 8),
                    sources.dateFormat.format(date));
            // The cast requires the root of the row_date layout to be a TextView.
            TextView dateView = (TextView) view;
            dateView.setText(Html.fromHtml(title));
        }
    }
}
