package com.lorlalor.radyokulesi;

/**
 * These are default values that are used in the absence of other values.
 */
public final class AppDefaults {

    /**
     * Also forms RKPrefsBackupAgent's backup helper key, so changing it affects restores.
     */
    public static final AppUtils.Brand defaultKule = AppUtils.Brand.KULE;
}
