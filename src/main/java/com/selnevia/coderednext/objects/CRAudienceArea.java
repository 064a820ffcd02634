/*
 * Describes a launch's target area: its type, a point given by latitude and longitude, a radius
 * and a shape string.
 */
package com.selnevia.coderednext.objects;

import com.selnevia.coderednext.ControlCenter;

public class CRAudienceArea {

	public ControlCenter.AreaType type;
	public double latitude;
	public double longitude;
	public double radius;
	public String shape;

}
