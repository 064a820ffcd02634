/*
 * Two flags that Gson reads from the ContactGroups and PublicData JSON keys.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

public class AllCall
{
	@SerializedName("ContactGroups")
    public boolean contactGroups;
	@SerializedName("PublicData")
	public boolean publicData;
	
	
	
}
