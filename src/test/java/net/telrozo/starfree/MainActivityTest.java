package net.telrozo.starfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchCopiesTheAssetsAndShowsTheSky() {
		Sky sky = new Sky();
		File files = sky.activity.getFilesDir();
		assertTrue(new File(files, "setup/setup.ini").exists());
		assertTrue(new File(files, "data/catalog.dat").exists());
		assertEquals("FOV: 75\u00B0", sky.text(R.id.statusBarFov));
		assertEquals(View.VISIBLE, sky.activity.findViewById(R.id.buttonDate).getVisibility());
		System.out.println(sky.text(R.id.buttonDate) + " " + sky.text(R.id.buttonTime));
	}
}
