package com.lorlalor.radyokulesi.model;

/**
 * A province of a ProvinceGroup, read from prov_groups[].provs[] of the init data.
 */
public class Province extends BaseModelWithLocalizedName {

    private int id;
    private int count;

    public int getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "Province: #" + id + " " + name;
    }
}
