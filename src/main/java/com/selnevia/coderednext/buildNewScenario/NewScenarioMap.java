/*
 * Lets the user mark an alert area on an ArcGIS map and save it to the server as an audience, then
 * shows how many contacts that area reaches. The area is either a circle of chosen radius around a
 * tapped point or a polygon of tapped vertices. onCreate wires the views, graphics overlays,
 * radius seek bar, map touch listener and address search, then setupMap loads the map. The map's
 * load starts the geocoder, and the geocoder's load centers the map on the device's last known
 * location. Saving runs a chain of Retrofit calls: create the audience if the scenario has none,
 * or else delete the other shape's geometry; then add or update this shape's geometry, fetch the
 * audience counts and show them in a dialog whose Next button opens the following screen. The
 * BuildScenario object is the state shared along that chain and is handed back to the caller as
 * the activity result.
 */
package com.selnevia.coderednext.buildNewScenario;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.OnSwipeDetector;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.adapters.MapSearchAdapter;
import com.selnevia.coderednext.adapters.RecyclerItemClickListener;
import com.selnevia.coderednext.http.APIClient;
import com.selnevia.coderednext.http.APIInterface;
import com.selnevia.coderednext.http.RetroFitAdapter;
import com.selnevia.coderednext.objects.Audience;
import com.selnevia.coderednext.objects.AudienceCounts;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Circle;
import com.selnevia.coderednext.objects.Polygon;
import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.LinearUnitId;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.Polyline;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedEvent;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Basemap;
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.tasks.geocode.GeocodeParameters;
import com.esri.arcgisruntime.tasks.geocode.GeocodeResult;
import com.esri.arcgisruntime.tasks.geocode.LocatorTask;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import okhttp3.ResponseBody;

import org.solovyev.android.views.llm.LinearLayoutManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements LocationListener only so it can be passed to requestLocationUpdates and
 * removeUpdates; all four listener callbacks below are empty. Every button and the collapsed
 * toolbox send their clicks to the single onClick switch.
 */
public class NewScenarioMap extends AppCompatActivity implements LocationListener, View.OnClickListener {
    private MapView mMapView;
    private Button nextSaveButton;
    private ImageButton circleButton, polygonButton, clearButton, undoButton, myLocationButton;
    /**
     * Holds the WGS84 coordinates of the latest circle-mode tap. Index 0 is latitude (the
     * projected point's y) and index 1 is longitude (its x). saveCircle reads them in that order
     * into the circle's latitude and longitude.
     */
    private double[] mapCoordinates = new double[2];
    private LinearLayout seekBarLayout, searchLayout, searchingLayout, toolboxLayout, closedToolboxLayout;
    private SearchView searchView;
    /**
     * Public static so the seek bar listener and saveCircle reach them through the class name.
     * Being static, they point at the views of the most recently created instance.
     */
    public static TextView radiusLabel, noSearchResultsTextView;
    private RecyclerView searchListView;
    public static SeekBar seekBarRadius;
    /**
     * Red marker for the circle's center, set by drawVertices. The seek bar listener and refresh
     * buffer its geometry again whenever the radius changes, so a center tap must come before any
     * radius redraw.
     */
    private Graphic circlePoint;
    private final int REQUEST_CODE_LOCATION = 12;
    private GraphicsOverlay locationLayer, circleLayer, polygonLayer, searchLayer, mGraphicsOverlay;
    /**
     * circle and polygon select the drawing mode, and a mode button turns the other flag off.
     * searchResultSelected swallows one search-box change. midpointselected and vertexselected
     * steer the tap handler into movePoint. internetError makes the network error dialog appear
     * only once until setInternetError clears it. clockwiseTried records that the reversed polygon
     * ring has already been sent once.
     */
    private boolean circle = false, polygon = false, searchResultSelected = false, midpointselected = false,
            vertexselected = false, internetError = false, clockwiseTried = false;
    private BuildScenario buildScenario;
    /**
     * A single dialog shared by all progress steps. displayProgressDialog replaces the reference,
     * while removeProgressDialog, updateProgressDialog and handlerNoLoc act on whichever dialog is
     * current.
     */
    private static ProgressDialog progressDialog;
    /**
     * Each Call field keeps the most recent request of its kind, so cancelCallbacks can cancel
     * anything still in flight when the screen closes.
     */
    private Call<Audience> createAudienceCallback;
    private Call<AudienceCounts> audienceCountsCallback;
    private Call<Circle> addCircleGeometryCallback;
    private Call<Polygon> addPolygonGeometryCallback;
    private Call<Circle> updateCircleGeometryCallback;
    private Call<Polygon> updatePolygonGeometryCallback;
    private Call<ResponseBody> deletePolygonCallback;
    private Call<ResponseBody> deleteCircleCallback;
    /**
     * Circle-mode tap points in the map view's own spatial reference. Each tap clears the list
     * first, so only the newest center remains. save() tests this list and polygonPoints to decide
     * whether anything was drawn.
     */
    private ArrayList<Point> points = new ArrayList<>();
    private ArrayList<Point> midpoints = new ArrayList<>();
    /**
     * Polygon vertices in WGS84, in tap order. drawPolygon caps them at 100, and they are
     * serialized by the two point-string builders.
     */
    private ArrayList<Point> polygonPoints = new ArrayList<>();
    private APIInterface apiInterface;
    private List<GeocodeResult> searchResults;
    private LocatorTask mLocatorTask = null;
    private GeocodeParameters mGeocodeParameters = null;
    /**
     * Posting a delayed empty message to this handler dismisses the current progress dialog. The
     * location methods use it so their dialogs close after a fixed wait.
     */
    private static Handler handlerNoLoc;
    private MyTouchListener myListener;
    /**
     * Index picked by getSelectedIndex, which movePoint uses to insert a point after it or to
     * replace the point at it.
     */
    private int insertingindex;

