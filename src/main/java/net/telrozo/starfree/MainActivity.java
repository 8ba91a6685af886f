/*
 * Starts the sky view: a fullscreen screen shows a splash image and an animated loading title
 * while a background task copies bundled assets into app storage. When the copy is done, it swaps
 * in the GL view's layout, flags the renderer to begin and loads a banner ad five seconds later.
 * Lifecycle callbacks forward to the StarGLSurfaceView, pausing and resuming its sensor listeners,
 * its own timer and GPS. The timer and location steps are gated on the renderer's canDraw flag.
 * The native library is loaded when the class loads and released on destroy.
 */
package net.telrozo.starfree;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {

    private StarGLSurfaceView starGLView;
    private TextView loadingTitle;
    private ImageView splashView;
    private AdView mAdView;
    /**
     * Time of the last back press that showed the exit hint; starting at 0 makes the first press
     * always show it.
     */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestFeature has to run before setContentView, because the platform rejects window
        // features once content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        starGLView = (StarGLSurfaceView) findViewById(R.id.glView);
        mAdView = (AdView) findViewById(R.id.adView);

        splashView = (ImageView) findViewById(R.id.splashView);
        loadingTitle = (TextView) findViewById(R.id.loadingTitle);
        loadingTitle.setText(getResources().getString(R.string.loading_title) + "  ");
        // A zero delay starts the dot animation at once; it keeps rescheduling itself until
        // onPostExecute removes it.
        timerHandler.postDelayed(timerRunnable, 0);

        InitTask initTask = new InitTask();
        initTask.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        starGLView.unregisterListeners();
    }

    @Override
    protected void onResume() {
        // Buttons are only resumed after the renderer reports it can draw; registering listeners
        // here pairs with unregistering them in onPause.
        if (starGLView.starRenderer.canDraw) {
            starGLView.resumeButtons();
        }
        starGLView.registerListeners();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        starGLView.gps.stopUsingGPS();
        // Stops the view's timer while hidden; onRestart reposts it and refreshes GPS and location
        // under the same canDraw check.
        if (starGLView.starRenderer.canDraw) {
            starGLView.timerHandler.removeCallbacks(starGLView.timerRunnable);
        }
    }

    @Override
    protected void onRestart() {
        if (starGLView.starRenderer.canDraw) {
            starGLView.timerHandler.postDelayed(starGLView.timerRunnable, 0);
            starGLView.gps.getLocation();
            starGLView.setCurrentLocation(this);
        }
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(starGLView.broadcastReceiver);
        nativeRelease();
    }

    public Handler timerHandler = new Handler();
    // Animates the dots after the loading title while setup runs
    public Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // Cycles the suffix "  " to ". " to ".." and back to "  ", each two characters long;
            // any other text is left unchanged, but the next tick is still scheduled 500 ms later.
            if (loadingTitle.getText().equals(getResources().getString(R.string.loading_title) + "  ")) {
                loadingTitle.setText(getResources().getString(R.string.loading_title) + ". ");
            } else if (loadingTitle.getText().equals(getResources().getString(R.string.loading_title) + ". ")) {
                loadingTitle.setText(getResources().getString(R.string.loading_title) + "..");
            } else if (loadingTitle.getText().equals(getResources().getString(R.string.loading_title) + "..")) {
                loadingTitle.setText(getResources().getString(R.string.loading_title) + "  ");
            }
            timerHandler.postDelayed(this, 500);
        }
    };

    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms shows the hint and stores 10000; a second press at 11500 ms
        // is 1500 ms later, not over 2000, so the activity finishes and the process exits.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, getResources().getString(R.string.exit_desc), Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    // Copies an asset directory recursively; an entry without children is copied as a file
    private void copyAsset(String path) {
        AssetManager assetManager = getAssets();

        try {
            String[] assets = assetManager.list(path);
            if (assets == null || assets.length == 0) {
                throw new IOException();
            } else {
                File dir = new File(getFilesDir(), path);
                dir.mkdirs();
                for (String asset : assets) {
                    copyAsset(path + "/" + asset);
                }
            }
        } catch (IOException ex) {
            copyFileAsset(path);
        }
    }

    /**
     * Streams the asset in 1024-byte chunks until read returns -1, writing to the same relative
     * path under the files directory. Any IOException logs, finishes the activity and exits the
     * process, so setup does not go on after a failed copy.
     */
    private void copyFileAsset(String filename) {
        File file = new File(getFilesDir(), filename);
        try {
            InputStream inputStream = getAssets().open(filename);

            OutputStream outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length = inputStream.read(buffer);
            while (length != -1) {
                outputStream.write(buffer, 0, length);
                length = inputStream.read(buffer);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException ex) {
            Log.e("MainActivity", "Extracting files failed. Abort ...");
            finish();
            System.exit(0);
        }
    }

    /**
     * doInBackground does the bulk copy off the UI thread; onPostExecute runs on the UI thread,
     * where the views are changed.
     */
    private class InitTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            // Data is extracted only when no setup file exists yet
            File info = new File(getFilesDir().getAbsolutePath() + "/setup/setup.ini");
            if (!info.exists()) {
                copyAsset("config");
                copyAsset("data");
                copyAsset("textures");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i("MainActivity", "Setup done");
            timerHandler.removeCallbacks(timerRunnable);
            // The setup assets are copied on every launch, after the other three folders, and the
            // background check looks for setup/setup.ini inside them.
            copyAsset("setup");

            addContentView(starGLView.mainViewLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            splashView.setVisibility(View.INVISIBLE);
            loadingTitle.setVisibility(View.INVISIBLE);
            // initBegin is set only after the GL layout has been added and the splash views
            // hidden.
            starGLView.starRenderer.initBegin = true;


            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);
                }
            }, 5000);
        }
    }

    private static native void nativeRelease();
    static {
        // The library is loaded when the class is first used, so nativeRelease is bound before
        // onDestroy can call it.
        System.loadLibrary("starglview");
    }
}
