package com.lorlalor.radyokulesi.glide;

import d1.a_2;

/**
 * Declares no members; all behavior comes from the superclass as it stands.
 */
public class RKCustomGlideModule extends a_2 {
}
