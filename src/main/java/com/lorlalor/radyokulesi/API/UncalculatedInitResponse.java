package com.lorlalor.radyokulesi.API;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;

/**
 * The wire form of get.php?act=init, also saved as is to files/Checksum. "data" carries the
 * InitResponse JSON in Base64 and is absent on a movealong.
 */
public class UncalculatedInitResponse {
    @SerializedName("seq")
    private String sequence;

    @SerializedName("movealong")
    private boolean moveAlong;

    @SerializedName("data")
    private String data;

    public String getSequence() {
        return sequence;
    }

    public boolean isMoveAlongServerResponse() {
        return moveAlong;
    }

    /**
     * Returns null when there is no data or it is not valid Base64.
     */
    public String getCalculatedResponseString() {
        if (data == null)
            return null;
        try {
            return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
