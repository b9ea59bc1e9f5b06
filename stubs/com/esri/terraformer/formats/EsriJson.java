// Stand-in for Terraformer's ESRI JSON reader (Terraformer is not served by any registry here).
// Reads an ESRI JSON feature ({"geometry": ..., "attributes": {...}}) or a bare ESRI geometry:
// point (x, y), multipoint (points), polyline (paths) or polygon (rings; clockwise rings are outer
// rings, counter-clockwise ones holes). Rings come out in GeoJSON's order: outer ring
// counter-clockwise, holes clockwise.
package com.esri.terraformer.formats;

import com.esri.terraformer.core.BaseGeometry;
import com.esri.terraformer.core.Feature;
import com.esri.terraformer.core.Geometry;
import com.esri.terraformer.core.GeometryType;
import com.esri.terraformer.core.Point;
import com.esri.terraformer.core.Terraformer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EsriJson implements Terraformer.Decoder {

	@Override
	public BaseGeometry<?> decode(String input) throws JSONException {
		JSONObject json = new JSONObject(input);
		if (json.has("geometry") || json.has("attributes")) {
			JSONObject geometry = json.optJSONObject("geometry");
			return new Feature(geometry == null ? null : geometry(geometry), json.optJSONObject("attributes"));
		}
		return geometry(json);
	}

	/** The geometry, or null for an empty point. */
	private static BaseGeometry<?> geometry(JSONObject json) throws JSONException {
		boolean hasZ = json.optBoolean("hasZ");
		if (json.has("x")) {
			double x = json.optDouble("x"), y = json.optDouble("y");
			if (Double.isNaN(x) || Double.isNaN(y)) {
				return null;
			}
			return json.has("z") ? new Point(x, y, json.getDouble("z")) : new Point(x, y);
		} else if (json.has("points")) {
			return line(GeometryType.MULTIPOINT, json.getJSONArray("points"), hasZ);
		} else if (json.has("paths")) {
			JSONArray paths = json.getJSONArray("paths");
			if (paths.length() == 1) {
				return line(GeometryType.LINESTRING, paths.getJSONArray(0), hasZ);
			}
			Geometry lines = new Geometry(GeometryType.MULTILINESTRING);
			for (int i = 0; i < paths.length(); i++) {
				lines.add(line(GeometryType.LINESTRING, paths.getJSONArray(i), hasZ));
			}
			return lines;
		} else if (json.has("rings")) {
			return polygon(json.getJSONArray("rings"), hasZ);
		}
		throw new JSONException("Not an ESRI geometry: " + json);
	}

	private static Geometry line(GeometryType type, JSONArray positions, boolean hasZ) throws JSONException {
		Geometry line = new Geometry(type);
		for (int i = 0; i < positions.length(); i++) {
			JSONArray p = positions.getJSONArray(i);
			line.add(hasZ && p.length() > 2 ? new Point(p.getDouble(0), p.getDouble(1), p.getDouble(2)) : new Point(p.getDouble(0), p.getDouble(1)));
		}
		return line;
	}

	private static BaseGeometry<?> polygon(JSONArray rings, boolean hasZ) throws JSONException {
		List<Geometry> outers = new ArrayList<>();
		List<Geometry> holes = new ArrayList<>();
		for (int i = 0; i < rings.length(); i++) {
			Geometry ring = line(GeometryType.LINESTRING, rings.getJSONArray(i), hasZ);
			if (ring.isEmpty()) {
				continue;
			}
			if (!ring.get(0).equals(ring.get(ring.size() - 1))) {
				ring.add(ring.get(0));
			}
			if (isClockwise(ring)) {
				Collections.reverse(ring);
				Geometry polygon = new Geometry(GeometryType.POLYGON);
				polygon.add(ring);
				outers.add(polygon);
			} else {
				holes.add(ring);
			}
		}
		for (Geometry hole : holes) {
			Geometry owner = null;
			for (Geometry polygon : outers) {
				if (contains((Geometry) polygon.get(0), (Point) hole.get(0))) {
					owner = polygon;
					break;
				}
			}
			if (owner != null) {
				Collections.reverse(hole);
				owner.add(hole);
			} else {
				// A hole inside no outer ring is taken as an area of its own.
				Geometry polygon = new Geometry(GeometryType.POLYGON);
				polygon.add(hole);
				outers.add(polygon);
			}
		}
		if (outers.size() == 1) {
			return outers.get(0);
		}
		Geometry multi = new Geometry(GeometryType.MULTIPOLYGON);
		multi.addAll(outers);
		return multi;
	}

	/** Shoelace sum: positive when the ring runs clockwise with y pointing north. */
	private static boolean isClockwise(Geometry ring) {
		double sum = 0;
		for (int i = 0; i + 1 < ring.size(); i++) {
			Point a = (Point) ring.get(i), b = (Point) ring.get(i + 1);
			sum += (b.get(0) - a.get(0)) * (b.get(1) + a.get(1));
		}
		return sum > 0;
	}

	/** Ray casting: whether the point lies inside the closed ring. */
	private static boolean contains(Geometry ring, Point point) {
		double x = point.get(0), y = point.get(1);
		boolean inside = false;
		for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
			Point a = (Point) ring.get(i), b = (Point) ring.get(j);
			if ((a.get(1) > y) != (b.get(1) > y) && x < (b.get(0) - a.get(0)) * (y - a.get(1)) / (b.get(1) - a.get(1)) + a.get(0)) {
				inside = !inside;
			}
		}
		return inside;
	}
}
