/*
 * Represents one message entry in a checkable list: Gson fills the ID and name from MessageID and
 * Name, while checked holds the selection state changed through setChecked.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Messages implements Serializable {

    /**
     * Fixed version number for Java serialization; changing it stops earlier serialized instances
     * from loading.
     */
    private static final long serialVersionUID = -4224613612931378913L;

    @SerializedName("Name")
    public String mName;

    @SerializedName("MessageID")
    public int mId;
    /**
     * Has no key annotation, so Gson reads it from a key named checked if present, else it stays
     * false.
     */
    public boolean checked;

    public Messages(int mId, String name, boolean checked) {
        this.mId = mId;
        this.mName = name;
        this.checked = checked;
    }

    public int getMessageId() {
        return mId;
    }

    public String getMName() {
        return mName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }


}
