// Stand-in for Terraformer's Feature (Terraformer is not served by any registry here): at most one
// geometry, with an id and a JSON object of properties.
package com.esri.terraformer.core;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class Feature extends BaseGeometry<BaseGeometry<?>> {
	private String id;
	private final JSONObject properties;

	/** geometry may be null for a feature without one. */
	public Feature(BaseGeometry<?> geometry, JSONObject properties) {
		super(1);
		if (geometry != null) {
			add(geometry);
		}
		this.properties = properties != null ? properties : new JSONObject();
	}

	public BaseGeometry<?> getGeometry() {
		return isEmpty() ? null : get(0);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public JSONObject getProperties() {
		return properties;
	}

	@Override
	public GeometryType getType() {
		return GeometryType.FEATURE;
	}

	@Override
	public boolean isValid() {
		return size() == 0 || (size() == 1 && get(0).isValid());
	}

	@Override
	public boolean isEquivalentTo(BaseGeometry<?> other) {
		return Boolean.TRUE.equals(naiveEquals(this, other));
	}
}
