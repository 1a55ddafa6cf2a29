/*
 * Supplies fuzzy-search station suggestions to an autocomplete view. The Filter sorts a copy of
 * DataManager's stations by hit count once, searches that copy for each query in the background,
 * and publishResults swaps in the new suggestion list and redraws the rows. Queries longer than
 * two characters schedule a delayed analytics event, and each new one cancels the one still
 * pending. Each row shows the station name with a smaller gray province suffix, a logo and a
 * favorite toggle whose clicks come back to this adapter's onClick.
 */
package app.stations;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.model.Station;

import me.xdrop.fuzzywuzzy.model.BoundExtractedResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StationSearchAdapter extends BaseAdapter implements Filterable, View.OnClickListener {

    private static class StationViewHolder {
        final TextView nameView;
        final ImageButton favoriteButton;
        final ImageView logoView;
        /**
         * The row's station id is kept here so that onClick can tell which station a favorite
         * button belongs to.
         */
        int stationId;

        StationViewHolder(View view) {
            nameView = view.findViewById(R.id.search_autocomplete_item);
            favoriteButton = view.findViewById(R.id.favorite);
            logoView = view.findViewById(R.id.search_autocomplete_logo);
        }
    }

    private final LayoutInflater inflater;

    /**
     * Starts empty, so getCount is 0 until a filter result is published; publishResults replaces
     * the list rather than changing it in place.
     */
    private List<BoundExtractedResult<Station>> suggestions;
    private Filter filter;
    /**
     * Holds the most recently scheduled log timer, the only one that can still be cancelled.
     */
    private Timer searchTimer;
    private ArrayList<Station> stations; // used for sorting; lives as long as this adapter

    public StationSearchAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        suggestions = new ArrayList<>();
    }

    /**
     * Returns null when the station has no province or its name already contains the province
     * name; for a station named "Radyo Ankara" in Ankara no suffix is added.
     */
    private static SpannableString buildProvinceSpan(Station station) {
        // a province id of -1 means the station has no province
        String provinceName = station.getProvinceId() == -1 ? null : station.getProvinceName();
        if (provinceName != null && station.getName().contains(provinceName)) {
            provinceName = null;
        }

        SpannableString span = null;
        if (provinceName != null) {
            int length = provinceName.length();
            span = new SpannableString(provinceName); // full name
            // Both spans cover the whole province string: 0.8 times the text size, in gray.
            span.setSpan(new RelativeSizeSpan(0.8f), 0, length, 0);
            span.setSpan(new ForegroundColorSpan(Color.GRAY), 0, length, 0);
        }

        return span;
    }

    private List<BoundExtractedResult<Station>> getSuggestions() {
        return suggestions;
    }

    @Override
    public int getCount() {
        return getSuggestions().size();
    }

    @Override
    public Filter getFilter() {
        // The filter is created on first request and reused for later queries.
        if (filter == null) {
            filter = new Filter() {

                /**
                 * Sort wrapper.
                 * @param a Station A
                 * @param b Station B
                 * @return b[hitCount] compared to a[hitCount]
                 */

                private static int compareByHitCount(Station a, Station b) {
                    // order is flipped, we are sorting them in descending order
                    return b.getHitCount().compareTo(a.getHitCount());
                }

                @Override
                protected FilterResults performFiltering(CharSequence query) {
                    FilterResults filterResults = new FilterResults();

                    // performFiltering runs on a worker thread. The sorted copy is built on the
                    // first query and never rebuilt, so later changes to DataManager's
                    // stations are not reflected.
                    if (stations == null) {
                        // create the popularity sorted station array
                        AppUtils.logVerbose("SearchSuggestionAdapter initializing popularity sorted stations array...");
                        // Sorting a copy leaves DataManager's own list in its original order.
                        stations = new ArrayList<>(DataManager.getStations());
                        Collections.sort(stations, (a, b) -> compareByHitCount(a, b));
                    }
                    List<BoundExtractedResult<Station>> suggestions = DataManager.searchStations(query, 20, stations);
                    // When the search returns null, values stay null and publishResults keeps the
                    // previous suggestions.
                    if (suggestions != null) {
                        filterResults.values = suggestions;
                        filterResults.count = suggestions.size();
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results.values != null) {
                        suggestions = (List<BoundExtractedResult<Station>>) results.values;
                        notifyDataSetChanged();

                        // Queries of one or two characters update the list but are never logged.
                        if (constraint.length() > 2) {
                            scheduleSearchLog((String) constraint, suggestions.size());
                        }
                    }
                }

            };
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        // Each suggestion wraps the matched Station, which getReferent returns.
        return getSuggestions().get(position).getReferent();
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, since suggestions change with every query.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Station station;
        StationViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_autocomplete_item, parent, false);
            holder = new StationViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (StationViewHolder) convertView.getTag();
        }

        // station name
        station = (Station) getItem(position);
        holder.stationId = station.getId();
        SpannableString provinceNameSS = buildProvinceSpan(station);
        CharSequence stationNameS = new SpannableString(station.getName());
        if (provinceNameSS != null) {
            // Example: a station "Radyo X" in Izmir shows as "Radyo X Izmir", with "Izmir" in the
            // smaller gray style.
            stationNameS = TextUtils.concat(TextUtils.concat(stationNameS, " "), provinceNameSS);
        }
        holder.nameView.setText(stationNameS, TextView.BufferType.SPANNABLE);

        // station logo

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && !DataManager.isLogosInSearchDisabled()) {
            LocalDataManager.loadStationLogoIntoList(inflater.getContext(), holder.logoView, station, R.drawable.ico_empty_logo);
        }
        else {
            holder.logoView.setImageResource(R.drawable.ico_empty_logo);
        }

        // The favorite icons are shared statics on StationListAdapter. Until they are set, the button
        // is left untouched.
        if (StationListAdapter.favoriteOnIcon != null) {

            updateFavoriteIcon(holder.favoriteButton, station.getId(), inflater.getContext());
            // All favorite buttons share this adapter as their click handler and are told apart by
            // the row holder.
            holder.favoriteButton.setOnClickListener(this);
        }

        // Even and odd positions alternate between two background colors.
        convertView.setBackgroundResource(position % 2 == 0 ? R.color.search_row_normal_bg : R.color.search_row_alt_bg);

        return convertView;
    }

    private void updateFavoriteIcon(ImageButton favoriteButton, int stationId, Context context) {
        // The icon is chosen from the favorite state stored for this station each time.
        Drawable drawable = LocalDataManager.isFavorite(context, stationId) ? StationListAdapter.favoriteOnIcon : StationListAdapter.favoriteOffIcon;
        favoriteButton.setImageDrawable(drawable);
    }

    /**
     * Each call cancels the pending timer, so only a query that stays unchanged for 3000 ms sends
     * its event; typing "ist" then "ista" within that time logs only "ista".
     */
    public void scheduleSearchLog(String query, int count) {
        // minimum query length must be 3 to arrive here.
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        final Timer timer = new Timer();
        searchTimer = timer;
        searchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the timer's own thread; the event carries only the result count,
                // and the query text goes to the local log.
                AppUtils.sendAnalyticsEvent(inflater.getContext(), "Search", new String[] { "Results" }, new String[] { Integer.toString(count) });
                AppUtils.logInfo("Search query log sent: " + query);
                // The timer's thread ends once its only task has run.
                timer.cancel();
            }
        }, 3000);
    }

    @Override
    public void onClick(View view) {
        // This works only while the button is a direct child of the inflated row root, which
        // carries the StationViewHolder tag.
        ViewGroup parentView = (ViewGroup) view.getParent();
        Context context = inflater.getContext();

        if (parentView != null) {
            StationViewHolder holder = (StationViewHolder) parentView.getTag();
            int stationId = holder.stationId;
            AppUtils.logVerbose("Clicked search favorite button for station id: " + stationId);
            if (LocalDataManager.isFavorite(context, stationId)) {
                LocalDataManager.removeFavorite(context, stationId);
            }
            else {
                LocalDataManager.addFavorite(context, stationId);
            }

            // Only the clicked button's icon is redrawn, not the whole list.
            updateFavoriteIcon((ImageButton) view, stationId, context);
        }
    }
}
