/*
 * Lets the user pick the observer location on an embedded map, either by tapping a point or by
 * asking for the device's current position. Both paths store the coordinates as the Using_*
 * entries in the "location" shared preferences. They pass them to
 * StarGLSurfaceView.nativeSetLocation and move the single marker there; onResume restores marker
 * and camera from the same entries. A current-position request starts a GPSTracker, and its fix is
 * applied later, when the locationonmapchange broadcast arrives.
 */
package net.telrozo.starfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationActivity extends Activity {
	private GoogleMap map;
	private MapView mapView;
	/**
	 * The one marker on the map; it is moved and retitled rather than recreated.
	 */
	private Marker marker;
	/**
	 * Created on the first current-location press and reused afterward. It stays null until then,
	 * which the receiver and onDestroy check.
	 */
	private GPSTracker gps;
    private Button buttonCurrentLocation;
    /**
     * Kept so repeated presses update one toast instead of stacking new ones.
     */
    private Toast locationWaitingToast;
    /**
     * Screen metrics from onCreate, used for the window size and the toast offset.
     */
    private DisplayMetrics dm;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_location);
		
		dm = getResources().getDisplayMetrics();
		WindowManager.LayoutParams params = getWindow().getAttributes();

		params.width = (int)(dm.widthPixels * 0.8);
		params.height = (int)(dm.heightPixels * 0.75);
		getWindow().setAttributes(params);
		
		// Touches outside the window leave it open; only the back button or leaving the screen
		// closes it.
		setFinishOnTouchOutside(false);
		
		mapView=(MapView)findViewById(R.id.mapView);
		// The MapView needs the activity lifecycle forwarded to it, starting here before getMap is
		// read.
		mapView.onCreate(savedInstanceState);
		map=mapView.getMap();
		
		
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		
		//Disable all user interface elements.
		map.setBuildingsEnabled(false);
		map.setIndoorEnabled(false);
		map.setMyLocationEnabled(false);
		map.setTrafficEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setRotateGesturesEnabled(false);
		map.getUiSettings().setTiltGesturesEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setIndoorLevelPickerEnabled(false);
		
		//Initialize the maps API.
		MapsInitializer.initialize(this);
		
		map.setOnMapClickListener(new OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {
				String latitudeString,longitudeString,nameString;
				int latitudeDegree,latitudeMinute,longitudeDegree,longitudeMinute;
				
				// Coordinates show as whole degrees and truncated minutes with a hemisphere
				// letter. The sign is dropped first so truncation goes toward zero. For
				// -77.036667: 77 degrees, 0.036667 × 60 = 2.2 truncated to 2, giving "77°2'W".
				if (point.latitude>=0)
				{
					latitudeDegree=(int)point.latitude;
					latitudeMinute=(int)((point.latitude-latitudeDegree)*60);
					latitudeString=latitudeDegree+"°"+latitudeMinute+"'N";
				}
				else
				{
					latitudeDegree=(int)-point.latitude;
					latitudeMinute=(int)((-point.latitude-latitudeDegree)*60);
					latitudeString=latitudeDegree+"°"+latitudeMinute+"'S";  
				}
				
				if (point.longitude>=0)
				{
					longitudeDegree=(int)point.longitude;
					longitudeMinute=(int)((point.longitude-longitudeDegree)*60);
					longitudeString=longitudeDegree+"°"+longitudeMinute+"'E";	
				}
				else
				{
					longitudeDegree=(int)-point.longitude;
					longitudeMinute=(int)((-point.longitude-longitudeDegree)*60);
					longitudeString=longitudeDegree+"°"+longitudeMinute+"'W";				
				}
				
				nameString=latitudeString+" "+longitudeString;
				
				// marker is assigned further down in onCreate, but taps are delivered only after
				// onCreate returns, so it is set by then.
				marker.setPosition(point);
			    marker.setTitle(nameString);
				marker.showInfoWindow();


		  
			    //Store the custom location and current using location in the "location" preferences.
				SharedPreferences locationHistory=getSharedPreferences("location",MODE_PRIVATE);
				Editor myLocationEditor=locationHistory.edit();
				// The tapped point is saved as both the custom location and the one in use. commit
				// writes before the native layer is updated.
				myLocationEditor.putBoolean("Custom_Location",true);
				myLocationEditor.putString("Custom_Latitude", Double.toString(point.latitude));
				myLocationEditor.putString("Custom_Longitude", Double.toString(point.longitude));
				myLocationEditor.putString("Custom_Name", nameString);
				myLocationEditor.putString("Using_Latitude", Double.toString(point.latitude));
				myLocationEditor.putString("Using_Longitude", Double.toString(point.longitude));
				myLocationEditor.putString("Using_Name", nameString);
				myLocationEditor.commit();
				
				StarGLSurfaceView.nativeSetLocation(point.latitude, point.longitude);
			}});
		
		// Starts at a fixed fallback position; onResume moves it to the saved location.
		marker=map.addMarker(new MarkerOptions().position(new LatLng(38.895,-77.036667)).title(getResources().getString(R.string.default_location_desc)));
		
		IntentFilter intentFilter = new IntentFilter("net.telrozo.starfree.broadcast.action.locationonmapchange");
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		registerReceiver( broadcastReceiver, intentFilter );

		buttonCurrentLocation=(Button)findViewById(R.id.buttonCurrentLocation);
		buttonCurrentLocation.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Press and release only swap the background image; the location request fires on
				// release.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				{
					buttonCurrentLocation.setBackgroundResource(R.drawable.currentlocation_down);
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					buttonCurrentLocation.setBackgroundResource(R.drawable.currentlocation);
					
					// The first release creates the tracker; later ones ask the existing tracker
					// to fetch again.
					if (gps==null)
					{
					    gps = new GPSTracker(v.getContext());
					}
					else 
					{
						gps.getLocation();
					}
					
					 // check if GPS enabled
		            if(gps.canGetLocation()){
				    	if (locationWaitingToast==null)
						{
				    		locationWaitingToast=Toast.makeText(v.getContext(),v.getResources().getString(R.string.current_location_waiting),Toast.LENGTH_SHORT);
							locationWaitingToast.setGravity(Gravity.BOTTOM, 0, (int)(dm.heightPixels*0.15));
						}
						else
						{
				    		locationWaitingToast.setText(v.getResources().getString(R.string.current_location_waiting));
						}
				    	locationWaitingToast.show();
		            }
					else
					{
				    	// can't get location
				    	// GPS or Network is not enabled
				    	// Ask user to enable GPS/network in settings
				    	showSettingsAlert(v.getContext());
					}

					break;
				}
				default:
					break;
				}				
				
				// Returning true consumes every touch, so the button gets no normal click and all
				// handling happens here.
				return true;
			}
		});

		Button buttonBack = (Button)findViewById(R.id.buttonBack);
		buttonBack.setSoundEffectsEnabled(false);
		buttonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				finish();
			}
			
		});
		
	}
	
    @Override
    protected void onResume(){
    	mapView.onResume();
		SharedPreferences locationHistory=this.getSharedPreferences("location",MODE_PRIVATE);
		// These defaults match the marker's starting position and name, for when nothing has been
		// stored yet.
		String latitudeStr=locationHistory.getString("Using_Latitude", "38.895000");
		String longitudeStr=locationHistory.getString("Using_Longitude", "-77.036667");
		String nameStr=locationHistory.getString("Using_Name", getResources().getString(R.string.default_location_desc));
		double latitude=Double.parseDouble(latitudeStr);
		double longitude=Double.parseDouble(longitudeStr);
		
		// Zoom level 10 is used here and again when a GPS fix arrives.
		CameraUpdate cameraUpdate= CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 10.0f);
		map.moveCamera(cameraUpdate);
		
		marker.setPosition(new LatLng(latitude,longitude));
		marker.setTitle(nameStr);
		marker.showInfoWindow();
		
    	super.onResume();
    }
    
	@Override
	protected void onStop() {
		super.onStop();
		// The screen closes whenever it leaves view, which lets onDestroy release the map, the
		// receiver and the tracker.
		finish();
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        unregisterReceiver( broadcastReceiver );
        
        if (gps!=null)
        {
            // Only needed if a current-location request was ever made.
            gps.stopUsingGPS();
        }
        
    }
    
    //Forward the low-memory callback to the MapView.
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
    
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
		public void onReceive( Context context, Intent intent )
        {
    		// Broadcasts are skipped if they carry another action, arrive before a tracker exists,
    		// or come before it holds a location.
    		if (intent.getAction().equals("net.telrozo.starfree.broadcast.action.locationonmapchange"))
    		{
    			if (gps!=null)
    			{
    				if (gps.currentlocation!=null)
    				{
    					double latitude=gps.getLatitude();
    					double longitude=gps.getLongitude();
    					
    					String nameStr;
    					nameStr=context.getResources().getString(R.string.current_location_desc);
    					Log.i("", latitude+","+longitude);
    					// Tracking stops once a fix is used, so a later press must start it again
    					// through getLocation.
    					gps.stopUsingGPS();
    					
                		//Store the current using location in the "location" preferences.
                		SharedPreferences locationHistory=context.getSharedPreferences("location",MODE_PRIVATE);
                		Editor myLocationEditor=locationHistory.edit();
                		// Only the flag is cleared; Custom_Latitude, Custom_Longitude and
                		// Custom_Name keep their earlier values.
                		myLocationEditor.putBoolean("Custom_Location",false);
                		myLocationEditor.putString("Using_Latitude", Double.toString(latitude));
                		myLocationEditor.putString("Using_Longitude", Double.toString(longitude));
                		myLocationEditor.putString("Using_Name", nameStr);
                		myLocationEditor.commit();
                		
                		StarGLSurfaceView.nativeSetLocation(latitude, longitude);
                		
            			CameraUpdate cameraUpdate= CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 10.0f);
            			// The camera animates here because the map is already on screen, while
            			// onResume jumps straight there.
            			map.animateCamera(cameraUpdate);
            			
            			marker.setPosition(new LatLng(latitude,longitude));
            			marker.setTitle(nameStr);
            			marker.showInfoWindow();
    				}
    			}

    		}
        }
    };
    

    /**
     * Builds a themed dialog offering to open the system location-source settings; the negative
     * button only dismisses it.
     */
    public void showSettingsAlert(final Context context){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.ActivityLightDialogStyle));
         
        // Setting Dialog Title
        alertDialog.setTitle(context.getResources().getString(R.string.location_disabled_title));
 
        // Setting Dialog Message
        alertDialog.setMessage(context.getResources().getString(R.string.location_disabled_dialog));
 
        // On pressing Settings button
        alertDialog.setPositiveButton(context.getResources().getString(R.string.location_disabled_enable), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }
        });
 
        // on pressing cancel button
        alertDialog.setNegativeButton(context.getResources().getString(R.string.location_disabled_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            }
        });
 
        // Showing Alert Message
        alertDialog.show();
    }
    
}
