// Stand-in for the Play Services map API's SupportMapFragment: the real map is drawn by the Play
// Services app, which this device doesn't have. Its view is an empty FrameLayout and its map is
// the stand-in GoogleMap, handed to callers on the main thread once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map = new GoogleMap(view);
        deliverLater();
        return view;
    }

    /** Calls back with the map, later on the main thread, like the real one. */
    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (map != null) deliverLater();
    }

    private void deliverLater() {
        if (waiting.isEmpty()) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
                waiting.clear();
                for (OnMapReadyCallback callback : callbacks) callback.onMapReady(map);
            }
        });
    }
}
