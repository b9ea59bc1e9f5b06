/*
 * Parses a small GPX document from a byte stream, then checks the waypoint, the track name, how
 * points split into segments, and per-point elevation and time.
 */
package com.midato.GeoJotPlus.MapLayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class GPXParserTest {

    /**
     * One track with two segments: the first has a point with ele and time, and a point whose ele
     * sits only inside extensions; the second has a bare point with neither.
     */
    private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
            + " <metadata><name>meta</name></metadata>\n"
            + " <wpt lat=\"46.5\" lon=\"7.25\"><ele>1200.5</ele><name>Hut</name><desc>Shelter</desc></wpt>\n"
            + " <trk><name>Ridge</name>\n"
            + "  <trkseg>\n"
            + "   <trkpt lat=\"46.1\" lon=\"7.1\"><ele>1000</ele><time>2017-03-01T10:15:30Z</time></trkpt>\n"
            + "   <trkpt lat=\"46.2\" lon=\"7.2\"><time>2017-03-01T10:15:31.250Z</time><extensions><ele>9</ele></extensions></trkpt>\n"
            + "  </trkseg>\n"
            + "  <trkseg><trkpt lat=\"46.3\" lon=\"7.3\"/></trkseg>\n"
            + " </trk>\n"
            + "</gpx>\n";

    @Test
    public void parsesTracksSegmentsAndWaypoints() throws Exception {
        Gpx gpx = GPXParser.parse(new ByteArrayInputStream(GPX.getBytes(StandardCharsets.UTF_8)), "walk.gpx");

        // The name passed to parse is expected as the Gpx name, not the name inside metadata.
        assertEquals("walk.gpx", gpx.getName());
        assertEquals(1, gpx.getWaypoints().size());
        WayPoint hut = gpx.getWaypoints().get(0);
        assertEquals("Hut", hut.getName());
        assertEquals("Shelter", hut.getDesc());
        assertEquals(46.5, hut.getLatitude(), 1e-9);
        assertEquals(7.25, hut.getLongitude(), 1e-9);
        assertEquals(1200.5, hut.getElevation(), 1e-9);

        assertEquals(1, gpx.getTracks().size());
        Track track = gpx.getTracks().get(0);
        assertEquals("Ridge", track.getName());
        assertEquals(2, track.getTrackSegments().size());
        assertEquals(2, track.getTrackSegments().get(0).getTrackPoints().size());
        assertEquals(1, track.getTrackSegments().get(1).getTrackPoints().size());

        WayPoint first = track.getTrackSegments().get(0).getTrackPoints().get(0);
        WayPoint second = track.getTrackSegments().get(0).getTrackPoints().get(1);
        assertEquals(1000.0, first.getElevation(), 1e-9);
        // Expected values are the two time elements in epoch milliseconds, read as UTC from the Z
        // suffix. Their difference, 1488363331250 - 1488363330000 = 1250, is one second plus the
        // .250 fraction, so fractional seconds must be kept.
        assertEquals(1488363330000L, first.getTime().getTime());
        assertEquals(1488363331250L, second.getTime().getTime());
        // An ele inside extensions is not the point's elevation
        assertNull(second.getElevation());
        // A point with no time element gives null rather than a default time.
        assertNull(track.getTrackSegments().get(1).getTrackPoints().get(0).getTime());
    }
}
