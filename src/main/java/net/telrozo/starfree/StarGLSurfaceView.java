/*
 * Hosts the OpenGL sky view. It turns touch gestures and compass and accelerometer readings into
 * view changes in the native engine and the renderer, and builds the button and status overlay
 * when the initDone broadcast arrives. The constructor configures the native side with a DIP-sized
 * surface, shows a splash layout and registers a receiver. On initDone that receiver replaces the
 * splash with the status bar and buttons, loads settings and location, and starts a 250 ms timer
 * that refreshes the date and time labels. Shown time is the live native time plus deltaTime, or
 * the frozen pauseTime plus deltaTime while paused, and the pause, current, date and time controls
 * all edit that pair.
 */
package net.telrozo.starfree;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

/**
 * The view is its own sensor listener, but it receives nothing until registerListeners is called.
 */
public class StarGLSurfaceView extends GLSurfaceView implements SensorEventListener {

	/**
	 * The receiver matches these actions with equals, so senders must use exactly these strings.
	 */
	public static final String actionInitDone = "net.telrozo.starfree.broadcast.action.initdone";
	public static final String actionTimeChange = "net.telrozo.starfree.broadcast.action.timechange";

	/**
	 * Visible from construction until initDone removes it.
	 */
	private FrameLayout splashView;
	/**
	 * Created in the constructor. Every button and status text is looked up inside it after
	 * initDone.
	 */
	public FrameLayout mainViewLayout;
	/**
	 * All buttons stay null until initDone inflates them. The timer and touch code check for null;
	 * resumeButtons and disableButtons do not.
	 */
	private Button buttonDate;
	private Button buttonTime;
	private Button buttonCurrent;
	private Button buttonPause;
	private Button buttonHeading;
	private Button buttonSettings;
	private Button buttonDetail;
	private TextView statusBarMessage;
	private TextView statusBarFov;
	public GPSTracker gps;

	/**
	 * True while a one-finger touch can still count as a tap. It is cleared by a second finger, by
	 * the eighth move event, or when the tap is handled.
	 */
	private boolean isClick;
	/**
	 * Whether the current-time button is lit and reacts to touch. It is lit while time is paused
	 * or the shown time is offset from now.
	 */
	private boolean isButtonTimeCurrentOn;
	private boolean timePause;
	/**
	 * Set by registerListeners only when both sensors exist. It is read once at initDone to decide
	 * whether the heading button is shown.
	 */
	private boolean isHeadingButton;
	/**
	 * Compass-driven view mode. It is mirrored into starRenderer.isHeadingWork and switched off by
	 * any one-finger drag.
	 */
	private boolean isHeadingWork;
	/**
	 * Native field of view, re-read on every move event and used to scale turn and zoom amounts.
	 */
	private double moveFov;
	private float density;
	private int widthDIP;
	private int heightDIP;
	/**
	 * Timer ticks since the detail button was last shown. At 8 ticks, about 2 s at 250 ms each,
	 * the timer hides it.
	 */
	private int buttonDetailTimeCount;
	/**
	 * Move events since the last pointer change. The first three are ignored, so small jitter
	 * neither turns the view nor ends a tap.
	 */
	private int moveCounts;
	/**
	 * Milliseconds between the last two counted move events, used as the divisor for fling speed.
	 */
	private int moveTime;
	private long lastTick;
	private long thisTick;
	/**
	 * Native time captured when pausing. deltaTime is the offset added to it, or to the live time,
	 * to get the shown time.
	 */
	private double pauseTime;
	private double deltaTime;
	/**
	 * Time speed read from native at initDone. Every timer tick restores it while not paused.
	 */
	private double temp_time_velocity;
	/**
	 * Lines of details/index.dat, each ending in a newline. A tapped object gets a detail button
	 * only if its first detail line equals one of these lines.
	 */
	private String detailsIndex;
	private String selectedObjectDetails;

	public SensorManager sensorManager;
	/**
	 * Latest readings, copied from each event. Heading is computed only after both have arrived at
	 * least once.
	 */
	private float[] mGravity;
	private float[] mMagnetic;

	/**
	 * Every stored touch point is in DIP, that is, pixels divided by density. previousflagpoint is
	 * the position before the last counted move and is the start of the fling vector on release.
	 */
	private PointF point;
	private PointF previouspoint;
	private PointF previousflagpoint;
	private PointF point1;
	private PointF point2;
	private PointF previouspoint1;
	private PointF previouspoint2;
	/**
	 * Fingers down as counted by the down and pointer events. Moves act only at 1 (drag) or 2
	 * (pinch).
	 */
	private int mode = 0;
	public StarRenderer starRenderer;
	/**
	 * Reused buffers for the rotation matrix, its remapped form and the orientation angles, so
	 * sensor events allocate nothing for them.
	 */
	private float[] R_in = new float[9];
	private float[] R_out = new float[9];
	private float[] mHeading = new float[3];
	private Filter mHeading_filter = new Filter();
	private FilterLite mAlt_filter = new FilterLite();

