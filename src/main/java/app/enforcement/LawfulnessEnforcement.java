package app.enforcement;

import app.verdict.AppStarter;

/**
 * One outcome of the lawfulness check: the enforcement, when it was decided, and what led to it.
 * Kept in LocalDataManager's enforcement history.
 */
public class LawfulnessEnforcement {

    public enum Enforcement {
        PASS,
        RETRY,
        RESTRICT
    }

    public enum AlertCategory {
        PLAY_STORE,
        PLAY_SERVICES
    }

    private Enforcement enforcement;
    private long verdictTime;
    private AlertCategory alertCategory;
    private boolean retry;
    private boolean hashMismatch;

    public LawfulnessEnforcement(Enforcement enforcement) {
        this.enforcement = enforcement;
        this.verdictTime = System.currentTimeMillis();
    }

    public void setAlertCategory(AlertCategory alertCategory) {
        this.alertCategory = alertCategory;
    }

    /**
     * The check has to run again; AppStarter.refresh repeats it.
     */
    public void markRetry() {
        retry = true;
    }

    public void markHashMismatch() {
        hashMismatch = true;
    }

    public boolean isPass() {
        return enforcement == Enforcement.PASS;
    }

    public boolean isRetry() {
        return retry || enforcement == Enforcement.RETRY;
    }

    public boolean isValid() {
        return enforcement != null && verdictTime > 0;
    }

    public Enforcement getResult() {
        return enforcement;
    }

    public long getVerdictTime() {
        return verdictTime;
    }

    /**
     * This flavor has no gatekeeping: the action goes ahead whatever the enforcement, and only
     * the decision is logged.
     */
    public void apply(AppStarter.Action action) {
        AppStarter.logInfo("Enforcement", action + " under " + describe() + ": allowed, this flavor does no gatekeeping.");
    }

    public String describe() {
        return enforcement
                + (retry ? " (retry)" : "")
                + (hashMismatch ? " (hash mismatch)" : "")
                + (alertCategory != null ? " (alert: " + alertCategory + ")" : "");
    }

    @Override
    public String toString() {
        return "LawfulnessEnforcement{" + describe() + " at " + verdictTime + "}";
    }
}
