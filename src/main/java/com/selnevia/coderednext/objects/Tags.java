/*
 * Wraps one tags string that can be set only through the constructor and read through getTags.
 */
package com.selnevia.coderednext.objects;

import java.io.Serializable;

public class Tags implements Serializable {

    /**
     * Fixed version number for Java serialization.
     */
    private static final long serialVersionUID = 8933656337027951851L;
    private String tags;

    public Tags(String tags) {
        this.tags = tags;
    }

    public String getTags() {
        return tags;
    }
}