    /**
     * Order matters here. buildScenario is read first because the error dialogs take it. mMapView
     * is looked up before displayProgressDialog, which builds the dialog from the map view's
     * context, and before addLayers. setupMap runs last, so the touch, search and seek bar
     * listeners exist before the map starts loading.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The runtime license is set before the layout inflates the MapView.
        ArcGISRuntimeEnvironment.setLicense(CodeNext.CLIENT_ID);

        Log.i("Status",
                ArcGISRuntimeEnvironment.getLicense().getLicenseStatus().toString());
        setContentView(R.layout.fragment_map_new_scenario);
        // The callback returns false, so the Handler's own handleMessage still runs after the
        // dismiss.
        handlerNoLoc = new Handler(
                new Handler.Callback() {

                    public boolean handleMessage(Message arg0) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        return false;
                    }

                });
        getBuildScenarioObject(savedInstanceState);
        apiInterface = APIClient.getClient().create(APIInterface.class);
        nextSaveButton = findViewById(R.id.nextButton);
        ImageButton searchButton = findViewById(R.id.search);
        circleButton = findViewById(R.id.circleButton);
        polygonButton = findViewById(R.id.polygonButton);
        clearButton = findViewById(R.id.clearButton);
        undoButton = findViewById(R.id.undoButton);
        myLocationButton = findViewById(R.id.locate_me_button);

        nextSaveButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        circleButton.setOnClickListener(this);
        polygonButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        myLocationButton.setOnClickListener(this);

        // Clear and Undo stay disabled until the first tap on the map enables them.
        clearButton.setEnabled(false);
        undoButton.setEnabled(false);

        seekBarLayout = this.findViewById(R.id.LinearSeekBar);
        searchLayout  = this.findViewById(R.id.search_view_layout);
        toolboxLayout = this.findViewById(R.id.map_toolbox);
        searchingLayout = this.findViewById(R.id.searchingLayout);
        closedToolboxLayout  = this.findViewById(R.id.closed_map_toolbox);
        closedToolboxLayout.setOnClickListener(this);
        closedToolboxLayout.setOnTouchListener(new OnSwipeDetector(NewScenarioMap.this) {
            @Override
            public boolean onSwipeLeft() {
                showToolbox();
                return true;
            }
        });

        toolboxLayout.setOnTouchListener(new OnSwipeDetector(NewScenarioMap.this) {
            @Override
            public boolean onSwipeRight() {
                hideToolBox(R.id.edit_tools);
                return true;
            }
        });


        searchView = this.findViewById(R.id.map_search);
        radiusLabel = this.findViewById(R.id.textView_radius_label);
        mMapView = this.findViewById(R.id.map);
        seekBarRadius = this.findViewById(R.id.SeekBarRadius);
        noSearchResultsTextView = this.findViewById(R.id.no_search_results);
        // The starting label matches the progress of 5 set below: (5 + 1) / 10 = 0.6 miles.
        String text = 0.6 + getString(R.string.miles);
        radiusLabel.setText(text);
        searchListView = this.findViewById(R.id.search_list);

        // This dialog stays up until setupLocator dismisses it once the geocoder has loaded.
        displayProgressDialog(getString(R.string.one_moment), getString(R.string.loading_map));
        addLayers();

        searchView.setIconifiedByDefault(false);
        // Caps the search text at 150 characters.
        setSearchViewMaxLength(searchView);

        // Set locate me button padding
        myLocationButton.setPadding(0, 10, 10, 0);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayout.VERTICAL, false);
        searchListView.setLayoutManager(linearLayoutManager);
        // Progress p maps to a radius of (p + 1) / 10 miles, so 0 gives 0.1 miles, 5 gives 0.6 and
        // 9 gives 1.0.
        seekBarRadius.setProgress(5);
        seekBarRadius.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    // The circle is redrawn only when the finger lifts. The layer is cleared, the
                    // center marker is put back, and the buffer is rebuilt from that marker's
                    // geometry with the new radius. For example, releasing at progress 14 draws a
                    // 1.5 mile circle. Without a connection the map error dialog is shown, at most
                    // once.
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (circle) {
                            if (checkInternet()) {
                                circleLayer.getGraphics().clear();
                                circleLayer.getGraphics().add(circlePoint);
                                double progress = (seekBar.getProgress() + 1);
                                double radius = (progress / 10);
                                setRadiusPolygon(circlePoint.getGeometry(), radius);
                            } else if (!internetError) {
                                internetError = true;
                                ErrorManager.showInternetErrorMap(NewScenarioMap.this, buildScenario);
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        if (CodeNext.DEVELOPER_MODE) Log.d("SeekBar", "Started");
                    }

                    // The label follows the thumb live while dragging, using the same (progress +
                    // 1) / 10 formula, but the drawn circle only changes in onStopTrackingTouch.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (CodeNext.DEVELOPER_MODE)
                            Log.d("SeekBar", "progress: " + String.valueOf((double) (progress + 1) / 10));
                        String value = String.valueOf((double) (progress + 1) / 10) + getString(R.string.miles);
                        NewScenarioMap.radiusLabel.setText(value);
                    }
                }
        );

        // This guard is repeated in showLocation, so only one touch listener is ever created and
        // attached.
        if (myListener == null) {
            myListener = new MyTouchListener(this, mMapView); //second argument should be the map view
            mMapView.setOnTouchListener(myListener);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting searches any non-empty query, while typing needs at least three
                // characters.
                if (!query.equalsIgnoreCase("")) {
                    findSearchedLocation(query);
                }
                noSearchResultsTextView.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                // Typing starts a search once the trimmed text has three or more characters. For
                // example, "ab " trims to "ab" and takes the else branch, which clears the search
                // marker, the list and the stored results.
                if (!s.equalsIgnoreCase("") && s.trim().length() > 2) {
                    if (s.trim().length() > 2) {
                        // showAddressOnMap writes the chosen result's label into the box, which
                        // fires this listener. The flag swallows that single change so the label
                        // does not start a new search, and it is reset right after.
                        if (!searchResultSelected) {
                            findSearchedLocation(s);
                        }
                        searchResultSelected = false;
                    }
                } else {
                    // Clear search layer from map
                    if (searchLayer != null) {
                        searchLayer.getGraphics().clear();
                    }
                    searchListView.setVisibility(View.GONE);
                    searchResults = null;
                    // The locator's cancelLoad runs only while the searching indicator is visible,
                    // that is, while a geocode was started and has not reported back.
                    if ((searchingLayout.isShown())) {
                        mLocatorTask.cancelLoad();
                        searchListView.setVisibility(View.GONE);
                        searchingLayout.setVisibility(View.GONE);
                    }
                }
                noSearchResultsTextView.setVisibility(View.GONE);
                return false;
            }
        });


        setupMap();

    }

    /**
     * Builds a streets basemap centered on a fixed point at level of detail 3. The locator is
     * created only after the map reports LOADED. A failed load shows the map internet error once,
     * guarded by internetError.
     */
    private void setupMap() {

        // create an ArcGISMap with a streets basemap
        ArcGISMap map = new ArcGISMap(Basemap.Type.STREETS, 32.779167, -96.808891, 3);
        map.addLoadStatusChangedListener(new LoadStatusChangedListener() {
            @Override
            public void loadStatusChanged(LoadStatusChangedEvent loadStatusChangedEvent) {
                // once the map has loaded, set up the locator
                if (loadStatusChangedEvent.getNewLoadStatus() == LoadStatus.LOADED) {
                    setupLocator();
                } else if (loadStatusChangedEvent.getNewLoadStatus() == LoadStatus.FAILED_TO_LOAD) {
                    if (!internetError) {
                        internetError = true;
                        ErrorManager.showInternetErrorMap(NewScenarioMap.this, buildScenario);
                    }
                }

            }
        });
        // set the map to be displayed in this view
        mMapView.setMap(map);
        // Disable the attribution
        mMapView.setAttributionTextVisible(false);

    }


    /**
     * Logs the message and shows it as a long toast. It reports both empty geocode results and
     * geocode exceptions.
     */
    private void showError(String message) {
        Log.d("Search", message);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Needs mLocatorTask and mGeocodeParameters, which exist only after setupLocator's load
     * succeeded. It hides the result list and the no-results text, shows the searching indicator,
     * and runs geocodeAsync. The done listener hands a non-empty list to showSearchResults and
     * turns an empty one into a "nothing found" toast that includes the text.
     */
    private void findSearchedLocation(final String text) {
        if (text != null && text.length() > 0) {
            ListenableFuture<List<GeocodeResult>> geocodeFuture;
            searchListView.setVisibility(View.GONE);
            noSearchResultsTextView.setVisibility(View.GONE);
            searchingLayout.setVisibility(View.VISIBLE);
            // Cancel previous search if it is still running
            mLocatorTask.cancelLoad();
            geocodeFuture = mLocatorTask.geocodeAsync(text, mGeocodeParameters);
            geocodeFuture.addDoneListener(new Runnable() {
                @Override
                public void run() {
                    try {
                        // get the results of the async operation
                        List<GeocodeResult> geocodeResults = geocodeFuture.get();
                        if (geocodeResults.size() > 0) {
                            showSearchResults(geocodeResults);
                        } else {
                            showError(getString(R.string.nothing_found) + " " + text);
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        showError(e.getMessage());
                    }
                    // The listener removes itself after its single run, so the finished future
                    // keeps no reference to it.
                    geocodeFuture.removeDoneListener(this);
                }
            });
        }
    }

    /**
     * Uses the public ArcGIS World geocoding service. On LOADED it dismisses the map-loading
     * dialog and asks for at most five results with all attributes. It then adds one more graphics
     * overlay and centers on the device location. On FAILED_TO_LOAD it shows the map error once.
     */
    private void setupLocator() {
        mLocatorTask = new LocatorTask("https://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer");
        mLocatorTask.addDoneLoadingListener(() -> {
            if (mLocatorTask.getLoadStatus() == LoadStatus.LOADED) {
                progressDialog.dismiss();
                //enable locator
                mGeocodeParameters = new GeocodeParameters();
                mGeocodeParameters.getResultAttributeNames().add("*");
                mGeocodeParameters.setMaxResults(5);
                // Create a graphics overlay for search location and add it to the map view
                mGraphicsOverlay = new GraphicsOverlay();
                mMapView.getGraphicsOverlays().add(mGraphicsOverlay);
                //move to current location
                moveToLocation();

            } else if (mLocatorTask.getLoadStatus() == LoadStatus.FAILED_TO_LOAD) {
                //tell app locator failed to load
                if (!internetError) {
                    internetError = true;
                    ErrorManager.showInternetErrorMap(NewScenarioMap.this, buildScenario);
                }
            }
        });
        mLocatorTask.loadAsync();
    }

    /**
     * Stores the results in searchResults, which the row click listener reads by position, and
     * shows them through a new adapter. The locate-me button, the seek bar in circle mode and the
     * searching indicator are hidden in every case; picking a row brings them back. An empty list
     * shows the no-results text instead of the list.
     */
    public void showSearchResults(final List<GeocodeResult> geocodeResults) {
        searchResults = geocodeResults;
        if (searchResults == null || geocodeResults.size() == 0) {
            noSearchResultsTextView.setVisibility(View.VISIBLE);
        } else {
            searchListView.setVisibility(View.VISIBLE);
            MapSearchAdapter mapSearchAdapter = new MapSearchAdapter(geocodeResults);
            searchListView.setAdapter(mapSearchAdapter);
            searchListView.addOnItemTouchListener(
                    new RecyclerItemClickListener(NewScenarioMap.this, new RecyclerItemClickListener.OnItemClickListener() {
                        @Override public void onItemClick(View view, int position) {
                            // Show search selection on the map
                            showAddressOnMap(searchResults.get(position));
                            searchListView.setVisibility(View.GONE);
                            myLocationButton.setVisibility(View.VISIBLE);
                            // After a result is picked, the save button comes back only if a shape
                            // already exists: a circle layer with graphics, or a polygon with at
                            // least three vertices.
                            if (circle) {
                                if (circleLayer != null && circleLayer.getGraphics() != null && circleLayer.getGraphics().size() > 0) {
                                    seekBarLayout.setVisibility(View.VISIBLE);
                                    showSaveButton(true);
                                }
                            }
                            if (polygon) {
                                if (polygonLayer != null && polygonPoints.size() > 2) {
                                    showSaveButton(true);
                                }
                            }
                        }
                    })
            );
            mapSearchAdapter.notifyDataSetChanged();
        }
        myLocationButton.setVisibility(View.GONE);
        if (circle) {
            seekBarLayout.setVisibility(View.GONE);
        }
        searchingLayout.setVisibility(View.GONE);
    }

    /**
     * Keeps a single gray marker on searchLayer. It writes the result's label into the search view
     * without submitting it and centers the map on the point at scale 8000.
     */
    private void showAddressOnMap(GeocodeResult geocodeResult) {
        // Clear previously selected search location
        searchLayer.getGraphics().clear();

        // Get the matching address's display location
        Point resultPoint = geocodeResult.getDisplayLocation();

        // Create marker
        SimpleMarkerSymbol resultSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE,
                Color.GRAY, 20);

        // Create graphic for the result location
        Graphic resultLocGraphic = new Graphic(resultPoint, resultSymbol);
        searchLayer.getGraphics().add(resultLocGraphic);
        // Set before setQuery, because setQuery fires onQueryTextChange, which checks this flag.
        searchResultSelected = true;
        searchView.setQuery(geocodeResult.getLabel(), false);
        // Zoom map to point search location
        mMapView.setViewpointCenterAsync(resultPoint, 8000);
    }

    /**
     * Tries the last known fix of the best provider first. Otherwise it takes the first provider,
     * in getAllProviders order, that has a non-null fix, and returns null if none does. It only
     * reads cached fixes and never requests a new one.
     */
    private Location getLocation(LocationManager locationManager, String bestProvider) {
        Location location = null;
        if (bestProvider != null)
            location = locationManager.getLastKnownLocation(bestProvider);
        if (location == null) {
            List<String> providers = locationManager.getAllProviders();
            for (int i = 0; i < providers.size(); i++) {
                location = locationManager.getLastKnownLocation(providers.get(i));
                if (location != null) {
                    break;
                }
            }
        }

        return location;
    }

    /**
     * Needs the GPS or network provider to be enabled; otherwise the location-services error is
     * shown. With a fix, it opens a "searching location" dialog, registers for updates every 1000
     * ms or 1 m, and draws the fix. The registration is removed again further down whenever the
     * fix is non-null. The handler closes the dialog 500 ms later.
     */
    private void showLocation(LocationManager locationManager, Location location, String bestProvider) {
        //ensure we have setting access
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            removeProgressDialog();
            if (location != null) {
                displayProgressDialog(getString(R.string.one_moment), getString(R.string.searching_location));
                locationManager.requestLocationUpdates(
                        bestProvider, 1000, 1, this);
                //show the user's current location
                location.getAccuracy();
                showLocationOnMap(location);
            } else {
                //tell them user's location couldn't be found
                ErrorManager.showLocationNotFoundError(NewScenarioMap.this);
            }
        } else {
            ErrorManager.showLocationServicesNeededError(NewScenarioMap.this);
        }

        if (location != null) {
            locationManager.removeUpdates(this);
        }

        if (myListener == null) {
            myListener = new MyTouchListener(this, mMapView); //second argument should be the map view
            mMapView.setOnTouchListener(myListener);
        }
        // Dismisses whatever progress dialog is current after half a second, on every path through
        // this method.
        handlerNoLoc.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * A Location gives latitude and longitude, but an ArcGIS Point takes x first, so x is
     * longitude. The blue marker replaces any earlier one on locationLayer, and the map centers on
     * it at scale 8000.
     */
    private void showLocationOnMap(Location location) {
        double mylat = location.getLatitude();
        double mylon = location.getLongitude();
        Point start = new Point(mylon, mylat);
        Point pt = (Point) GeometryEngine.project(start, SpatialReferences.getWgs84());
        SimpleMarkerSymbol resultSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE,
                Color.BLUE, 20);
        Graphic resultLocGraphic = new Graphic(pt, resultSymbol);
        locationLayer.getGraphics().clear();
        locationLayer.getGraphics().add(resultLocGraphic);

        mMapView.setViewpointCenterAsync(pt, 8000);
    }

