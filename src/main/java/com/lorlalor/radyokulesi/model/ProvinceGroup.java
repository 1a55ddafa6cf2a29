package com.lorlalor.radyokulesi.model;

import java.util.ArrayList;

import r3.c_2;

public class ProvinceGroup {

    private String name;

    int id;
    int order;

    @c_2("provs")
    ArrayList<Province> provinces;

    public String getName() {
        return name;
    }

    /**
     * Returns the stored list itself; null if it was never set.
     */
    public ArrayList<Province> getProvinces() {
        return provinces;
    }

}
