/*
 * Walks the machine into update mode through three progress bars in strict order, then opens the
 * CPU or wifi update screen. onCreate waits 500 ms and builds three animators. The end of bar 1
 * checks the active update package in app storage and posts its tag to the machine. A "uTagOk"
 * reply starts bar 2, whose end posts the run mode. A "runModeOk" reply starts bar 3, a 7-second
 * countdown whose end opens the next screen. The handled failures clear updateInProgress and show
 * a message, and onDestroy stops the pending start and every animator so no later step fires after
 * leaving.
 */
package tech.i4m.machineupdate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import tech.i4m.machineupdate.helpers.DialogHelper;

public class EnterBootloaderActivity extends AppCompatActivity {

    /**
     * Gates every Log.d call in this class; all errors are caught and only logged when this is
     * true.
     */
    private static boolean logging = true;

    /**
     * The machine's address: the system property machineUrl, else its fixed address.
     */
    private String machineUrl = System.getProperty("machineUrl", "http://192.168.50.50");

    /**
     * Static, so it outlives any one instance of this screen, which is why onCreate resets it; the
     * home button reads it to decide between leaving at once and asking first.
     */
    private static boolean updateInProgress;

    /**
     * All package files are looked up as getFilesDir()/activeUpdate/<name>.
     */
    private static String activeUpdateDirectoryName = "activeUpdate";
    private static String packageFileName = "info.json";
    private static String cpuFileName = "cpu.bin";
    private static String spiffsFileName = "spiffs.bin";
    private static String firmwareFileName = "firmware.bin";

    /**
     * Only ever set to true in getUpdatePackageInfo. cpuFileExists alone picks both the mode sent
     * to the machine and the next screen, while the other two only count toward the
     * at-least-one-file check.
     */
    private boolean cpuFileExists, spiffsFileExists, firmwareFileExists;

    /**
     * Built during construction on the main thread, so the delayed start in onCreate runs on the
     * UI thread.
     */
    private Handler delayHandler = new Handler();

    private ProgressBar pBar1, pBar2, pBar3;
    private ValueAnimator pBar1Animator, pBar2Animator, pBar3Animator;

