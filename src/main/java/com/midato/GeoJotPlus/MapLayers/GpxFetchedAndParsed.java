/*
 * Callback type whose single method hands a finished Gpx object to the implementer.
 */
package com.midato.GeoJotPlus.MapLayers;

public interface GpxFetchedAndParsed
{
    void onGpxFetchedAndParsed(Gpx gpx);
}
