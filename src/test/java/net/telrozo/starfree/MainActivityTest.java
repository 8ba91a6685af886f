package net.telrozo.starfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static String date(LocalDate day) {
		return day.getMonthValue() + "/" + day.getDayOfMonth() + "/" + day.getYear();
	}

	@Test
	public void launchCopiesTheAssetsAndShowsTheSky() {
		Sky sky = new Sky();
		String loading = sky.activity.getString(R.string.loading_title);
		assertEquals(loading + ". ", sky.text(R.id.loadingTitle));
		Sky.idle(500);
		assertEquals(loading + "..", sky.text(R.id.loadingTitle));
		Sky.idle(500);
		assertEquals(loading + "  ", sky.text(R.id.loadingTitle));

		File files = sky.activity.getFilesDir();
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
		assertTrue(catalog.setLastModified(1000));
		sky.controller.pause().stop().destroy();
		new Sky().start();
		assertEquals(1000, catalog.lastModified());
	}
}