    /**
     * Each kind of graphic gets its own overlay, so the clear paths (search, circle, polygon,
     * location) can empty one kind without touching the others.
     */
    private void addLayers(){
        locationLayer = new GraphicsOverlay();
        circleLayer = new GraphicsOverlay();
        polygonLayer = new GraphicsOverlay();
        searchLayer = new GraphicsOverlay();

        mMapView.getGraphicsOverlays().addAll(Arrays.asList(locationLayer,
                circleLayer,
                polygonLayer,
                searchLayer));
    }

    /**
     * Creates a new non-cancelable dialog on every call and overwrites the static reference.
     * Callers that may already have one showing call removeProgressDialog first, as createAudience
     * does, so the old dialog does not linger without a reference.
     */
    private void displayProgressDialog(String title, String message) {
        progressDialog = new ProgressDialog(mMapView.getContext());
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
        ErrorManager.setStyle(progressDialog, this);
    }

    /**
     * Prefers the scenario saved in the instance state under "BuildScenario". If there is none, it
     * reads the one passed in the launching intent under the key "Scenario"; that path needs the
     * intent to carry extras.
     */
    private void getBuildScenarioObject(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            buildScenario =
                    (BuildScenario) savedInstanceState.getSerializable("BuildScenario");
        }
        //check if savedInstaceState isn't null, and check if buildSecnario already exists too
        if (buildScenario == null) {
            Bundle bundle = getIntent().getExtras();
            buildScenario = (BuildScenario) bundle.getSerializable("Scenario");
        }
    }

    /**
     * Both next screens receive the scenario under "Scenario" and are started with request code 1.
     * onActivityResult takes their updated copy back.
     */
    public void next() {
        if (buildScenario.isContactGroupsChecked()) {
            Intent i = new Intent(this, ContactGroupsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("Scenario", buildScenario);
            i.putExtras(bundle);
            startActivityForResult(i, 1);
        } else {
            //go to Message Control Center
            Intent i2 = new Intent(this, MessageControlCenter.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("Scenario", buildScenario);
            i2.putExtras(bundle);
            startActivityForResult(i2, 1);
        }
    }

    /**
     * Needs at least one tapped point in either list. The current mode then picks the shape; if
     * neither mode flag is set, nothing is saved.
     */
    private void save() {
        if (points.size() == 0 && polygonPoints.size() == 0) {
            ErrorManager.showMustSelectPointError(this);
        } else {
            //create geometry object and save
            if (circle) {
                saveCircle();
            } else if (polygon) {
                savePolygon();
            }
        }
    }

    /**
     * Serializes polygonPoints as comma-separated "x y" pairs in WGS84, x being longitude, and
     * closes the ring by repeating the first vertex. For vertices A, B, C the result is "Ax Ay,Bx
     * By,Cx Cy,Ax Ay".
     */
    private String getPolygonPointsString() {
        String points = "";
        Point startPoint = null;
        for (int i = 0; i < polygonPoints.size(); i++) {
            Point start = new Point(polygonPoints.get(i).getX(), polygonPoints.get(i).getY());
            Point pt = (Point) GeometryEngine.project(start, SpatialReferences.getWgs84());
            if (i == 0) {
                startPoint = pt;
            }
            points = points.concat(pt.getX() + " " + pt.getY() + ",");
        }

        // startPoint is set on the first loop pass, so this branch runs whenever the list has any
        // vertices.
        if (startPoint != null) {
            points = points.concat(startPoint.getX() + " " + startPoint.getY());
        } else {
            Point start = new Point(polygonPoints.get(0).getX(), polygonPoints.get(0).getY());
            Point pt = (Point) GeometryEngine.project(start, SpatialReferences.getWgs84());
            points = points.concat(pt.getX() + " " + pt.getY());
        }

        return points;
    }

    /**
     * Writes the first vertex, then every vertex from last to first, which closes the same ring
     * with the opposite winding. For A, B, C the result is "Ax Ay,Cx Cy,Bx By,Ax Ay". The polygon
     * requests send it when the first attempt fails.
     */
    private String getClockwisePolygonPointString() {
        String points = "";
        Point start = new Point(polygonPoints.get(0).getX(), polygonPoints.get(0).getY());
        Point pt = (Point) GeometryEngine.project(start, SpatialReferences.getWgs84());
        points = points.concat(pt.getX() + " " + pt.getY() + ",");
        for (int i = polygonPoints.size() - 1; i >= 0; i--) {
            Point pointStart = new Point(polygonPoints.get(i).getX(), polygonPoints.get(i).getY());
            Point point = (Point) GeometryEngine.project(pointStart, SpatialReferences.getWgs84());
            points = points.concat(point.getX() + " " + point.getY() + (i == 0 ? "" : ","));
        }
        return points;
    }

    /**
     * Rebuilds the point string from tap order on every save, so a reversed string left by an
     * earlier retry is replaced. A new scenario goes through createAudience. An existing audience
     * first has its circle deleted if the scenario holds one, then its polygon is updated. Each
     * request is delayed one second when okClientExist reports no HTTP client.
     */
    private void savePolygon() {

        if (buildScenario.polygon == null) {
            buildScenario.polygon = new Polygon(getPolygonPointsString());
        } else {
            buildScenario.polygon.points = getPolygonPointsString();
        }

        //next thing to do is create an audience
        if (buildScenario.audience == null) {
            createAudience();
        } else {
            removeProgressDialog();
            displayProgressDialog(getString(R.string.one_moment), getString(R.string.creating_audience));

            //check if buildScenario audience already has a circle geometry or a
            //polygon geometry too and if so we update it by deleting the circle
            //before updating the polygon
            if (buildScenario.circle != null) {
                if (!okClientExist()) {
                    Handler popupHandler = new Handler();
                    popupHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deleteCircle();
                        }
                    }, 1000);
                }else {
                    deleteCircle();
                }
            } else {
                if (!okClientExist()) {
                    Handler popupHandler = new Handler();
                    popupHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updatePolygonGeometry();
                        }
                    }, 1000);
                } else {
                    //update polygons geometry
                    updatePolygonGeometry();
                }
            }
        }
    }

    /**
     * Drops a yellow marker at the tapped center. It copies mapCoordinates into the circle as
     * latitude and longitude, and takes the radius with the seek bar formula; for example,
     * progress 5 gives 0.6 miles. The rest mirrors savePolygon with the roles swapped: an existing
     * polygon is deleted before the circle is updated.
     */
    private void saveCircle() {
        SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE,
                Color.YELLOW, 20.0f);

        Point simplePt = new Point(mapCoordinates[0], mapCoordinates[1]);
        Geometry simpleGeom = GeometryEngine.simplify(simplePt);
        circleLayer.getGraphics().add(new Graphic(simpleGeom, markerSymbol));

        if (buildScenario.circle == null) {
            buildScenario.circle = new Circle(mapCoordinates[0], mapCoordinates[1],
                    (double) (NewScenarioMap.seekBarRadius.getProgress() + 1) / 10);
        } else {
            buildScenario.circle.latitude = mapCoordinates[0];
            buildScenario.circle.longitude = mapCoordinates[1];
            buildScenario.circle.radius = (double) (NewScenarioMap.seekBarRadius.getProgress() + 1) / 10;
        }

        //next thing to do is create an audience
        if (buildScenario.audience == null) {
            createAudience();
        } else {
            removeProgressDialog();
            displayProgressDialog(getString(R.string.one_moment), getString(R.string.creating_audience));

            //check if buildScenario audience already has a circle geometry or a
            //polygon geometry too and if so we update it by deleting the polygon
            //before updating the circle
            if (buildScenario.polygon != null) {
                if (!okClientExist()) {
                    Handler popupHandler = new Handler();
                    popupHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deletePolygon();
                        }
                    }, 1000);
                }else {
                    deletePolygon();
                }
            } else {
                if (!okClientExist()) {
                    Handler popupHandler = new Handler();
                    popupHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateCircleGeometry();
                        }
                    }, 1000);
                } else {
                    updateCircleGeometry();
                }
            }
        }
    }

    /**
     * Replaces any showing dialog with the "creating audience" one, so the whole save chain shares
     * one dialog. The request waits one second when the HTTP client does not exist yet.
     */
    private void createAudience() {
        removeProgressDialog();
        //display popup stating creating audience
        displayProgressDialog(getString(R.string.one_moment), getString(R.string.creating_audience));

        if (!okClientExist()) {
            Handler popupHandler = new Handler();
            popupHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    createAudienceCallAPI();
                }
            }, 1000);
        } else {
            createAudienceCallAPI();
        }
    }

    /**
     * Returns true when CodeNext already holds an okClient. Otherwise it calls
     * RetroFitAdapter.getRetroInterface and returns false. Every caller then schedules its request
     * 1000 ms later instead of sending it at once.
     */
    private boolean okClientExist() {
        if(CodeNext.getInstance().okClient==null){
           RetroFitAdapter.getRetroInterface(false, this);
            return false;
        }
        return true;
    }

    /**
     * Success needs isSuccessful and exactly status 200, after which the polygon geometry is
     * updated. On any other status, or a transport failure, buildScenario.circle is cleared, so
     * the next polygon save skips this delete and goes straight to the update. The deletion error
     * is then shown and the dialog closed.
     */
    private void deleteCircle() {
        deleteCircleCallback = apiInterface.deleteCircle(
                buildScenario.audience.audienceID);
        deleteCircleCallback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int statusCode = response.code();
                if (response.isSuccessful() && statusCode == 200) {
                    if (!okClientExist()) {
                        Handler popupHandler = new Handler();
                        popupHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updatePolygonGeometry();
                            }
                        }, 1000);
                    } else {
                        //update polygons geometry
                        updatePolygonGeometry();
                    }
                } else {
                    //advise that circle couldn't be delete due to error
                    buildScenario.circle = null;
                    ErrorManager.showErrorDeletingGeometry(NewScenarioMap.this);
                    removeProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
                //advise that circle couldn't be delete due to error
                buildScenario.circle = null;
                ErrorManager.showErrorDeletingGeometry(NewScenarioMap.this);
                removeProgressDialog();
            }
        });
    }

    /**
     * Mirrors deleteCircle. Exactly status 200 leads on to updating the circle; any failure clears
     * buildScenario.polygon, shows the deletion error and closes the dialog.
     */
    private void deletePolygon() {
        deletePolygonCallback = apiInterface.deletePolygon(
                buildScenario.audience.audienceID);
        deletePolygonCallback.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int statusCode = response.code();
                if (response.isSuccessful() && statusCode == 200) {
                    if (!okClientExist()) {
                        Handler popupHandler = new Handler();
                        popupHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateCircleGeometry();
                            }
                        }, 1000);
                    } else {
                        //update circle geometry
                        updateCircleGeometry();
                    }
                } else {
                    //advise that polygon couldn't be delete due to error
                    buildScenario.polygon = null;
                    ErrorManager.showErrorDeletingGeometry(NewScenarioMap.this);
                    removeProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                call.cancel();
                //advise that polygon couldn't be delete due to error
                buildScenario.polygon = null;
                ErrorManager.showErrorDeletingGeometry(NewScenarioMap.this);
                removeProgressDialog();
            }
        });
    }

    /**
     * Sends the audience id with the serialized ring. Success clears clockwiseTried and passes the
     * status on. The first failure, either an HTTP error or a transport failure, sets the flag,
     * swaps in the reversed ring and sends once more. A second failure reports the error and
     * clears the flag, so the next save starts with a fresh retry. Transport failures are reported
     * as status 500.
     */
    private void updatePolygonGeometry() {
        updatePolygonGeometryCallback = apiInterface.updatePolygon(
                buildScenario.audience.audienceID, buildScenario.polygon.points);
        updatePolygonGeometryCallback.enqueue(new Callback<Polygon>() {
            @Override
            public void onResponse(Call<Polygon> call, Response<Polygon> response) {
                int statusCode = response.code();
                if (response.isSuccessful()) {
                    clockwiseTried = false;
                    handleSuccessfulGeometryCreation(response == null ? 0 : statusCode);
                } else {
                    // retry once with the points in the opposite order
                    if (clockwiseTried) {
                        handleFailureGeometryCreation(response.errorBody(), statusCode);
                        clockwiseTried = false;
                    } else {
                        clockwiseTried = true;
                        buildScenario.polygon.points = getClockwisePolygonPointString();
                        updatePolygonGeometry();
                    }
                }
            }

            @Override
            public void onFailure(Call<Polygon> call, Throwable t) {
                call.cancel();
                if (clockwiseTried) {
                    handleFailureGeometryCreation(null, 500);
                    clockwiseTried = false;
                } else {
                    clockwiseTried = true;
                    buildScenario.polygon.points = getClockwisePolygonPointString();
                    updatePolygonGeometry();
                }
            }
        });
    }

    /**
     * Circle updates are not retried. A successful response passes its status on to
     * handleSuccessfulGeometryCreation. An error response passes its status, and a transport
     * failure passes 500, to handleFailureGeometryCreation.
     */
    private void updateCircleGeometry() {
        updateCircleGeometryCallback = apiInterface.updateCircle(
                buildScenario.audience.audienceID, buildScenario.circle.latitude,
                buildScenario.circle.longitude, buildScenario.circle.radius);
        updateCircleGeometryCallback.enqueue(new Callback<Circle>() {
            @Override
            public void onResponse(Call<Circle> call, Response<Circle> response) {
                int statusCode = response.code();
                if (response.isSuccessful())
                    handleSuccessfulGeometryCreation(response.body() == null ? 0 : statusCode);
                else {
                    handleFailureGeometryCreation(response.errorBody(), statusCode);
                }
            }

            @Override
            public void onFailure(Call<Circle> call, Throwable t) {
                call.cancel();
                handleFailureGeometryCreation(null, 500);
            }
        });
    }

    /**
     * Names the audience with a string-resource prefix followed by the local time as "MM/dd/yyyy
     * HH:mm:ss" in the default locale. Only status 201 is accepted. The returned audience is
     * stored on the scenario before geometry is added, because every later request reads its
     * audienceID.
     */
    private void createAudienceCallAPI() {
        //current date and time to be added to the name of the audience created or updated
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
        String audienceName = getString(R.string.mobile_audience_name) + df.format(c.getTime());
        createAudienceCallback = apiInterface.createAudience(audienceName);
        createAudienceCallback.enqueue(new Callback<Audience>() {
            @Override
            public void onResponse(Call<Audience> call, Response<Audience> response) {
                int statusCode = response.code();
                if (statusCode == 201) {
                    buildScenario.audience = response.body();
                    //add geometry to audience
                    updateProgressDialog(getString(R.string.adding_alert_area_to_audience));
                    addGeometryToAudience();
                } else {
                    handleCreateAudienceError(statusCode, response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<Audience> call, Throwable t) {
                //server error
                ErrorManager.show500Error(NewScenarioMap.this, false);
                resetSave();
                removeProgressDialog();
            }
        });
    }

    /**
     * Shows a dialog chosen by status code. A 500 whose error text contains "constraint" uses
     * show500Error with true; other 500s use false. A 401 carrying the API-feature access text
     * shows access denied, and any other 401 shows login expired. That last branch is the only one
     * that leaves the save button and progress dialog as they are; every other branch resets the
     * button and closes the dialog.
     */
    private void handleCreateAudienceError(int statusCode, ResponseBody responseBody) {
        if (statusCode == 500) {
            if (responseBody != null && responseBody.byteStream() != null &&
                    ErrorManager.errorText(responseBody) != null && ErrorManager.errorText(responseBody).contains("constraint")) {
                ErrorManager.show500Error(this, true);
            } else {
                ErrorManager.show500Error(this, false);
            }
            resetSave();
            removeProgressDialog();
        } else if (statusCode == 400) {
            ErrorManager.show400Error(this);
            resetSave();
            removeProgressDialog();
        } else if (statusCode == 408) {
            ErrorManager.showTimeoutError(this, false, buildScenario);
            resetSave();
            removeProgressDialog();
        } else if (statusCode == 599) {
            ErrorManager.showInternetError(this);
            resetSave();
            removeProgressDialog();
        } else if (statusCode == 401) {
            if (responseBody != null && responseBody.byteStream() != null &&
                    ErrorManager.errorText(responseBody) != null &&
                    ErrorManager.errorText(responseBody).contains("Your account does not have access to the API feature.")) {
                ErrorManager.showAccessDenied(this);
                resetSave();
                removeProgressDialog();
            } else {
                ErrorManager.showLoginExpired(this);
            }
        } else {
            ErrorManager.show500Error(this, false);
            resetSave();
            removeProgressDialog();
        }
    }

    /**
     * The current drawing mode decides which geometry is attached. If neither mode is set, a
     * generic 500 error is shown and the save is reset.
     */
    private void addGeometryToAudience() {
        if (circle) {
            if (!okClientExist()) {
                Handler popupHandler = new Handler();
                popupHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addCircleGeometryToAudience();
                    }
                }, 1000);
            } else {
                addCircleGeometryToAudience();
            }
        } else if (polygon) {
            if (!okClientExist()) {
                Handler popupHandler = new Handler();
                popupHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addPolygonGeometryToAudience();
                    }
                }, 1000);
            } else {
                addPolygonGeometryToAudience();
            }
        } else {
            ErrorManager.show500Error(this, false);
            resetSave();
            removeProgressDialog();
        }
    }

    /**
     * Uses the same reverse-once retry as updatePolygonGeometry and shares the clockwiseTried flag
     * with it. The first failure resends the ring with the opposite winding, and a second failure
     * is reported, with status 500 for transport errors.
     */
    private void addPolygonGeometryToAudience() {
        addPolygonGeometryCallback = apiInterface.addPolygon(
                buildScenario.audience.audienceID, buildScenario.polygon.points);
        addPolygonGeometryCallback.enqueue(new Callback<Polygon>() {
            @Override
            public void onResponse(Call<Polygon> call, Response<Polygon> response) {
                int statusCode = response.code();
                if (response.isSuccessful()) {
                    clockwiseTried = false;
                    handleSuccessfulGeometryCreation(response.body() == null ? 0 : statusCode);
                } else {
                    // retry once with the points in the opposite order
                    if (clockwiseTried) {
                        handleFailureGeometryCreation(response.errorBody(), statusCode);
                        clockwiseTried = false;
                    } else {
                        clockwiseTried = true;
                        buildScenario.polygon.points = getClockwisePolygonPointString();
                        addPolygonGeometryToAudience();
                    }
                }
            }

            @Override
            public void onFailure(Call<Polygon> call, Throwable t) {
                call.cancel();
                if (clockwiseTried) {
                    clockwiseTried = false;
                    handleFailureGeometryCreation(null, 500);
                } else {
                    clockwiseTried = true;
                    buildScenario.polygon.points = getClockwisePolygonPointString();
                    addPolygonGeometryToAudience();
                }
            }
        });
    }

    /**
     * Adds the circle's center and radius to the new audience, with no retry. An empty body is
     * reported as status 0, and a transport failure as 500.
     */
    private void addCircleGeometryToAudience() {
        addCircleGeometryCallback = apiInterface.addCircle(
                buildScenario.audience.audienceID, buildScenario.circle.latitude,
                buildScenario.circle.longitude, buildScenario.circle.radius);
        addCircleGeometryCallback.enqueue(new Callback<Circle>() {
            @Override
            public void onResponse(Call<Circle> call, Response<Circle> response) {
                int statusCode = response.code();
                if (response.isSuccessful()) {
                    handleSuccessfulGeometryCreation(response.body() == null ? 0 : statusCode);
                } else {
                    handleFailureGeometryCreation(response.errorBody(), statusCode);
                }
            }

            @Override
            public void onFailure(Call<Circle> call, Throwable t) {
                call.cancel();
                handleFailureGeometryCreation(null, 500);
            }
        });
    }

    /**
     * Only 201 moves on to fetching the record counts. Any other value, including 200 or the 0
     * used for an empty body, ends in the scenario-aware 500 dialog and a reset save.
     */
    private void handleSuccessfulGeometryCreation(int statusCode) {
        if (statusCode == 201) {
            updateProgressDialog(getString(R.string.retrieving_record_counts));
            //poll endpoint for the number of counts in specified audience
            if (!okClientExist()) {
                Handler popupHandler = new Handler();
                popupHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAudienceCounts();
                    }
                }, 1000);
            } else {
                getAudienceCounts();
            }
        } else {
            ErrorManager.show500Error(this, false, true, buildScenario);
            resetSave();
            removeProgressDialog();
        }
    }

    /**
     * Maps 500, 400, 599, 408 and 401 to their dialogs; any other code gets the scenario-aware 500
     * dialog. 401 splits on the API-feature access text, like the audience error handler. Unlike
     * that handler, every branch here ends by resetting the save button and closing the dialog.
     */
    private void handleFailureGeometryCreation(ResponseBody responseBody, int statusCode) {
        if (statusCode == 500) {
            ErrorManager.show500Error(this, false, true, buildScenario);
        } else if (statusCode == 400) {
            ErrorManager.show400Error(this);
        } else if (statusCode == 599) {
            ErrorManager.showInternetError(this);
        } else if (statusCode == 408) {
            ErrorManager.showTimeoutError(this, false, buildScenario);
        } else if (statusCode == 401) {
            if (responseBody != null && responseBody.byteStream() != null &&
                    ErrorManager.errorText(responseBody) != null &&
                    ErrorManager.errorText(responseBody).contains("Your account does not have access to the API feature.")) {
                ErrorManager.showAccessDenied(this);
            } else {
                ErrorManager.showLoginExpired(this);
            }
        } else {
            ErrorManager.show500Error(this, false, true, buildScenario);
        }
        resetSave();
        removeProgressDialog();
    }

    /**
     * Needs status 200 and a body. The counts are stored on the scenario's audience before the
     * dialog reads them. Other statuses map to the same dialogs as the geometry errors, without
     * scenario-aware 500s. The progress dialog is closed after either outcome.
     */
    private void getAudienceCounts() {
        audienceCountsCallback = apiInterface.audienceCounts(buildScenario.audience.audienceID);
        audienceCountsCallback.enqueue(new Callback<AudienceCounts>() {
            @Override
            public void onResponse(Call<AudienceCounts> call, Response<AudienceCounts> response) {
                int statusCode = response.code();
                if (statusCode == 200 && response.body() != null) {
                    buildScenario.audience.audienceCounts = response.body();
                    //display dialog with counts
                    showCountsDialog();
                } else {
                    if (statusCode == 500) {
                        ErrorManager.show500Error(NewScenarioMap.this, false);
                    } else if (statusCode == 400) {
                        ErrorManager.show400Error(NewScenarioMap.this);
                    } else if (statusCode == 599) {
                        ErrorManager.showInternetError(NewScenarioMap.this);
                    } else if (statusCode == 408) {
                        ErrorManager.showTimeoutError(NewScenarioMap.this, false, buildScenario);
                    } else if (statusCode == 401) {
                        if (response.errorBody() != null && response.errorBody().byteStream() != null &&
                                ErrorManager.errorText(response.errorBody()) != null &&
                                ErrorManager.errorText(response.errorBody()).contains("Your account does not have access to the API feature.")) {
                            ErrorManager.showAccessDenied(NewScenarioMap.this);
                        } else {
                            ErrorManager.showLoginExpired(NewScenarioMap.this);
                        }
                    } else {
                        ErrorManager.show500Error(NewScenarioMap.this, false);
                    }
                    resetSave();
                    removeProgressDialog();
                }
                removeProgressDialog();
            }

            @Override
            public void onFailure(Call<AudienceCounts> call, Throwable t) {
                call.cancel();
                //server error
                ErrorManager.show500Error(NewScenarioMap.this, false);
                resetSave();
                removeProgressDialog();
            }
        });
    }

    /**
     * The four counts are strings and are set directly as text. Next is hidden when the account's
     * mobile flag is off and all four counts equal "0". Back only closes the dialog, leaving the
     * drawn shape so it can be changed and saved again, which then takes the update path.
     */
    private void showCountsDialog() {
        final Dialog dialogAud = new Dialog(NewScenarioMap.this);
        dialogAud.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogAud.setContentView(R.layout.dialog_audience_reached);
        dialogAud.setCancelable(false);

        TextView numberOfContacts = dialogAud.findViewById(R.id.contactsNum);
        TextView numberOfPhone = dialogAud.findViewById(R.id.phoneNum);
        TextView numberOfEmail = dialogAud.findViewById(R.id.emailNum);
        TextView numberOfSMS = dialogAud.findViewById(R.id.smsNum);

        numberOfContacts.setText(buildScenario.audience.audienceCounts.contacts);
        numberOfPhone.setText(buildScenario.audience.audienceCounts.phone);
        numberOfEmail.setText(buildScenario.audience.audienceCounts.email);
        numberOfSMS.setText(buildScenario.audience.audienceCounts.sms);

        // Handle dialogAud
        dialogAud.show();

        Button next = dialogAud.findViewById(R.id.nextDialogButton);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
                dialogAud.dismiss();
            }
        });

        if (!CodeNext.getInstance().getFlag().mobile && buildScenario.audience.audienceCounts.contacts.equalsIgnoreCase("0") &&
                buildScenario.audience.audienceCounts.phone.equalsIgnoreCase("0") &&
                buildScenario.audience.audienceCounts.email.equalsIgnoreCase("0") &&
                buildScenario.audience.audienceCounts.sms.equalsIgnoreCase("0")) {
            next.setVisibility(View.GONE);
        } else {
            next.setVisibility(View.VISIBLE);
        }

        Button back = dialogAud.findViewById(R.id.backDialogButton);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogAud.dismiss();
            }
        });
    }

    /**
     * Dismisses only a dialog that exists and is showing, so it can be called on paths where no
     * dialog was opened.
     */
    public void removeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Changes the text of the current dialog in place, so the save chain shows each step without
     * opening a new dialog.
     */
    public void updateProgressDialog(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns true as soon as any network reports CONNECTED. It returns false when the service or
     * the network list is unavailable.
     */
    private boolean checkInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                mMapView.getContext().
                        getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for (NetworkInfo networkInfo : networkInfos) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Called once the geocoder has loaded. It passes false to checkLocationPermissions, so it
     * never prompts. It tries the best provider's cached fix, then every provider in turn. When
     * the fix came from the fallback loop, it zooms only if a best provider exists, because
     * zoomToLocationPoint registers with that provider. The handler closes the map-loading dialog
     * after one second either way.
     */
    private void moveToLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        String bestProvider = locationManager.getBestProvider(criteria, true);
        Location location = null;
        if (bestProvider != null && checkLocationPermissions(false))
            location = locationManager.getLastKnownLocation(bestProvider);
        if (location == null) {
            if (checkLocationPermissions(false)) {
                List<String> providers = locationManager.getAllProviders();
                for (int i = 0; i < providers.size(); i++) {
                    location = locationManager.getLastKnownLocation(providers.get(i));
                    if (location != null) {
                        break;
                    }
                }
            }
            if (location != null && bestProvider != null) {
                zoomToLocationPoint(locationManager, bestProvider, location);
            }
        } else {
            zoomToLocationPoint(locationManager, bestProvider, location);
        }

        handlerNoLoc.sendEmptyMessageDelayed(0, 1000);
    }


    /**
     * Checks permission again before registering for updates every 1000 ms or 1 m. It then centers
     * the map at scale 8000 on the fix, x being longitude. onLocationChanged is empty, so the
     * updates do not move the map.
     */
    private void zoomToLocationPoint(LocationManager locationManager, String bestProvider, Location location) {
        if(!checkLocationPermissions(false))
            return;
        locationManager.requestLocationUpdates(
                bestProvider, 1000, 1, this);
        location.getAccuracy();

        Point start = new Point(location.getLongitude(), location.getLatitude());
        Point pt = (Point) GeometryEngine.project(start, SpatialReferences.getWgs84());
        mMapView.setViewpointCenterAsync(pt, 8000);
    }

    /**
     * Both fine and coarse location must already be granted to return true. With false it only
     * reports. With true it requests both, going through an indefinite Snackbar whose OK action
     * makes the request when the platform says a rationale is due. It returns false whenever the
     * permissions were not already held; the answer arrives in onRequestPermissionsResult.
     */
    private boolean checkLocationPermissions(boolean displayPermissionRequest) {
        if ((checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        }
        if(!displayPermissionRequest)
            return false;
        if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.location_permission), Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.action_ok), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            requestPermissions(new String[]
                                            {android.Manifest.permission.ACCESS_FINE_LOCATION,
                                                    android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                    REQUEST_CODE_LOCATION
                            );
                        }
                    }).show();
        } else {
            requestPermissions(new String[]
                            {android.Manifest.permission.ACCESS_FINE_LOCATION,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_CODE_LOCATION
            );
        }
        return false;
    }

    /**
     * At most 100 vertices are kept. Beyond that a toast is shown and nothing changes. Below the
     * cap the layer is cleared and redrawn from the whole list: one vertex is a red dot, two are a
     * red line, and three or more are a filled polygon, which also shows the save button. A null
     * point redraws without adding, which undoPolygon relies on.
     */
    private void drawPolygon(Point pt) {

        if (polygonPoints.size() < 100) {
            polygonLayer.getGraphics().clear();
            if (polygonPoints == null) {
                polygonPoints = new ArrayList<>();
            }
            if (pt != null) {
                polygonPoints.add(pt);
            }
            Graphic graphic = null;

            SpatialReference sr = SpatialReferences.getWgs84();
            // With one or two vertices no area exists yet, so the save button is hidden and the
            // locate-me button moves back to the bottom.
            if (polygonPoints.size() == 1) {
                graphic = new Graphic(polygonPoints.get(0),
                        new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.RED, 20.0f));
                showSaveButton(false);
                setLocationButtonLayout();
            } else if (polygonPoints.size() == 2) {
                PointCollection pc = new
                        PointCollection(sr);
                pc.add(polygonPoints.get(0));
                pc.add(polygonPoints.get(1));
                Polyline simplePolyline = new Polyline(pc);
                SimpleLineSymbol simpleLineSymbol = new
                        SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.RED, 2);
                graphic = new Graphic(simplePolyline, simpleLineSymbol);
                showSaveButton(false);
                setLocationButtonLayout();
            } else if (polygonPoints.size() > 2) {
                // create a polygon geometry from all tapped vertices
                PointCollection polygonPointCollection = new
                        PointCollection(sr);
                for (int i = 0; i < polygonPoints.size(); i++) {
                    polygonPointCollection.add(polygonPoints.get(i));
                }
                com.esri.arcgisruntime.geometry.Polygon simplePolygon = new
                        com.esri.arcgisruntime.geometry.Polygon(polygonPointCollection);
                // create a symbol for polygon graphic
                SimpleLineSymbol polygonSymbolOutline = new
                        SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.RED, 2);
                SimpleFillSymbol polygonSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID,
                        ContextCompat.getColor(this, R.color.geometry), polygonSymbolOutline);
                graphic = new Graphic(simplePolygon, polygonSymbol);
                showSaveButton(true);
            }

            if (graphic != null) {
                polygonLayer.getGraphics().add(graphic);
            }
        } else {
            Toast.makeText(NewScenarioMap.this, getString(R.string.max_polygon_points), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Buffers the center geodesically by the radius in miles and fills the result. Double.NaN is
     * passed as the maximum deviation. The graphic is added without clearing the layer, so callers
     * clear it first. Showing the save button and fitting the view to the buffer happen on every
     * radius change.
     */
    public void setRadiusPolygon(Geometry geo, double radius) {
        showSaveButton(true);

        LinearUnit miles = new LinearUnit(LinearUnitId.MILES);
        Geometry buffered = GeometryEngine.bufferGeodetic(geo, radius, miles, Double.NaN, GeodeticCurveType.GEODESIC);
        // define the outline symbol for the circle graphic
        SimpleLineSymbol circleOutlineSymbol = new
                SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.BLACK, 1);

        SimpleFillSymbol circleFillSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID,
                ContextCompat.getColor(this, R.color.geometry), circleOutlineSymbol);
        // add a new graphic for the circle area
        Graphic circleGraphic = new Graphic(buffered, circleFillSymbol);
        circleLayer.getGraphics().addAll(Arrays.asList(circleGraphic));
        mMapView.setViewpointGeometryAsync(buffered);
    }

    /**
     * Changes visibility only when it actually differs, then repositions the locate-me button.
     * isShown is also false when an ancestor is hidden.
     */
    private void showSaveButton(boolean show) {
        if ((!nextSaveButton.isShown() && show)) {
            nextSaveButton.setVisibility(View.VISIBLE);
        } else if (!show && nextSaveButton.isShown()) {
            nextSaveButton.setVisibility(View.GONE);
        }
        setLocationButtonLayout();
    }

    /**
     * Passing 0 as the anchor to addRule removes ALIGN_PARENT_BOTTOM while the save button is
     * showing. Otherwise the button is pinned to the bottom. It always ends visible, which undoes
     * the hiding done in showSearchResults.
     */
    private void setLocationButtonLayout() {
        RelativeLayout.LayoutParams layoutParams;
        if (nextSaveButton.isShown()) {
            layoutParams = (RelativeLayout.LayoutParams) myLocationButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        } else {
            layoutParams = (RelativeLayout.LayoutParams) myLocationButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        myLocationButton.setLayoutParams(layoutParams);
        myLocationButton.setVisibility(View.VISIBLE);
    }


    /**
     * Puts back the save button's text and light-blue background after a failed step of the save
     * chain.
     */
    public void resetSave() {
        nextSaveButton.setText(getResources().getString(R.string.action_save));
        nextSaveButton.setBackgroundColor(ContextCompat.getColor(this, R.color.light_blue));
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search:
                // The collapsed toolbox tab is placed under the search bar.
                searchLayout.setVisibility(View.VISIBLE);
                hideToolBox(R.id.search_view_layout);
                break;
            case R.id.circleButton:
                if (!circle) {
                    // clearLayer runs before the flags switch, so it clears the shape of the mode
                    // being left. Going from polygon to circle, for example, drops the polygon's
                    // vertices and graphics.
                    clearLayer();
                    circle = true;
                    polygon = false;
                    setSelectedButtonBackground();
                    showSaveButton(false);
                    setLocationButtonLayout();
                }
                break;
            case R.id.polygonButton:
                if (!polygon) {
                    circle = false;
                    polygon = true;
                    setSelectedButtonBackground();
                    // Only the circle graphics are cleared here; polygonPoints are kept.
                    circleLayer.getGraphics().clear();
                    showSaveButton(false);
                    if (seekBarLayout.isShown()) {
                        seekBarLayout.startAnimation(getFadeOutAnimation());
                        seekBarLayout.setVisibility(View.GONE);
                    }
                    setLocationButtonLayout();
                    undoButton.setEnabled(false);
                    clearButton.setEnabled(false);
                }
                break;
            case R.id.clearButton:
                // Clear also removes the location marker and disables Undo and Clear.
                clearLayer();
                locationLayer.getGraphics().clear();
                enableEditToolButtons(false);
                setLocationButtonLayout();
                break;
            case R.id.undoButton:
                // Undo applies only to polygon vertices; a circle is replaced by tapping again.
                if (!circle && polygon) {
                    undoPolygon();
                }
                break;
            case R.id.locate_me_button:
                // No location permissions
                if (checkLocationPermissions(true)) {
                    fetchAndShowLocation(true);
                }
                break;
            case R.id.nextButton:
                save();
                break;
            case R.id.closed_map_toolbox:
                //show toolbox
                showToolbox();
                break;
        }
    }

    /**
     * Resets both buttons to the transparent color, then highlights only the active mode.
     */
    private void setSelectedButtonBackground() {
        circleButton.setBackgroundColor(ContextCompat.getColor(this, R.color.map_transparency));
        polygonButton.setBackgroundColor(ContextCompat.getColor(this, R.color.map_transparency));

        if (circle) {
            circleButton.setBackgroundColor(ContextCompat.getColor(this, R.color.map_selected));
        } else if (polygon) {
            polygonButton.setBackgroundColor(ContextCompat.getColor(this, R.color.map_selected));
        }
    }

    /**
     * Removes the newest vertex and redraws from what is left. For example, three vertices become
     * two, drawn as a red line with the save button hidden. Removing the only vertex clears the
     * layer and disables Undo and Clear.
     */
    private void undoPolygon() {
        if (polygonPoints.size() > 0) {
            if (polygonPoints.size() == 1) {
                polygonLayer.getGraphics().clear();
                enableEditToolButtons(false);
                clearButton.setEnabled(false);
                undoButton.setEnabled(false);
            }
            polygonPoints.remove(polygonPoints.size() - 1);
            if (polygonPoints.size() > 0) {
                drawPolygon(null);
            }
            if (polygonPoints.size() < 2) {
                showSaveButton(false);
            }
        }
    }

    private void enableEditToolButtons(boolean enable) {
        undoButton.setEnabled(enable);
        clearButton.setEnabled(enable);
    }

    /**
     * The mode at call time picks which layer is cleared. Polygon mode also empties polygonPoints.
     * The save button and seek bar are hidden in every case.
     */
    private void clearLayer() {
        if (circle) {
            circleLayer.getGraphics().clear();
        } else if (polygon) {
            polygonLayer.getGraphics().clear();
            polygonPoints.clear();
        }
        nextSaveButton.setVisibility(View.GONE);
        seekBarLayout.setVisibility(View.GONE);
        clearButton.setEnabled(false);
        undoButton.setEnabled(false);
    }

    /**
     * Extends the SDK's default map touch listener, so its gesture handling stays in place and
     * only single taps are used for drawing.
     */
    class MyTouchListener extends DefaultMapViewOnTouchListener {
        Context context;
        MapView map;
        boolean redrawCache = true;

        public MyTouchListener(Context context, MapView mapView) {
            super(context, mapView);
            this.context = context;
            this.map = mapView;
        }

        /**
         * In circle mode the tap is stored twice: projected to WGS84 in mapCoordinates for the
         * server, and as the raw map point in points for drawing. refresh then draws the center
         * and its buffer, and the tap is consumed. In polygon mode the projected point becomes a
         * new vertex and false is returned. In other modes the tap is ignored.
         */
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (circle) {
                Point pt = map.screenToLocation(new android.graphics.Point((int) e.getX(), (int) e.getY()));
                Point loc = (Point) GeometryEngine.project(pt, SpatialReferences.getWgs84());
                mapCoordinates[0] = loc.getY();
                mapCoordinates[1] = loc.getX();

                if (!seekBarLayout.isShown()) {
                    seekBarLayout.setVisibility(View.VISIBLE);
                }

                if (CodeNext.DEVELOPER_MODE) {
                    System.out.println(mapCoordinates[0]);
                    System.out.println(mapCoordinates[1]);
                }

                // Clearing first keeps a single circle center, so drawVertices marks only the
                // newest tap.
                points.clear();
                if (midpointselected || vertexselected) {
                    movePoint(pt);
                } else {
                    int index = getSelectedIndex(e.getX(), e.getY(), midpoints, map);
                    if (index != -1) {
                        midpointselected = true;
                        insertingindex = index;
                    }

                    if (!midpointselected) {
                        index = getSelectedIndex(e.getX(), e.getY(), midpoints, map);
                        if (index != -1) {
                            vertexselected = true;
                            insertingindex = index;
                        }
                    }
                    if (!midpointselected && !vertexselected) {
                        points.add(pt);
                    }
                }

                clearButton.setEnabled(true);
                refresh();

                redrawCache = true;
                return true;
            } else if (polygon) {
                enableEditToolButtons(true);
                Point pt = map.screenToLocation(new android.graphics.Point((int) e.getX(), (int) e.getY()));
                Point loc = (Point) GeometryEngine.project(pt, SpatialReferences.getWgs84());
                drawPolygon(loc);
            }

            return false;
        }
    }

    /**
     * Finds the point nearest the tap in screen pixels by squared distance. A match counts only
     * within 40 pixels (40² = 1600). For example, a point 30 px right and 20 px down scores 900 +
     * 400 = 1300 and is returned, while one 40 px right and 10 px down scores 1700 and gives -1.
     * An empty or null list gives -1.
     */
    private int getSelectedIndex(double x, double y, ArrayList<Point> points, MapView map) {

        int k = -1;

        if (points == null || points.size() == 0) {
            return k;
        }

        double minDist = Double.MAX_VALUE;
        double dist;
        int i = 0;

        for (i = 0; i < points.size(); i++) {
            android.graphics.Point p = map.locationToScreen(points.get(i));
            double dx = p.x - x;
            double dy = p.y - y;
            dist = dx * dx + dy * dy;

            if (dist < minDist) {
                k = i;
                minDist = dist;
            }
        }

        if (minDist < 1600) {
            return k;
        }

        return -1;
    }

    /**
     * A selected midpoint inserts the new point after insertingindex; for example, index 1 turns
     * [A, B, C] into [A, B, P, C]. A selected vertex replaces the point at that index. Both
     * selection flags are cleared afterwards.
     */
    void movePoint(Point pt) {

        if (midpointselected) {
            points.add(insertingindex + 1, pt);
        } else if (vertexselected) {
            ArrayList<Point> temppoints = new ArrayList<>();

            for (int i = 0; i < points.size(); i++) {

                if (i == insertingindex) {
                    temppoints.add(pt);
                } else {
                    temppoints.add(points.get(i));
                }
            }

            points.clear();
            points.addAll(temppoints);
        }

        midpointselected = false;
        vertexselected = false;
    }

    /**
     * Clears the circle layer and rebuilds it. Online, drawVertices sets circlePoint and the
     * buffer is drawn with the seek bar's radius. Offline, the map error dialog is shown at most
     * once and nothing is redrawn.
     */
    void refresh() {
        // clear the graphics from the circle layer
        circleLayer.getGraphics().clear();
        if (checkInternet()) {
            drawVertices();
            if (circle) {
                double progress = seekBarRadius.getProgress() + 1;

                double radius = (progress / 10);
                setRadiusPolygon(circlePoint.getGeometry(), radius);
            }
        } else {
            if (!internetError) {
                internetError = true;
                ErrorManager.showInternetErrorMap(NewScenarioMap.this, buildScenario);
            }
        }

    }

    /**
     * Only the last point gets a red marker and becomes circlePoint, and only in circle mode with
     * no midpoint or vertex selection pending.
     */
    private void drawVertices() {
        int count = 0;

        for (Point point : points) {

            if (count == points.size() - 1) {
                if (!midpointselected && !vertexselected) {
                    if (circle) {
                        Graphic graphic = new Graphic(point,
                                new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, Color.RED, 20.0f));

                        circleLayer.getGraphics().addAll(Arrays.asList(graphic));
                        circlePoint = graphic;
                    }
                }
            }

            count++;
        }
    }

    /**
     * When the search bar is open, it is closed first and the collapsed tab slides up with it;
     * otherwise the tab just slides left and fades. In both cases the full toolbox fades in.
     */
    private void showToolbox() {
        if(searchLayout.isShown()){
            removeSelectedFeature(searchLayout);
        }else{
            closedToolboxLayout.startAnimation(getClosedToolboxAnimation());
        }
        toolboxLayout.startAnimation(getFadeInAnimation());
        closedToolboxLayout.setVisibility(View.GONE);
        toolboxLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Clears the search marker, slides the given view up while fading it, and moves the collapsed
     * tab with it. Passing 0 as the anchor removes the BELOW rule that hideToolBox set.
     */
    private void removeSelectedFeature(View view) {
        if(searchLayer!=null){
            searchLayer.getGraphics().clear();
        }

        view.startAnimation(getSearchAnimationSet());
        view.setVisibility(View.GONE);
        closedToolboxLayout.startAnimation(getToolboxWithSearchAnimationSet());
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) closedToolboxLayout.getLayoutParams();
        layoutParams.addRule(RelativeLayout.BELOW,0);
        closedToolboxLayout.setLayoutParams(layoutParams);
    }

    /**
     * Moves the tab up by the search bar's height in 50 ms, then runs the tab's slide-and-fade,
     * which starts 50 ms later. The true argument makes both parts share one interpolator.
     */
    private AnimationSet getToolboxWithSearchAnimationSet() {
        TranslateAnimation translate = new TranslateAnimation(0,0,0,-searchLayout.getHeight());
        translate.setDuration(50);
        translate.setFillAfter(true);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(translate);
        set.addAnimation(getClosedToolboxAnimation());
        return set;
    }

    /**
     * Slides the search bar up by its own height over 50 ms while fading it out.
     */
    private AnimationSet getSearchAnimationSet(){
        AnimationSet set = new AnimationSet(false);
        TranslateAnimation translate= new TranslateAnimation(0,0,0,-searchLayout.getHeight());
        translate.setDuration(50);
        translate.setFillAfter(true);

        set.addAnimation(translate);
        set.addAnimation(getFadeOutAnimation());
        return set;
    }

    /**
     * The 50 ms start offset delays the slide left by the tab's width and the fade until the 50 ms
     * upward move has run.
     */
    private AnimationSet getClosedToolboxAnimation() {
        AnimationSet set = new AnimationSet(false);
        set.setStartOffset(50);
        TranslateAnimation translate= new TranslateAnimation(0,-closedToolboxLayout.getWidth(),0,0);
        translate.setDuration(50);
        translate.setFillAfter(true);
        set.addAnimation(translate);
        set.addAnimation(getFadeOutAnimation());
        return set;

    }

    /**
     * Fades from transparent to opaque over 50 ms after a 20 ms delay.
     */
    private Animation getFadeInAnimation() {
        Animation in= new AlphaAnimation(0.0f, 1.0f);
        in.setStartOffset(20);
        in.setDuration(50);
        return in;

    }

    /**
     * Fades from opaque to transparent over 50 ms after a 10 ms delay.
     */
    private Animation getFadeOutAnimation() {
        Animation out= new AlphaAnimation(1.0f, 0.0f);
        out.setStartOffset(10);
        out.setDuration(50);
        return out;
    }

    /**
     * Gives the collapsed tab the toolbox's current height and places it below the given view.
     * Swiping passes the edit tools, and the search button passes the search bar, so the tab sits
     * under it.
     */
    private void hideToolBox(int idView) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) closedToolboxLayout.getLayoutParams();
        layoutParams.height=toolboxLayout.getHeight();
        layoutParams.addRule(RelativeLayout.BELOW,idView);
        closedToolboxLayout.setLayoutParams(layoutParams);
        toolboxLayout.setVisibility(View.GONE);
        closedToolboxLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Looks up the SearchView's inner text field through the appcompat ids and limits it to 150
     * characters. If either view is missing, the limit is not applied.
     */
    private void setSearchViewMaxLength(SearchView searchView) {
        int maxTextLength = 150;
        if (searchView.findViewById(R.id.search_plate) != null) {
            TextView searchText = searchView.findViewById(R.id.search_src_text);
            if (searchText != null) {
                searchText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxTextLength)});
            }
        }
    }

    /**
     * Cancels the latest request of each kind and the locator's load. Both leaving paths call it,
     * so late callbacks do not touch a closing screen.
     */
    private void cancelCallbacks() {
        if (addCircleGeometryCallback != null) {
            addCircleGeometryCallback.cancel();
        }
        if (addPolygonGeometryCallback != null) {
            addPolygonGeometryCallback.cancel();
        }
        if (audienceCountsCallback != null) {
            audienceCountsCallback.cancel();
        }
        if (createAudienceCallback != null) {
            createAudienceCallback.cancel();
        }
        if (updateCircleGeometryCallback != null) {
            updateCircleGeometryCallback.cancel();
        }
        if (updatePolygonGeometryCallback != null) {
            updatePolygonGeometryCallback.cancel();
        }
        if (deletePolygonCallback != null) {
            deletePolygonCallback.cancel();
        }
        if (deleteCircleCallback != null) {
            deleteCircleCallback.cancel();
        }
        if (mLocatorTask != null) {
            mLocatorTask.cancelLoad();
        }
    }

    /**
     * Returns the scenario with result code 1 under "BuildScenario", the same code and key this
     * screen expects back from its own child screens.
     */
    public void goBackToPreviousScreen() {
        //cancel all callbacks
        cancelCallbacks();
        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BuildScenario", buildScenario);
        returnIntent.putExtras(bundle);
        setResult(1, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        goBackToPreviousScreen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_control_center:
                ErrorManager.gotoControlCenter(NewScenarioMap.this);
                break;
            case android.R.id.home:
                goBackToPreviousScreen();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.pause();
    }

    @Override
    protected void onDestroy() {
        // Sets the result again so the scenario is returned even when the activity ends by another
        // path. It also unregisters location updates and disposes the map view before the
        // superclass runs.
        cancelCallbacks();

        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BuildScenario", buildScenario);
        returnIntent.putExtras(bundle);
        setResult(1, returnIntent);

        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        mMapView.dispose();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.resume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only result code 1 replaces the scenario with the child screen's copy; other results
        // keep the current one.
        if (resultCode == 1) {
            Bundle bundle = intent.getExtras();
            buildScenario = (BuildScenario) bundle.getSerializable("BuildScenario");
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Clearing the flag lets the network error dialog appear again.
     */
    public void setInternetError(boolean internetError) {
        this.internetError = internetError;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored under the key that getBuildScenarioObject checks first.
        savedInstanceState.putSerializable("BuildScenario", buildScenario);
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults) {
        if (requestCode == REQUEST_CODE_LOCATION) {
            // Both fine and coarse must be granted, so the result must contain exactly two grants.
            if (grantResults.length == 2 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // now the required permission have been obtained
                fetchAndShowLocation(true);
            }
        }
    }

    /**
     * Runs only when a cached fix exists and the argument is true. showLocation draws the marker
     * and checks the providers, then zoomToLocationPoint centers the map; both register for
     * updates with the best provider. Without a fix nothing happens.
     */
    private void fetchAndShowLocation(Boolean zoomToLocationPoint) {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        String bestProvider = locationManager.getBestProvider(criteria, true);
        Location location = getLocation(locationManager, bestProvider);

        if (location != null && zoomToLocationPoint) {
            showLocation(locationManager, location, bestProvider);
            zoomToLocationPoint(locationManager, bestProvider, location);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // not used
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // not used
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Not used
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Not used
    }
}
