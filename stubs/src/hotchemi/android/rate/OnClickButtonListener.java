package hotchemi.android.rate;

/**
 * Stand-in for hotchemi's android-rate OnClickButtonListener (see AppRate): which button of the
 * rate dialog was pressed, as DialogInterface.BUTTON_POSITIVE (rate now), BUTTON_NEUTRAL (later)
 * or BUTTON_NEGATIVE (never).
 */
public interface OnClickButtonListener {
    void onClickButton(int which);
}
