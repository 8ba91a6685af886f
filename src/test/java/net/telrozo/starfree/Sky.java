package net.telrozo.starfree;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Launches MainActivity under Robolectric and plays the GL thread and the user's fingers. */
class Sky {
	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final StarGLSurfaceView view;

	Sky() {
		Application app = RuntimeEnvironment.getApplication();
		// A target-22 app gets its location permissions at install time.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		view = activity.findViewById(R.id.glView);
		// The asset copy runs on an AsyncTask thread; its end is posted to the main looper.
		long end = System.currentTimeMillis() + 20000;
		while (!view.starRenderer.initBegin && System.currentTimeMillis() < end) {
			idle(0);
			SystemClock.sleep(0);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		view.starRenderer.onSurfaceCreated(null, null);
		view.starRenderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
		frame();
	}

	/** One frame of the GL thread, then the main looper runs what it posted. */
	void frame() {
		view.starRenderer.onDrawFrame(null);
		idle(0);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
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
