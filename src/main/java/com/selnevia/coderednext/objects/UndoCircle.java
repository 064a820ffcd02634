/*
 * Pairs an ArcGIS Runtime map Graphic with a double radius; both are public and can be reassigned
 * after construction.
 */
package com.selnevia.coderednext.objects;

import com.esri.arcgisruntime.mapping.view.Graphic;

public class UndoCircle {

    public Graphic point;
    public double radius;

    public UndoCircle(Graphic point, double radius) {
        this.point = point;
        this.radius = radius;
    }
}
