package lawfulness;

import com.google.gson.annotations.SerializedName;

/**
 * The init data's "lawset" object: what the lawfulness check needs from the server.
 */
public class LawfulnessSettings {
    /**
     * The Google Cloud project the Play Integrity tokens are requested for.
     */
    @SerializedName("cloud_project_number")
    public long cloudProjectNumber;
}
