package com.lorlalor.radyokulesi.API;

/**
 * Stands for a movealong answer: the data the client holds is current, only the sequence is known.
 */
public class UnchangedInitResponse extends InitResponse {
    private final String sequence;

    public UnchangedInitResponse(String sequence) {
        this.sequence = sequence;
    }

    @Override
    public String getSequence() {
        return sequence;
    }
}
