package app.stations;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.MessageEvent;
import com.lorlalor.radyokulesi.manager.PlayingManager;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.model.Province;
import com.lorlalor.radyokulesi.model.Station;
import com.lorlalor.radyokulesi.model.Tag;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter of the station list. Filter 991 shows all stations and 992 the favorites in their saved
 * order; a grouping filter narrows the list to one genre or province. Every list but the favorites
 * follows the session's sort order. Each refresh also hands the shown list to PlayingManager, which
 * steps through it for next, previous and the random scan. Rows are built in code: logo, name,
 * genre tags and a favorite toggle whose icons are shared with the search rows.
 */
public class StationListAdapter extends BaseAdapter implements View.OnClickListener {

    public static Drawable favoriteOnIcon;
    public static Drawable favoriteOffIcon;

    /**
     * Set by subclasses that mark the current station's row with a view of their own in
     * layoutChild; the row's bold name is then left off.
     */
    protected boolean drawOnTop;

    private final Context context;
    private int filter = 991;
    private MainActivity.FilterType groupingType;
    private int groupingId;
    private boolean dragAllowed;
    private ArrayList<Station> stations = new ArrayList<>();

    private static class RowViews {
        ImageView logo;
        TextView name;
        TextView genres;
        ImageButton favorite;
        Station station;
    }

