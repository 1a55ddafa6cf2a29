/*
 * Republishes three view ids from the generated R class as static int constants.
 */
package app.resources;

import com.lorlalor.radyokulesi.R;

public final class ResourceIds {
    public static final int firstId = R.id.resourceFirst;
    public static final int secondId = R.id.resourceSecond;
    public static final int thirdId = R.id.resourceThird;
}
