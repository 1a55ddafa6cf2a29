/*
 * Holds a row's title and subtitle views so recycled rows skip repeated lookups.
 */
package app.stations;

import android.widget.TextView;

class RowViewHolder {
    TextView titleView;
    TextView subtitleView;
}
