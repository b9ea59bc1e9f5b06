/*
 * Reads a GPX document from a stream with an Android pull parser and turns the root's wpt children
 * into waypoints and its trk children into tracks made of segments of track points. parse checks
 * the root and passes each child to readTrack or readPoint. readTrack passes trkseg to
 * readSegment, which passes trkpt to readPoint, so one point reader serves waypoints and track
 * points alike. Each reader starts on its element's start tag and returns with the parser on the
 * matching end tag, and skip passes over any element a reader does not know. A bad time becomes
 * null, while a missing or unparsable lat/lon throws out of the whole parse.
 */
package com.midato.GeoJotPlus.MapLayers;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GPX PARSER
 * Reads a GPX 1.1 file's waypoints (wpt) and tracks (trk, trkseg, trkpt) into a Gpx
 *
 */
public class GPXParser {

    // e.g. 2017-03-01T10:15:30Z, 2017-03-01T10:15:30.250Z or 2017-03-01T12:15:30+02:00
    private static final Pattern TIME_PATTERN =
            Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?");

    /**
     * @return the parsed Gpx named name, or null when the document is not GPX
     */
    public static Gpx parse(InputStream in, String name) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces processed, getName returns local names, so prefixed elements such as
        // gpx:wpt still match the names compared below.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser take the encoding from the document itself.
        parser.setInput(in, null);
        // nextTag passes whitespace and moves to the root start tag; it throws if non-whitespace
        // text comes first.
        parser.nextTag();
        if (!"gpx".equals(parser.getName())) {
            return null;
        }

        List<Track> tracks = new ArrayList<>();
        List<WayPoint> waypoints = new ArrayList<>();
        // nextTag only returns START_TAG or END_TAG, so the loop ends on the root's own end tag
        // once every child has been consumed by a reader or by skip.
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            switch (parser.getName()) {
                case "wpt":
                    waypoints.add(readPoint(parser));
                    break;
                case "trk":
                    tracks.add(readTrack(parser));
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        // The track and waypoint lists are never null here; a file with neither element gives two
        // empty lists.
        return new Gpx.Builder().setName(name).setTracks(tracks).setWaypoints(waypoints).build();
    }

    private static Track readTrack(XmlPullParser parser) throws XmlPullParserException, IOException {
        Track.Builder builder = new Track.Builder();
        List<TrackSegment> segments = new ArrayList<>();
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            switch (parser.getName()) {
                case "name":
                    // nextText leaves the parser on the name's end tag, so the loop's next nextTag
                    // moves on correctly; if there are several names, the last one wins.
                    builder.setName(parser.nextText());
                    break;
                case "trkseg":
                    segments.add(readSegment(parser));
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        return builder.setTrackSegments(segments).build();
    }

    private static TrackSegment readSegment(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<WayPoint> points = new ArrayList<>();
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            // Only trkpt children become points; anything else in the segment is skipped whole.
            if ("trkpt".equals(parser.getName())) {
                points.add(readPoint(parser));
            } else {
                skip(parser);
            }
        }
        return new TrackSegment.Builder().setTrackPoints(points).build();
    }

    private static WayPoint readPoint(XmlPullParser parser) throws XmlPullParserException, IOException {
        WayPoint.Builder builder = new WayPoint.Builder();
        try {
            // A missing attribute gives null, which parseDouble rejects with NullPointerException.
            // The catch turns both that and bad numbers into an XmlPullParserException that
            // carries the parser position.
            builder.setLatitude(Double.parseDouble(parser.getAttributeValue(null, "lat")));
            builder.setLongitude(Double.parseDouble(parser.getAttributeValue(null, "lon")));
        } catch (NullPointerException | NumberFormatException e) {
            throw new XmlPullParserException("Bad lat/lon", parser, e);
        }
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            switch (parser.getName()) {
                case "ele":
                    // Trimmed so padded numbers still parse; an empty or non-numeric ele leaves
                    // the elevation null instead of failing the point.
                    String ele = parser.nextText().trim();
                    try {
                        builder.setElevation(Double.valueOf(ele));
                    } catch (NumberFormatException e) {
                        builder.setElevation(null);
                    }
                    break;
                case "time":
                    // A time that does not fit TIME_PATTERN is stored as null.
                    builder.setTime(parseTime(parser.nextText().trim()));
                    break;
                case "name":
                    builder.setName(parser.nextText());
                    break;
                case "cmt":
                    builder.setCmt(parser.nextText());
                    break;
                case "desc":
                    builder.setDesc(parser.nextText());
                    break;
                case "type":
                    builder.setType(parser.nextText());
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        return builder.build();
    }

    /**
     * ISO 8601 time, with or without fractional seconds; no zone is taken as UTC.
     * Returns null when the text is not such a time.
     */
    private static Date parseTime(String text) {
        Matcher m = TIME_PATTERN.matcher(text);
        if (!m.matches()) {
            return null;
        }
        String zone = m.group(3);
        // A new formatter is made on each call, so no SimpleDateFormat state is shared between
        // calls; it parses only group 1, the text up to whole seconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // Example: "2017-03-01T12:15:30+02:00" gives the zone "GMT+02:00" and the instant 10:15:30
        // UTC, while "Z" or no zone at all is read as UTC.
        format.setTimeZone(TimeZone.getTimeZone(zone == null || zone.equals("Z") ? "UTC" : "GMT" + zone));
        try {
            long millis = format.parse(m.group(1)).getTime();
            if (m.group(2) != null) {
                // Fraction of a second, e.g. ".25" is 250 ms
                millis += Math.round(Double.parseDouble("0" + m.group(2)) * 1000);
            }
            return new Date(millis);
        } catch (ParseException e) {
            return null;
        }
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called with the parser on a start tag. Depth counts nesting from 1, so the loop
        // stops on that element's own end tag: for <extensions><a/></extensions> the depth goes 1,
        // 2, 1, 0. Text and other events leave the depth alone.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }
}
