/*
 * Models a radio station read from JSON and derives display data from it on demand. Genre ids
 * become BasicTag objects, which look up names and colored labels in DataManager's tags, and
 * province names come from DataManager.findProvince. The normalized name, province name, genre
 * list and tag labels are cached on first use. It also builds image and logo URLs, and metadata
 * keys encoded by XOR plus Base64 that StationExternalLinks turns into request URLs.
 */
package com.lorlalor.radyokulesi.model;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.Base64;

import com.lorlalor.radyokulesi.API.ServiceManager;
import com.lorlalor.radyokulesi.AppDefaults;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import com.google.gson.annotations.SerializedName;

public class Station extends BaseModel {

    /* Station flag types */
    private static final int FLAG_TYPE_VERY_HIGH_BITRATE = 1;

    public static final int STATION_NO_PROVINCE = -1;

    public static final int STATION_STREAMING_METHOD_NO_PREFERENCE = 1;
    public static final int STATION_STREAMING_METHOD_STANDARD_EXOPLAYER = 5;

    @SerializedName("hidden")
    boolean isHidden;
    @SerializedName("prov")
    private int provinceId;
    @SerializedName("tags")
    private ArrayList<Integer> genreIds;
    @SerializedName("hits")
    int hitCount;
    @SerializedName("new")
    int isNew;

    /**
     * Bitmask, of which only the very high bitrate bit is tested here.
     */
    @SerializedName("f")
    private short flags;
    /**
     * Bitmask of link types that StationExternalLinks decodes; zero means no links.
     */
    @SerializedName("elf")
    private short externalLinkFlags;

    private int id;
    private String name;
    private String url;
    /**
     * Starts at the "-" sentinel so getProvinceName can tell "not yet resolved" from a resolved
     * null.
     */
    private String mCachedProvinceName = unsetCachedProvinceName;
    private int popularityOrder = -1;
    private HashMap<String, Object> extras;

    private String mCachedNormalizedName = null;

    private ArrayList<BasicTag> genres;

    public Station() {
    }

    public Station(String url) {
        this.url = url;
    }

    /**
     * Returns the index of the first element equal to this station, else of the first element with
     * the same id, else -1, which is also the result for a null list.
     */
    public int findIndexInList(ArrayList<Station> list) {
        if (list != null) {
            int index = list.indexOf(this);
            if (index != -1) {
                return index;
            }
            for (Station station : list) {
                if (station.getId() == id) {
                    return list.indexOf(station);
                }
            }
        }
        return -1;
    }

    public String getCachedNormalizedName() {
        if (mCachedNormalizedName == null) {
            // Lowercases, then strips diacritics; this is computed once per object.
            mCachedNormalizedName = AppUtils.removeDiacritics(getName().toLowerCase());
        }
        return mCachedNormalizedName;
    }

    public short getExternalLinkFlags() {
        return externalLinkFlags;
    }

    public String getExternalLogoRequestUrl() {
        // The mn parameter is derived from the id: for id 10 it is 2 * (10 + 7500) - 2257 = 12763.
        return ServiceManager.makeExternalStationLogoUrl() + "?stid=" + id + "&mn=" + (2 * (id + 7500) - 2257);
    }

    public ArrayList<BasicTag> getGenres() {
        if (genres == null) {
            initGenres();
        }
        return genres;
    }

    public Integer getHitCount() {
        return hitCount;
    }

    public int getId() {
        return id;
    }

    public String getLogoUrl(String format) {
        // IMAGES_BASE_URL has a %d slot for the id and a %s slot for format; Locale.ENGLISH keeps
        // the id in ASCII digits whatever the device locale.
        return String.format(Locale.ENGLISH, IMAGES_BASE_URL, id, format);
    }

    public String getName() {
        return name;
    }

