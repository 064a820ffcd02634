/*
 * A contact group whose name and id Gson reads from the Name and ContactGroupID keys, plus a
 * checked flag for selection. It is Serializable so it can be passed whole with contacts.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContactGroup implements Serializable {

	private static final long serialVersionUID = -752562419780429463L;
	@SerializedName("Name")
	public String groupName;
	@SerializedName("ContactGroupID")
	public int groupId;
	/**
	 * Has no SerializedName, so under Gson it is matched by its own field name; otherwise it is
	 * set only through the constructor or setItemChecked.
	 */
	private boolean itemChecked;
	
	public ContactGroup(String groupName, int groupId, boolean itemChecked )
	{
		this.groupName = groupName;
		this.groupId =  groupId;
		this.itemChecked = itemChecked;
	}

	/**
	 * @return the groupName
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * @return the itemChecked
	 */
	public boolean isItemChecked() {
		return itemChecked;
	}

	/**
	 * @param itemChecked the itemChecked to set
	 */
	public void setItemChecked(boolean itemChecked) {
		this.itemChecked = itemChecked;
	}
}
