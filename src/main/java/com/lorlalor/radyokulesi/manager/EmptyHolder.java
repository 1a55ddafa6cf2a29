package com.lorlalor.radyokulesi.manager;

// Intentionally empty.
public final class EmptyHolder {
}
