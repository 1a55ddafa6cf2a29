/*
 * Keeps a two-entry history: each added enforcement moves the current latest into previous, and
 * the older previous is dropped.
 */
package lawfulness;

import app.enforcement.LawfulnessEnforcement;

/**
 * The two most recent enforcements, stored by LocalDataManager.
 */
public class LawfulnessEnforcementHistory {
    public LawfulnessEnforcement latest;
    public LawfulnessEnforcement previous;

    public void addEnforcement(LawfulnessEnforcement enforcement) {
        previous = latest;
        latest = enforcement;
    }

    /**
     * Requires a valid latest entry; previous may be null, as after the first add, but must be
     * valid if present.
     */
    public boolean isValid() {
        return latest != null && latest.isValid() && (previous == null || previous.isValid());
    }
}
