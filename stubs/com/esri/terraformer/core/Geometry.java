// Stand-in for Terraformer's line and area geometries (Terraformer is not served by any registry
// here): one class for every kind made of parts. A MultiPoint or LineString holds Points, a
// MultiLineString LineStrings, a Polygon its rings as LineStrings (outer ring first), a
// MultiPolygon Polygons.
package com.esri.terraformer.core;

@SuppressWarnings("serial")
public class Geometry extends BaseGeometry<BaseGeometry<?>> {
	private final GeometryType type;

	public Geometry(GeometryType type) {
		this.type = type;
	}

	@Override
	public GeometryType getType() {
		return type;
	}

	/** The kind each part must be. */
	private GeometryType partType() {
		switch (type) {
			case MULTIPOINT:
			case LINESTRING:
				return GeometryType.POINT;
			case MULTILINESTRING:
			case POLYGON:
				return GeometryType.LINESTRING;
			case MULTIPOLYGON:
				return GeometryType.POLYGON;
			default:
				return null;
		}
	}

	@Override
	public boolean isValid() {
		if (partType() == null || (type == GeometryType.LINESTRING && size() < 2)) {
			return false;
		}
		for (BaseGeometry<?> part : this) {
			if (part == null || part.getType() != partType() || !part.isValid()) {
				return false;
			}
			// A ring is closed and has at least three corners.
			if (type == GeometryType.POLYGON && (part.size() < 4 || !part.get(0).equals(part.get(part.size() - 1)))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEquivalentTo(BaseGeometry<?> other) {
		return Boolean.TRUE.equals(naiveEquals(this, other));
	}
}
