// Stand-in for the Google Maps SDK's SupportMapFragment (the renderer can't be had here): shows the GoogleMap's plain view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    /** Calls back at once if the view exists, else once it is created. */
    public void getMapAsync(OnMapReadyCallback cb) {
        // No main-thread check here, while the SDK's getMapAsync throws when called off the main
        // thread.
        if (getView() != null) {
            cb.onMapReady(map);
        } else {
            pending.add(cb);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return map.createView(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> ready = new ArrayList<>(pending);
        pending.clear();
        for (OnMapReadyCallback cb : ready) {
            cb.onMapReady(map);
        }
    }
}