    /**
     * Only the write timeout is set to 10 s; other timeouts keep the OkHttp defaults.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_bootloader);

        // The static flag may still hold a value left by an earlier instance, so it is cleared
        // first.
        updateInProgress = false;
        cpuFileExists = false;
        spiffsFileExists = false;
        firmwareFileExists = false;

        pBar1 = findViewById(R.id.ebProgressBar1);
        pBar2 = findViewById(R.id.ebProgressBar2);
        pBar3 = findViewById(R.id.ebProgressBar3);

        // hide navigation bar (sticky immersive)
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        findViewById(R.id.ebHomeBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (updateInProgress)
                    updateInProgressDialog();
                else
                    finish();
            }
        });

        // Set before the delayed start, so a home tap during the 500 ms wait already asks for
        // confirmation.
        updateInProgress = true;

        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initProgressBars();
            }
        },500);
    }


    // pbar1 = get update package info
    // pbar2 = wifi set mode
    // pbar3 = wifi countdown to run mode

    private void initProgressBars() {
        try {
            // pbar1 init
            pBar1Animator = ValueAnimator.ofInt(0, 50);
            // Bar 1 fills only to 50 over 800 ms; the machine's reply to the tag command sets it
            // to 100.
            pBar1Animator.setDuration(800);
            pBar1Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pBar1.setProgress((Integer) animation.getAnimatedValue());
                }
            });
            // The package check starts only after this animation ends, so the bar visibly moves
            // before any file or network work begins.
            pBar1Animator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    getUpdatePackageInfo();
                }
            });
            // Only bar 1 starts here; bars 2 and 3 are built now but started from the network
            // callbacks.
            pBar1Animator.start();

            // pbar2 init
            pBar2Animator = ValueAnimator.ofInt(0, 50);
            pBar2Animator.setDuration(800);
            pBar2Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pBar2.setProgress((Integer) animation.getAnimatedValue());
                }
            });
            // Bar 2 starts only when the tag is accepted, and its end sends the run-mode command.
            pBar2Animator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setWifiRunMode();
                }
            });

            // pbar3 init
            pBar3Animator = ValueAnimator.ofInt(0, 100);
            // Bar 3 is a 7000 ms countdown, 0 to 100, started only after "runModeOk"; its end
            // opens the next screen.
            pBar3Animator.setDuration(7000);
            pBar3Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pBar3.setProgress((Integer) animation.getAnimatedValue());
                }
            });
            pBar3Animator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    startNextActivity();
                }
            });
        }
        catch (Exception e) {
            if (logging) Log.d("console", "error at initProgressBars", e);
        }
    }


    /**
     * Stops with a message if none of cpu.bin, spiffs.bin or firmware.bin exists. Otherwise it
     * reads info.json and sends its "updateTag" value to the machine.
     */
    private void getUpdatePackageInfo() {
        try {
            // check which of the cpu, spiffs and firmware files exist
            File cpuFile = new File(getFilesDir().toString() + "/" + activeUpdateDirectoryName + "/" + cpuFileName);
            if (cpuFile.exists())
                cpuFileExists = true;

            File spiffsFile = new File(getFilesDir().toString() + "/" + activeUpdateDirectoryName + "/" + spiffsFileName);
            if (spiffsFile.exists())
                spiffsFileExists = true;

            File fwFile = new File(getFilesDir().toString() + "/" + activeUpdateDirectoryName + "/" + firmwareFileName);
            if (fwFile.exists())
                firmwareFileExists = true;

            // check that at least 1 file exists
            if (!cpuFileExists && !spiffsFileExists && !firmwareFileExists) {
                updateInProgress = false;
                showMessage("\nThere are no files in this update package\n\nDelete this update and try again\n");
                return;
            }

            // get the file
            File inputFile = new File(getFilesDir().toString() + "/" + activeUpdateDirectoryName + "/" + packageFileName);
            if (inputFile.exists()) {
                // read as string from file
                InputStream inputStream = new FileInputStream(inputFile);
                // The whole file is read into one buffer sized from available() and decoded as
                // UTF-8 below.
                int length = inputStream.available();
                byte[] buffer = new byte[length];
                inputStream.read(buffer);
                inputStream.close();
                String jsonString = new String(buffer, "UTF-8");

                // convert to json format
                JSONObject jsonObject = new JSONObject(jsonString);

                // get the update tag
                if (jsonObject.has("updateTag")) {
                    // Any JSON value under "updateTag" is taken as text; text that is not valid
                    // JSON throws and lands in the catch below.
                    String updateTag = jsonObject.getString("updateTag");

                    // send command to wifi
                    wifiVerifyUpdateTagCmd(updateTag);
                }
                else {
                    updateInProgress = false;
                    showMessage("\nThe update tag information is missing\n\nDelete this update and try again\n");
                }
            }
            else {
                updateInProgress = false;
                showMessage("\nThe information file is missing\n\nDelete this update and try again\n");
            }
        }
        catch (Exception e) {
            // File or parse errors both end the update with the "could not be read" message.
            if (logging) Log.d("console", "error at getUpdatePackageInfo", e);
            updateInProgress = false;
            showMessage("\nThe information file could not be read\n\nDelete this update and try again\n");
        }
    }


    /**
     * Posts "uTag:<tag>" as UTF-8 plain text to machineUrl + "/swUpdateCmd". For example, tag "A1"
     * sends the body "uTag:A1".
     */
    private void wifiVerifyUpdateTagCmd(String tag) {
        try {
            String key = "uTag";
            String cmd = key + ":" + tag;

            if (logging)
                Log.d("console", "wifiVerifyUpdateTagCmd");

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, cmd);

            Request request = new Request.Builder()
                    .url(machineUrl + "/swUpdateCmd")
                    .post(body)
                    .build();

            // enqueue returns at once, and OkHttp runs both callbacks on a background thread, so
            // the message and animator start inside them go through runOnUiThread.
            client.newCall(request).enqueue(new Callback() {

                public void onFailure(Call call, IOException e) {
                    if (logging)
                        Log.d("console", "call failed\n" + e);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateInProgress = false;
                            showMessage("\nNo response from machine\n\nCheck wifi connection and retry\n");
                        }
                    });
                    call.cancel();
                }

