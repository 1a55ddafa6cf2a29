/*
 * Shows station groups as a list, keyed either by genre or by province, and hands a tapped group
 * to the host MainActivity. The class of the installed list adapter is the only record of the
 * grouping: setGroupingType swaps in a TagAdapter or a ProvinceAdapter, and getGroupingType reads
 * that class back. A click picks the Tag or Province behind the row, passes it to the activity and
 * sends an analytics event. The fragment is registered on EventBus from onCreate to onDestroy, and
 * an init-data update makes the current adapter refresh.
 */
package app.radio;

import app.stations.ProvinceAdapter;
import app.stations.Refreshable;
import app.stations.TagAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.appcompat.app.AppCompatActivity;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.MessageEvent;
import com.lorlalor.radyokulesi.model.Province;
import com.lorlalor.radyokulesi.model.Tag;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * A {@link ListFragment} subclass that lists station groups, either by genre or by province.
 */
public class GroupingListFragment extends ListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tag_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Register for event bus.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration done in onCreate, so events reach this fragment for that
        // whole span, not only while its view exists.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        FragmentActivity activity = getActivity();
        // Selections go to MainActivity methods, so any other host is rejected with an
        // AssertionError.
        if (!(activity instanceof MainActivity)) {
            throw new AssertionError("GroupingListFragment activity not MainActivity");
        }
        MainActivity ma = (MainActivity) activity;
        String name;
        String type;
        switch (getGroupingType()) {
            default:
            case Genre:
                // Genre rows are looked up by position in DataManager.getTags(), the same list
                // setGroupingType hands to TagAdapter, so row order has to match that list.
                Tag tag = DataManager.getTags().get(position);
                ma.onGenreSelected(tag, false);
                name = tag.getTurkishName();
                type = "Genre";
                break;
            case Province:
                // Province rows come from the adapter itself; requireNonNull throws if no adapter
                // is set.
                ListAdapter pa = getListAdapter();
                Objects.requireNonNull(pa);
                Province province = ((ProvinceAdapter) pa).getProvince(position);
                ma.onProvinceSelected(province, false);
                name = province.getTurkishName();
                type = "Province";
                break;
        }
        // The event is named by the group kind, such as "Genre", with a single "Type" parameter
        // that holds the group's Turkish name.
        AppUtils.sendAnalyticsEvent(getContext(), type, new String[]{"Type"}, new String[]{name});
    }

    /**
     * Get the current grouping type. Mainly used to prevent re-generation of same grouping adapter.
     * @return Current grouping type.
     */
    public MainActivity.FilterType getGroupingType() {
        // Returns null when no adapter is set or when it is neither kind, so a fresh fragment
        // matches no requested type.
        ListAdapter adapter = getListAdapter();
        if (adapter instanceof TagAdapter) {
            return MainActivity.FilterType.Genre;
        } else if (adapter instanceof ProvinceAdapter) {
            return MainActivity.FilterType.Province;
        }
        return null;
    }

    public Refreshable getGroupingAdapter() {
        // The cast happens at run time: the installed adapter must implement Refreshable, and no
        // adapter gives null.
        return (Refreshable) getListAdapter();
    }

    /**
     * Sets the grouping type for this fragment. If the given type is same as current, it is not processed.
     *
     * @param type New grouping type for this fragment.
     */
    public void setGroupingType(AppCompatActivity activity, MainActivity.FilterType type) {
        // The same type means the adapter already shows that grouping, so nothing is rebuilt. The
        // first call with a non-null type always builds, because the current type is null.
        if (type == getGroupingType()) {
            AppUtils.logDebug("Station grouping type is the same. Will not bother");
            return;
        }
        BaseAdapter adapter;
        switch (type) {
            case Province:
                adapter = new ProvinceAdapter(activity); //Station province sort.
                break;
            case Genre:
                adapter = new TagAdapter(activity, DataManager.getTags());
                break;
            default:
                // Any enum value other than Province and Genre fails here.
                throw new AssertionError("Unknown StationGroupingType!");
        }
        setListAdapter(adapter);
    }

    @Subscribe
    public void onEventMainThread(MessageEvent input) {
        // Only this message matters. It calls notifyDataSetChanged on the current grouping
        // adapter.
        if (input.getMessage().equals("EVENT_INIT_DATA_UPDATED")) {
            getGroupingAdapter().notifyDataSetChanged();
        }
    }
}
