/*
 * Loads a layer file onto a GoogleMap, choosing the parser by file extension. addLayers first
 * clears the three layer slots in Settings. It then reads .json/.geojson, .kml or .gpx content
 * through the content resolver, converting ESRI JSON to GeoJSON with loadESRIjson before building
 * a GeoJsonLayer. The two addDataToMarkers overloads widen the caller's LatLngBounds.Builder with
 * feature coordinates. The GeoJSON overload also styles features and writes each point feature's
 * hashCode as its marker snippet, which getJsonFeature later matches against Settings.layerJSON,
 * so it depends on an earlier GeoJSON load.
 */
package com.midato.GeoJotPlus.MapLayers;

import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import com.esri.terraformer.core.Feature;
import com.esri.terraformer.core.FeatureCollection;
import com.esri.terraformer.core.Terraformer;
import com.esri.terraformer.formats.EsriJson;
import com.esri.terraformer.formats.GeoJson;
import com.midato.GeoJotPlus.Data.AttributeList;
import com.midato.GeoJotPlus.Tools.Settings;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.geojson.GeoJsonFeature;
import com.google.maps.android.geojson.GeoJsonGeometry;
import com.google.maps.android.geojson.GeoJsonLayer;
import com.google.maps.android.geojson.GeoJsonLineString;
import com.google.maps.android.geojson.GeoJsonLineStringStyle;
import com.google.maps.android.geojson.GeoJsonMultiPoint;
import com.google.maps.android.geojson.GeoJsonMultiPolygon;
import com.google.maps.android.geojson.GeoJsonPoint;
import com.google.maps.android.geojson.GeoJsonPointStyle;
import com.google.maps.android.geojson.GeoJsonPolygon;
import com.google.maps.android.geojson.GeoJsonPolygonStyle;
import com.google.maps.android.kml.KmlContainer;
import com.google.maps.android.kml.KmlLayer;
import com.google.maps.android.kml.KmlPlacemark;
import com.google.maps.android.kml.KmlPoint;
import com.google.maps.android.kml.KmlPolygon;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Layer Manager
 * Class to Manage Loading layers from file and adding data points to markers
 *
 */

public final class LayerManager
{

    /**
     * Log tag; only the GPX parse-failure message below uses it.
     */
    private static final String TAG = "LayerManager";


    /**
     * Every member is static, so the class is only used through its static methods.
     */
    private LayerManager() {
        // Prevent instantiation
    }

    /**
     * Set the snippet field that can be used to get the feature when the marker is clicked
     * and style each feature. The coordinates of every feature are added to the LatLngBounds.Builder
     *
     * @param builder LatLng bounds for the layer
     */
    private static void addDataToMarkers(LatLngBounds.Builder builder, GeoJsonLayer mLayer) {

        // builder must be non-null here because every vertex is included without a check. Only
        // Point, MultiPoint, Polygon, MultiPolygon and LineString are styled or counted in the
        // bounds. Other geometry types, and features with a null geometry, are left untouched.
        for (GeoJsonFeature feature : mLayer.getFeatures())
        {
            GeoJsonGeometry geo = feature.getGeometry();
            if (geo == null)
            {
                continue;
            }
            if (geo.getType().equals("Point"))
            {
                //Feature has Geometry specified, lets get the Lat/Long

                GeoJsonPoint point = (GeoJsonPoint) geo;

                builder.include(point.getCoordinates());

                GeoJsonPointStyle pointStyle = new GeoJsonPointStyle();
                pointStyle.setIcon(BitmapDescriptorFactory.defaultMarker());
                pointStyle.setTitle("GeoJSON");
                // The snippet is the feature's hashCode as decimal text, for example "12345";
                // getJsonFeature parses it back and compares it with each feature's hashCode to
                // return the feature behind a clicked marker.
                pointStyle.setSnippet(String.valueOf(feature.hashCode()));
                feature.setPointStyle(pointStyle);

            }
            else if (geo.getType().equals("MultiPoint"))
            {
                //Feature has Geometry specified, lets get the Lat/Long

                GeoJsonMultiPoint multiPoint = (GeoJsonMultiPoint) geo;

                // Every point of the MultiPoint widens the bounds, but one style is set for the
                // whole feature, so all of its markers carry the same snippet and resolve to the
                // same feature.
                for(GeoJsonPoint point : multiPoint.getPoints())
                {
                    builder.include(point.getCoordinates());
                }

                GeoJsonPointStyle pointStyle = new GeoJsonPointStyle();
                pointStyle.setIcon(BitmapDescriptorFactory.defaultMarker());
                pointStyle.setTitle("GeoJSON");
                pointStyle.setSnippet(String.valueOf(feature.hashCode()));
                feature.setPointStyle(pointStyle);
            }
            else if (geo.getType().equals("MultiPolygon"))
            {
                GeoJsonMultiPolygon multiPolygon = (GeoJsonMultiPolygon) geo;
                for(GeoJsonPolygon polygon : multiPolygon.getPolygons())
                {
                    // Each polygon is a list of rings, the outer boundary followed by any holes,
                    // and every vertex of every ring is included.
                    for(List<LatLng> coords : polygon.getCoordinates())
                    {
                        for(LatLng point : coords)
                        {
                            builder.include(point);
                        }
                    }
                }

                GeoJsonPolygonStyle polygonStyle = new GeoJsonPolygonStyle();
                polygonStyle.setFillColor(Color.BLUE);
                polygonStyle.setStrokeColor(Color.RED);
                feature.setPolygonStyle(polygonStyle);
            }
            else if (geo.getType().equals("Polygon"))
            {
                GeoJsonPolygon polygon = (GeoJsonPolygon) geo;

                // Same ring walk as the MultiPolygon branch, applied to a single polygon.
                for(List<LatLng> coords : polygon.getCoordinates())
                {
                    for(LatLng point : coords)
                    {
                        builder.include(point);
                    }
                }

                GeoJsonPolygonStyle polygonStyle = new GeoJsonPolygonStyle();
                polygonStyle.setFillColor(Color.BLUE);
                polygonStyle.setStrokeColor(Color.RED);
                feature.setPolygonStyle(polygonStyle);
            }
            else if (geo.getType().equals("LineString"))
            {
                GeoJsonLineString lineString = (GeoJsonLineString) geo;
                for(LatLng coords : lineString.getCoordinates())
                {
                    builder.include(coords);
                }
                GeoJsonLineStringStyle lineStringStyle = new GeoJsonLineStringStyle();
                // Lines are made clickable so the map can report clicks on them, but unlike points
                // they store no snippet.
                lineStringStyle.setClickable(true);
                lineStringStyle.setColor(Color.RED);
                feature.setLineStringStyle(lineStringStyle);
            }

        }
    }


