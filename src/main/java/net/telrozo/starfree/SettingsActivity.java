/*
 * Shows a settings window with twelve switches for labels, constellations, landscape and celestial
 * lines, plus buttons to close, open a location screen and offer an ad-free download. Each switch
 * is backed by a key in the "settings" SharedPreferences. onCreate restores them, and every change
 * is committed and then the whole set is pushed to native code through
 * StarGLSurfaceView.nativeChangeSettings. The location button opens the location activity only
 * when Google Play services are available; otherwise it offers to install them.
 */
package net.telrozo.starfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class SettingsActivity extends Activity {

    private Button buttonRemove;
    private Button buttonLocation;
    /**
     * Kept as a field because the landscape switch's listener forces both its checked state and
     * its enabled flag.
     */
    private Switch settingsSwitchAtmosphere;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_settings);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The cast truncates: on a 1080 x 1920 screen the window becomes 864 x 1440 pixels, that
        // is 0.8 and 0.75 of each side.
        params.width = (int) (dm.widthPixels * 0.8);
        params.height = (int) (dm.heightPixels * 0.75);
        getWindow().setAttributes(params);
        // Touches outside the window do not finish it; only the back button or the back key closes
        // it.
        setFinishOnTouchOutside(false);

        Button buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setSoundEffectsEnabled(false);
        buttonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buttonRemove = (Button) findViewById(R.id.buttonRemove);
        buttonRemove.setSoundEffectsEnabled(false);
        buttonRemove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showRemoveAdsAlert(v.getContext());
            }
        });

        buttonLocation = (Button) findViewById(R.id.buttonLocation);
        buttonLocation.setSoundEffectsEnabled(false);
        buttonLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
                    // The button is disabled before launching, so further taps are ignored while
                    // the location screen opens; onResume enables it again when this activity
                    // comes back.
                    buttonLocation.setEnabled(false);
                    // The custom action must match an intent filter declared for the location
                    // activity, or startActivity throws ActivityNotFoundException.
                    Intent intent = new Intent("android.intent.action.starfree.LOCATION");
                    startActivity(intent);
                } else {
                    showGooglePlayAlert(v.getContext());
                }
            }
        });

        Switch settingsSwitchPlanets = (Switch) findViewById(R.id.settingsSwitchPlanets);
        Switch settingsSwitchStars = (Switch) findViewById(R.id.settingsSwitchStars);
        Switch settingsSwitchNebulae = (Switch) findViewById(R.id.settingsSwitchNebulae);

        Switch settingsSwitchLines = (Switch) findViewById(R.id.settingsSwitchLines);
        Switch settingsSwitchLabels = (Switch) findViewById(R.id.settingsSwitchLabels);
        Switch settingsSwitchArtworks = (Switch) findViewById(R.id.settingsSwitchArtworks);

        Switch settingsSwitchLandscape = (Switch) findViewById(R.id.settingsSwitchLandscape);
        settingsSwitchAtmosphere = (Switch) findViewById(R.id.settingsSwitchAtmosphere);

        Switch settingsSwitchEquatorial = (Switch) findViewById(R.id.settingsSwitchEquatorial);
        Switch settingsSwitchAzimuthal = (Switch) findViewById(R.id.settingsSwitchAzimuthal);
        Switch settingsSwitchEquator = (Switch) findViewById(R.id.settingsSwitchEquator);
        Switch settingsSwitchEcliptic = (Switch) findViewById(R.id.settingsSwitchEcliptic);

        // Listeners are attached before the saved values are restored below. Any switch whose
        // stored value differs from its layout state fires onCheckedChanged during onCreate, which
        // commits the value again and pushes the settings to native code.
        settingsSwitchPlanets.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
        settingsSwitchStars.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
        settingsSwitchNebulae.setOnCheckedChangeListener(new SwitchCheckedChangeListener());

        settingsSwitchLines.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
        settingsSwitchLabels.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
        settingsSwitchArtworks.setOnCheckedChangeListener(new SwitchCheckedChangeListener());

        settingsSwitchLandscape.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
        settingsSwitchAtmosphere.setOnCheckedChangeListener(new SwitchCheckedChangeListener());

        settingsSwitchEquatorial.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
        settingsSwitchAzimuthal.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
        settingsSwitchEquator.setOnCheckedChangeListener(new SwitchCheckedChangeListener());
        settingsSwitchEcliptic.setOnCheckedChangeListener(new SwitchCheckedChangeListener());

        // These defaults must match those in the listener's native call; a key missing from the
        // file takes the default in both places.
        SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
        settingsSwitchPlanets.setChecked(sp.getBoolean("Labels_Planets", true));
        settingsSwitchStars.setChecked(sp.getBoolean("Labels_BrightStars", true));
        settingsSwitchNebulae.setChecked(sp.getBoolean("Labels_Nebulae", false));

        settingsSwitchLines.setChecked(sp.getBoolean("Constellations_Lines", true));
        settingsSwitchLabels.setChecked(sp.getBoolean("Constellations_Labels", true));
        settingsSwitchArtworks.setChecked(sp.getBoolean("Constellations_Artworks", true));

        // Landscape is restored before atmosphere: if its listener fires, it rewrites and commits
        // the atmosphere value, which the next line then reads back.
        settingsSwitchLandscape.setChecked(sp.getBoolean("Landscape_Landscape", true));
        settingsSwitchAtmosphere.setChecked(sp.getBoolean("Landscape_Atmosphere", true));

        settingsSwitchEquatorial.setChecked(sp.getBoolean("Celestial_EquatorialGrid", false));
        settingsSwitchAzimuthal.setChecked(sp.getBoolean("Celestial_AzimuthalGrid", false));
        settingsSwitchEquator.setChecked(sp.getBoolean("Celestial_EquatorLine", false));
        settingsSwitchEcliptic.setChecked(sp.getBoolean("Celestial_EclipticLine", false));
    }

    @Override
    protected void onResume() {
        buttonLocation.setEnabled(true);
        // Read on every resume, so after the location screen closes the button shows whatever name
        // is stored now, or the default text when none is stored.
        SharedPreferences sp = getSharedPreferences("location", MODE_PRIVATE);
        String nameStr = sp.getString("Using_Name", getResources().getString(R.string.default_location_desc));
        buttonLocation.setText(nameStr);
        super.onResume();
    }

    // Stores the changed switch and pushes the full settings set to the native renderer
    private class SwitchCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Preferences are fetched on each change rather than cached, from the same "settings"
            // file that onCreate reads.
            SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            // Only the key of the switch that changed is written; an id without a case writes
            // nothing but still reaches the commit and native push below.
            switch (buttonView.getId()) {
                case R.id.settingsSwitchPlanets:
                    ed.putBoolean("Labels_Planets", isChecked);
                    break;
                case R.id.settingsSwitchStars:
                    ed.putBoolean("Labels_BrightStars", isChecked);
                    break;
                case R.id.settingsSwitchNebulae:
                    ed.putBoolean("Labels_Nebulae", isChecked);
                    break;
                case R.id.settingsSwitchLines:
                    ed.putBoolean("Constellations_Lines", isChecked);
                    break;
                case R.id.settingsSwitchLabels:
                    ed.putBoolean("Constellations_Labels", isChecked);
                    break;
                case R.id.settingsSwitchArtworks:
                    ed.putBoolean("Constellations_Artworks", isChecked);
                    break;
                case R.id.settingsSwitchLandscape:
                    ed.putBoolean("Landscape_Landscape", isChecked);

                    // Landscape drives atmosphere: turning landscape off also stores atmosphere
                    // off and unchecks and disables that switch; turning it on stores atmosphere
                    // on and enables the switch again.
                    ed.putBoolean("Landscape_Atmosphere", isChecked);
                    // setChecked re-enters this listener for the atmosphere switch when its state
                    // changes. That inner pass commits and calls native code before the landscape
                    // value here is committed, and the push after this outer commit carries both.
                    settingsSwitchAtmosphere.setChecked(isChecked);
                    settingsSwitchAtmosphere.setEnabled(isChecked);
                    break;
                case R.id.settingsSwitchAtmosphere:
                    ed.putBoolean("Landscape_Atmosphere", isChecked);
                    break;
                case R.id.settingsSwitchEquatorial:
                    ed.putBoolean("Celestial_EquatorialGrid", isChecked);
                    break;
                case R.id.settingsSwitchAzimuthal:
                    ed.putBoolean("Celestial_AzimuthalGrid", isChecked);
                    break;
                case R.id.settingsSwitchEquator:
                    ed.putBoolean("Celestial_EquatorLine", isChecked);
                    break;
                case R.id.settingsSwitchEcliptic:
                    ed.putBoolean("Celestial_EclipticLine", isChecked);
                    break;
            }
            // commit writes synchronously before the reads below, so the native call sees the
            // value just changed.
            ed.commit();

            // All twelve flags are sent on every change, in the positional order of the native
            // declaration; the defaults repeat those used when restoring the switches.
            StarGLSurfaceView.nativeChangeSettings(
                    sp.getBoolean("Labels_Planets", true),
                    sp.getBoolean("Labels_BrightStars", true),
                    sp.getBoolean("Labels_Nebulae", false),
                    sp.getBoolean("Constellations_Lines", true),
                    sp.getBoolean("Constellations_Labels", true),
                    sp.getBoolean("Constellations_Artworks", true),
                    sp.getBoolean("Landscape_Landscape", true),
                    sp.getBoolean("Landscape_Atmosphere", true),
                    sp.getBoolean("Celestial_EquatorialGrid", false),
                    sp.getBoolean("Celestial_AzimuthalGrid", false),
                    sp.getBoolean("Celestial_EquatorLine", false),
                    sp.getBoolean("Celestial_EclipticLine", false));
        }
    }

    /**
     * Offers to open the Play services store page. The market: URI is tried first; when no app
     * handles it, the ActivityNotFoundException falls back to the web address. The cancel button
     * only dismisses the dialog.
     */
    public void showGooglePlayAlert(final Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setTitle(context.getResources().getString(R.string.google_play_missing_title));
        alertDialog.setMessage(context.getResources().getString(R.string.google_play_missing_dialog));
        alertDialog.setPositiveButton(context.getResources().getString(R.string.google_play_missing_install), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms")));
                }
            }
        });
        alertDialog.setNegativeButton(context.getResources().getString(R.string.google_play_missing_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    public void showRemoveAdsAlert(final Context context) {

        // The builder is wrapped in the dialog style theme, unlike the Play services alert, which
        // uses the plain context.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.ActivityDialogStyle));

        alertDialog.setTitle(context.getResources().getString(R.string.remove_ads_title));
        alertDialog.setMessage(context.getResources().getString(R.string.remove_ads_dialog));
        // Uses the same store-then-web fallback as showGooglePlayAlert, pointing at a separate
        // app's listing.
        alertDialog.setPositiveButton(context.getResources().getString(R.string.remove_ads_download), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.telrozo.star")));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=net.telrozo.star")));
                }
            }
        });
        alertDialog.setNegativeButton(context.getResources().getString(R.string.remove_ads_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }
}
