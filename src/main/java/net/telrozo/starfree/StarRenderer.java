package net.telrozo.starfree;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Drives the native engine from the GL thread. The first frame after initBegin inits the engine
 * and broadcasts actionInitDone; each later frame applies the fling and the heading, then draws.
 */
public class StarRenderer implements GLSurfaceView.Renderer {

	// The fling speeds are in dp per ms, so one frame of about 16 ms moves by speed * 16 dp.
	private static final double FRAME_MS = 16.0;

	private final Context context;

	public boolean initBegin;
	public boolean initIng;
	public boolean initDone;
	public boolean canDraw;
	public boolean isHeadingWork;
	public float theHeadingPoint;
	public float theAltPoint;
	public double turnLeftFlag;
	public double turnRightFlag;
	public double turnUpFlag;
	public double turnDownFlag;
	public int turnCount;

	public StarRenderer(Context context) {
		this.context = context;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (initBegin && !initIng && !initDone) {
			initIng = true;
			nativeInit();
			initIng = false;
			initDone = true;
			canDraw = true;
			context.sendBroadcast(new Intent(StarGLSurfaceView.actionInitDone));
		}
		if (!canDraw) {
			return;
		}
		// A fling keeps turning at the speed of the last drag step, scaled by the field of view
		// as a drag is, until turnCount frames have passed.
		if (turnCount > 0) {
			double fov = StarGLSurfaceView.nativeGetFov();
			StarGLSurfaceView.nativeTurnLeft(turnLeftFlag * FRAME_MS * fov);
			StarGLSurfaceView.nativeTurnRight(turnRightFlag * FRAME_MS * fov);
			StarGLSurfaceView.nativeTurnUp(turnUpFlag * FRAME_MS * fov);
			StarGLSurfaceView.nativeTurnDown(turnDownFlag * FRAME_MS * fov);
			turnCount--;
			if (turnCount == 0) {
				turnLeftFlag = turnRightFlag = turnUpFlag = turnDownFlag = 0;
			}
		}
		if (isHeadingWork) {
			nativeSetHeading(theHeadingPoint, theAltPoint);
		}
		nativeRender();
	}

	private static native void nativeInit();

	private static native void nativeRender();

	private static native void nativeSetHeading(double heading, double altitude);
}
