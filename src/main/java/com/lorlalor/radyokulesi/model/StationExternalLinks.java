/*
 * Turns a station's externalLinkFlags bitmask into descriptions of its social and web links and
 * builds a metadata service URL for each. stationExternalLinks tests the six single-bit types in a
 * fixed order and creates a StationExternalLinkInfo for each set bit. That info maps its type to a
 * title, a drawable and a metadata key. makeMetadataUrlForStation encodes the key through
 * Station.metadataRequestKeyForType and appends it to the metadata service URL.
 */
package com.lorlalor.radyokulesi.model;

import com.lorlalor.radyokulesi.API.ServiceManager;
import com.lorlalor.radyokulesi.R;

import java.util.ArrayList;

public class StationExternalLinks {

    /**
     * Each type is a distinct power of two, so one flags value can hold any combination.
     */
    private static final int EXTERNAL_LINK_FLAG_TYPE_INSTAGRAM = 1;
    private static final int EXTERNAL_LINK_FLAG_TYPE_FACEBOOK = 2;
    private static final int EXTERNAL_LINK_FLAG_TYPE_WHATSAPP = 4;
    private static final int EXTERNAL_LINK_FLAG_TYPE_TWITTER = 8;
    private static final int EXTERNAL_LINK_FLAG_TYPE_TIKTOK = 16;
    private static final int EXTERNAL_LINK_FLAG_TYPE_WEBSITE = 32;

    /**
     * Fixes the order links are listed in: Instagram, Facebook, WhatsApp, Twitter, TikTok, Web.
     */
    private static int[] allExternalLinkTypes() {
        return new int[]{
                EXTERNAL_LINK_FLAG_TYPE_INSTAGRAM,
                EXTERNAL_LINK_FLAG_TYPE_FACEBOOK,
                EXTERNAL_LINK_FLAG_TYPE_WHATSAPP,
                EXTERNAL_LINK_FLAG_TYPE_TWITTER,
                EXTERNAL_LINK_FLAG_TYPE_TIKTOK,
                EXTERNAL_LINK_FLAG_TYPE_WEBSITE
        };
    }

    public static String metadataRequestUrlForMetadataKey(Station station, String metadataKey) {
        String key = station.metadataRequestKeyForType(metadataKey);
        // The encoded key from Station is appended as the k query parameter.
        return ServiceManager.makeMetadataServiceUrl() + "?k=" + key;
    }

    public static ArrayList<StationExternalLinkInfo> stationExternalLinks(Station station) {
        ArrayList<StationExternalLinkInfo> arr = new ArrayList<>();
        int[] allAvailableTypes = allExternalLinkTypes();
        for (int type : allAvailableTypes) {
            // For example, flags 34 is 32 | 2, which gives Facebook then Web; flags 0 gives an
            // empty list.
            if ((station.getExternalLinkFlags() & type) != 0) {
                arr.add(new StationExternalLinkInfo(type));
            }
        }
        return arr;
    }

    public static boolean stationHasAtLeastOneExternalLink(Station station) {
        // Any non-zero bit counts, including bits outside the six known types.
        return station.getExternalLinkFlags() != 0;
    }

    /**
     * Immutable description of one link type; all four fields are final and set by the
     * constructor.
     */
    public static class StationExternalLinkInfo {

        private final int type;
        private final int iconResource;
        private final String title;
        private final String metadataKey;

        StationExternalLinkInfo(int type) {
            // Every branch assigns all final fields, as the language requires. An unknown type
            // yields type 0, a null title and key, and icon 0; stationExternalLinks only passes
            // known types.
            switch (type) {
                case EXTERNAL_LINK_FLAG_TYPE_INSTAGRAM:
                    this.type = type;
                    this.title = "Instagram";
                    this.iconResource = R.drawable.ic_link_instagram;
                    this.metadataKey = "social_ins";
                    break;
                case EXTERNAL_LINK_FLAG_TYPE_FACEBOOK:
                    this.type = type;
                    this.title = "Facebook";
                    this.iconResource = R.drawable.ic_link_facebook;
                    this.metadataKey = "social_fb";
                    break;
                case EXTERNAL_LINK_FLAG_TYPE_WHATSAPP:
                    this.type = type;
                    this.title = "WhatsApp";
                    this.iconResource = R.drawable.ic_link_whatsapp;
                    this.metadataKey = "social_wa";
                    break;
                case EXTERNAL_LINK_FLAG_TYPE_TWITTER:
                    this.type = type;
                    this.title = "X (Twitter)";
                    this.iconResource = R.drawable.ic_link_twitter;
                    this.metadataKey = "social_tw";
                    break;
                case EXTERNAL_LINK_FLAG_TYPE_TIKTOK:
                    this.type = type;
                    this.title = "TikTok";
                    this.iconResource = R.drawable.ic_link_tiktok;
                    this.metadataKey = "social_tt";
                    break;
                case EXTERNAL_LINK_FLAG_TYPE_WEBSITE:
                    this.type = type;
                    this.title = "Web";
                    this.iconResource = R.drawable.ic_link_web;
                    this.metadataKey = "web";
                    break;
                default:
                    this.type = 0;
                    this.title = null;
                    this.iconResource = 0;
                    this.metadataKey = null;
                    break;
            }
        }

        public int getIconResource() {
            return iconResource;
        }

        public String getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }

        public String makeMetadataUrlForStation(Station station) {
            return StationExternalLinks.metadataRequestUrlForMetadataKey(station, metadataKey);
        }

        public boolean webViewOpeningThisShouldBlockMedia() {
            // Only the website link asks the web view to block media; social links do not.
            return type == EXTERNAL_LINK_FLAG_TYPE_WEBSITE;
        }
    }

}
