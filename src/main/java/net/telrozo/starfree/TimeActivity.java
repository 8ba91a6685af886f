package net.telrozo.starfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

/**
 * Picks a time of day and keeps a running day offset, deltaTime, from the base time passed in, so
 * each change shifts the time by the distance from the last pick.
 */
public class TimeActivity extends Activity {
	private double nowTime;
	private double pauseTime;
	private double deltaTime;
	private boolean timePause;
	private int lastHour;
	private int lastMinute;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 setContentView(R.layout.activity_time);
		 
		 getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		 
		 Intent intent = getIntent();
		 
		 // Fallback base time, used when the caller passes none.
		 nowTime = intent.getDoubleExtra("nowTime",2451514.250011573);
		 pauseTime = intent.getDoubleExtra("pauseTime",2451514.250011573);
		 deltaTime = intent.getDoubleExtra("deltaTime",0);
		 timePause = intent.getBooleanExtra("timePause", false);
		 
		 String displayedTime;
		 
		 if (timePause)
		 {
			 displayedTime=StarGLSurfaceView.nativeGetPrintableTime(pauseTime+deltaTime);
		 }
		 else
		 {
			 displayedTime=StarGLSurfaceView.nativeGetPrintableTime(nowTime+deltaTime);
		 }
		 
		 // The printable time is split as hours:minutes:seconds.
		 String[] displayedTimeSplit=displayedTime.split(":");
		 
		 lastHour=Integer.parseInt(displayedTimeSplit[0]);
		 lastMinute=Integer.parseInt(displayedTimeSplit[1]);
		 
		 TimePicker timePicker=(TimePicker)findViewById(R.id.timePicker);
		 // Blocks focus on the picker's inner fields so the keyboard does not open.
		 timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		 timePicker.setIs24HourView(true);
		 timePicker.setCurrentHour(lastHour);
		 timePicker.setCurrentMinute(lastMinute);
		
		 timePicker.setOnTimeChangedListener(new OnTimeChangedListener()
	      {
	         public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
	                 // A minute difference converted to days: moving ahead one hour adds 1/24.
	                 deltaTime+=((hourOfDay-lastHour)*60+(minute-lastMinute))/1440.0;
	                 
	                 // Without this, the next change would add its difference again from the first
	                 // time.
	                 lastHour = hourOfDay;
	                 lastMinute = minute;
	                 
	                 Intent intent=new Intent(StarGLSurfaceView.actionTimeChange);
	                 // Sends the total offset, not just this step.
	                 intent.putExtra("deltaTime", deltaTime);
	                 sendBroadcast(intent);
	                 
	                 if (timePause)
	    			 {
	    				StarGLSurfaceView.nativeSetJDay(pauseTime+deltaTime);
	    			 }
	    			 else
	    			 {
	    				StarGLSurfaceView.nativeSetJDay(nowTime+deltaTime);
	    			 }
	         }
	      });	 
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The picker is closed whenever it leaves the screen, so it never comes back stale.
		finish();
	}

}
