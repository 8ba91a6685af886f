/*
 * Shows a wrap-sized date picker seeded with the simulated date and turns each date the user picks
 * into a day offset. The offset builds up in deltaTime on top of either nowTime or pauseTime. It
 * is broadcast under StarGLSurfaceView.actionTimeChange and pushed to the native layer. The last*
 * fields hold the previously shown date, so each change adds only the difference since the last
 * one.
 */
package net.telrozo.starfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;

import java.util.GregorianCalendar;

public class DateActivity extends Activity {
	private double nowTime;
	private double pauseTime;
	private double deltaTime;
	private boolean timePause;
	private int lastYear;
	private int lastMonth;
	private int lastDay;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 setContentView(R.layout.activity_date);
		 
		 getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		 
		 Intent intent = getIntent();
		 
		 nowTime = intent.getDoubleExtra("nowTime",2451514.250011573);
		 pauseTime = intent.getDoubleExtra("pauseTime",2451514.250011573);
		 deltaTime = intent.getDoubleExtra("deltaTime",0);
		 timePause = intent.getBooleanExtra("timePause", false);
		 
		 String displayedDate;
		 
		 // Paused time starts from pauseTime, otherwise from nowTime; both are shifted by
		 // deltaTime.
		 if (timePause)
		 {
			 displayedDate=StarGLSurfaceView.nativeGetPrintableDate(pauseTime+deltaTime);
		 }
		 else
		 {
			 displayedDate=StarGLSurfaceView.nativeGetPrintableDate(nowTime+deltaTime);
		 }
		 
		 // The native date is split on "/" as month/day/year. The month drops by one because
		 // DatePicker months run 0 to 11.
		 String[] displayedTimeSplit=displayedDate.split("/");
		 
		 lastYear=Integer.parseInt(displayedTimeSplit[2]);
		 lastMonth=Integer.parseInt(displayedTimeSplit[0])-1;
		 lastDay=Integer.parseInt(displayedTimeSplit[1]);
		 
		 DatePicker datePicker=(DatePicker)findViewById(R.id.datePicker);
		 datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		
		 datePicker.init(lastYear,lastMonth,lastDay, new OnDateChangedListener()
	      {
	         public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	                              
	                 // Both calendars sit at midnight, so the millisecond gap divided by 3,600,000
	                 // and by 24 is a day count: moving from the 1st to the 3rd adds 2.0.
	                 GregorianCalendar lastDate = new GregorianCalendar(lastYear,lastMonth,lastDay);
	                 GregorianCalendar thisDate = new GregorianCalendar(year,monthOfYear,dayOfMonth);
	                 long lastTime = lastDate.getTimeInMillis();
	                 long thisTime = thisDate.getTimeInMillis();                  
	                 deltaTime+=(thisTime-lastTime)/3600000.0/24;
	                 
	                 // Later changes are measured from this date, not from the first one shown.
	                 lastYear = year;
	                 lastMonth = monthOfYear;
	                 lastDay = dayOfMonth;
	                 
	                 Intent intent=new Intent(StarGLSurfaceView.actionTimeChange);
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
		finish();
	}

}
