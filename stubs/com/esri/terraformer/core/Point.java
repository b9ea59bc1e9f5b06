// Stand-in for Terraformer's Point (Terraformer is not served by any registry here): one position,
// its coordinates x, y and an optional z.
package com.esri.terraformer.core;

@SuppressWarnings("serial")
public class Point extends BaseGeometry<Double> {

	public Point(double... coordinates) {
		super(coordinates.length);
		for (double c : coordinates) {
			add(c);
		}
	}

	@Override
	public GeometryType getType() {
		return GeometryType.POINT;
	}

	@Override
	public boolean isValid() {
		if (size() < 2 || size() > 3) {
			return false;
		}
		for (Double c : this) {
			if (c == null || c.isNaN() || c.isInfinite()) {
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
