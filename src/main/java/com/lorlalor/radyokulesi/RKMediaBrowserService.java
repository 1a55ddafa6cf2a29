package com.lorlalor.radyokulesi;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.utils.MediaConstants;

import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.MediaSessionManager;
import com.lorlalor.radyokulesi.manager.MessageEvent;
import com.lorlalor.radyokulesi.manager.RKApplication;
import com.lorlalor.radyokulesi.manager.SessionManager;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.model.Station;
import com.lorlalor.radyokulesi.model.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Media browser service that exposes the station lists to media browser clients.
 */
public class RKMediaBrowserService extends androidx.media.MediaBrowserServiceCompat {
    public static void logInfo(String message) {
        log(message, false);
    }

    public static void log(String message, boolean logAsError) {
        String prefixedMessage = "[MediaBrowserService] " + message;
        if (logAsError) {
            com.lorlalor.radyokulesi.AppUtils.logError(prefixedMessage);
        } else {
            com.lorlalor.radyokulesi.AppUtils.logDebug(prefixedMessage);
        }
    }

    /**
     * Root elements, at the very top.
     */
    private List<BrowserCategory> categories;

    /**
     * The station list that was activated last, if any.
     */
    private static MediaBrowserStationList activeList = null;

    /**
     * listId must be non-null, because fromListId switches on it and a switch on a null string
     * throws NullPointerException. Activating the id that is already active keeps its existing
     * station snapshot rather than rebuilding it.
     */
    public static void activateList(String listId) {
        // Don't do anything if listId is the same.
        if (activeList != null && activeList.listId.equals(listId)) {
            com.lorlalor.radyokulesi.AppUtils.logVerbose("[NextPrev] activateMediaBrowserStationListWithListId: " + listId + " is already active.");
            return;
        }

        MediaBrowserStationList mediaBrowserStationList = MediaBrowserStationList.fromListId(listId);
        // When no list can be built, the list that was active before stays active.
        if (mediaBrowserStationList != null) {
            activeList = mediaBrowserStationList;
            logInfo("[NextPrev] Activated MediaBrowserStationList: " + activeList);
        } else {
            log("[NextPrev] Tried to activate MediaBrowserStationList with listId: " + listId + ", but a MediaBrowserStationList could not be created for it. This is a coding mistake.", true);
        }
    }

    /**
     * activeList is static, so it outlives any one service instance until it is cleared here.
     */
    public static void clearActiveList() {
        activeList = null;
    }

    /**
     * Activates the station list whose id is stored in the extras of a media item
     * that this service handed out.
     * @param extras extras of the selected MediaItem.
     */
    public static void activateFromExtras(String mediaId, Bundle extras) {
        // Null extras, a missing key or a null value leave the active list unchanged.
        if (extras != null && extras.containsKey(MEDIA_BROWSER_STATION_EXTRAS_KEY_LIST_ID)) {
            String listId = extras.getString(MEDIA_BROWSER_STATION_EXTRAS_KEY_LIST_ID);
            if (listId == null) return;
            logInfo("[NextPrev] We heard back from a MediaItem that we provided to MediaBrowserService. Will now activate its list: " + listId);
            activateList(listId);
        }
    }

    /**
     * Construct media-style root elements that we feed to the media browser service.
     * @return a list of MediaItems for the root categories.
     */
    private ArrayList<MediaBrowserCompat.MediaItem> buildRootItems() {
        Resources r = this.getResources();

        ArrayList<MediaBrowserCompat.MediaItem> rootItems = new ArrayList<>();
        // categories is only assigned in onCreate, so this must not run before that. Root items
        // keep the order of categories.
        for (BrowserCategory c : categories) {
            rootItems.add(c.toMediaItem(r));
        }

        return rootItems;
    }

