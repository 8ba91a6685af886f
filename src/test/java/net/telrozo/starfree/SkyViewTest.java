/*
 * Robolectric tests drive the star view through the Sky helper, which starts it, taps to get the
 * name of the object under a point ("" where nothing is), and drags, flings, pinches and feeds
 * sensor events. The tests then check names, view visibility and text. DetailActivity is also
 * built straight from intents carrying a details string, to check which strings it shows and which
 * make it finish. Within a test the steps run in order, since each drag leaves the view turned for
 * the next check.
 */
package net.telrozo.starfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The view starts looking north, 40 degrees up, from the default location (38.9 N), so Polaris
 * stands near the centre at any time; the ground hides what is below the horizon.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyViewTest {

	/**
	 * Packs one touch point; touch takes a run of them as one gesture path.
	 */
	private static float[] at(float x, float y) {
		return new float[] {x, y};
	}

	@Test
	public void dragTurnsTheViewAFlingKeepsTurningAndAPinchZooms() {
		Sky sky = new Sky().start();
		float x = sky.cx(), y = sky.cy();
		assertEquals("Polaris", sky.tap(x, y));

		// The first three moves are jitter; the drag then turns the view up, carrying the sky
		// 30 dp down.
		sky.touch(at(x, y), at(x, y + 6), at(x, y + 12), at(x, y + 18), at(x, y + 24), at(x, y + 30));
		assertNotEquals("Polaris", sky.tap(x, y));
		// The sky moves with the finger: Polaris now sits the full 30 dp lower.
		assertEquals("Polaris", sky.tap(x, y + 30));

		// The fling goes on at the last step's 6 dp a frame for 15 frames, and stops.
		sky.touch(at(x, y), at(x, y + 6), at(x, y + 12), at(x, y + 18), at(x, y + 24), at(x, y + 30));
		for (int frame = 0; frame < 20; frame++) {
			sky.frame();
		}
		// Worked number: 30 dp from the first drag, 30 from this one and 15 fling frames × 6 dp =
		// 90 add up to 150. The 20 frames overshoot the 15, showing that the fling has stopped.
		assertEquals("Polaris", sky.tap(x, y + 150));

		// A 60 dp sideways drag carries Polaris off this column.
		sky.touch(at(x, y), at(x + 12, y), at(x + 24, y), at(x + 36, y), at(x + 48, y), at(x + 60, y));
		assertNotEquals("Polaris", sky.tap(x, y + 150));

		sky.pinch(x - 20, x + 20, y, 10, 6);
		// The field starts at 75 degrees, so the pinch must narrow it and change the status bar
		// text.
		assertTrue(StarGLSurfaceView.nativeGetFov() < 75);
		assertNotEquals("FOV: 75\u00B0", sky.text(R.id.statusBarFov));
	}

	@Test
	public void tapNamesTheObjectAndOffersItsDetailsForAWhile() {
		Sky sky = new Sky().start();
		View detail = sky.activity.findViewById(R.id.buttonDetail);
		assertEquals("Polaris", sky.tap(sky.cx(), sky.cy()));
		assertEquals(View.VISIBLE, detail.getVisibility());
		float density = sky.density();
		// The detail button sits 20 dp right of the tap, turned to pixels by density and truncated
		// by the int cast.
		assertEquals((int) ((sky.cx() + 20) * density), ((FrameLayout.LayoutParams) detail.getLayoutParams()).leftMargin);
		// After 1750 ms the button is still shown; by 2000 ms it is hidden.
		Sky.idle(7 * 250);
		assertEquals(View.VISIBLE, detail.getVisibility());
		Sky.idle(250);
		assertEquals(View.INVISIBLE, detail.getVisibility());

		// Near the bottom the view looks below the horizon, where the ground hides everything.
		assertEquals("", sky.tap(sky.cx(), 2 * sky.cy() - 30));
		assertEquals(View.INVISIBLE, detail.getVisibility());
	}

	@Test
	public void detailButtonOpensTheDetails() {
		Sky sky = new Sky().start();
		sky.tap(sky.cx(), sky.cy());
		Sky.press(sky.activity.findViewById(R.id.buttonDetail));
		DetailActivity polaris = sky.open(DetailActivity.class);
		assertEquals("Polaris", text(polaris, R.id.objectName));
		assertEquals("RA: 2h31m49s", text(polaris, R.id.objectRA));
		assertEquals("DEC: +89\u00B015'51\"", text(polaris, R.id.objectDEC));
		assertEquals("Distance: 433 light years", text(polaris, R.id.objectDistance));
		// Polaris has no image, so its image-source row takes no height.
		assertEquals(0, polaris.findViewById(R.id.objectImageSource).getHeight());

		DetailActivity m42 = detail("M42\nRA: 5h35m17s\nDEC: -5**23'28\"");
		assertFalse(m42.isFinishing());
		assertNotNull(((ImageView) m42.findViewById(R.id.objectImage)).getDrawable());
		assertEquals("Image: placeholder", text(m42, R.id.objectImageSource));
		assertEquals("", text(m42, R.id.objectDistance));

		// A string without DEC makes the activity finish, and so does Vega's full string.
		assertTrue(detail("M42\nRA: 5h35m17s").isFinishing());
		assertTrue(detail("Vega\nRA: 18h36m56s\nDEC: +38**47'01\"").isFinishing());
	}

	private static DetailActivity detail(String details) {
		// The action and the "objectDetails" extra form the intent handed to DetailActivity; setup
		// runs it through create, start and resume.
		Intent intent = new Intent("android.intent.action.starfree.DETAIL").putExtra("objectDetails", details);
		return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void headingFollowsTheDeviceUntilADrag() {
		SensorManager sensors = Sky.withSensors();
		ShadowSensorManager shadow = shadowOf(sensors);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Sky sky = new Sky().start();
		View heading = sky.activity.findViewById(R.id.buttonHeading);
		assertEquals(View.VISIBLE, heading.getVisibility());
		Sky.press(heading);
		assertTrue(sky.view.starRenderer.isHeadingWork);

		// Held upright, its back to the north: the view looks north, 27 degrees up.
		for (int i = 0; i < 10; i++) {
			shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.81f, 0}).build());
			shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {0, -30, -20}).build());
		}
		sky.frame();
		// The 75-degree field spans the width 2·cx, so one degree is 2·cx/75 dp. Polaris at about
		// 39 degrees up stands 12 degrees above a centre at 27.
		float up = sky.cy() - 12 * sky.cx() * 2 / 75;
		assertEquals("", sky.tap(sky.cx(), sky.cy()));
		assertEquals("Polaris", sky.tap(sky.cx(), up));

		float x = sky.cx();
		// Even this 8 dp drag ends heading-following.
		sky.touch(at(x, up), at(x + 2, up), at(x + 4, up), at(x + 6, up), at(x + 8, up));
		assertFalse(sky.view.starRenderer.isHeadingWork);
	}
}
