package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for Google Maps' MapView: no tiles are drawn. A tap is turned into the LatLng under
 * the finger from the camera (plain Mercator, 256 dp a world at zoom 0) and handed to the map's
 * click listener; a marker's info window shows its title as plain text.
 */
public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);
    final TextView infoWindow;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        infoWindow = new TextView(context);
        addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public GoogleMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && map.clickListener != null) {
            float density = getResources().getDisplayMetrics().density;
            map.clickListener.onMapClick(map.pointAt((event.getX() - getWidth() / 2f) / density,
                    (event.getY() - getHeight() / 2f) / density));
        }
        return true;
    }
}
