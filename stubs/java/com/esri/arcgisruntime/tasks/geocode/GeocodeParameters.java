// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime.tasks.geocode;

import java.util.ArrayList;
import java.util.List;

public class GeocodeParameters {

    /**
     * These names are never read, because results here carry no attributes, unlike the SDK's
     * results.
     */
    private final List<String> mResultAttributeNames = new ArrayList<>();
    private int mMaxResults;

    public List<String> getResultAttributeNames() {
        return mResultAttributeNames;
    }

    /**
     * 0 (the default) means no limit.
     */
    public int getMaxResults() {
        return mMaxResults;
    }

    public void setMaxResults(int maxResults) {
        mMaxResults = maxResults;
    }
}
