/*
 * Robolectric tests of the settings screen and the location picker, plus the location and review
 * prompts shown at launch. The helpers open the settings from a started Sky and install a Google
 * Play services package record so the location button opens the picker. They also answer the
 * latest alert dialog after checking its title, and read the data of the next started activity.
 * Tests read back the location, settings and review preference stores to check what each action
 * saved. tapMap taps the map a given number of dp right of its centre, and fix builds a GPS
 * Location stamped with the current time.
 */
package net.telrozo.starfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Resolves against the application, so no activity is needed.
	 */
	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Presses a button of the latest dialog, which has to carry the given title. */
	private static void answer(int title, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(title), shadowOf(dialog).getTitle().toString());
		// The click runs first, then an idle lets whatever the dialog's button posted run before
		// the test checks it.
		dialog.getButton(button).performClick();
		Sky.idle(0);
	}

	/** The settings, opened from the sky view. */
	private static SettingsActivity settings(Sky sky) {
		Sky.press(sky.activity.findViewById(R.id.buttonSettings));
		return sky.open(SettingsActivity.class);
	}

	private static void installGooglePlayServices() {
		PackageInfo services = new PackageInfo();
		services.packageName = "com.google.android.gms";
		// Only a package record with this name is added. locationButtonNeedsGooglePlayServices
		// shows that this is enough to replace the missing-services dialog with the picker.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(services);
	}

	/** The location picker, opened from the settings. */
	private static LocationActivity picker() {
		installGooglePlayServices();
		SettingsActivity settings = settings(new Sky().start());
		settings.findViewById(R.id.buttonLocation).performClick();
		// Built from the intent the settings activity started, not the sky's.
		return Sky.open(settings, LocationActivity.class);
	}

	private static String viewed(Activity activity) {
		// The URI of the next activity started from the given one, here a market link.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void switchesAreStoredAndPushedToTheEngine() {
		// From 10 S the view looks north, 40 degrees up; Polaris is 50 degrees lower, in the ground.
		Sky.prefs("location").edit().putBoolean("Custom_Location", true).putString("Custom_Latitude", "-10")
				.putString("Custom_Longitude", "0").commit();
		Sky sky = new Sky().start();
		// The view spans 75 degrees over 2·cx dp, so 50 degrees below centre is 50·2·cx/75 dp
		// down; with cx at 200 that is about 267 dp.
		float polaris = sky.cy() + 50 * sky.cx() * 2 / 75;
		// An empty status message means nothing was picked at that point.
		assertEquals("", sky.tap(sky.cx(), polaris));

		SettingsActivity settings = settings(sky);
		((Switch) settings.findViewById(R.id.settingsSwitchNebulae)).setChecked(true);
		((Switch) settings.findViewById(R.id.settingsSwitchLandscape)).setChecked(false);
		SharedPreferences stored = Sky.prefs("settings");
		assertTrue(stored.getBoolean("Labels_Nebulae", false));
		assertFalse(stored.getBoolean("Landscape_Landscape", true));
		// Turning off the landscape also clears the stored atmosphere flag, and the atmosphere
		// switch is unchecked and disabled.
		assertFalse(stored.getBoolean("Landscape_Atmosphere", true));
		Switch atmosphere = settings.findViewById(R.id.settingsSwitchAtmosphere);
		assertFalse(atmosphere.isChecked() || atmosphere.isEnabled());

		settings.findViewById(R.id.buttonRemove).performClick();
		answer(R.string.remove_ads_title, DialogInterface.BUTTON_POSITIVE);
		// The positive answer opens the store page of net.telrozo.star, a package other than this
		// app's own.
		assertEquals("market://details?id=net.telrozo.star", viewed(settings));

		// A new launch starts the engine at its defaults, then pushes the stored flags.
		sky.controller.pause().stop().destroy();
		// Uses the first sky's point; with the landscape off, the same spot now picks Polaris.
		assertEquals("Polaris", new Sky().start().tap(sky.cx(), polaris));
	}

	@Test
	public void locationButtonNeedsGooglePlayServices() {
		SettingsActivity settings = settings(new Sky().start());
		Button location = settings.findViewById(R.id.buttonLocation);
		// With no custom location stored, the button shows the default description.
		assertEquals(string(R.string.default_location_desc), location.getText().toString());
		location.performClick();
		// Without the services package the click shows a dialog instead, which the negative button
		// dismisses.
		answer(R.string.google_play_missing_title, DialogInterface.BUTTON_NEGATIVE);

		installGooglePlayServices();
		location.performClick();
		assertEquals("android.intent.action.starfree.LOCATION", shadowOf(settings).getNextStartedActivity().getAction());
		// The button stays disabled once the picker has been started.
		assertFalse(location.isEnabled());
	}

	private static void tapMap(MapView map, float dx) {
		// dx is in dp and is converted to pixels; both events go straight to the map view.
		float x = map.getWidth() / 2f + dx * map.getResources().getDisplayMetrics().density;
		Sky.send(map, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, map.getHeight() / 2f, 0));
		Sky.send(map, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, map.getHeight() / 2f, 0));
	}

	private static String marker(MapView map) {
		// The marker label is the map's first child view.
		return ((TextView) map.getChildAt(0)).getText().toString();
	}

	@Test
	public void mapTapsPickTheLocationUsedAtTheNextLaunch() {
		LocationActivity picker = picker();
		MapView map = picker.findViewById(R.id.mapView);
		SharedPreferences location = Sky.prefs("location");
		// The camera looks at the default location, 38.895 N 77.036667 W, at zoom 10: 100 dp
		// are 0.137 degrees of longitude there.
		tapMap(map, 0);
		assertTrue(location.getBoolean("Custom_Location", false));
		// The centre tap stores the camera's default point: 38.895 N is 38°53.7' and 77.036667 W
		// is 77°2.2', both truncated to whole minutes.
		assertEquals("38°53'N 77°2'W", location.getString("Custom_Name", null));
		tapMap(map, 100);
		// 100 dp right is 0.137 degrees east, so 77.036667 − 0.137 = 76.899667 W. That is
		// 76°53.98', shown as 76°53'.
		assertEquals("38°53'N 76°53'W", location.getString("Custom_Name", null));
		assertEquals("38°53'N 76°53'W", marker(map));

		Button shown = settings(new Sky().start()).findViewById(R.id.buttonLocation);
		// A fresh launch shows the stored name on the location button.
		assertEquals("38°53'N 76°53'W", shown.getText().toString());
	}

	@Test
	public void currentLocationButtonTakesTheFixOrAsksForLocation() {
		LocationActivity picker = picker();
		Sky.press(picker.findViewById(R.id.buttonCurrentLocation));
		// Before any fix, the press shows a waiting toast. The press registers for updates, which
		// is why the fix simulated next is taken.
		assertEquals(string(R.string.current_location_waiting), ShadowToast.getTextOfLatestToast());
		ShadowLocationManager providers = shadowOf((LocationManager) picker.getSystemService(Context.LOCATION_SERVICE));
		providers.simulateLocation(fix(51.5, -0.125));
		Sky.idle(0);
		SharedPreferences location = Sky.prefs("location");
		assertEquals(string(R.string.current_location_desc), location.getString("Using_Name", null));
		// Coordinates are stored as the text of the double.
		assertEquals("51.5", location.getString("Using_Latitude", null));
		assertEquals(string(R.string.current_location_desc), marker(picker.findViewById(R.id.mapView)));

		// With both providers off, the same button asks to open the system location settings
		// instead.
		providers.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		providers.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Sky.press(picker.findViewById(R.id.buttonCurrentLocation));
		answer(R.string.location_disabled_title, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(picker).getNextStartedActivity().getAction());
		picker.findViewById(R.id.buttonBack).performClick();
		assertTrue(picker.isFinishing());
	}

	private static Location fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	@Test
	public void launchWithNoLocationUsesTheDefaultAndSavesTheNextFix() {
		Sky sky = new Sky().start();
		// With no location stored, the launch falls back to the default and says so in a toast.
		assertEquals(string(R.string.use_default_location_desc), ShadowToast.getTextOfLatestToast());
		shadowOf((LocationManager) sky.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(-33.87, 151.21));
		Sky.idle(0);
		// The launch's own listener saves the first fix as text under the Last_ keys.
		assertEquals("-33.87", Sky.prefs("location").getString("Last_Latitude", null));
		assertEquals("151.21", Sky.prefs("location").getString("Last_Longitude", null));
	}

	@Test
	public void reviewIsAskedForOnTheFourthStart() {
		SharedPreferences review = Sky.prefs("review");
		// Three earlier opens are recorded, so this start is the fourth.
		review.edit().putInt("App_Open_Counts", 3).commit();
		Sky fourth = new Sky().start();
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		// The test declines on the fourth start. assertSame then shows that the fifth start opened
		// no new dialog.
		answer(R.string.review_title, DialogInterface.BUTTON_NEGATIVE);
		fourth.controller.pause().stop().destroy();
		new Sky().start().controller.pause().stop().destroy();
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());

		// Ten earlier opens make the next start the eleventh, which asks again despite the earlier
		// decline.
		review.edit().putInt("App_Open_Counts", 10).commit();
		Sky eleventh = new Sky().start();
		answer(R.string.review_title, DialogInterface.BUTTON_POSITIVE);
		assertTrue(review.getBoolean("App_Already_Rated", false));
		// Rating sets App_Already_Rated and opens this app's own store page.
		assertEquals("market://details?id=net.telrozo.starfree", viewed(eleventh.activity));
	}
}
