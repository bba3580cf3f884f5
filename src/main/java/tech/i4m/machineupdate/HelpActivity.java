/*
 * Help menu screen with four buttons. Home closes it. Free help confirms, then opens an online
 * help page in an external browser app. Paid help shows contact details. About opens AboutActivity
 * and closes this screen.
 */
package tech.i4m.machineupdate;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import tech.i4m.machineupdate.helpers.DialogHelper;

public class HelpActivity extends AppCompatActivity {

    /**
     * Off, so none of the caught errors on this screen are logged.
     */
    private static boolean logging = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // hide navigation bar (sticky immersive)
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        Button homeBtn = findViewById(R.id.haHomeBtn);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.haFreeHelpBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                freeHelpDialog();
            }
        });

        findViewById(R.id.haPayHelpBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                payHelpDialog();
            }
        });

        findViewById(R.id.haAboutBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent startIntent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(startIntent);
                // Closing after starting About means Back from About does not return to this menu.
                finish();
            }
        });

    }

    private void freeHelpDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("\nGet help online FAST!\nQuick help videos\nTech info and troubleshooting\nHow to calibrate, setup, operate\n\n\nPlease connect to the Internet\n");
            // A null listener means Cancel only dismisses the dialog.
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The https page is wrapped in a browser-specific scheme, so opening it needs
                    // an installed app registered for that scheme; without one, this screen stays.
                    String url = "googlechrome://navigate?url=https://helpsite.example/index.html";
                    // The empty Uri given here is replaced by setData on the next line.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY);
                    intent.setData(Uri.parse(url));
                    try {
                        // This screen closes only if an app took the link; a missing handler is
                        // caught, so the dialog just closes.
                        startActivity(intent);
                        finish();
                    } catch (ActivityNotFoundException e) {
                        if (logging) Log.d("console", "error at freeHelpDialog", e);
                    }
                }
            });
            DialogHelper.showDialog(builder, null, null, null);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at freeHelpDialog", e);
        }
    }

    private void payHelpDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("\nContact Example Farm Services\n\nThis is a paid service\nYou will be charged\n\nWeb: www.vendor.example\nEmail: admin@company.example");
            // No buttons are set, so this dialog only shows the contact text.
            DialogHelper.showDialog(builder, null, 1200, null);
        }
        catch (Exception e) {
            if (logging) Log.d("console", "error at payHelpDialog", e);
        }
    }
}
