package com.google.android.gms.maps.model;

import android.widget.TextView;

/** Stand-in for Google Maps' marker: its info window is the map's text, showing the title. */
public class Marker {

    private final TextView infoWindow;
    private LatLng position;
    private String title;

    public Marker(TextView infoWindow, MarkerOptions options) {
        this.infoWindow = infoWindow;
        position = options.position;
        title = options.title;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void showInfoWindow() {
        infoWindow.setText(title);
    }
}
