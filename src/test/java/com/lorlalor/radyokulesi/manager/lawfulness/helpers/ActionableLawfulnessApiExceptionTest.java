/*
 * Checks that ActionableLawfulnessApiException.toFailureAction turns each listed Play services
 * status code into one of five failure actions. It runs under Robolectric with a plain Application
 * so the Status and ApiException classes can be built on the host.
 */
package com.lorlalor.radyokulesi.manager.lawfulness.helpers;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.lorlalor.radyokulesi.manager.lawfulness.helpers.ActionableLawfulnessApiException.LawfulnessFailureAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActionableLawfulnessApiExceptionTest {

    private static LawfulnessFailureAction actionFor(int code) {
        // Only the code is set on the Status, so each expected action below depends on the code
        // alone.
        return new ActionableLawfulnessApiException(new ApiException(new Status(code))).toFailureAction();
    }

    @Test
    public void statusCodesMapToTheirActions() {
        for (int code : new int[]{-100, -19, -18, -12, -8, -3})
            assertEquals(LawfulnessFailureAction.RETRIABLE_BEFORE_FAILURE, actionFor(code));
        for (int code : new int[]{-15, -6})
            assertEquals(LawfulnessFailureAction.MUST_SHOW_PLAY_SERVICES_WARNING, actionFor(code));
        for (int code : new int[]{-14, -9, -2, -1})
            assertEquals(LawfulnessFailureAction.MUST_SHOW_PLAY_STORE_WARNING, actionFor(code));
        for (int code : new int[]{-7, -5})
            assertEquals(LawfulnessFailureAction.BAD_APP, actionFor(code));
        // Success (0), a positive code and codes beside the listed ones, such as -4 between -5 and
        // -3 or -101 below -100, all fall to the catch-all action rather than throwing.
        for (int code : new int[]{0, 1, -4, -101})
            assertEquals(LawfulnessFailureAction.OUR_FUCKUP, actionFor(code));
    }
}
