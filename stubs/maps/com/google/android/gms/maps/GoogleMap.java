// Stand-in for the Google Maps SDK's GoogleMap (the renderer can't be had here): keeps markers, polyline points and camera, shown as text rows.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private int points;
    private LatLng center = new LatLng(0, 0);
    private float zoom;
    private InfoWindowAdapter adapter;
    private OnInfoWindowClickListener infoClick;

    private TextView status;
    private LinearLayout rows;
    private FrameLayout info;

    GoogleMap() {}

    /** Builds the fragment's view: status line, one row per marker, info window container. */
    View createView(Context c) {
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(c);
        rows = new LinearLayout(c);
        rows.setOrientation(LinearLayout.VERTICAL);
        info = new FrameLayout(c);
        root.addView(status);
        root.addView(rows);
        root.addView(info);
        render();
        return root;
    }

    public Marker addMarker(MarkerOptions o) {
        Marker m = new Marker("m" + markers.size(), o);
        markers.add(m);
        render();
        return m;
    }

    public void addPolyline(PolylineOptions o) {
        // Only adds the points to a count shown in the status line, where the SDK draws the line
        // and returns a Polyline object.
        points += o.getPoints().size();
        render();
    }

    public void moveCamera(CameraUpdate u) {
        center = u.target;
        zoom = u.zoom;
        render();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter a) {
        adapter = a;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) {
        infoClick = l;
    }

    /**
     * Ignores the type here, where the SDK switches the map's tiles.
     */
    public void setMapType(int type) {
    }

    private void render() {
        if (status == null) {
            return;
        }
        status.setText(String.format(Locale.US, "%.4f, %.4f zoom %.1f \u2014 %d points",
                center.latitude, center.longitude, zoom, points));
        rows.removeAllViews();
        for (Marker m : markers) {
            TextView row = new TextView(rows.getContext());
            row.setText(m.getTitle() != null ? m.getTitle() : "Marker");
            row.setPadding(16, 16, 16, 16);
            // A marker's info window opens on a tap of its text row here, not on a drawn pin as in
            // the SDK.
            row.setOnClickListener(v -> showInfoWindow(m));
            rows.addView(row);
        }
    }

    private void showInfoWindow(Marker m) {
        View v = adapter != null ? adapter.getInfoWindow(m) : null;
        if (v == null && adapter != null) {
            v = adapter.getInfoContents(m);
        }
        if (v == null) {
            TextView t = new TextView(info.getContext());
            t.setText(m.getTitle());
            v = t;
        }
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        // The adapter's view is shown live here, so its own child views can take taps, while the
        // SDK draws it as a still image where only this whole-window click reaches the listener.
        v.setOnClickListener(x -> {
            if (infoClick != null) {
                infoClick.onInfoWindowClick(m);
            }
        });
        info.removeAllViews();
        info.addView(v);
    }
}
