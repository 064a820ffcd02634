/*
 * Serializable link with href, rel and description strings, an untyped type value and a map for
 * extra properties that starts empty.
 */
package com.selnevia.coderednext.objects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Link implements Serializable {
    public String href;
    public String rel;
    public String description;
    public Object type;
    public Map<String, Object> additionalProperties = new HashMap<String, Object>();

}
