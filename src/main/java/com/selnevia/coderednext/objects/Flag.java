/*
 * Mutable bag of boolean switches, each false until set, plus organization name and email strings
 * that start null; the empty constructor keeps these defaults.
 */
package com.selnevia.coderednext.objects;

import java.io.Serializable;

public class Flag implements Serializable {

    public boolean sms = false;
    public boolean emergency = false;
    public boolean general = false;
    public boolean mobile = false;
    public boolean allCall = false;
    public boolean map = false;
    public boolean twitter = false;
    public boolean facebook = false;
    public boolean flag227 = false;
    public String orgName;
    public String email;

    public Flag() {
    }
}