                public void onResponse(Call call, Response response) throws IOException {
                    // Any reply, matching or not, fills bar 1 to 100.
                    pBar1.setProgress(100);

                    if (response.body() != null) {
                        String responseStr = response.body().string();

                        if (logging)
                            Log.d("console", "ecu response " + responseStr);

                        // get the ecu response, this gives feedback on result
                        if (responseStr.equals("uTagOk")) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    pBar2Animator.start();
                                }
                            });
                        }
                        else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    updateInProgress = false;
                                    showMessage("\nThe update does not suit this machine\n\nSelect a different update\n");
                                }
                            });
                        }
                    }
                    // Closing the response releases its connection back to the client.
                    response.close();
                }
            });
        }
        catch (Exception e) {
            if (logging) Log.d("console", "error at wifiVerifyUpdateTagCmd", e);
        }
    }


    /**
     * Sends "mode:updateCpu" when cpu.bin exists, otherwise "mode:updateWifi". The wifi mode is
     * sent even when only spiffs.bin or firmware.bin is present.
     */
    private void setWifiRunMode() {
        try {
            String key = "mode";
            String val;
            String cmd;

            if (cpuFileExists)
                val = "updateCpu";
            else
                val = "updateWifi";

            cmd = key + ":" + val;

            if (logging)
                Log.d("console", "setWifiRunMode " + cmd);

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, cmd);

            Request request = new Request.Builder()
                    .url(machineUrl + "/swUpdateCmd")
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {

                public void onFailure(Call call, IOException e) {
                    if (logging)
                        Log.d("console", "call failed\n" + e);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateInProgress = false;
                            showMessage("\nNo response from machine\n\nCheck wifi connection and retry\n");
                        }
                    });
                    call.cancel();
                }

                public void onResponse(Call call, Response response) throws IOException {
                    pBar2.setProgress(100);

                    if (response.body() != null) {
                        String responseStr = response.body().string();

                        if (logging)
                            Log.d("console", "ecu response " + responseStr);

                        // get the ecu response, this gives feedback on result
                        if (responseStr.equals("runModeOk")) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    pBar3Animator.start();
                                }
                            });
                        }
                        else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    updateInProgress = false;
                                    showMessage("\nThe machine did not enter update mode\n\nRestart the machine controller and retry\n");
                                }
                            });
                        }
                    }
                    response.close();
                }
            });
        }
        catch (Exception e) {
            if (logging) Log.d("console", "error at setWifiRunMode", e);
        }
    }


    /**
     * Uses the same cpuFileExists test as setWifiRunMode, so the screen opened matches the mode
     * already sent to the machine.
     */
    private void startNextActivity() {
        try {
            Intent startIntent;

            // chain to next activity
            if (cpuFileExists)
                startIntent = new Intent(getApplicationContext(), UpdateCpuActivity.class);
            else
                startIntent = new Intent(getApplicationContext(), UpdateWifiActivity.class);

            startActivity(startIntent);
            // Finishing removes this screen from the back stack, so Back from the update screen
            // does not return here.
            finish();
        }
        catch (Exception e) {
            if (logging) Log.d("console", "error at startNextActivity", e);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving stops the waiting start and the bars, so no later step runs or opens the next
        // screen.
        delayHandler.removeCallbacksAndMessages(null);
        // Animators are still null if the screen is destroyed in the 500 ms before
        // initProgressBars runs. Listeners are removed before cancel because cancel still calls
        // onAnimationEnd, which would otherwise start the next step.
        for (ValueAnimator animator : new ValueAnimator[]{pBar1Animator, pBar2Animator, pBar3Animator}) {
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
            }
        }
    }


    /**
     * Shows msg in a dialog with no buttons through DialogHelper; its other three arguments are
     * left null.
     */
    private void showMessage(final String msg) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);
            DialogHelper.showDialog(builder, null, null, null);
        }
        catch (Exception e) {
            if (logging) Log.d("console", "error at showMessage", e);
        }
    }


    /**
     * Confirms leaving mid-update. Exit finishes the screen, and onDestroy then stops the chain.
     * Dismissing the dialog leaves the update running.
     */
    private void updateInProgressDialog() {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("\nUpdate in progress\n\nIf you Exit, you must restart the machine controller\n");
            builder.setPositiveButton("Exit   ", new DialogInterface.OnClickListener() {

                // exit anyway
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            DialogHelper.showDialog(builder, null, 1200, null);
        }
        catch (Exception e) {
            if (logging) Log.d("console", "error at updateInProgressDialog", e);
        }
    }
}