	public Handler timerHandler = new Handler();
	/**
	 * Each tick rewrites the native time speed: 0 while paused, the saved speed otherwise, so a
	 * pause takes effect within one tick. It reschedules only while the three buttons exist, so a
	 * run before initDone does not repeat.
	 */
	public Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			if (buttonDate != null && buttonTime != null && buttonDetail != null) {
				double nowTime = StarGLSurfaceView.nativeGetCurrentTime();
				// Paused time stays frozen at pauseTime plus the offset, whatever the live clock
				// does.
				if (timePause) {
					nativeSetTimeSpeed(0.0);
					buttonDate.setText(nativeGetPrintableDate(pauseTime + deltaTime));
					buttonTime.setText(nativeGetPrintableTime(pauseTime + deltaTime));
				} else {
					nativeSetTimeSpeed(temp_time_velocity);
					buttonDate.setText(nativeGetPrintableDate(nowTime + deltaTime));
					buttonTime.setText(nativeGetPrintableTime(nowTime + deltaTime));
				}
				buttonDetailTimeCount++;
				if (buttonDetailTimeCount == 8) {
					buttonDetail.setVisibility(View.INVISIBLE);
				}
				// Self-reposting loop. Removing the callbacks from timerHandler is the only way to
				// stop it once the buttons exist.
				timerHandler.postDelayed(this, 250);
			}
		}
	};

	public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			// Builds the overlay. The later steps read and reset time state that the overlay's
			// buttons depend on.
			if (action.equals(actionInitDone)) {
				mainViewLayout.removeView(splashView);

				LayoutInflater textBarInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				FrameLayout textBar = (FrameLayout) textBarInflater.inflate(R.layout.text_statusbar, mainViewLayout, false);
				mainViewLayout.addView(textBar);
				statusBarMessage = (TextView) mainViewLayout.findViewById(R.id.statusBarMessage);
				statusBarFov = (TextView) mainViewLayout.findViewById(R.id.statusBarFov);
				// Initial label. Only pinch gestures update it afterwards.
				statusBarFov.setText("FOV: 75\u00B0");

				LayoutInflater buttonBottomInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				FrameLayout buttonBottom = (FrameLayout) buttonBottomInflater.inflate(R.layout.button_bottom, mainViewLayout, false);
				mainViewLayout.addView(buttonBottom);
				buttonHeading = (Button) mainViewLayout.findViewById(R.id.buttonHeading);
				buttonHeading.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Down shows a pressed image matching the current mode. Up flips the mode
						// and keeps the renderer's copy in step.
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if (!isHeadingWork) {
								buttonHeading.setBackgroundResource(R.drawable.heading_down);
							} else {
								buttonHeading.setBackgroundResource(R.drawable.headingon_down);
							}
							break;
						case MotionEvent.ACTION_UP:
							if (!isHeadingWork) {
								buttonHeading.setBackgroundResource(R.drawable.headingon);
								isHeadingWork = true;
								starRenderer.isHeadingWork = true;
							} else {
								buttonHeading.setBackgroundResource(R.drawable.heading);
								isHeadingWork = false;
								starRenderer.isHeadingWork = false;
							}
							buttonDetail.setVisibility(View.INVISIBLE);
							break;
						}
						return true;
					}
				});
				// Sensors are absent or registerListeners has not yet run. The button stays
				// inflated but hidden, so later code can still reference it.
				if (!isHeadingButton) {
					buttonHeading.setVisibility(View.INVISIBLE);
				}
				buttonSettings = (Button) mainViewLayout.findViewById(R.id.buttonSettings);
				buttonSettings.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							buttonSettings.setBackgroundResource(R.drawable.settings_down);
							break;
						case MotionEvent.ACTION_UP:
							// Disabling first stops further taps from starting the screen again
							// until resumeButtons re-enables the buttons.
							disableButtons();
							Intent intent = new Intent("android.intent.action.starfree.SETTINGS");
							context.startActivity(intent);
							buttonDetail.setVisibility(View.INVISIBLE);
							break;
						}
						return true;
					}
				});

				buttonDetail = (Button) mainViewLayout.findViewById(R.id.buttonDetail);
				buttonDetail.setVisibility(View.INVISIBLE);
				buttonDetail.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							buttonDetail.setBackgroundResource(R.drawable.detail_down);
							break;
						case MotionEvent.ACTION_UP:
							disableButtons();
							Intent intent = new Intent("android.intent.action.starfree.DETAIL");
							// Passes the detail text captured by the last tap that matched the
							// index.
							intent.putExtra("objectDetails", selectedObjectDetails);
							context.startActivity(intent);
							buttonDetail.setVisibility(View.INVISIBLE);
							break;
						}
						return true;
					}
				});

				buttonDate = (Button) mainViewLayout.findViewById(R.id.buttonDate);
				// Click listeners, unlike the touch listeners above, keep the normal pressed
				// state, so only the click sound is turned off.
				buttonDate.setSoundEffectsEnabled(false);
				buttonDate.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						disableButtons();
						Intent intent = new Intent("android.intent.action.starfree.DATE");
						// Sends all three time values and the pause flag, so the date screen can
						// rebuild the shown time as pauseTime or nowTime plus deltaTime.
						intent.putExtra("nowTime", StarGLSurfaceView.nativeGetCurrentTime());
						intent.putExtra("pauseTime", pauseTime);
						intent.putExtra("deltaTime", deltaTime);
						intent.putExtra("timePause", timePause);
						context.startActivity(intent);
						buttonDetail.setVisibility(View.INVISIBLE);
					}
				});

				buttonTime = (Button) mainViewLayout.findViewById(R.id.buttonTime);
				buttonTime.setSoundEffectsEnabled(false);
				buttonTime.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						disableButtons();
						Intent intent = new Intent("android.intent.action.starfree.TIME");
						intent.putExtra("nowTime", StarGLSurfaceView.nativeGetCurrentTime());
						intent.putExtra("pauseTime", pauseTime);
						intent.putExtra("deltaTime", deltaTime);
						intent.putExtra("timePause", timePause);
						context.startActivity(intent);
						buttonDetail.setVisibility(View.INVISIBLE);
					}
				});

				buttonPause = (Button) mainViewLayout.findViewById(R.id.buttonPause);
				buttonPause.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if (timePause) {
								buttonPause.setBackgroundResource(R.drawable.timerun_down);
							} else {
								buttonPause.setBackgroundResource(R.drawable.timepause_down);
							}
							break;
						case MotionEvent.ACTION_UP:
							// Resuming folds the paused span into the offset. For example, paused
							// at 100.0 and resumed at 100.5 with offset 0, deltaTime becomes -0.5,
							// so now plus delta shows 100.0 again and time continues from the
							// frozen moment.
							if (timePause) {
								buttonPause.setBackgroundResource(R.drawable.timepause);
								timePause = false;
								deltaTime += pauseTime - StarGLSurfaceView.nativeGetCurrentTime();
							} else {
								buttonPause.setBackgroundResource(R.drawable.timerun);
								timePause = true;
								// Pausing lights the current button, because frozen time no longer
								// tracks now.
								pauseTime = StarGLSurfaceView.nativeGetCurrentTime();
								buttonCurrent.setBackgroundResource(R.drawable.timecurrenton);
								isButtonTimeCurrentOn = true;
							}
							buttonDetail.setVisibility(View.INVISIBLE);
							break;
						}
						return true;
					}
				});

				buttonCurrent = (Button) mainViewLayout.findViewById(R.id.buttonCurrent);
				buttonCurrent.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if (isButtonTimeCurrentOn) {
								buttonCurrent.setBackgroundResource(R.drawable.timecurrenton_down);
							}
							break;
						case MotionEvent.ACTION_UP:
							// Does nothing unless lit. Resets the offset and jumps the native
							// clock to now. If paused, it stays paused at the new now and stays
							// lit.
							if (isButtonTimeCurrentOn) {
								buttonCurrent.setBackgroundResource(R.drawable.timecurrenton);
								deltaTime = 0.0;
								pauseTime = StarGLSurfaceView.nativeGetCurrentTime();
								StarGLSurfaceView.nativeSetJDay(pauseTime);
								if (!timePause) {
									buttonCurrent.setBackgroundResource(R.drawable.timecurrent);
									isButtonTimeCurrentOn = false;
								}
								buttonDetail.setVisibility(View.INVISIBLE);
							}
							break;
						}
						return true;
					}
				});

				// Asset read; an empty string results if the file cannot be opened.
				detailsIndex = readFromfile("details/index.dat", context);
				deltaTime = 0.0;
				timePause = false;
				isButtonTimeCurrentOn = false;
				// Captured once here. Later changes to native speed made elsewhere are overwritten
				// by the timer.
				temp_time_velocity = nativeGetTimeSpeed();
				// Starts the label loop, which runs immediately and then every 250 ms.
				timerHandler.postDelayed(timerRunnable, 0);
				isHeadingWork = false;

				SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
				// Twelve display switches, with a stored value used where present and otherwise
				// the default given here.
				nativeChangeSettings(settings.getBoolean("Labels_Planets", true), settings.getBoolean("Labels_BrightStars", true),
						settings.getBoolean("Labels_Nebulae", false), settings.getBoolean("Constellations_Lines", true),
						settings.getBoolean("Constellations_Labels", true), settings.getBoolean("Constellations_Artworks", true),
						settings.getBoolean("Landscape_Landscape", true), settings.getBoolean("Landscape_Atmosphere", true),
						settings.getBoolean("Celestial_EquatorialGrid", false), settings.getBoolean("Celestial_AzimuthalGrid", false),
						settings.getBoolean("Celestial_EquatorLine", false), settings.getBoolean("Celestial_EclipticLine", false));

				// Uses the custom, last saved or GPS location.
				setCurrentLocation(context);

				SharedPreferences review = context.getSharedPreferences("review", Context.MODE_PRIVATE);
				boolean appAlreadyRated = review.getBoolean("App_Already_Rated", false);
				int appOpenCounts = review.getInt("App_Open_Counts", 0);
				// The count is checked before incrementing, so the prompt appears on the 4th, 11th
				// and 31st init while not rated. With count 3 it shows, then 4 is stored.
				if (appAlreadyRated == false && (appOpenCounts == 3 || appOpenCounts == 10 || appOpenCounts == 30)) {
					showReviewAlert(context);
				}
				appOpenCounts++;
				SharedPreferences.Editor review_edit = review.edit();
				review_edit.putInt("App_Open_Counts", appOpenCounts);
				review_edit.commit();
			}

			if (action.equals(actionTimeChange)) {
				// Replaces the offset rather than adding to it.
				deltaTime = intent.getDoubleExtra("deltaTime", 0.0);
				buttonCurrent.setBackgroundResource(R.drawable.timecurrenton);
				isButtonTimeCurrentOn = true;
				// An offset within 1e-6 of zero counts as now. The current button is turned off
				// only if time is also running.
				if (Math.abs(deltaTime) < 0.000001) {
					if (!timePause) {
						buttonCurrent.setBackgroundResource(R.drawable.timecurrent);
						isButtonTimeCurrentOn = false;
					}
				}
			}

			// Saves the GPS fix as the last known location, then stops GPS updates. The location
			// in use is not changed here.
			if (action.equals("net.telrozo.starfree.broadcast.action.locationchange")) {
				SharedPreferences location = context.getSharedPreferences("location", Context.MODE_PRIVATE);
				SharedPreferences.Editor location_edit = location.edit();
				location_edit.putString("Last_Latitude", Double.toString(gps.getLatitude()));
				location_edit.putString("Last_Longitude", Double.toString(gps.getLongitude()));
				location_edit.putString("Last_Name", context.getResources().getString(R.string.last_location_desc));
				location_edit.commit();
				gps.stopUsingGPS();
			}
		}

	};

	/**
	 * Sets up the renderer, native config, splash overlay, broadcast receiver, GPS tracker and
	 * touch point buffers.
	 */
	public StarGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		starRenderer = new StarRenderer(context);
		this.setRenderer(starRenderer);
		// All renderer start flags begin false. onTouchEvent ignores input until canDraw becomes
		// true.
		starRenderer.initBegin = false;
		starRenderer.initIng = false;
		starRenderer.initDone = false;
		starRenderer.canDraw = false;

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		density = dm.density;
		// Example: 1080 x 1920 px at density 3 gives a 360 x 640 DIP surface. The GL buffer is
		// rendered at that size and scaled to the view.
		widthDIP = (int) (dm.widthPixels / density);
		heightDIP = (int) (dm.heightPixels / density);
		this.getHolder().setFixedSize(widthDIP, heightDIP);
		Log.i("StarGLSurfaceView", "Density:" + density + ", Width:" + widthDIP + ", Height:" + heightDIP);
		// The native engine gets the same DIP size, so tap coordinates below are passed in DIP.
		nativeGLConfig(context.getFilesDir().getAbsolutePath(), widthDIP, heightDIP);

		mainViewLayout = new FrameLayout(context);
		mainViewLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LayoutInflater splashViewInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		splashView = (FrameLayout) splashViewInflater.inflate(R.layout.imageview_splash, mainViewLayout, false);
		mainViewLayout.addView(splashView);
		// One receiver handles all three actions; onReceive tells them apart by action string.
		IntentFilter filter = new IntentFilter(actionInitDone);
		filter.addAction(actionTimeChange);
		filter.addAction("net.telrozo.starfree.broadcast.action.locationchange");
		context.registerReceiver(broadcastReceiver, filter);

		gps = new GPSTracker(context);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		point = new PointF();
		previouspoint = new PointF();
		previousflagpoint = new PointF();
		point1 = new PointF();
		previouspoint1 = new PointF();
		point2 = new PointF();
		previouspoint2 = new PointF();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (starRenderer.canDraw) {
			// Masking strips the pointer index, so second-finger down and up events are matched.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mode = 1;
				moveCounts = 0;
				// Start of a possible tap or drag. The time is kept as the base for the first
				// fling interval.
				previouspoint.x = event.getX() / density;
				previouspoint.y = event.getY() / density;
				lastTick = event.getEventTime();
				isClick = true;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger turns a drag into a pinch. The pinch base points are taken here,
				// and a tap is no longer possible.
				mode++;
				moveCounts = 0;
				previouspoint1.x = event.getX(0) / density;
				previouspoint1.y = event.getY(0) / density;
				previouspoint2.x = event.getX(1) / density;
				previouspoint2.y = event.getY(1) / density;
				isClick = false;
				break;
			case MotionEvent.ACTION_UP:
				mode = 0;
				// Fling: after more than three moves, the last step's DIP distance per millisecond
				// becomes decaying turn speeds for the renderer. Example: 12 DIP right over 16 ms
				// gives turnLeftFlag 0.75 and turnRightFlag 0.
				if (moveCounts > 3) {
					point.x = event.getX() / density;
					point.y = event.getY() / density;
					double touchMovedeltaX = point.x - previousflagpoint.x;
					double touchMovedeltaY = point.y - previousflagpoint.y;
					// A zero interval would give an infinite speed, so it counts as 1 ms.
					if (moveTime == 0) {
						moveTime = 1;
					}
					if (touchMovedeltaX > 0) {
						starRenderer.turnLeftFlag = touchMovedeltaX / moveTime;
						starRenderer.turnRightFlag = 0;
					}
					if (touchMovedeltaX < 0) {
						starRenderer.turnLeftFlag = 0;
						starRenderer.turnRightFlag = -touchMovedeltaX / moveTime;
					}
					if (touchMovedeltaY > 0) {
						starRenderer.turnUpFlag = touchMovedeltaY / moveTime;
						starRenderer.turnDownFlag = 0;
					}
					if (touchMovedeltaY < 0) {
						starRenderer.turnUpFlag = 0;
						starRenderer.turnDownFlag = -touchMovedeltaY / moveTime;
					}
					// Number of frames the renderer uses for the fling, as far as this view sets
					// it.
					starRenderer.turnCount = 15;
				}
				if (isClick) {
					isClick = false;
					point.x = event.getX() / density;
					point.y = event.getY() / density;
					if (statusBarMessage != null) {
						// Native click coordinates count y from the bottom, so the DIP y is
						// flipped against heightDIP.
						statusBarMessage.setText(nativeClickForShortInfo((int) point.x, heightDIP - (int) point.y));
					}
					// In compass mode a tap updates only the short info; no detail button is
					// offered.
					if (buttonDetail != null && !isHeadingWork) {
						buttonDetail.setVisibility(View.INVISIBLE);
						selectedObjectDetails = nativeClickForDetailInfo((int) point.x, heightDIP - (int) point.y);
						String[] detailsIndexArray = detailsIndex.split("\\n");
						String[] selectedObjectDetailsArray = selectedObjectDetails.split("\\n");
						for (int i = 0; i < detailsIndexArray.length; i++) {
							// Shows the detail button only when the object's first detail line
							// appears in the index. The first match ends the search.
							if (selectedObjectDetailsArray[0].equals(detailsIndexArray[i])) {
								FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) buttonDetail.getLayoutParams();
								// Margins are in pixels: about 20 dp right of and 5 dp below the
								// finger, clamped to the screen. Example: density 2 and width 360
								// DIP cap the left margin at (360-44)*2 = 632 px. The top margin
								// is kept at 44 px or more.
								int leftMargin = (int) (event.getX() + 20.0f * density);
								int topMargin = (int) (event.getY() + 5.0f * density);
								if (leftMargin > ((widthDIP - 44) * density)) {
									leftMargin = (int) ((widthDIP - 44) * density);
								}
								if (topMargin < 22.0f * density) {
									topMargin = (int) (22.0f * density);
								}
								if (topMargin > ((heightDIP - 88) * density)) {
									topMargin = (int) ((heightDIP - 88) * density);
								}
								params.leftMargin = leftMargin;
								params.topMargin = topMargin;
								buttonDetail.setLayoutParams(params);
								buttonDetail.setVisibility(View.VISIBLE);
								buttonDetailTimeCount = 0;
								break;
							}
						}
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				mode--;
				moveCounts = 0;
				isClick = false;
				// The remaining finger becomes the drag origin, so lifting either finger of a
				// pinch continues as a one-finger drag without a jump.
				if (event.getActionIndex() == 0) {
					previouspoint.x = event.getX(1) / density;
					previouspoint.y = event.getY(1) / density;
				}
				if (event.getActionIndex() == 1) {
					previouspoint.x = event.getX(0) / density;
					previouspoint.y = event.getY(0) / density;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				moveFov = nativeGetFov();
				// Counted for every finger count, but turning and zooming both wait until more
				// than three moves since the last pointer change.
				moveCounts++;
				if (mode == 1 && moveCounts > 3) {
					// Up to seven moves still count as a tap; the eighth turns the gesture into a
					// drag.
					if (moveCounts == 8) {
						isClick = false;
					}
					point.x = event.getX() / density;
					point.y = event.getY() / density;
					double touchMovedeltaX = point.x - previouspoint.x;
					double touchMovedeltaY = point.y - previouspoint.y;
					// Dragging by hand leaves compass mode, so the two inputs do not fight over
					// the view.
					if (isHeadingWork && buttonHeading != null) {
						buttonHeading.setBackgroundResource(R.drawable.heading);
						isHeadingWork = false;
						starRenderer.isHeadingWork = false;
					}
					// Turn angle is DIP moved times the current FOV, so the same swipe turns less
					// when zoomed in.
					if (touchMovedeltaX > 0) {
						nativeTurnLeft(touchMovedeltaX * moveFov);
					}
					if (touchMovedeltaX < 0) {
						nativeTurnRight(-touchMovedeltaX * moveFov);
					}
					if (touchMovedeltaY > 0) {
						nativeTurnUp(touchMovedeltaY * moveFov);
					}
					if (touchMovedeltaY < 0) {
						nativeTurnDown(-touchMovedeltaY * moveFov);
					}
					// Keeps the pre-move point and the event interval for the fling computed on
					// release.
					previousflagpoint.x = previouspoint.x;
					previousflagpoint.y = previouspoint.y;
					previouspoint.x = event.getX() / density;
					previouspoint.y = event.getY() / density;
					thisTick = event.getEventTime();
					moveTime = (int) (thisTick - lastTick);
					lastTick = thisTick;
					if (buttonDetail != null) {
						buttonDetail.setVisibility(View.INVISIBLE);
					}
				}
				if (mode == 2 && moveCounts > 3) {
					isClick = false;
					point1.x = event.getX(0) / density;
					point1.y = event.getY(0) / density;
					point2.x = event.getX(1) / density;
					point2.y = event.getY(1) / density;
					// Compares the finger spread now against the previous event. Growing spread
					// zooms in, shrinking spread zooms out, scaled by FOV.
					double touchDistance1 = Math.sqrt(Math.pow((point1.x - point2.x), 2.0) + Math.pow((point1.y - point2.y), 2.0));
					double touchDistance2 = Math.sqrt(Math.pow((previouspoint1.x - previouspoint2.x), 2.0)
							+ Math.pow((previouspoint1.y - previouspoint2.y), 2.0));
					if (touchDistance1 - touchDistance2 > 0) {
						nativeZoomIn((touchDistance1 - touchDistance2) * moveFov);
					}
					if (touchDistance1 - touchDistance2 < 0) {
						nativeZoomOut((touchDistance2 - touchDistance1) * moveFov);
					}
					if (statusBarFov != null) {
						// Adds decimals as the FOV shrinks. Examples: 45.6 shows as FOV: 46°, 2.34
						// as FOV: 2.3°, 0.05 as FOV: 0.05°. The value is read before this event's
						// zoom is applied.
						DecimalFormat df = new DecimalFormat();
						if (moveFov > 10) {
							df.applyPattern("FOV: 0\u00B0");
						} else if (moveFov > 0.1) {
							df.applyPattern("FOV: 0.0\u00B0");
						} else if (moveFov > 0.01) {
							df.applyPattern("FOV: 0.00\u00B0");
						} else {
							df.applyPattern("FOV: 0.000\u00B0");
						}
						statusBarFov.setText(df.format(moveFov));
					}
					previouspoint1.x = event.getX(0) / density;
					previouspoint1.y = event.getY(0) / density;
					previouspoint2.x = event.getX(1) / density;
					previouspoint2.y = event.getY(1) / density;
					if (buttonDetail != null) {
						buttonDetail.setVisibility(View.INVISIBLE);
					}
				}
				break;
			}
		}
		// Always consumed, even before canDraw, so the view keeps receiving the whole gesture.
		return true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			mGravity = event.values.clone();
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mMagnetic = event.values.clone();
		}
		if (mGravity == null || mMagnetic == null) {
			return;
		}
		starRenderer.theHeadingPoint = getHeadingPoint();
		// One 2π shift brings the averaged heading into -π..π, for example 3.5 becomes about
		// -2.78.
		if (starRenderer.theHeadingPoint > Math.PI) {
			starRenderer.theHeadingPoint -= Math.PI * 2;
		} else if (starRenderer.theHeadingPoint < -Math.PI) {
			starRenderer.theHeadingPoint += Math.PI * 2;
		}
		// Maps the z gravity to a tilt value averaged over five samples. Face up (z ≈ 9.81) gives
		// -0.4, upright (z = 0) gives 0.3, and face down (z ≈ -9.81) gives 1.0. The result is
		// clamped to -1..1.
		starRenderer.theAltPoint = mAlt_filter.append(-mGravity[2] / 9.81f * 0.7f + 0.3f);
		if (starRenderer.theAltPoint > 1) {
			starRenderer.theAltPoint = 1;
		} else if (starRenderer.theAltPoint < -1) {
			starRenderer.theAltPoint = -1;
		}
	}

	/**
	 * Chooses an axis remap by how far the screen faces up (z > 7), down (z < -7) or sideways, so
	 * azimuth stays usable in each pose. The azimuth is then smoothed by the wrap-aware filter.
	 */
	private float getHeadingPoint() {
		SensorManager.getRotationMatrix(R_in, null, mGravity, mMagnetic);
		if (mGravity[2] > 7) {
			SensorManager.getOrientation(R_in, mHeading);
		} else if (mGravity[2] >= -7 && mGravity[2] <= 7) {
			SensorManager.remapCoordinateSystem(R_in, SensorManager.AXIS_X, SensorManager.AXIS_Z, R_out);
			SensorManager.getOrientation(R_out, mHeading);
		} else if (mGravity[2] < -7) {
			SensorManager.remapCoordinateSystem(R_in, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Y, R_out);
			SensorManager.getOrientation(R_out, mHeading);
		}
		return mHeading_filter.append(mHeading[0]);
	}

	public void registerListeners() {
		// Both sensors are needed. Without either one, nothing is registered and the heading
		// button is hidden at init.
		if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
			isHeadingButton = true;
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			isHeadingButton = false;
		}
	}

	public void unregisterListeners() {
		// Unregisters only what registerListeners registered.
		if (isHeadingButton) {
			sensorManager.unregisterListener(this);
		}
	}

	/**
	 * Re-enables the four buttons that disableButtons turns off. Both need initDone to have run
	 * first.
	 */
	public void resumeButtons() {
		buttonDate.setEnabled(true);
		buttonTime.setEnabled(true);
		buttonSettings.setEnabled(true);
		buttonDetail.setEnabled(true);
	}

	public void disableButtons() {
		// Resets the pressed images, since the touch up that led here has already set them.
		buttonSettings.setBackgroundResource(R.drawable.settings);
		buttonDetail.setBackgroundResource(R.drawable.detail);
		buttonDate.setEnabled(false);
		buttonTime.setEnabled(false);
		buttonSettings.setEnabled(false);
		buttonDetail.setEnabled(false);
	}

	/**
	 * Picks the observer location in priority order: a stored custom location, then the last saved
	 * location when GPS has no fix, then the live GPS fix. It records the choice as Using_* and
	 * hands the coordinates to native code. A stored string that does not parse as a number throws
	 * NumberFormatException.
	 */
	public void setCurrentLocation(Context context) {
		SharedPreferences location = context.getSharedPreferences("location", Context.MODE_PRIVATE);
		SharedPreferences.Editor location_edit = location.edit();
		String latitude;
		String longitude;
		String title;
		double latitudeValue;
		double longitudeValue;
		if (location.getBoolean("Custom_Location", false) == true) {
			latitude = location.getString("Custom_Latitude", "38.895000");
			longitude = location.getString("Custom_Longitude", "-77.036667");
			title = location.getString("Custom_Name", context.getResources().getString(R.string.default_location_desc));
			latitudeValue = Double.parseDouble(latitude);
			longitudeValue = Double.parseDouble(longitude);
			location_edit.putString("Using_Latitude", latitude);
			location_edit.putString("Using_Longitude", longitude);
			location_edit.putString("Using_Name", title);
			location_edit.commit();
			Log.i("StarGLSurfaceView", "Custom Location: " + latitude + ", " + longitude + "; Title: " + title);
		} else if (gps.currentlocation == null) {
			latitude = location.getString("Last_Latitude", "38.895000");
			longitude = location.getString("Last_Longitude", "-77.036667");
			title = location.getString("Last_Name", context.getResources().getString(R.string.default_location_desc));
			latitudeValue = Double.parseDouble(latitude);
			longitudeValue = Double.parseDouble(longitude);
			location_edit.putString("Using_Latitude", latitude);
			location_edit.putString("Using_Longitude", longitude);
			location_edit.putString("Using_Name", title);
			location_edit.commit();
			Log.i("StarGLSurfaceView", "Default Location: " + latitude + ", " + longitude + "; Title: " + title);
			// A toast appears only when no named last location has been saved and the default name
			// is in use.
			if (title.equals(context.getResources().getString(R.string.default_location_desc))) {
				Toast.makeText(context, context.getResources().getString(R.string.use_default_location_desc), Toast.LENGTH_LONG).show();
			}
		} else {
			latitudeValue = gps.getLatitude();
			longitudeValue = gps.getLongitude();
			latitude = Double.toString(latitudeValue);
			longitude = Double.toString(longitudeValue);
			title = context.getResources().getString(R.string.current_location_desc);
			location_edit.putString("Using_Latitude", latitude);
			location_edit.putString("Using_Longitude", longitude);
			location_edit.putString("Using_Name", title);
			location_edit.commit();
			Log.i("StarGLSurfaceView", "Current Location: " + latitude + ", " + longitude + "; Title: " + title);
		}

		nativeSetLocation(latitudeValue, longitudeValue);
	}

	/**
	 * Reads an asset as text, adding a newline after each line so callers can split on it. On any
	 * exception it returns what was read so far, empty if the open failed.
	 */
	private String readFromfile(String fileName, Context context) {
		StringBuilder returnString = new StringBuilder();
		BufferedReader input = null;
		try {
			input = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));
			String line = "";
			while (true) {
				line = input.readLine();
				if (line == null) {
					break;
				}
				returnString.append(line + "\n");
			}
		} catch (Exception e) {
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e1) {
				}
			}
		}
		return returnString.toString();
	}

	/**
	 * The positive button records the rating before opening the store. If no app handles the
	 * market link, it falls back to the web page. Later only cancels and leaves the flag false, so
	 * the prompt returns at the next threshold count.
	 */
	public void showReviewAlert(final Context context) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.ActivityDialogStyle));
		alertDialog.setTitle(context.getResources().getString(R.string.review_title));
		alertDialog.setMessage(context.getResources().getString(R.string.review_dialog));
		alertDialog.setPositiveButton(context.getResources().getString(R.string.review_rate), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences review = context.getSharedPreferences("review", Context.MODE_PRIVATE);
				SharedPreferences.Editor review_edit = review.edit();
				review_edit.putBoolean("App_Already_Rated", true);
				review_edit.commit();
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.telrozo.starfree")));
				} catch (ActivityNotFoundException anf) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=net.telrozo.starfree")));
				}
			}
		});
		alertDialog.setNegativeButton(context.getResources().getString(R.string.review_later), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	/**
	 * Arguments follow the same order as the twelve settings keys read at initDone.
	 */
	public static native void nativeChangeSettings(boolean labels_planets, boolean labels_brightstars, boolean labels_nebulae, boolean consts_lines,
			boolean consts_labels, boolean consts_artworks, boolean space_landscape, boolean space_atmosphere, boolean cele_equ_grid,
			boolean cele_azi_grid, boolean cele_equ_line, boolean cele_eli_line);

	private static native void nativeGLConfig(String filePath, int width, int height);

	/**
	 * Returns time in the same units that nativeSetJDay and the printable date and time functions
	 * take, so offsets can be added directly.
	 */
	private static native double nativeGetCurrentTime();

	public static native String nativeGetPrintableDate(double timeInJDay);

	public static native String nativeGetPrintableTime(double timeInJDay);

	public static native double nativeGetFov();

	private static native void nativeSetTimeSpeed(double timeSpeed);

	private static native double nativeGetTimeSpeed();

	public static native void nativeSetJDay(double jday);

	public static native void nativeSetLocation(double latitude, double longitude);

	public static native void nativeTurnLeft(double turnAngle);

	public static native void nativeTurnRight(double turnAngle);

	public static native void nativeTurnUp(double turnAngle);

	public static native void nativeTurnDown(double turnAngle);

	private static native void nativeZoomIn(double zoomAngle);

	private static native void nativeZoomOut(double zoomAngle);

	/**
	 * Both click queries take DIP coordinates with y counted from the bottom edge.
	 */
	private static native String nativeClickForShortInfo(int x, int y);

	private static native String nativeClickForDetailInfo(int x, int y);

	/**
	 * Ten-sample moving average of angles. Each new sample is shifted by 2π when it jumps more
	 * than π from the previous sample, so a heading crossing ±π does not pull the average toward
	 * zero.
	 */
	private class Filter {
		static final int AVERAGE_BUFFER = 10;
		int m_idx = 0;
		float[] m_arr = new float[AVERAGE_BUFFER];

		// Keeps consecutive headings continuous across the +/-PI wrap before averaging.
		public float append(float val) {
			m_arr[m_idx] = val;
			if (m_idx == 0) {
				// Example: previous 3.0 and new -3.0 gives -3.0 + π ≈ 0.14 < 3.0, so -3.0 is
				// stored as about 3.28.
				if (val + Math.PI < m_arr[AVERAGE_BUFFER - 1]) {
					m_arr[m_idx] += Math.PI * 2;
				} else if (val - Math.PI > m_arr[AVERAGE_BUFFER - 1]) {
					m_arr[m_idx] -= Math.PI * 2;
				}
			} else {
				if (val + Math.PI < m_arr[m_idx - 1]) {
					m_arr[m_idx] += Math.PI * 2;
				} else if (val - Math.PI > m_arr[m_idx - 1]) {
					m_arr[m_idx] -= Math.PI * 2;
				}
			}
			// Ring index. The buffer starts as zeros, so the first readings are averaged with
			// zeros; a first value of 1.0 returns 0.1.
			m_idx++;
			if (m_idx == AVERAGE_BUFFER) {
				m_idx = 0;
			}
			return avg();
		}

		public float avg() {
			float sum = 0;
			for (float x : m_arr)
				sum += x;
			// When the unwrapped values have drifted more than one turn from zero on average, the
			// stored values are shifted back by 2π. The returned average still uses the sum taken
			// before the shift, and onSensorChanged wraps it.
			if (sum > Math.PI * AVERAGE_BUFFER) {
				for (int i = 0; i < m_arr.length; i++) {
					m_arr[i] -= Math.PI * 2;
				}
			} else if (sum < -Math.PI * AVERAGE_BUFFER) {
				for (int i = 0; i < m_arr.length; i++) {
					m_arr[i] += Math.PI * 2;
				}
			}
			return sum / AVERAGE_BUFFER;
		}
	}

	/**
	 * Plain five-sample moving average with no wrap handling, used for tilt. Like Filter it starts
	 * from zeros, so a first value of 0.5 returns 0.1.
	 */
	private class FilterLite {
		static final int AVERAGE_BUFFER = 5;
		int m_idx = 0;
		float[] m_arr = new float[AVERAGE_BUFFER];

		public float append(float val) {
			m_arr[m_idx] = val;
			m_idx++;
			if (m_idx == AVERAGE_BUFFER) {
				m_idx = 0;
			}
			return avg();
		}

		public float avg() {
			float sum = 0;
			for (float x : m_arr)
				sum += x;
			return sum / AVERAGE_BUFFER;
		}
	}
}
