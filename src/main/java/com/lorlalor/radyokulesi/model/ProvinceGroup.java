/*
 * Holds a named group of provinces as read from JSON, where the province list arrives under the
 * key provs.
 */
package com.lorlalor.radyokulesi.model;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class ProvinceGroup {

    private String name;

    int id;
    int order;

    @SerializedName("provs")
    ArrayList<Province> provinces;

    public String getName() {
        return name;
    }

    public ArrayList<Province> getProvinces() {
        return provinces;
    }

}
