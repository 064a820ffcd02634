/*
 * Holds one scenario. Gson fills the IDs, name and emergency flag from their keys, while the
 * fields without a key annotation hold the message, audience counts, auto-recall flag, checked
 * state and list adapter. The two-argument constructor leaves all three IDs null because they are
 * boxed Integers.
 */
package com.selnevia.coderednext.objects;

import com.selnevia.coderednext.adapters.ScenarioListAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Scenario implements Serializable {

    /**
     * Fixed version number for Java serialization; changing it stops earlier serialized instances
     * from loading.
     */
    private static final long serialVersionUID = 7847337844487347732L;

    /**
     * Boxed types let a missing key stay null instead of becoming 0 or false.
     */
    @SerializedName("ScenarioID")
    public Integer scenarioID;
    @SerializedName("AudienceID")
    public Integer audienceID;
    @SerializedName("MessageID")
    public Integer messageID;
    @SerializedName("Name")
    public String scenarioName;
    @SerializedName("Emergency")
    public Boolean emergency;
    public Message message;
    public boolean checked;
    public AudienceCounts audienceCounts;
    public boolean autoRecall;
    public ScenarioListAdapter adapter;

    public Scenario(int scenarioID, String scenarioName, boolean emergency, int audienceID, int messageID) {
        this.scenarioID = scenarioID;
        this.scenarioName = scenarioName;
        this.emergency = emergency;
        this.audienceID = audienceID;
        this.messageID = messageID;
    }

    public Scenario(String scenarioName, boolean isEmergency) {
        this.scenarioName = scenarioName;
        this.emergency = isEmergency;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
