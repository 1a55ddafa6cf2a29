/*
 * Model base that picks a display name from a per-language map read from JSON, falls back to the
 * plain name, and caches the choice.
 */
package com.lorlalor.radyokulesi.model;

import com.lorlalor.radyokulesi.manager.SessionManager;

import java.util.HashMap;

import com.google.gson.annotations.SerializedName;

public class BaseModelWithLocalizedName extends BaseModel {

    protected String name;

    protected String localizedName;
    @SerializedName("name_locales")
    protected HashMap<String, String> nameLocales;

    /**
     * The first call takes the entry for the session language, or name when the map is missing or
     * lacks that language. Later calls return the cached value even if the language changes.
     */
    public String getName() {
        if (localizedName == null) {
            String lang = SessionManager.getLanguage();
            if (nameLocales == null || !nameLocales.containsKey(lang)) {
                localizedName = name;
            } else {
                localizedName = nameLocales.get(lang);
            }
        }
        return localizedName;
    }

    public String getTurkishName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
