/*
 * Shows each tag as a list row with its name and station count on alternating background colors,
 * reusing row views through RowViewHolder.
 */
package app.stations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.ContextCompat;

import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.model.Tag;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter to populate the tags ListView.
 */
public class TagAdapter extends ArrayAdapter<Tag> implements Refreshable {

    private LayoutInflater inflater;

    /**
     * getView reads tags from DataManager by position, not from this list. Both must keep the
     * same order and length.
     */
    public TagAdapter(Context context, ArrayList<Tag> tags) {
        // The layout resource is 0 because getView inflates its own layout; the row count still
        // comes from the tags list.
        super(context, 0, tags);
        initInflater(context);
    }

    private void initInflater(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViewHolder holder;
        // A position beyond DataManager's tag list would throw here even if the adapter's own list
        // is longer.
        Tag tag = DataManager.getTags().get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row, parent, false);

            holder = new RowViewHolder();
            holder.titleView = convertView.findViewById(R.id.stationNameView);
            holder.subtitleView = convertView.findViewById(R.id.stationCountView);

            convertView.setTag(holder);
        }
        else {
            holder = (RowViewHolder) convertView.getTag();
        }

        // Even and odd positions alternate between two row background colors.
        int backgroundColor = ContextCompat.getColor(getContext(), (position % 2 == 0 ? R.color.row_even_bg : R.color.row_odd_bg));
        convertView.setBackgroundColor(backgroundColor);
        holder.titleView.setText(tag.getName());
        int count = tag.getCount();
        // Only counts above 1 use the plural string; 0 and 1 show the singular.
        holder.subtitleView.setText(String.format(Locale.US, "%d %s", count, parent.getContext().getString(count > 1 ? R.string.stations : R.string.station)));

        return convertView;
    }
}