    /**
     * Builds a playable {@link MediaBrowserCompat.MediaItem} for a station.
     * @param context context used to resolve the logo; falls back to the application context when null.
     * @param station station to make a MediaItem of
     * @param listId id of the list the station belongs to, stored in the item's extras if not null
     * @param includeUri whether to set an icon uri for the station's logo
     * @return A MediaItem containing the station's id, name, genres text and extras.
     */
    private static MediaBrowserCompat.MediaItem buildMediaItem(Context context, Station station, String listId, boolean includeUri) {
        if (context == null) {
            context = RKApplication.getAppContext();
        }

        Bundle extras = new Bundle();
        // activateFromExtras reads this list id back when the item is selected. With a null listId
        // the extras bundle stays empty.
        if (listId != null) {
            extras.putString(MEDIA_BROWSER_STATION_EXTRAS_KEY_LIST_ID, listId);
        }

        Uri imageUri = null;
        // Icon lookup order: a bundled drawable when its id is positive, otherwise the external
        // logo URL when it is non-empty, otherwise no icon.
        if (includeUri) {
            int drawableRes = LocalDataManager.getStationLogoResIdById(context, station.getId());
            if (drawableRes > 0) {
                imageUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + drawableRes);
            } else {
                String externalLogoRequestUrl = station.getExternalLogoRequestUrl();
                if (externalLogoRequestUrl != null && !externalLogoRequestUrl.isEmpty()) {
                    imageUri = Uri.parse(externalLogoRequestUrl);
                }
            }
        }

