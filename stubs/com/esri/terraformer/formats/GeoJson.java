// Stand-in for Terraformer's GeoJSON writer (Terraformer is not served by any registry here):
// writes a geometry, feature or feature collection as GeoJSON text.
package com.esri.terraformer.formats;

import com.esri.terraformer.core.BaseGeometry;
import com.esri.terraformer.core.Feature;
import com.esri.terraformer.core.Terraformer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJson implements Terraformer.Encoder {

	@Override
	public String encode(BaseGeometry<?> geometry) throws JSONException {
		return json(geometry).toString();
	}

	private static JSONObject json(BaseGeometry<?> geometry) throws JSONException {
		JSONObject json = new JSONObject().put("type", geometry.getType().getGeoJsonName());
		switch (geometry.getType()) {
			case FEATURECOLLECTION:
				JSONArray features = new JSONArray();
				for (Object feature : geometry) {
					features.put(json((Feature) feature));
				}
				return json.put("features", features);
			case FEATURE:
				Feature feature = (Feature) geometry;
				if (feature.getId() != null) {
					json.put("id", feature.getId());
				}
				json.put("geometry", feature.getGeometry() == null ? JSONObject.NULL : json(feature.getGeometry()));
				return json.put("properties", feature.getProperties());
			default:
				return json.put("coordinates", coordinates(geometry));
		}
	}

	/** A point's numbers, or the nested arrays of a geometry's parts. */
	private static JSONArray coordinates(BaseGeometry<?> geometry) throws JSONException {
		JSONArray array = new JSONArray();
		for (Object part : geometry) {
			if (part instanceof BaseGeometry) {
				array.put(coordinates((BaseGeometry<?>) part));
			} else {
				array.put(((Double) part).doubleValue());
			}
		}
		return array;
	}
}
