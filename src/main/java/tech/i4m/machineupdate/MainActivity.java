/*
 * Launcher screen: sets its layout, hides the navigation bar in sticky immersive mode and wires
 * two buttons, each starting one screen by explicit class. The home screen never finishes itself
 * here, so it stays below the update list and help screens it opens.
 */
package tech.i4m.machineupdate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Home screen and launcher: Updates opens the update list, Help opens the help screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // hide navigation bar (sticky immersive)
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        findViewById(R.id.maUpdatesBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The explicit intent names the target class, so no intent resolution is involved;
                // the call runs on this activity, so no new task flag is needed.
                startActivity(new Intent(getApplicationContext(), ShowUpdateFilesActivity.class));
            }
        });

        findViewById(R.id.maHelpBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), HelpActivity.class));
            }
        });
    }
}
