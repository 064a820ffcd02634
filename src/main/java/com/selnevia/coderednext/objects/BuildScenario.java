/*
 * Collects the choices for a scenario being built, in one Serializable object: the audience, a
 * saved audience, the message, the scenario, and a circle or polygon area. It also keeps flags for
 * which audience options were checked. The code only stores and returns these values.
 */
package com.selnevia.coderednext.objects;

import java.io.Serializable;

public class BuildScenario implements Serializable
{


	private static final long serialVersionUID = 7847337844487347732L;
	public Audience audience;
    /**
     * savedAudience, scenario, circle and polygon have no accessors and are read and written
     * directly.
     */
    public Audience savedAudience;
	public Message message;
	/**
	 * The checked flags start false until their setters run.
	 */
	public boolean savedAudienceChecked;
	public boolean mappingChecked;

    public boolean contactGroupsChecked;

    public boolean allCallChecked;
    
    /**
     * Serializing this object throws NotSerializableException if any non-null referenced object's
     * type is not Serializable.
     */
    public Scenario scenario;
    
    public Circle circle;
    
    public Polygon polygon;

	public Message getMessage()
	{
		return message;
	}

	public void setMessage(Message message)
	{
		this.message = message;
	}

	public Audience getAudience()
	{
		return audience;
	}

	public void setAudience(Audience audience)
	{
		this.audience = audience;
	}

	public boolean isMappingChecked()
	{
		return mappingChecked;
	}

	public boolean isSavedAudienceChecked()
	{
		return savedAudienceChecked;
	}

	public void setSavedAudienceChecked(boolean savedAudienceChecked)
	{
		this.savedAudienceChecked = savedAudienceChecked;
	}

	public void setMappingChecked(boolean mappingChecked)
	{
		this.mappingChecked = mappingChecked;
	}

    public boolean isContactGroupsChecked() {
        return contactGroupsChecked;
    }

    public void setContactGroupsChecked(boolean contactGroupsChecked) {
        this.contactGroupsChecked = contactGroupsChecked;
    }

    public boolean isAllCallChecked() {
        return allCallChecked;
    }

    public void setAllCallChecked(boolean allCallChecked) {
        this.allCallChecked = allCallChecked;
    }
}
