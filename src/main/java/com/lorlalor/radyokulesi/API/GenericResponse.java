package com.lorlalor.radyokulesi.API;

/**
 * The body of the calls where only the HTTP status counts.
 */
public class GenericResponse {
}