    /**
     * With an activity context the adapter follows the session's events until that activity is
     * destroyed.
     */
    public StationListAdapter(Context context) {
        this.context = context;
        if (favoriteOnIcon == null) {
            favoriteOnIcon = ContextCompat.getDrawable(context, R.drawable.ic_favorite_24dp);
            favoriteOffIcon = ContextCompat.getDrawable(context, R.drawable.ic_favorite_disabled_24dp);
        }
        if (context instanceof LifecycleOwner) {
            EventBus.getDefault().register(this);
            ((LifecycleOwner) context).getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onDestroy(@NonNull LifecycleOwner owner) {
                    EventBus.getDefault().unregister(StationListAdapter.this);
                }
            });
        }
    }

    /**
     * 991 all stations, 992 favorites. Clears any grouping filter; refresh applies it.
     */
    public void setFilter(int filter) {
        this.filter = filter;
        this.groupingType = null;
    }

    /**
     * Narrows the list to the stations of one genre or province; refresh applies it.
     */
    public void setGroupingFilter(MainActivity.FilterType type, int entityId) {
        this.groupingType = type;
        this.groupingId = entityId;
    }

    /**
     * Rebuilds the list from the current data and filter, sorts it unless it is the favorites,
     * and gives PlayingManager a copy, since the random scan shuffles the list it gets.
     */
    public void refresh() {
        ArrayList<Station> list = new ArrayList<>();
        if (DataManager.hasStations()) {
            if (groupingType == MainActivity.FilterType.Genre) {
                list.addAll(DataManager.getStationsByGenre(groupingId));
            } else if (groupingType == MainActivity.FilterType.Province) {
                list.addAll(DataManager.getStationsByProvince(groupingId));
            } else if (filter == 992) {
                list.addAll(LocalDataManager.getFavoriteStations());
            } else {
                list.addAll(DataManager.getStations());
            }
        }
        if (groupingType != null || filter != 992) {
            sort(list);
        }
        stations = list;
        notifyDataSetChanged();
        PlayingManager.setStationList(new ArrayList<>(list));
    }

    /**
     * Called when the station data has changed.
     */
    public void reload() {
        refresh();
    }

    /**
     * Rows hide their favorite toggle while the list can be dragged, so a touch starts a drag.
     */
    public void setDragAllowed(boolean dragAllowed) {
        this.dragAllowed = dragAllowed;
        notifyDataSetChanged();
    }

    /**
     * The name of the list shown: the genre or province, or the all-stations or favorites tab
     * label. Null when the genre or province is no longer in the data.
     */
    public String getLabel(Context context) {
        if (groupingType == MainActivity.FilterType.Genre) {
            Tag tag = DataManager.getTagById(groupingId);
            return tag == null ? null : tag.getName();
        } else if (groupingType == MainActivity.FilterType.Province) {
            Province province = DataManager.findProvince(groupingId);
            return province == null ? null : province.getName();
        }
        return context.getString(filter == 992 ? R.string.tab_favorites : R.string.tab_all);
    }

    /**
     * The station whose row is marked: the current one.
     */
    public Station getStation() {
        return PlayingManager.getCurrentStation();
    }

    /**
     * Runs for each row once it is bound; addToRoot is true for the row of getStation().
     */
    protected void layoutChild(int index, View node, boolean addToRoot) {
        RowViews row = (RowViews) node.getTag();
        row.name.setTypeface(null, addToRoot && !drawOnTop ? Typeface.BOLD : Typeface.NORMAL);
    }

    private static void sort(ArrayList<Station> list) {
        if (SessionManager.getSortOrder() == SessionManager.StationSortOrder.Popularity) {
            Collections.sort(list, (a, b) -> Integer.compare(a.getPopularityOrder(), b.getPopularityOrder()));
        } else {
            Collator collator = Collator.getInstance(AppUtils.getMatchedLocale());
            Collections.sort(list, (a, b) -> collator.compare(a.getName(), b.getName()));
        }
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        switch (event.getMessage()) {
            case "EVENT_STATION_SORTING_ORDER_CHANGED":
                refresh();
                break;
            case "EVENT_FAVORITES_EDITED":
                if (filter == 992 && groupingType == null) {
                    refresh();
                } else {
                    notifyDataSetChanged();
                }
                break;
            case "EVENT_STATION_CHANGED":
                notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Station getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list also asks for the row it keeps in place while its data changes, which an emptied list no longer has.
        return position < stations.size() ? stations.get(position).getId() : AdapterView.INVALID_ROW_ID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView != null ? convertView : createRow(parent.getContext());
        RowViews row = (RowViews) rowView.getTag();
        Station station = getItem(position);
        row.station = station;

        row.name.setText(station.getName());
        row.genres.setText(station.makeListViewGenresSpannableText(LocalDataManager.NightMode.isNightModeActive(context)));
        LocalDataManager.loadStationLogoIntoView(context, row.logo, station);
        row.favorite.setImageDrawable(station.isFavorite(context) ? favoriteOnIcon : favoriteOffIcon);
        row.favorite.setVisibility(dragAllowed ? View.GONE : View.VISIBLE);
        rowView.setBackgroundColor(ContextCompat.getColor(context, position % 2 == 0 ? R.color.row_even_bg : R.color.row_odd_bg));

        Station marked = getStation();
        layoutChild(position, rowView, marked != null && marked.getId() == station.getId());
        return rowView;
    }

    /**
     * The favorite toggle of a row; the edit event then refreshes the rows.
     */
    @Override
    public void onClick(View view) {
        Station station = ((RowViews) view.getTag()).station;
        if (station.isFavorite(context)) {
            LocalDataManager.removeFavorite(context, station.getId());
        } else {
            LocalDataManager.addFavorite(context, station.getId());
        }
    }

    private View createRow(Context ctx) {
        RowViews row = new RowViews();
        int padding = AppUtils.dpToPixels(ctx, 8);

        LinearLayout line = new LinearLayout(ctx);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(padding, padding, padding, padding);

        row.logo = new ImageView(ctx);
        int logoSize = AppUtils.dpToPixels(ctx, 48);
        line.addView(row.logo, new LinearLayout.LayoutParams(logoSize, logoSize));

        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, 0, padding, 0);
        row.name = new TextView(ctx);
        row.name.setTextSize(16);
        row.genres = new TextView(ctx);
        row.genres.setTextSize(11);
        texts.addView(row.name);
        texts.addView(row.genres);
        line.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        row.favorite = new ImageButton(ctx);
        row.favorite.setBackground(null);
        // Not focusable, so a tap on the rest of the row still reaches the list's click listener.
        row.favorite.setFocusable(false);
        row.favorite.setTag(row);
        row.favorite.setOnClickListener(this);
        line.addView(row.favorite, new LinearLayout.LayoutParams(logoSize, logoSize));

        ConstraintLayout root = new ConstraintLayout(ctx);
        root.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(line, new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.setTag(row);
        return root;
    }
}
