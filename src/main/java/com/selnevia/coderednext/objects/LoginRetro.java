/*
 * Holds a login response message and its links; the Links list and the property map both start
 * empty rather than null.
 */
package com.selnevia.coderednext.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginRetro {

    public String Message;
    public ArrayList<Link> Links = new ArrayList<>();

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        this.Message = message;
    }

    public List<Link> getLinks() {
        return Links;
    }

    public void setLinks(List<Link> links) {
        // Casts instead of copying, so the list passed in must be an ArrayList or a
        // ClassCastException is thrown, and later changes to it show here.
        this.Links = (ArrayList<Link>) links;
    }

    public Map<String, Object> additionalProperties = new HashMap<String, Object>();

}
