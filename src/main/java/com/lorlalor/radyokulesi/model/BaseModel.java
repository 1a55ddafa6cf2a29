package com.lorlalor.radyokulesi.model;

/**
 * The common base of the models read from the init data.
 */
public class BaseModel {
}
