/*
 * Holds TDD message text under the TDDText key plus a private flag set only by the two-argument
 * constructor; the empty constructor leaves the text null and the flag false.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Tdd implements Serializable {

    @SerializedName("TDDText")
    public String tddText;

    private boolean tdd;

    public Tdd(String tddText, boolean tdd) {
        this.tddText = tddText;
        this.tdd = tdd;
    }

    public Tdd() {
    }

    public boolean getTdd() {
        return tdd;
    }
}
