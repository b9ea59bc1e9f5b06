// Stand-in for Terraformer's GeometryType (Terraformer, an ESRI JSON / GeoJSON converter, is not
// served by any registry here): the kinds of geometry, each with its GeoJSON type name.
package com.esri.terraformer.core;

public enum GeometryType {
	POINT("Point"),
	MULTIPOINT("MultiPoint"),
	LINESTRING("LineString"),
	MULTILINESTRING("MultiLineString"),
	POLYGON("Polygon"),
	MULTIPOLYGON("MultiPolygon"),
	FEATURE("Feature"),
	FEATURECOLLECTION("FeatureCollection");

	private final String geoJsonName;

	GeometryType(String geoJsonName) {
		this.geoJsonName = geoJsonName;
	}

	public String getGeoJsonName() {
		return geoJsonName;
	}
}
