/*
 * An AsyncTask typed to take no input and deliver a list of GeocodeResult to onPostExecute on the
 * UI thread. It keeps the activity and GeocodeParameters given to its constructor.
 */
package com.selnevia.coderednext.http;

import android.app.Activity;
import android.os.AsyncTask;

import com.selnevia.coderednext.buildNewScenario.NewScenarioMap;
import com.esri.arcgisruntime.tasks.geocode.GeocodeParameters;
import com.esri.arcgisruntime.tasks.geocode.GeocodeResult;

import java.util.List;

public class GeoCoder extends AsyncTask<Void, Void, List<GeocodeResult>> {

    private Activity activity;
    private GeocodeParameters findParameters;


    /**
     * Both references are held for the task's lifetime; onPostExecute reads the activity to check
     * its type.
     */
    public GeoCoder(Activity activity, GeocodeParameters findParameters) {
        this.activity = activity;
        this.findParameters = findParameters;

    }

    @Override
    protected List<GeocodeResult> doInBackground(Void... params) {

        return  null;

    }

    @Override
    protected void onPostExecute(List<GeocodeResult> geocodeResults) {

            if(activity instanceof NewScenarioMap){

            }
        };

    }
