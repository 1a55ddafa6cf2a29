package app.radio;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import app.stations.StationPickerAdapter;

import com.lorlalor.radyokulesi.model.Station;

/**
 * A subclass of {@link StationListFragment} which shows a list of stations. Its adapter is created on
 * first access; clicking a list item makes that station the selected one.
 */
public class StationPickerFragment extends StationListFragment {
    /**
     * Builds the adapter on the first call only. A null context then falls back to the host
     * activity, so later callers can pass null.
     */
    @Override
    public StationPickerAdapter obtainListAdapter(Context context) {
        StationPickerAdapter adapter = (StationPickerAdapter) this.listAdapter;
        if (adapter == null) {
            if (context == null) {
                context = this.getActivity();
            }
            adapter = new StationPickerAdapter(context);
            setListAdapter(adapter);
        }
        return adapter;
    }

    public Station getSelectedStation() {
        return obtainListAdapter(null).getStation();
    }

    public void setSelectedStation(Station station) {
        obtainListAdapter(null).setStation(station);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The clicked row's station goes into the adapter, which is where getSelectedStation reads
        // it back.
        StationPickerAdapter adapter = obtainListAdapter(null);
        adapter.setStation(adapter.getItem(position));
    }
}