        // Station items carry only FLAG_PLAYABLE, so clients cannot browse into them.
        return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(String.valueOf(station.getId()))
                .setTitle(station.getName())
                .setSubtitle(station.makeSimpleGenresText())
                .setExtras(extras)
                .setIconUri(imageUri)
                .build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
        );
    }

    /**
     * The extras key a station item carries its list id under; activateFromExtras reads it back.
     */
    private static String MEDIA_BROWSER_STATION_EXTRAS_KEY_LIST_ID = "MediaBrowserServiceStationMediaItemExtrasKey.LIST_ID";

    /**
     * Returns one of three root ids, and onLoadChildren must recognise each of them. If both the RECENT and
     * SUGGESTED hints are set, RECENT wins because it is checked first. Only the full root
     * advertises search support.
     */
    @Override
    public androidx.media.MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        logInfo("onGetRoot called. Caller: " + clientPackageName + "; uid: " + clientUid + "; rootHints: " + rootHints + " [[[ stationDataIsReady: " + DataManager.hasStations() + " ]]]");

        if (rootHints != null) {
            if (rootHints.getBoolean("android.service.media.extra.RECENT", false)) {
                logInfo("onGetRoot: EXTRA_RECENT is true!");
                com.lorlalor.radyokulesi.AppUtils.sendAnalyticsEvent(this, "MediaBrowserService_GetRoot",
                        new String[]{"clientPackageName", "rootType", "result"},
                        new String[]{clientPackageName, "RECENT", "ALLOWED"});
                return new androidx.media.MediaBrowserServiceCompat.BrowserRoot("MediaBrowserServiceElement.ROOTRECENTS", null);
            }
            if (rootHints.getBoolean("android.service.media.extra.SUGGESTED", false)) {
                logInfo("onGetRoot: EXTRA_SUGGESTED is true!");
                com.lorlalor.radyokulesi.AppUtils.sendAnalyticsEvent(this, "MediaBrowserService_GetRoot",
                        new String[]{"clientPackageName", "rootType", "result"},
                        new String[]{clientPackageName, "SUGGESTED", "ALLOWED"});
                return new androidx.media.MediaBrowserServiceCompat.BrowserRoot("MediaBrowserServiceElement.ROOTSUGGESTED", null);
            }
        }

        com.lorlalor.radyokulesi.AppUtils.sendAnalyticsEvent(this, "MediaBrowserService_GetRoot",
                new String[]{"clientPackageName", "rootType", "result"},
                new String[]{clientPackageName, "FULL_ROOT", "ALLOWED"});

        Bundle rootExtras = new Bundle();
        rootExtras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
        return new androidx.media.MediaBrowserServiceCompat.BrowserRoot("MediaBrowserServiceElement.ROOT", rootExtras);
    }

    /**
     * Branch order matters: the three root ids are matched before the TAG_ prefix test, and every
     * other id without that prefix is looked up among the root categories.
     */
    @Override
    public void onLoadChildren(String parentId, androidx.media.MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        logInfo("onLoadChildren: " + parentId);

        List items = null;
        if (parentId.equals("MediaBrowserServiceElement.ROOT")) {
            items = DataManager.hasStations() ? buildRootItems() : new ArrayList<>();
        } else if (parentId.equals("MediaBrowserServiceElement.ROOTRECENTS")) {
            log("onLoadChildren: RECENTS CALL! Returning UserListeningHistoryStations", true);
            // ROOTRECENTS and ROOTSUGGESTED both resolve to the recent stations in fromListId.
            MediaBrowserStationList mediaBrowserStationList = MediaBrowserStationList.fromListId("MediaBrowserServiceElement.ROOTRECENTS");
            items = mediaBrowserStationList == null ? Collections.emptyList() : mediaBrowserStationList.toMediaItems();
        } else if (parentId.equals("MediaBrowserServiceElement.ROOTSUGGESTED")) {
            log("onLoadChildren: SUGGESTED CALL! Returning UserListeningHistoryStations", true);
            MediaBrowserStationList mediaBrowserStationList = MediaBrowserStationList.fromListId("MediaBrowserServiceElement.ROOTSUGGESTED");
            items = mediaBrowserStationList == null ? Collections.emptyList() : mediaBrowserStationList.toMediaItems();
        } else if (!parentId.startsWith("TAG_")) {
            for (BrowserCategory category : categories) {
                if (category.mediaId.equals(parentId)) {
                    try {
                        items = category.loadChildren();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            logInfo("onLoadChildren: THIS IS A TAG! " + parentId);
            MediaBrowserStationList mediaBrowserStationList = MediaBrowserStationList.fromListId(parentId);
            items = mediaBrowserStationList == null ? Collections.emptyList() : mediaBrowserStationList.toMediaItems();
        }

        result.sendResult(items);
    }

    /**
     * Search shows at most 10 matches. The list id embeds the query, so activating it reruns the
     * search in fromListId with a limit of 50. For example, a query with 30 matches shows 10
     * items, while the activated list holds all 30.
     */
    @Override
    public void onSearch(String query, Bundle extras, androidx.media.MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        log("RKMediaBrowserService.onSearch: Called with query: '" + query + "' withExtras: " + extras, false);

        if (DataManager.hasStations()) {
            ArrayList<me.xdrop.fuzzywuzzy.model.BoundExtractedResult<Station>> searchResults = DataManager.searchStations(query, 10, null);
            if (searchResults != null) {
                ArrayList<Station> stations = new ArrayList<>();
                for (me.xdrop.fuzzywuzzy.model.BoundExtractedResult<Station> searchResult : searchResults) {
                    stations.add(searchResult.getReferent());
                }
                String listId = "SEARCH_IN_MEDIABROWSER_" + query;
                result.sendResult(new MediaBrowserStationList(listId, stations).toMediaItems());
                com.lorlalor.radyokulesi.AppUtils.sendAnalyticsEvent(this, "External_Search",
                        new String[]{"source", "query", "result"},
                        new String[]{"RKMediaBrowserService.onSearch", query, "Queried-FoundResults"});
                // The return keeps super.onSearch from also receiving this result.
                return;
            }
            com.lorlalor.radyokulesi.AppUtils.sendAnalyticsEvent(this, "External_Search",
                    new String[]{"source", "query", "result"},
                    new String[]{"RKMediaBrowserService.onSearch", query, "Queried-NoResults"});
        } else {
            com.lorlalor.radyokulesi.AppUtils.sendAnalyticsEvent(this, "External_Search",
                    new String[]{"source", "query", "result"},
                    new String[]{"RKMediaBrowserService.onSearch", query, "Ignored-NoStationData"});
        }
        super.onSearch(query, extras, result);
    }

    @Override
    public void onCreate() {
        logInfo("onCreate started " + this);
        super.onCreate();

        // On a cold start, SessionManager.onApplicationLaunch is expected to load station data
        // from disk. hasStations is checked again afterwards to see whether that happened.
        if (!DataManager.hasStations()) {
            logInfo("[COLDSTART]: onCreate: Service started without init data in place, will try to load it from disk.");

            // COLD START
            if (!SessionManager.isInitialized()) {
                logInfo("[COLDSTART]: onCreate: Triggering onApplicationLaunch...");

                Context context = com.lorlalor.radyokulesi.manager.RKApplication.getAppContext();

                // We can't do much without an app context.
                if (context == null) {
                    // Falls back to this service's application context when RKApplication has none
                    // yet.
                    context = this.getApplicationContext();
                }
                if (context == null) {
                    com.lorlalor.radyokulesi.AppUtils.logError("[COLDSTART] onCreate: appContext is null, will not trigger onApplicationLaunch. Service will not be started.");
                    // Returning here skips the rest of onCreate, so categories and the session
                    // token stay unset.
                    return;
                } else {
                    SessionManager.onApplicationLaunch(context,"RKMediaBrowserService");
                }
            } else {
                logInfo("[COLDSTART]: onApplicationLaunch was already finished before Service was started, but still no init data in place. This is weird..");
            }

            if (DataManager.hasStations()) {
                logInfo("[COLDSTART]: onApplicationLaunch triggered, and init data was loaded from disk. MediaBrowserService cold start is successful.");
            } else {
                log("[COLDSTART]: Init data was not found on disk during onApplicationLaunch. MediaBrowserService cold start has failed. Probably the app was never launched before, or got its local data erased by user.", true);
            }
        }

        Bundle listStyleBrowsableHintBundle = new Bundle();
        // Only the GENRES category carries this hint bundle; the other categories pass null
        // extras.
        listStyleBrowsableHintBundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_CATEGORY_LIST_ITEM);

        // This order is the order of the root items. The FAVORITES, RECENTS and POPULAR ids must
        // match the cases in fromListId, and the FAVORITES and RECENTS ids must match those passed
        // to notifyChildrenChanged in onEvent.
        categories = Arrays.asList(
                new BrowserCategory("MediaBrowserServiceCategory.FAVORITES", this.getString(R.string.favs), R.drawable.ic_auto_favorites,  null,                    RKMediaBrowserService::loadFavorites),
                new BrowserCategory("MediaBrowserServiceCategory.RECENTS",   this.getString(R.string.recents), R.drawable.ic_auto_recents,    null,                    RKMediaBrowserService::loadRecents),
                new BrowserCategory("MediaBrowserServiceCategory.POPULAR",   this.getString(R.string.popular), R.drawable.ic_auto_popular,    null,                    RKMediaBrowserService::loadPopular),
                new BrowserCategory("MediaBrowserServiceCategory.GENRES",    this.getString(R.string.tags),    R.drawable.ic_auto_categories, listStyleBrowsableHintBundle, this::buildGenreItems)
        );

        // Set the service's MediaSession token so clients can connect
        setSessionToken(MediaSessionManager.acquireToken(this.getApplicationContext(), this.getClass()));

        // Listen for app events to refresh the browsable content
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        logInfo("onCreate: Finished. MediaSession token is set: " + getSessionToken());
    }

    /**
     * @return stations of the currently active list, or null if no list is active.
     */
    public static ArrayList<Station> getActiveStations() {
        // Returns the active list's own ArrayList, not a copy, so changes made by the caller show
        // up in activeList.
        if (activeList != null) {
            return activeList.stations;
        }
        return null;
    }

    /**
     * These loaders turn a null from fromListId into an empty list rather than an error.
     */
    private static List loadFavorites() throws Exception {
        MediaBrowserStationList mediaBrowserStationList = MediaBrowserStationList.fromListId("MediaBrowserServiceCategory.FAVORITES");
        if (mediaBrowserStationList == null) return Collections.emptyList();
        return mediaBrowserStationList.toMediaItems();
    }
    private static List loadRecents() throws Exception {
        MediaBrowserStationList mediaBrowserStationList = MediaBrowserStationList.fromListId("MediaBrowserServiceCategory.RECENTS");
        if (mediaBrowserStationList == null) return Collections.emptyList();
        return mediaBrowserStationList.toMediaItems();
    }
    private static List loadPopular() throws Exception {
        MediaBrowserStationList mediaBrowserStationList = MediaBrowserStationList.fromListId("MediaBrowserServiceCategory.POPULAR");
        if (mediaBrowserStationList == null) return Collections.emptyList();
        return mediaBrowserStationList.toMediaItems();
    }
    /**
     * Each tag gets media id TAG_<id>, which onLoadChildren routes to fromListId. index picks the colour by
     * cycling through tagColors: the eighth tag (index 7) with 5 colours gets tagColors[2].
     */
    private List buildGenreItems() throws Exception {
        List items = new ArrayList();
        Resources r = this.getResources();
        int index = 0;
        for (Tag t : DataManager.getTags()) {
            TagCategory tagCategory = new TagCategory(this, t, index);
            items.add(tagCategory.toMediaItem(r));
            index++;
        }
        return items;
    }

    @Override
    public void onDestroy() {
        // Undoes the event registration and token ownership from onCreate before super.onDestroy.
        // activeList is static, so without clearing it the next instance would start with this
        // instance's list.
        logInfo("onDestroy " + this);

        // Stop listening for app events.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);

        MediaSessionManager.releaseOwner(this.getClass());

        // Clear cached stations, they may become obsolete.
        clearActiveList();

        super.onDestroy();
    }

    // An event was received
    @org.greenrobot.eventbus.Subscribe
    public void onEvent(final MessageEvent event)
    {
        // getMessage must not return null here. The ids passed to notifyChildrenChanged must equal those handed out by
        // onGetRoot and by the categories built in onCreate.
        if (event.getMessage().equals("EVENT_INIT_DATA_UPDATED")) {
            notifyChildrenChanged("MediaBrowserServiceElement.ROOT");
            notifyChildrenChanged("MediaBrowserServiceCategory.RECENTS");
            notifyChildrenChanged("MediaBrowserServiceCategory.FAVORITES");
            logInfo("Got EVENT_INIT_DATA_UPDATED");
        }
        else if (event.getMessage().equals("EVENT_FAVORITES_EDITED"))
        {
            notifyChildrenChanged("MediaBrowserServiceCategory.FAVORITES");
            logInfo("Got EVENT_FAVORITES_EDITED");
        }
    }

    /**
     * Root category item.
     */
    static class BrowserCategory {
        /**
         * This MediaItem's media id.
         */
        final String mediaId;
        /**
         * The {@link MediaBrowserCompat.MediaItem} title that will be displayed.
         */
        final String title;
        /**
         * Icon for category.
         */
        Integer iconResId = null;
        /**
         * Alternatively use a bitmap.
         */
        Bitmap iconBitmap = null;
        /**
         * Category subtitle if any.
         */
        String subtitle;
        /**
         * A more detailed description for this category, if any.
         */
        String description;
        /**
         * Extras attached to the item's description.
         */
        final Bundle extras;
        /**
         * This is null for TagCategory, which overrides loadChildren instead.
         */
        private final Callable<List<MediaBrowserCompat.MediaItem>> childLoader;

        /**
         * TagCategory passes null for iconResId and childLoader and sets iconBitmap itself.
         */
        public BrowserCategory(String mediaId, String title, Integer iconResId, Bundle extras, Callable<List<MediaBrowserCompat.MediaItem>> childLoader) {
            this(mediaId, title, extras, childLoader);
            this.iconResId = iconResId;
        }
        private BrowserCategory(String mediaId, String title, Bundle extras, Callable<List<MediaBrowserCompat.MediaItem>> childLoader) {
            this.mediaId = mediaId;
            this.title = title;
            this.extras = extras;
            this.childLoader = childLoader;
        }

        /**
         * Get {@link #mediaId}'s child items.
         * @return {@link MediaBrowserCompat.MediaItem}s that will be returned to the media browser,
         * or an empty list if loading failed.
         */
        public List<MediaBrowserCompat.MediaItem> loadChildren() {
            // Any Exception from the loader is logged and turned into an empty list; Errors still
            // propagate.
            try {
                return childLoader.call();
            } catch (Exception e) {
                log("getChildItems: ERROR: " + e.getMessage(), true);
                e.printStackTrace();
            }
            return Collections.emptyList();
        }

        /**
         * @param r resources for deriving icons
         * @return a browsable MediaItem for this category.
         */
        public MediaBrowserCompat.MediaItem toMediaItem(Resources r) {
            // A non-null iconResId wins over iconBitmap, and the resource is decoded again on
            // every call. Category items carry only FLAG_BROWSABLE.
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(mediaId)
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setDescription(this.description)
                    .setIconBitmap(iconResId != null ? BitmapFactory.decodeResource(r, iconResId) : iconBitmap)
                    .setExtras(extras)
                    .build();

            return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
        }
    }

    /**
     * A MediaBrowser station list is a set of stations appearing under one browsable parent,
     * such as a genre or the popular stations.
     * <p>
     * The list is kept so that when the user selects a station from it, that list can be
     * activated and playback can move to the stations next to the selected one.
     */
    public static class MediaBrowserStationList {
        /**
         * Exact ID of the parent of this list passed to MediaBrowserService.
         */
        public final String listId;

        /**
         * The stations of this list.
         */
        public final ArrayList<Station> stations;

        MediaBrowserStationList(String listId, ArrayList<Station> stations) {
            this.listId = listId;
            this.stations = stations;
        }

        /**
         * listId must be non-null. Returns null, after logging, for unknown ids and for a search
         * whose store call returns null. A TAG_ id with an unparsable number yields an empty list
         * instead.
         */
        public static MediaBrowserStationList fromListId(final String listId) {
            ArrayList<Station> stations;
            switch (listId) {
                case "MediaBrowserServiceCategory.RECENTS":
                case "MediaBrowserServiceElement.ROOTSUGGESTED":
                case "MediaBrowserServiceElement.ROOTRECENTS": {
                    stations = LocalDataManager.getHistoryStations(RKApplication.getAppContext(), true);
                    break;
                }
                case "MediaBrowserServiceCategory.POPULAR": {
                    // Copied before sorting so the store's own list is not reordered. Sorted by
                    // descending hit count and cut to 40: with 120 stations the top 40 are kept,
                    // with 25 all 25 are.
                    stations = new ArrayList<>(DataManager.getStations());
                    Collections.sort(stations, (st1, st2) -> compareByHitCount(st1, st2));
                    // Copied again so the result does not stay a view on the larger sorted list.
                    stations = new ArrayList<>(stations.subList(0, Math.min(stations.size(), 40)));
                    break;
                }
                case "MediaBrowserServiceCategory.FAVORITES": {
                    stations = LocalDataManager.getFavoriteStations();
                    break;
                }
                default: {
                    if (listId.startsWith("TAG_")) {
                        stations = TagCategory.getChildItemsForTagId(listId);
                        break;
                    }

                    if (listId.startsWith("SEARCH_IN_MEDIABROWSER_")) {
                        // Removes the prefix to recover the query. A null result skips the break
                        // and falls through to stations = null.
                        ArrayList<me.xdrop.fuzzywuzzy.model.BoundExtractedResult<Station>> searchResults = DataManager.searchStations(listId.replace("SEARCH_IN_MEDIABROWSER_", ""), 50, null);
                        if (searchResults != null) {
                            stations = new ArrayList<>();
                            for (me.xdrop.fuzzywuzzy.model.BoundExtractedResult<Station> searchResult : searchResults) {
                                stations.add(searchResult.getReferent());
                            }
                            break;
                        }
                    }

                    stations = null;
                    break;
                }
            }

            if (stations == null) {
                log("MediaBrowserStationList.fromListId: No stations found for listId: " + listId, true);
                return null;
            }

            return new MediaBrowserStationList(listId, stations);
        }

        /**
         * The arguments are swapped to get descending order. Both hit counts must be non-null,
         * since compareTo is called on them.
         */
        private static int compareByHitCount(Station s1, Station s2) {
            return s2.getHitCount().compareTo(s1.getHitCount());
        }

        /**
         * Every item carries this listId in its extras, so selecting it can reactivate this same
         * list through activateFromExtras.
         */
        public ArrayList<MediaBrowserCompat.MediaItem> toMediaItems() {
            ArrayList<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
            Context context = RKApplication.getAppContext();
            for (Station station : stations) {
                mediaItems.add(buildMediaItem(context, station, listId, true));
            }
            return mediaItems;
        }

        @Override
        public String toString() {
            // Prints at most the first 5 stations: with 12 stations it shows 5 followed by "...".
            return "MediaBrowserStationList{" +
                    "listId='" + listId + '\'' +
                    ", stations: " + stations.subList(0, Math.min(stations.size(), 5)) + (stations.size() > 5 ? "..." : "") +
                    '}';
        }
    }

    /**
     * Station tag category.
     * Descendant of {@link BrowserCategory}.
     */
    static class TagCategory extends BrowserCategory {
        final Tag tag;

        /**
         * index must be non-negative, because a negative index makes index % tagColors.length negative and
         * the array index invalid. A count of 0 or 1 picks R.string.station, anything higher
         * R.string.stations.
         */
        public TagCategory(Context context, Tag tag, int index) {
            super(buildMediaId(tag), tag.getName(), null, null, null);

            this.iconBitmap = createSolidBitmap(256, 256, tagColors[index % tagColors.length]);

            this.tag = tag;
            String stationsResource = context.getString(tag.getCount() <= 1 ? R.string.station : R.string.stations);
            this.subtitle = tag.getCount() + " " + stationsResource;
        }

        public static Bitmap createSolidBitmap(int width, int height, int color) {
            // RGB_565 keeps no alpha channel. The tag colours are all fully opaque, so only colour
            // precision is reduced.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(color);
            canvas.drawRect(0, 0, width, height, paint);
            return bitmap;
        }

        /**
         * Looks up the stations of the tag that the given media id refers to.
         * @param tagMediaId mediaId of this tag
         * @return stations of the tag, or an empty list if the media id can't be parsed
         */
        public static ArrayList<Station> getChildItemsForTagId(String tagMediaId) {
            // Unparsable ids give an empty list rather than null, so fromListId still builds a
            // list for them.
            int tagId = tagIdFromMediaId(tagMediaId);

            if (tagId == -1) {
                log("getChildItemsForTagId: ERROR: Could not get tagId from mediaId: " + tagMediaId, true);
                return new ArrayList<>();
            }

            return DataManager.getStationsByGenre(tagId);
        }

        private static String buildMediaId(Tag tag) {
            // tagIdFromMediaId reverses this, so TAG_12 parses back to 12.
            return "TAG_" + tag.getId();
        }

        private static int tagIdFromMediaId(String mediaId) {
            // Check for formatting errors.
            int tagId = -1;
            try {
                // replace removes every occurrence of TAG_, not only the prefix. Anything left
                // over that is not an integer, such as TAG_x, yields -1.
                tagId = Integer.parseInt(mediaId.replace("TAG_", ""));
            } catch (NumberFormatException e) {
                log("tagIdFromMediaId: ERROR: Could not parse tagId from mediaId: " + mediaId, true);
            }
            return tagId;
        }

        private static final int[] tagColors = new int[]{
                0xffffa500,
                0xff3b8e0e,
                0xffc4075f,
                0xffaabaff,
                0xff99c61d
        };

        @Override
        public List<MediaBrowserCompat.MediaItem> loadChildren() {
            // onLoadChildren sends TAG_ ids to fromListId before any category lookup, so this should never run.
            // AssertionError is an Error, so the catch blocks around loadChildren do not handle
            // it.
            throw new AssertionError("We don't use getChildItems for Tags. This method should not be called. Use getChildItemsForTagId instead.");
        }
    }
}
