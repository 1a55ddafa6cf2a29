/*
 * Extends the station list adapter with one picked station and a single icon view that is built
 * once and moved between row nodes as they are laid out. setStation stores the pick, refreshes the
 * list and then tells the optional listener, while getStation exposes the pick to the inherited
 * code.
 */
package app.stations;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.model.Station;

/**
 * Station list adapter for picking a station; the picked station's row also hosts a fixed icon.
 * The icon is moved into whichever node layoutChild is given as root.
 */
public class StationPickerAdapter extends StationListAdapter {

    private Station station;
    private ImageView iconView;
    private OnStationSelectedListener listener;

    public interface OnStationSelectedListener {
        void onStationSelected(Station station);
    }

    public StationPickerAdapter(Context context) {
        super(context);

        drawOnTop = true;

        iconView = new ImageView(context);
        iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_launcher_round));

        // The icon is a 60dp square pinned to the parent's end, top and bottom edges, which
        // centers it vertically at the end side, with 10dp padding inside.
        int size = AppUtils.dpToPixels(context, 60);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(size, size);

        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        iconView.setLayoutParams(params);

        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = AppUtils.dpToPixels(context, 10);
        iconView.setPadding(pad, pad, pad, pad);
    }

    @Override
    public Station getStation() {
        return station;
    }

    @Override
    protected void layoutChild(int currIndex, View currNode, boolean addToRoot) {
        super.layoutChild(currIndex, currNode, addToRoot);

        // A view can have only one parent, so the icon is detached from its current node before
        // being added to another; addView would throw otherwise.
        ViewGroup parent = (ViewGroup) iconView.getParent();

        if (addToRoot) {
            if (parent != null) {
                parent.removeView(iconView);
            }
            ((ConstraintLayout) currNode).addView(iconView);
        }
        else if (iconView.getParent() == currNode) {
            parent.removeView(iconView);
        }

    }

    public void setListener(OnStationSelectedListener listener) {
        this.listener = listener;
    }

    public void setStation(Station station) {
        this.station = station;
        // The list is refreshed before the listener runs, so the listener sees rows that already
        // reflect the new pick.
        notifyDataSetChanged();

        if (listener != null) {
            listener.onStationSelected(station);
        }
    }
}
