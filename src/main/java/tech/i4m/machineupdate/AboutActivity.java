/*
 * Builds the about screen in onCreate: it sets the layout, hides the navigation bar, wires the
 * home button to finish, then fills the version line from the package manager's record of this
 * app. If that lookup fails, the screen still opens and the version line keeps whatever the layout
 * gave it.
 */
package tech.i4m.machineupdate;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * About screen: the app's name and the version name of its package. Home closes the screen.
 */
public class AboutActivity extends AppCompatActivity {

    /**
     * False as declared, so a failed version lookup is swallowed without a log line.
     */
    private static boolean logging = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which find no views without
        // it.
        setContentView(R.layout.activity_about);

        // hide navigation bar (sticky immersive)
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        findViewById(R.id.aaHomeBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        try {
            // With flags 0 only the basic package info is read; getString puts the version name
            // into the R.string.version pattern, which the about test expects to give "Version
            // 1.0".
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.aaVersionText)).setText(getString(R.string.version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            if (logging) Log.d("console", "error at onCreate", e);
        }
    }
}
