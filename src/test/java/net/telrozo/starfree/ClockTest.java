/*
 * Robolectric tests of the date and time buttons of MainActivity. They check that the shown clock
 * follows the wall clock, freezes when paused, lags after resuming and returns to now on the
 * current-time button. They also check that the date and time pickers shift what is shown. Each
 * test starts a Sky and reads button text after letting the main looper run. The current-time
 * button's background resource tells whether the shown time is offset from now.
 */
package net.telrozo.starfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.DatePicker;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.LocalTime;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {

	private static int seconds(String time) {
		return LocalTime.parse(time).toSecondOfDay();
	}

	/** Seconds from the time button's reading to now, on the wall clock. */
	private static int behind(Sky sky) {
		Sky.idle(250);
		// A positive result means the shown time is behind the wall clock. The button text must be
		// in a form LocalTime.parse accepts.
		return LocalTime.now().toSecondOfDay() - seconds(sky.text(R.id.buttonTime));
	}

	private static int lit(Sky sky) {
		// The drawable the current-time button was last given: timecurrent when the shown time is
		// now, timecurrenton when it is offset.
		return shadowOf(sky.activity.findViewById(R.id.buttonCurrent).getBackground()).getCreatedFromResId();
	}

	@Test
	public void pauseFreezesTheClockResumeGoesOnAndCurrentTimeReturnsToNow() {
		Sky sky = new Sky().start();
		assertEquals(MainActivityTest.date(LocalDate.now()), sky.text(R.id.buttonDate));
		assertTrue(Math.abs(behind(sky)) <= 1);

		Sky.press(sky.activity.findViewById(R.id.buttonPause));
		Sky.idle(250);
		String frozen = sky.text(R.id.buttonTime);
		// A real sleep, because the shown time comes from the wall clock and not from the looper's
		// fake time. After 2.1 s a clock still running would differ by at least two seconds.
		sleep(2100);
		Sky.idle(250);
		assertEquals(frozen, sky.text(R.id.buttonTime));
		assertEquals(R.drawable.timecurrenton, lit(sky));

		// Resumed, it goes on from the frozen time, now some 2 s behind the wall clock.
		Sky.press(sky.activity.findViewById(R.id.buttonPause));
		int lag = behind(sky);
		// The 2.1 s pause, rounded to whole seconds on both readings, gives a lag of about 2, so 1
		// to 3 is allowed.
		assertTrue(String.valueOf(lag), lag >= 1 && lag <= 3);

		Sky.press(sky.activity.findViewById(R.id.buttonCurrent));
		assertTrue(Math.abs(behind(sky)) <= 1);
		assertEquals(R.drawable.timecurrent, lit(sky));
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void datePickerShiftsTheShownDate() {
		Sky sky = new Sky().start();
		sky.activity.findViewById(R.id.buttonDate).performClick();
		DateActivity picker = sky.open(DateActivity.class);
		LocalDate ahead = LocalDate.now().plusDays(2);
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(ahead.getYear(), ahead.getMonthValue() - 1, ahead.getDayOfMonth());
		Sky.idle(250);
		assertEquals(MainActivityTest.date(ahead), sky.text(R.id.buttonDate));
		assertEquals(R.drawable.timecurrenton, lit(sky));
	}

	@Test
	public void timePickerShiftsTheShownTime() {
		Sky sky = new Sky().start();
		sky.activity.findViewById(R.id.buttonTime).performClick();
		TimeActivity picker = sky.open(TimeActivity.class);
		TimePicker time = picker.findViewById(R.id.timePicker);
		int hour = time.getCurrentHour();
		// Modulo 24 keeps the hour valid: from hour 22 it wraps to 1.
		time.setCurrentHour((hour + 3) % 24);
		Sky.idle(250);
		assertEquals((hour + 3) % 24, LocalTime.parse(sky.text(R.id.buttonTime)).getHour());
		assertEquals(R.drawable.timecurrenton, lit(sky));

		time.setCurrentHour(hour);
		// Setting the hour back cancels the whole offset, so the clock reads now again and the
		// button unlights.
		assertTrue(Math.abs(behind(sky)) <= 1);
		assertEquals(R.drawable.timecurrent, lit(sky));
	}
}
