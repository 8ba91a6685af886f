/*
 * Robolectric tests of MainActivity's launch and teardown. The first test checks that the loading
 * title animates while the asset copy waits, that the copied files and the setup marker appear in
 * order, and that the engine draws after Sky.start. The second test walks the activity through
 * pause, stop, restart and destroy. It checks that sensors, location updates, the clock and the
 * broadcast receiver are released and taken back in step. date builds the month/day/year text the
 * date button shows, and ClockTest reuses it.
 */
package net.telrozo.starfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Month and day are not zero-padded: the fifth day of the third month reads 3/5/ followed by
	 * the year.
	 */
	static String date(LocalDate day) {
		return day.getMonthValue() + "/" + day.getDayOfMonth() + "/" + day.getYear();
	}

	@Test
	public void launchCopiesTheAssetsAndShowsTheSky() {
		Sky sky = new Sky();
		String loading = sky.activity.getString(R.string.loading_title);
		// The dots cycle every 500 ms of looper time: a dot and a space, then two dots, then two
		// spaces.
		assertEquals(loading + ". ", sky.text(R.id.loadingTitle));
		Sky.idle(500);
		assertEquals(loading + "..", sky.text(R.id.loadingTitle));
		Sky.idle(500);
		assertEquals(loading + "  ", sky.text(R.id.loadingTitle));

		File files = sky.activity.getFilesDir();
		// Runs only the held copy task; no GL frame has run yet, so the status bar does not exist.
		sky.copier.runAll();
		for (String copied : new String[] {"config/view.ini", "data/catalog.dat", "textures/ground.png"}) {
			assertTrue(copied, new File(files, copied).exists());
		}
		// The marker comes last, once the rest is in place.
		assertFalse(new File(files, "setup/setup.ini").exists());
		assertNull(sky.activity.findViewById(R.id.statusBarFov));

		sky.start();
		assertTrue(new File(files, "setup/setup.ini").exists());
		assertTrue(sky.view.starRenderer.canDraw);
		assertEquals(View.INVISIBLE, sky.activity.findViewById(R.id.loadingTitle).getVisibility());
		assertEquals("FOV: 75\u00B0", sky.text(R.id.statusBarFov));
		assertEquals(date(LocalDate.now()), sky.text(R.id.buttonDate));
		// Robolectric's device has no sensors, so there is no heading.
		assertEquals(View.INVISIBLE, sky.activity.findViewById(R.id.buttonHeading).getVisibility());

		File catalog = new File(files, "data/catalog.dat");
		// Backdates one copied file. An unchanged time after the next launch shows that the second
		// launch does not copy it again.
		assertTrue(catalog.setLastModified(1000));
		sky.controller.pause().stop().destroy();
		new Sky().start();
		assertEquals(1000, catalog.lastModified());
	}

	@Test
	public void leavingStopsAndReleasesWhatTheViewStarted() {
		ShadowSensorManager sensors = shadowOf(Sky.withSensors());
		Sky sky = new Sky().start();
		sky.activity.onBackPressed();
		assertEquals(sky.activity.getString(R.string.exit_desc), ShadowToast.getTextOfLatestToast());
		// The first back press only shows the exit toast, and the activity stays.
		assertFalse(sky.activity.isFinishing());

		Sky.press(sky.activity.findViewById(R.id.buttonSettings));
		View date = sky.activity.findViewById(R.id.buttonDate);
		assertFalse(date.isEnabled());
		// The settings press disabled the date button. Pausing unregisters the view from the
		// sensors, and resuming registers it again and enables the button.
		sky.controller.pause();
		assertFalse(sensors.hasListener(sky.view));
		sky.controller.resume();
		assertTrue(sensors.hasListener(sky.view));
		assertTrue(date.isEnabled());

		ShadowLocationManager gps = shadowOf((LocationManager) sky.activity.getSystemService(Context.LOCATION_SERVICE));
		TextView time = sky.activity.findViewById(R.id.buttonTime);
		sky.controller.pause().stop();
		// Marker text that the clock would overwrite if it kept updating while the activity is
		// stopped.
		time.setText("stopped");
		Sky.idle(1000);
		assertEquals("stopped", time.getText().toString());
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
		sky.controller.restart().start().resume();
		// One idle lets the restarted clock post its update, which replaces the marker.
		Sky.idle(0);
		assertNotEquals("stopped", time.getText().toString());
		assertFalse(gps.getLocationUpdateListeners().isEmpty());

		sky.controller.pause().stop().destroy();
		// After destroy, none of the registered receivers is the view's.
		for (ShadowApplication.Wrapper registered : shadowOf(sky.activity.getApplication()).getRegisteredReceivers()) {
			assertNotSame(sky.view.broadcastReceiver, registered.broadcastReceiver);
		}
		// The released engine has no catalogue left to pick from.
		assertEquals("", sky.tap(sky.cx(), sky.cy()));
	}
}
