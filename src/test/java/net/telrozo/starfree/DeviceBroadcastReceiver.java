package net.telrozo.starfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plays the device's delivery of a broadcast: Robolectric hands a receiver the base context of
 * the sender, a device hands it the context that registered it, such as the activity, which can
 * start activities. Sky sets an activity's base context's outer context, as a device does.
 */
@Implements(BroadcastReceiver.class)
public class DeviceBroadcastReceiver extends ShadowBroadcastReceiver {
	@RealObject
	private BroadcastReceiver real;

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (registered.broadcastReceiver == real) {
				context = ReflectionHelpers.callInstanceMethod(registered.context, "getOuterContext");
			}
		}
		super.onReceive(context, intent, abort);
	}
}