    public int getPopularityOrder() {
        return popularityOrder;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public String getProvinceName() {
        // Any value other than the sentinel, null included, is a cached answer. If the province
        // lookup fails, the sentinel stays, so the next call tries again. A station without a
        // province caches null.
        if (!unsetCachedProvinceName.equals(mCachedProvinceName)) {
            return mCachedProvinceName;
        } else if (provinceId != STATION_NO_PROVINCE) {
            Province province = DataManager.findProvince(provinceId);
            if (province != null) {
                mCachedProvinceName = province.getName();
            }
        } else {
            mCachedProvinceName = null;
        }
        return mCachedProvinceName;
    }

    public int getStreamingMethodOverrideType() {
        // When extras exist, they decide alone, and a missing smo gives no preference without
        // checking the URL. For example, smo "5" returns 5, while a non-string or non-numeric
        // value fails the cast or parse and falls back to 1.
        if (extras != null) {
            Object streamingType = extras.get("smo");
            if (streamingType == null) {
                return STATION_STREAMING_METHOD_NO_PREFERENCE;
            }
            try {
                return Integer.valueOf((String) streamingType);
            } catch (Exception e) {
                AppUtils.logError("Error while getting smo from extras. Erroneous value "+streamingType);
                return STATION_STREAMING_METHOD_NO_PREFERENCE;
            }
        } else if (url.endsWith(".m3u8") || url.endsWith(".m3u8/")) {
            return STATION_STREAMING_METHOD_STANDARD_EXOPLAYER;
        }
        return STATION_STREAMING_METHOD_NO_PREFERENCE;
    }

    public String getUrl() {
        return url;
    }

    public boolean hasGenre(int id) {
        return genreIds.contains(id);
    }

    public boolean hasLongGenreLine() {
        return genreIds.size() >= 3;
    }

    public void initGenres() {
        // Throws an AssertionError rather than leaving genres null.
        if (genreIds == null) {
            throw new AssertionError("Station tried to init genres, while its genreIds are not set.");
        }

        // Replaces any earlier list; each id gets a new BasicTag that resolves its tag data on
        // demand.
        genres = new ArrayList<>();
        for (int id : genreIds) {
            BasicTag genre = new BasicTag(id);
            genres.add(genre);
        }
    }

    public boolean isFavorite(Context context) {
        return LocalDataManager.isFavorite(context, id);
    }

    public boolean isFlaggedVeryHighBitrate() {
        return (flags & FLAG_TYPE_VERY_HIGH_BITRATE) != 0;
    }

    public boolean isNew() {
        return isNew != 0;
    }

    public SpannedString makeListViewGenresSpannableText(boolean nightMode) {
        SpannedString spanString = new SpannedString("");

        if (genres == null) {
            initGenres();
        }

        // Each label is followed by two spaces, and labels whose tag is not found are logged and
        // skipped. The cast relies on TextUtils.concat returning a SpannedString when any piece
        // carries spans.
        for (BasicTag genre : genres) {
            if (genre != null) {
                SpannableString tmpSpannable = genre.coloredSpannable(nightMode);
                if (tmpSpannable != null) {
                    spanString = (SpannedString)TextUtils.concat(spanString, tmpSpannable, "  ");
                } else {
                    AppUtils.logError("There is a deleted genre!");
                }
            }
        }
        return spanString;
    }

    public String makeSimpleGenresText() {
        if (genres == null) {
            initGenres();
        }

        StringBuilder genresString = new StringBuilder();
        Iterator<BasicTag> it = genres.iterator();
        // A separator is added only while another element follows, so two tags give "A, B". An
        // unknown tag contributes an empty name, because BasicTag.getName returns "".
        while (it.hasNext()) {
            BasicTag tag = it.next();
            if (tag != null) {
                genresString.append(tag.getName());
                if (it.hasNext()) {
                    genresString.append(", ");
                }
            } else {
                AppUtils.logError("There is a deleted genre!");
            }
        }
        return genresString.toString();
    }

    String metadataRequestKeyForType(String requestType) {
        // For example, request type web and id 42 give the raw key web____42. Its default-charset
        // bytes are XORed with the fixed key and then Base64-encoded.
        String metadataKeyRaw = requestType + "____" + id;
        String metadataKeyFinal =
                Base64.encodeToString(Helper.xorWithKey(metadataKeyRaw.getBytes(), metadataMaybelline.getBytes()), Base64.DEFAULT);
        AppUtils.logDebug("metadataRequestKeyForWebsite: Raw:"+metadataKeyRaw+" Encoded:"+metadataKeyFinal);
        return metadataKeyFinal;
    }

    public void setPopularityOrder(int popularityOrder) {
        this.popularityOrder = popularityOrder;
    }

    @Override
    public String toString() {
        return "Station: #" + id + " " + name;
    }

    private static final String metadataMaybelline = "abXa14";
    private static final String IMAGES_BASE_URL;
    private static final String unsetCachedProvinceName =
            "-";

    static {
        // A radyokulesi.server system property overrides the brand choice. Its value is prefixed
        // directly to img/%d/%s, so it needs its own trailing slash.
        if (System.getProperty("radyokulesi.server") != null) {
            IMAGES_BASE_URL = System.getProperty("radyokulesi.server") + "img/%d/%s";
        }
        else if (AppDefaults.defaultKule == AppUtils.Brand.CAT) {
            IMAGES_BASE_URL = "https://img-one.example/img/%d/%s";
        }
        else {
            IMAGES_BASE_URL = "https://img-two.example/img/%d/%s";
        }
    }

    /**
     * Inner class, so each instance is bound to its Station. It holds only a tag id and looks up
     * the shared Tag through DataManager on demand.
     */
    public class BasicTag extends BaseModel {

        private final int id;

        public BasicTag(int id) {
            this.id = id;
        }

        private boolean cachedColoredSpannableIsNightMode;
        private SpannableString cachedColoredSpannable;

        SpannableString coloredSpannable(boolean nightMode) {
            // Rebuilt when nothing is cached or the night mode differs from the cached one. If the
            // tag is missing, the old value, possibly null, is returned unchanged.
            if (cachedColoredSpannable == null || cachedColoredSpannableIsNightMode != nightMode) {
                Tag tag = DataManager.getTagById(id);
                if (tag != null) {
                    cachedColoredSpannable = tag.coloredSpannable(nightMode);
                    cachedColoredSpannableIsNightMode = nightMode;
                }
            }
            return cachedColoredSpannable;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            // Returns an empty string, never null, when the tag is unknown or has no name.
            BaseModelWithLocalizedName tag = DataManager.getTagById(id);
            String name = "";
            if (tag != null) {
                String theName = tag.getName();
                if (theName != null) {
                    name = theName;
                }
            }
            return name;
        }

        @Override
        public String toString() {
            return "BasicTag: #" + id;
        }
    }

    private static class Helper {

        /**
         * XORs each input byte with key byte i % key.length, so the key repeats: with a 6-byte
         * key, input byte 7 uses key byte 1. The output has the input's length.
         */
        private static byte[] xorWithKey(byte[] input, byte[] key) {
            byte[] out = new byte[input.length];
            for (int i = 0; i < input.length; i++) {
                out[i] = (byte) (input[i] ^ key[i%key.length]);
            }
            return out;
        }
    }

}
