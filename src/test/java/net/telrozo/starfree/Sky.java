package net.telrozo.starfree;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/** Launches MainActivity under Robolectric and plays the GL thread and the user's fingers. */
class Sky {
	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final StarGLSurfaceView view;

	final PausedExecutorService copier = new PausedExecutorService();

	/** Gives the device an accelerometer and a magnetometer, which Robolectric's lacks. */
	static SensorManager withSensors() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		return sensors;
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** MainActivity created and resumed; its asset copy waits in copier. */
	Sky() {
		// A target-22 app gets its location permissions at install time.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowPausedAsyncTask.overrideExecutor(copier);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		view = activity.findViewById(R.id.glView);
		// A device's activity is the outer context of its base context (see DeviceBroadcastReceiver).
		ReflectionHelpers.callInstanceMethod(activity.getBaseContext(), "setOuterContext", ClassParameter.from(Context.class, activity));
	}

	/** Runs the asset copy, then plays the GL thread's first frames, which init the engine. */
	Sky start() {
		copier.runAll();
		idle(0);
		view.starRenderer.onSurfaceCreated(null, null);
		view.starRenderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
		frame();
		return this;
	}

	/** One frame of the GL thread, then the main looper runs what it posted. */
	void frame() {
		view.starRenderer.onDrawFrame(null);
		idle(0);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Where the engine puts the centre of the view, in dp. */
	float cx() {
		return activity.getResources().getDisplayMetrics().widthPixels / density() / 2;
	}

	float cy() {
		return activity.getResources().getDisplayMetrics().heightPixels / density() / 2;
	}

	/** Taps the sky at a dp point and returns the status bar's message. */
	String tap(float x, float y) {
		touch(new float[] {x, y});
		return text(R.id.statusBarMessage);
	}

	/** The next activity started from MainActivity, then created and resumed. */
	<T extends Activity> T open(Class<T> type) {
		return open(activity, type);
	}

	static <T extends Activity> T open(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	float density() {
		return activity.getResources().getDisplayMetrics().density;
	}

	/** A touch of the sky view at dp points; each further point is one move. */
	void touch(float[]... points) {
		long t = SystemClock.uptimeMillis();
		float d = density();
		send(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0][0] * d, points[0][1] * d, 0));
		for (int i = 1; i < points.length; i++) {
			send(view, MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, points[i][0] * d, points[i][1] * d, 0));
		}
		float[] last = points[points.length - 1];
		send(view, MotionEvent.obtain(t, t + 16 * points.length, MotionEvent.ACTION_UP, last[0] * d, last[1] * d, 0));
	}

	/** Two fingers on the sky at dp points, spreading by step dp a move in x for moves moves. */
	void pinch(float x0, float x1, float y, float step, int moves) {
		long t = SystemClock.uptimeMillis();
		send(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * density(), y * density(), 0));
		send(view, pointers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0, x1, y));
		for (int i = 1; i <= moves; i++) {
			send(view, pointers(t, MotionEvent.ACTION_MOVE, x0 - step * i / 2, x1 + step * i / 2, y));
		}
		float spread = step * moves / 2;
		send(view, pointers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0 - spread, x1 + spread, y));
		send(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, (x0 - spread) * density(), y * density(), 0));
	}

	private MotionEvent pointers(long t, int action, float x0, float x1, float y) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		float[] xs = {x0, x1};
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i] * density();
			coords[i].y = y * density();
		}
		return MotionEvent.obtain(t, t, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A press and release of a view that acts on its own touch listener. */
	static void press(View button) {
		long t = SystemClock.uptimeMillis();
		send(button, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		send(button, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static void send(View target, MotionEvent event) {
		target.dispatchTouchEvent(event);
		event.recycle();
	}
}
