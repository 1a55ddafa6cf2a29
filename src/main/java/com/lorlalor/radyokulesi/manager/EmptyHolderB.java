/*
 * Final class with no members; it holds no state or behavior.
 */
package com.lorlalor.radyokulesi.manager;

public final class EmptyHolderB {
}
