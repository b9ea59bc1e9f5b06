// Stand-in for Terraformer's Terraformer class (Terraformer is not served by any registry here):
// reads text in one format with its decoder and writes geometry in another with its encoder.
package com.esri.terraformer.core;

import org.json.JSONException;

public class Terraformer {
	private Decoder decoder;
	private Encoder encoder;

	public void setDecoder(Decoder decoder) {
		this.decoder = decoder;
	}

	public void setEncoder(Encoder encoder) {
		this.encoder = encoder;
	}

	public BaseGeometry<?> decode(String input) throws JSONException {
		if (decoder == null) {
			throw new IllegalStateException("no decoder set");
		}
		return decoder.decode(input);
	}

	public String encode(BaseGeometry<?> geometry) throws JSONException {
		if (encoder == null) {
			throw new IllegalStateException("no encoder set");
		}
		return encoder.encode(geometry);
	}

	/** Reads a geometry or feature from text. */
	public interface Decoder {
		BaseGeometry<?> decode(String input) throws JSONException;
	}

	/** Writes a geometry, feature or feature collection as text. */
	public interface Encoder {
		String encode(BaseGeometry<?> geometry) throws JSONException;
	}
}
