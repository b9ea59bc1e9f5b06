/*
 * Downloads a GPX document from a URL off the main thread and parses it with GPXParser.
 * doInBackground does the fetch and the parse, then onPostExecute hands the result to the listener
 * on the main thread, which gets null when either step failed.
 */
package com.midato.GeoJotPlus.MapLayers;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

public class FetchAndParseGPXTask extends AsyncTask<Void, Void, Gpx> {
    final String mGpxUrl;
    final GpxFetchedAndParsed mListener;

    public FetchAndParseGPXTask(String gpxUrl, GpxFetchedAndParsed listener) {
        mGpxUrl = gpxUrl;
        mListener = listener;
    }

    @Override
    protected Gpx doInBackground(Void... params) {
        // Stays null when opening the connection, reading or parsing throws, so the listener sees
        // null rather than an exception.
        Gpx parsedGpx = null;
        try {
            URL url = new URL(mGpxUrl);
            HttpURLConnection client = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(client.getInputStream());
            try {
                // url.getFile() is the URL's path plus any query string, and it is passed to the
                // parser along with the stream.
                parsedGpx = GPXParser.parse(in, url.getFile());
            } finally {
                in.close();
            }

        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }

        return parsedGpx;
    }

    @Override
    protected void onPostExecute(Gpx result) {
        mListener.onGpxFetchedAndParsed(result);
    }
}
