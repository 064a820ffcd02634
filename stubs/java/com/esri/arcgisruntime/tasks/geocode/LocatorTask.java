// Stand-in for Esri's ArcGIS Runtime SDK for Android (100.x), written from the app's calls.
package com.esri.arcgisruntime.tasks.geocode;

import android.os.Handler;
import android.os.Looper;

import com.esri.arcgisruntime.concurrent.DoneFuture;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.loadable.LoadStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Instead of the online locator at the given URI, it searches a place list read from
 * stubs/data/places.csv (relative to the working directory; lines "label,lat,lon" after a header
 * line, the label may hold commas). Loading fails when the file cannot be read.
 */
public class LocatorTask {

    private static final String PLACES_FILE = "stubs/data/places.csv";

    private final String mUri;
    private final List<Runnable> mDoneLoadingListeners = new ArrayList<>();
    private final List<GeocodeResult> mPlaces = new ArrayList<>();
    private LoadStatus mLoadStatus = LoadStatus.NOT_LOADED;

    public LocatorTask(String uri) {
        mUri = uri;
    }

    public LoadStatus getLoadStatus() {
        return mLoadStatus;
    }

    public void addDoneLoadingListener(Runnable listener) {
        mDoneLoadingListeners.add(listener);
        if (mLoadStatus == LoadStatus.LOADED || mLoadStatus == LoadStatus.FAILED_TO_LOAD) {
            new Handler(Looper.getMainLooper()).post(listener);
        }
    }

    public void loadAsync() {
        if (mLoadStatus != LoadStatus.NOT_LOADED) {
            return;
        }
        // The file is read on the calling thread and the status never passes through LOADING,
        // where the SDK loads in the background; only the listener calls are posted to the main
        // thread.
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(PLACES_FILE), StandardCharsets.UTF_8)) {
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                int lonComma = line.lastIndexOf(',');
                int latComma = line.lastIndexOf(',', lonComma - 1);
                double lat = Double.parseDouble(line.substring(latComma + 1, lonComma).trim());
                double lon = Double.parseDouble(line.substring(lonComma + 1).trim());
                mPlaces.add(new GeocodeResult(line.substring(0, latComma).trim(),
                        new Point(lon, lat, SpatialReferences.getWgs84())));
            }
            mLoadStatus = LoadStatus.LOADED;
        } catch (IOException e) {
            mLoadStatus = LoadStatus.FAILED_TO_LOAD;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        for (Runnable listener : mDoneLoadingListeners) {
            handler.post(listener);
        }
    }

    /**
     * Loading finishes inside loadAsync, so there is never a load to cancel.
     */
    public void cancelLoad() {
    }

    /**
     * Places whose label holds every word of the search text, ignoring case, in file order and at
     * most parameters' max results.
     */
    public ListenableFuture<List<GeocodeResult>> geocodeAsync(String searchText, GeocodeParameters parameters) {
        // This searches only places that are already loaded, so before loadAsync it finds nothing,
        // unlike the SDK, which loads the task itself when it is needed.
        String[] words = searchText.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+");
        int maxResults = parameters == null ? 0 : parameters.getMaxResults();
        List<GeocodeResult> results = new ArrayList<>();
        for (GeocodeResult place : mPlaces) {
            if (maxResults > 0 && results.size() == maxResults) {
                break;
            }
            String label = place.getLabel().toLowerCase(Locale.US);
            boolean matches = true;
            for (String word : words) {
                if (!label.contains(word)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                results.add(place);
            }
        }
        return new DoneFuture<>(results);
    }
}
