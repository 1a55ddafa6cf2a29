/*
 * Backs a sectioned list in which each province group from DataManager appears as one header row
 * followed by one row per province. computeIndices reduces the groups to a groupSizes array and a
 * row total, and every position lookup (header test, group name, province) walks that array,
 * adding size plus one for each group. notifyDataSetChanged rebuilds these before refreshing, so
 * the array must be recomputed whenever DataManager's groups change. Headers are disabled rows
 * showing a localized group name, while province rows show the name and a station count.
 */
package app.stations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.model.Province;
import com.lorlalor.radyokulesi.model.ProvinceGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class ProvinceAdapter extends BaseAdapter implements Refreshable {

    /**
     * Caches the label of a recycled header row, so getView skips findViewById.
     */
    static class HeaderHolder {
        TextView label;
    }

    private final LayoutInflater inflater;
    /**
     * Stays at 0, and groupSizes stays null, until computeIndices finds province groups.
     */
    private int totalCount = 0;
    /**
     * groupSizes[i] is the province count of group i, in DataManager's group order.
     */
    private int groupSizes[] = null;

    public ProvinceAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // This is computed in the constructor so that getCount is valid before the list first asks
        // for it.
        computeIndices();
    }

    // Computes the size of each group and the total row count including one header per group.

    private void computeIndices() {
        ArrayList<ProvinceGroup> provinceGroups = getProvinceGroups();
        // Returning here keeps the previous values, which on the first call are still 0 and null.
        if (provinceGroups == null) {
            AppUtils.logError("calculateListViewIndices called without provinceGroups in place in DataManager.");
            return;
        }

        // Example: groups of 3 and 2 provinces give groupSizes [3, 2] and totalCount (3+1) + (2+1)
        // = 7.
        int count = provinceGroups.size();
        totalCount = 0;
        groupSizes = new int[count];
        for (int i = 0; i < count; i++) {
            ProvinceGroup provinceGroup = provinceGroups.get(i);
            int size = provinceGroup.getProvinces().size();
            groupSizes[i] = size;
            totalCount += (size + 1);
        }
        AppUtils.logInfo("Groups total size: " + totalCount + " group counts: " + Arrays.toString(groupSizes));
    }

    // the group name at the logical position in the list.

    private String getGroupName(int position) {
        int i = 0;
        int groupStartPos = 0;
        // Group i's header sits at the sum of (size + 1) over the earlier groups; with [3, 2] the
        // headers are at 0 and 4, and any other position returns null.
        for (int cnt : groupSizes) {
            if (position == groupStartPos) {
                return getProvinceGroups().get(i).getName();
            }
            groupStartPos += (cnt + 1);
            i++;
        }

        return null;
    }

    // In case the name is Türkiye or Diğer localize it.

    private static String localizeName(String name) {
        // The map is rebuilt on every call; the outer key is the stored Turkish group name and the
        // inner key is a language code.
        HashMap<String,HashMap<String,String>> db = new HashMap<>();

        db.put("Türkiye", new HashMap<>());
        db.put("Diğer", new HashMap<>());

        db.get("Türkiye").put("en", "Turkey");
        db.get("Türkiye").put("de", "Türkei");
        db.get("Türkiye").put("ar", "تركيا");

        db.get("Diğer").put("en", "Rest of the World");
        db.get("Diğer").put("de", "Rest der Welt");
        db.get("Diğer").put("ar", "عالم");

        String lang = AppUtils.getLanguageCode();
        // With a Turkish UI, names are shown exactly as stored.
        if (lang.equals("tr")) {
            return name;
        }
        // Other names, and any language other than en, de or ar, fall back to the Turkish name
        // below.
        String localizedName = db.containsKey(name) ? db.get(name).get(lang) : null;
        if (localizedName != null) {
            return localizedName;
        }

        return name;
    }

    private ArrayList<ProvinceGroup> getProvinceGroups() {
        return DataManager.getProvinceGroups();
    }

    // Map a listView "position" accounting for headers to a province object.

    public Province getProvince(int position) {
        ArrayList<ProvinceGroup> groups = getProvinceGroups();
        int totalPos = 0;
        // Within group i, the rows from totalPos + 1 through totalPos + cnt are its provinces.
        for (int i = 0; i < groupSizes.length; i++) {
            int cnt = groupSizes[i];
            if (position == totalPos) {
                AppUtils.logError("Position: " + position + " is a HEADER. This should never happen.");
                return null;
            }
            if (position <= totalPos + cnt) {
                // This reduces to position - totalPos - 1; with [3, 2], position 5 stops at i = 1,
                // totalPos = 4, giving index 0 of the second group.
                int index = position - (i + 1) - (totalPos - i);
                return groups.get(i).getProvinces().get(index);
            }
            totalPos += (cnt + 1);
        }

        // Positions at or beyond totalCount get past every group and end here.
        AppUtils.logError("POSITION " + position + " ERRORED.");
        return null;
    }

    @Override
    public int getCount() {
        return totalCount;
    }

    @Override
    public Object getItem(int i) {
        // Rows carry no item or id here; the province for a row is found through
        // getProvince(position).
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        int headerCount = 0;

        // Returns 1 for header positions and 0 for province rows, matching the two types in
        // getViewTypeCount, so recycled views come back with the holder type their layout was
        // built with.
        for (int cnt : groupSizes) {
            if (position == headerCount) {
                return 1;
            }
            headerCount += (cnt + 1);
        }

        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Android recycles views per view type, so the tag cast in each branch meets the holder
        // that branch's layout was given.
        final int itemType = getItemViewType(position);
        switch (itemType) {
            case 0:
                RowViewHolder holder;
                Province province;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_row, parent, false);

                    holder = new RowViewHolder();
                    holder.titleView = convertView.findViewById(R.id.stationNameView);
                    holder.subtitleView = convertView.findViewById(R.id.stationCountView);

                    convertView.setTag(holder);
                } else {
                    holder = (RowViewHolder) convertView.getTag();
                }

                // Parity counts header rows too; with [3, 2], provinces at 1, 2, 3 get odd, even,
                // odd colors and those at 5, 6 get odd, even.
                int backgroundColor = ContextCompat.getColor(parent.getContext(), (position % 2  == 0 ? R.color.section_even_row_bg : R.color.section_odd_row_bg));

                convertView.setBackgroundColor(backgroundColor);

                province = getProvince(position);

                if (province != null) {
                    holder.titleView.setText(province.getName());
                    int count = province.getCount();
                    // Only counts above 1 use the plural string, so 0 and 1 both show the
                    // singular; Locale.US fixes the digit format.
                    holder.subtitleView.setText(String.format(Locale.US, "%d %s", count, parent.getContext().getString(count > 1 ? R.string.stations : R.string.station)));
                }
                break;

            case 1:
                HeaderHolder headerHolder;

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_section_row, parent, false);

                    headerHolder = new HeaderHolder();
                    headerHolder.label = convertView.findViewById(R.id.stationNameLabel);
                    convertView.setTag(headerHolder);
                } else {
                    headerHolder = (HeaderHolder) convertView.getTag();
                }

                headerHolder.label.setText(localizeName(getGroupName(position)));
                convertView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.section_header));
                // Disabling the view and clearing its listener keeps header rows from reacting to
                // taps.
                convertView.setEnabled(false);
                convertView.setOnClickListener(null);

                break;
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Indices are rebuilt before the base call, so the list's new query of getCount already
        // sees the new total.
        computeIndices();
        super.notifyDataSetChanged();
    }
}
