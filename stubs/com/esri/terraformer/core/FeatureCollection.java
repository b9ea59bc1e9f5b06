// Stand-in for Terraformer's FeatureCollection (Terraformer is not served by any registry here):
// a list of features.
package com.esri.terraformer.core;

@SuppressWarnings("serial")
public class FeatureCollection extends BaseGeometry<Feature> {

	public FeatureCollection() {
		super();
	}

	@Override
	public GeometryType getType() {
		return GeometryType.FEATURECOLLECTION;
	}

	@Override
	public boolean isValid() {
		for (Feature feature : this) {
			if (feature == null || !feature.isValid()) {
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
