package mobi.upod.timedurationpicker;

/**
 * Stand-in for the TimeDurationPicker library's R (the library is not served here): the ids of
 * its two buttons, which the app's res/values/stubs_timedurationpicker_ids.xml defines.
 */
public final class R {
    private R() {
    }

    public static final class id {
        public static final int increase_button = com.lorlalor.radyokulesi.R.id.increase_button;
        public static final int decrease_button = com.lorlalor.radyokulesi.R.id.decrease_button;

        private id() {
        }
    }
}
