package com.selnevia.coderednext.buildNewScenario;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.selnevia.coderednext.CodeNext;
import com.selnevia.coderednext.ErrorManager;
import com.selnevia.coderednext.R;
import com.selnevia.coderednext.Util;
import com.selnevia.coderednext.objects.BuildScenario;
import com.selnevia.coderednext.objects.Polygon;
import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PointCollection;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.loadable.LoadStatusChangedEvent;
import com.esri.arcgisruntime.loadable.LoadStatusChangedListener;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Basemap;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.mapping.view.MapView;
import com.esri.arcgisruntime.mapping.view.WrapAroundMode;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;

import java.util.ArrayList;

/**
 * Shows the area of a saved audience as polygons on a map.
 */
public class SavedAudienceMap extends AppCompatActivity {

    /**
     * Reads "Polygon" from the extras, draws each ring of its WKT on the map and zooms to it.
     * Errors are shown if the area is missing or cannot be parsed.
     */
    private MapView mMapView;
    private GraphicsOverlay polygonLayer;

    private Polygon polygonObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The license is set before the layout is inflated, so the MapView is created after the
        // runtime is licensed.
        ArcGISRuntimeEnvironment.setLicense(CodeNext.CLIENT_ID);
        setContentView(R.layout.saved_audience_map);

        getGeometryObjects();

        // inflate MapView from layout
        mMapView = findViewById(R.id.map);

        // Wrap around the view
        mMapView.setWrapAroundMode(WrapAroundMode.ENABLE_WHEN_SUPPORTED);

        // create a progress dialog to indicate that something is happening in the background
        ProgressDialog pd = new ProgressDialog(mMapView.getContext());
        pd.setTitle(getString(R.string.one_moment));
        pd.setMessage(getString(R.string.loading_map));
        pd.setCancelable(false);
        ErrorManager.setStyle(pd, SavedAudienceMap.this);

        // The overlay is attached before the map loads so the load listener can add graphics to it
        // straight away.
        polygonLayer = new GraphicsOverlay();
        mMapView.getGraphicsOverlays().add(polygonLayer);

        setupMap();
    }

    /**
     * Creates a map with graphics which were constructed using ArcGIS Geometry Objects.
     *
     */
    private void setupMap() {

        // Start centre and a low level of detail for the first view. The view is replaced by the
        // polygon once the map has loaded.
        final double latitude = 2.6928232;
        final double longitude = -95.0796842;
        int levelOfDetail = 2;

        // Set up an ArcGISMap with Streets Basemap
        final ArcGISMap mMap = new ArcGISMap(Basemap.Type.STREETS, latitude, longitude, levelOfDetail);

        mMap.addLoadStatusChangedListener(new LoadStatusChangedListener() {
            @Override
            public void loadStatusChanged(LoadStatusChangedEvent loadStatusChangedEvent) {
                // Polygons are drawn only after the basemap reports LOADED. Any other status
                // except FAILED_TO_LOAD is ignored.
                if (loadStatusChangedEvent.getNewLoadStatus() == LoadStatus.LOADED) {
                    if(polygonObject != null) {
                        // Parse the polygon's WKT into lists of points
                        ArrayList<ArrayList<Point>> pointsFromPolygon = Util.wktToGeopoints(polygonObject.points);

                        if(pointsFromPolygon != null) {

                            //for each Polygon object create the graphic
                            for(int i =0; i < pointsFromPolygon.size(); i++) {
                                PointCollection points = new PointCollection(SpatialReferences.getWgs84());

                                //for each points, loop through and create PointCollection
                                //starting at index 1, skipping the first entry
                                for (int j = 1; j < pointsFromPolygon.get(i).size(); j++) {
                                    // X and Y are swapped here, so the parsed point's Y becomes
                                    // the x coordinate and its X becomes the y coordinate.
                                    Point singlePoint = new Point(pointsFromPolygon.get(i).get(j).getY(), pointsFromPolygon.get(i).get(j).getX());
                                    points.add((Point) GeometryEngine.project(singlePoint, SpatialReferences.getWgs84()));
                                }

                                com.esri.arcgisruntime.geometry.Polygon polygon = new com.esri.arcgisruntime.geometry.Polygon(points);

                                //configure the look and feel of the polygon
                                // solid red outline, filled with the geometry color
                                SimpleLineSymbol polygonOutlineSymbol = new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, 0xFFFF0000, 2f);
                                // The fill colour comes from R.color.geometry. The outline is 2
                                // units wide.
                                SimpleFillSymbol polygonSymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ContextCompat.getColor(SavedAudienceMap.this, R.color.geometry), polygonOutlineSymbol);
                                Graphic graphic = new Graphic(polygon, polygonSymbol);
                                polygonLayer.getGraphics().add(graphic);
                                // The viewpoint is set inside the loop, so with several rings the
                                // view ends on the last one drawn.
                                mMapView.setViewpointGeometryAsync(polygon);
                            }

                        }else {
                            // A null result from wktToGeopoints means the WKT could not be turned
                            // into points.
                            ErrorManager.show500Error(SavedAudienceMap.this, false, true, null);
                        }
                    } else {
                        // No "Polygon" extra means the audience has no area to show.
                        ErrorManager.showCustomError(SavedAudienceMap.this, true, getString(R.string.no_area));
                    }

                } else if (loadStatusChangedEvent.getNewLoadStatus() == LoadStatus.FAILED_TO_LOAD) {
                    //show internet error
                    ErrorManager.showInternetError(SavedAudienceMap.this, new BuildScenario());
                }
            }
        });

        mMapView.setMap(mMap);
        mMapView.setAttributionTextVisible(false);

    }

	/*
     * The object has been created in a bundle.
	 */

    private void getGeometryObjects() {
        Bundle bundle = getIntent().getExtras();
        // Null when the extra is absent. The load listener checks for this.
        polygonObject = (Polygon) bundle.getSerializable("Polygon");
    }

	/*
     * When the user presses back, it is the same as
	   pressing the navigate up arrow: the activity
	   is closed.
	 */

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Handle presses on the action bar items
        switch (menuItem.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.action_control_center:
                ErrorManager.gotoControlCenter(SavedAudienceMap.this);
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.resume();
    }

    @Override
    protected void onDestroy() {
        mMapView.dispose();
        super.onDestroy();
    }


}