    /**
     * Method to load a GeoJSON/ESRI JSON, KML or GPX file and add it to google maps.
     */
    public static void addLayers(LatLngBounds.Builder bounds, GoogleMap mMap, String fileName)
    {
        //FIRST clear any existing layers.
        Settings.layerGpx = null;
        Settings.layerJSON = null;
        Settings.layerKML = null;

        // The three layer slots were cleared above, so a null name leaves no layer in Settings,
        // and each branch below sets only the slot for its own file type.
        if (fileName == null)
        {
            return;
        }

        File file = new File(fileName);
        if (null != file)
        {
            String filename = file.getName();

            // The attribute mapping is rebuilt only when the file name differs from the one it was
            // made for, so reloading the same file keeps the existing AttributeList.
            if(!Settings.fieldMapping.getFileName().equals(filename))
            {
                Settings.fieldMapping = new AttributeList(filename);
            }

            try
            {
                // Extensions are compared after lowercasing with the default locale, so ".GeoJSON"
                // and ".json" both take this branch; a name matching none of the three types loads
                // nothing.
                if (filename.toLowerCase(Locale.getDefault()).endsWith(".json") || filename.toLowerCase(Locale.getDefault()).endsWith(".geojson") )
                {
                    InputStream stream;
                    // The path becomes a file Uri opened through the app context's content
                    // resolver.
                    stream = Settings.context.getContentResolver().openInputStream(Uri.fromFile(file));
                    StringBuilder jb = new StringBuilder(0);
                    String line;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    try
                    {
                        // Lines are joined without separators; in valid JSON a line break only
                        // ever sits between tokens as whitespace, so the parsed result is the
                        // same.
                        while ((line = reader.readLine()) != null)
                        {
                            jb.append(line);
                        }

                    } finally
                    {
                        reader.close(); // may throw IOException
                    }

                    stream.close();

                    // JSONObject throws JSONException on malformed text or a top-level array; the
                    // outer catch prints it and no JSON layer is set.
                    JSONObject jsonObject = new JSONObject(jb.toString());
                    if(null != jsonObject)
                    {//Check for Proper GeoJSON
                        // ESRI JSON is recognised by having both a geometryType and a features
                        // key; any other object is passed to GeoJsonLayer unchanged.
                        if (jsonObject.has("geometryType") && jsonObject.has("features"))
                        {//Ok we have ESRIjson...lets convert
                            String tempString = loadESRIjson(jsonObject);
                            // When conversion yields null or an empty string, the original ESRI
                            // object is kept and handed to GeoJsonLayer as it is.
                            if(null != tempString && !tempString.isEmpty())
                            {
                                jsonObject = new JSONObject(tempString);
                            }
                        }
                        //FINALY Check for Valid GeoJSON
                        if(null != jsonObject)
                        {
                            // Stored in Settings, where getJsonFeature reads it on marker clicks;
                            // features are styled and bounds filled before the layer is drawn.
                            Settings.layerJSON = new GeoJsonLayer(mMap, jsonObject);
                            addDataToMarkers(bounds, Settings.layerJSON);
                            Settings.layerJSON.addLayerToMap();
                        }
                    }
                }
                else if (filename.toLowerCase(Locale.getDefault()).endsWith(".kml"))
                {
                    InputStream stream = Settings.context.getContentResolver().openInputStream(Uri.fromFile(file));
                    try
                    {
                        // KmlLayer reads and parses the stream in its constructor, so the stream
                        // can be closed in the finally block right after; a failure to close is
                        // only printed.
                        Settings.layerKML = new KmlLayer(mMap, stream, Settings.context);
                    } finally
                    {
                        try
                        {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (null != Settings.layerKML)
                    {
                        // The KML overload only widens the bounds; KML placemarks get no snippet
                        // here.
                        addDataToMarkers(Settings.layerKML, bounds);
                        Settings.layerKML.addLayerToMap();
                    }
                }
                else if (filename.toLowerCase(Locale.getDefault()).endsWith(".gpx"))
                {
                    InputStream stream = Settings.context.getContentResolver().openInputStream(Uri.fromFile(file));
                    // The parser receives the stream and the file name; a null result is logged
                    // and nothing is drawn for the file.
                    Settings.layerGpx = GPXParser.parse(stream, filename);
                    if (null != Settings.layerGpx)
                    {
                        // loadLayer draws each track segment as a red clickable polyline, stores
                        // it on its segment and adds one marker per waypoint, including every
                        // point in bounds when bounds is non-null.
                        Settings.layerGpx.loadLayer(mMap, bounds);
                    }
                    else
                    {
                        Log.e(TAG, "Error parsing gpx track!");
                    }
                }
            }
            catch (Exception ex)
            {
                // Any exception from opening, reading or parsing ends here and is only printed, so
                // the caller is not told that the load failed.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Helper method to convert ESRI JSON To GeoJSON
     *
     * @param esrijson (ESRI JSONObject)
     * @return GeoJSON string, or null if the conversion failed
     */
    private static String loadESRIjson(JSONObject esrijson )
    {
        try
        {
            // getString and getJSONArray throw JSONException when a key is missing, and the catch
            // below turns that into a null return.
            String geoType = esrijson.getString("geometryType");
            JSONArray features = esrijson.getJSONArray("features");
            if (null != geoType && null != features)
            {
                Terraformer t = new Terraformer();
                FeatureCollection featureCollection = new FeatureCollection();

                t.setDecoder(new EsriJson());
                t.setEncoder(new GeoJson());

                for(int i=0;i<features.length();i++)
                {
                    JSONObject jsonFeature = (JSONObject) features.get(i);
                    // Each ESRI feature is decoded on its own from its JSON text and given its
                    // array index as id, so the third feature gets id "2".
                    Feature feature = (Feature) t.decode(jsonFeature.toString());
                    feature.setId(Integer.toString(i));
                    featureCollection.add(feature);
                }

                // The collected features are encoded as one GeoJSON FeatureCollection string,
                // which addLayers parses again into a JSONObject.
                return t.encode(featureCollection);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Widens builder with KML placemark coordinates and sets no styles. Only placemarks inside
     * containers nested one level under the layer's top-level containers are visited; placemarks
     * sitting directly in a top-level container are not read.
     */
    private static void addDataToMarkers(KmlLayer kmlLayer, LatLngBounds.Builder builder)
    {
        for (KmlContainer container : kmlLayer.getContainers())
        {
            for (KmlContainer Kmlcontainer : container.getContainers())
            {
                for (KmlPlacemark placemark : Kmlcontainer.getPlacemarks())
                {
                    // Polygons add only their outer boundary, Points add their coordinate when it
                    // is set, and every other geometry type leaves the bounds unchanged.
                    switch (placemark.getGeometry().getGeometryType())
                    {
                        case "Polygon":
                            KmlPolygon polygon = (KmlPolygon) placemark.getGeometry();
                            for (LatLng point : polygon.getOuterBoundaryCoordinates())
                            {
                                builder.include(point);
                            }
                            break;

                        case "Point":
                            KmlPoint point = (KmlPoint) placemark.getGeometry();
                            if(point.getGeometryObject() != null){
                                builder.include(point.getGeometryObject());
                            }
                            break;

                        case "Placemark":
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Get the GeoJSON Feature that corresponds to a given snippet
     */
    @Nullable
    public static GeoJsonFeature getJsonFeature(String snippet) {
        GeoJsonFeature feature = null;
        // A null or empty snippet returns null at once. Otherwise the snippet must be decimal
        // text, as the GeoJSON overload of addDataToMarkers writes it, or Integer.valueOf throws
        // NumberFormatException.
        if (snippet != null && !snippet.isEmpty()) {
            Integer i = Integer.valueOf(snippet);
            if (i != null) {
                Iterator<GeoJsonFeature> it = Settings.layerJSON.getFeatures().iterator();
                while (it.hasNext()) {
                    feature = it.next();
                    // The boxed Integer is unboxed for ==, so values are compared rather than
                    // references; the first feature whose hashCode matches is returned, e.g.
                    // snippet "12345" yields the feature whose hashCode is 12345.
                    if (i == feature.hashCode()) {
                        return feature;
                    }
                }
            }
        }
        return null;
    }
}
