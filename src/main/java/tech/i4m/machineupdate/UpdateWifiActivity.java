/*
 * Pushes an update from the app's private files to a machine controller over a dedicated wifi
 * network, in three chained steps shown on three progress bars. Half a second after creation the
 * activity asks the system for the wifi network with a fixed SSID. Once it is available, the
 * process is bound to it and step 1 posts spiffs.bin to /spiffs, step 2 posts firmware.bin to
 * /firmware and step 3 posts to /restart. Each upload step moves on only when its JSON reply
 * reports success, and a missing binary skips its step with its bar shown full. Replies arrive on
 * OkHttp threads, so view changes and dialogs go through runOnUiThread, and the static
 * updateInProgress flag decides whether the home button leaves at once or warns first.
 */
package tech.i4m.machineupdate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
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
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import tech.i4m.machineupdate.helpers.DialogHelper;

public class UpdateWifiActivity extends AppCompatActivity {

    /**
     * Gates the debug logs written under the "console" tag; a few catch blocks log whatever its
     * value.
     */
    private static boolean logging = true;

    /**
     * The machine's address: the system property machineUrl, else its fixed address.
     */
    private String machineUrl = System.getProperty("machineUrl", "http://192.168.50.50");

    /**
     * Static, so it is shared by every instance and outlives one; onCreate resets it, and it is
     * cleared only when an upload fails, a reply cannot be parsed or reports an error, or the
     * restart request ends.
     */
    private static boolean updateInProgress;

    /**
     * Subdirectory of getFilesDir() holding the binaries: step 1 reads
     * filesDir/activeUpdate/spiffs.bin and step 2 reads filesDir/activeUpdate/firmware.bin.
     */
    private static String activeUpdateDirectoryName = "activeUpdate";

    private static String spiffsFileName = "spiffs.bin";
    private static String firmwareFileName = "firmware.bin";

    /**
     * Built on the thread that creates the activity, the main thread, so the delayed wifi request
     * runs there and onDestroy can drop it.
     */
    private Handler delayHandler = new Handler();

    private ProgressBar pBar1;
    private ProgressBar pBar2;
    private ProgressBar pBar3;

    /**
     * One animator per bar, created in initProgressBars before any step can start or cancel them.
     */
    private ValueAnimator pBar1Animator;
    private ValueAnimator pBar2Animator;
    private ValueAnimator pBar3Animator;

    /**
     * Set in onCreate and used by initWifi, onStop and onDestroy; the same callback object is
     * passed to both requestNetwork and unregisterNetworkCallback.
     */
    ConnectivityManager connectivityManager;
    ConnectivityManager.NetworkCallback networkCallback;
    // True while networkCallback is registered, so that it is unregistered once.
    private boolean networkRequested;

    /**
     * The activity itself, kept so that Runnables and listeners can build dialogs with it.
     */
    private Context context;

    /**
     * One client for all three requests; a connect, a write or a read may each stall for up to
     * five minutes before onFailure fires, and retryOnConnectionFailure lets OkHttp retry a failed
     * connection first.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES)
            .readTimeout(5, TimeUnit.MINUTES)
            .retryOnConnectionFailure(true)
            .build();

    @SuppressLint("ClickableViewAccessibility")
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_wifi);
        // Reset first because the flag is static and may still hold the value a previous instance
        // left.
        updateInProgress = false;
        context = this;
        pBar1 = findViewById(R.id.uwProgressBar1);
        pBar2 = findViewById(R.id.uwProgressBar2);
        pBar3 = findViewById(R.id.uwProgressBar3);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // ConnectivityManager calls this on its own thread once the requested wifi is joined,
        // which is why the steps it starts post their view changes to the UI thread.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Routes all of this process's sockets, OkHttp's included, over the machine's
                // wifi; without the binding, requests to machineUrl could leave over whichever
                // network is the default.
                connectivityManager.bindProcessToNetwork(network);
                readFileSystemBinary();
            }
        };
        View decorView = getWindow().getDecorView();
        // Hides the navigation bar; with the sticky flag a swipe shows it only for a moment before
        // it hides again.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
        // Leaving is immediate unless an update is running, in which case a dialog warns first and
        // only its Exit button finishes.
        findViewById(R.id.uwHomeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(updateInProgress){
                    updateInProgressDialog();
                }else {
                    finish();
                }
            }
        });
        // Marked in progress before the network is even requested, so a home press while waiting
        // for the wifi also gets the warning.
        updateInProgress = true;
        initProgressBars();
        delayHandler.postDelayed(new Runnable() {
            public void run() {
                initWifi();
            }
        }, 500);
    }

    @Override
    public void onStop(){
        super.onStop();
        if(connectivityManager != null){
            // Passing null restores the default network for the process, undoing the binding made
            // in onAvailable.
            connectivityManager.bindProcessToNetwork(null);
            // Unregistering a callback that is not registered throws IllegalArgumentException,
            // hence the flag; clearing it also keeps onDestroy from unregistering a second time.
            if(networkRequested) connectivityManager.unregisterNetworkCallback(networkCallback);
            networkRequested = false;
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // A wifi request still waiting is not made, and one made while stopped is released.
        delayHandler.removeCallbacksAndMessages(null);
        if(networkRequested){
            connectivityManager.bindProcessToNetwork(null);
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    private void initProgressBars(){
        try {
            // Bar 1 climbs to 80 over 10 s and bar 2 to 80 over 30 s, then they wait there until
            // the matching parse method cancels the animator and sets 100 on a success reply.
            pBar1Animator = ValueAnimator.ofInt(0,80);
            pBar1Animator.setDuration(10000);
            pBar1Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animator was built with ofInt, so the animated value is an Integer and
                    // the cast unboxes it.
                    pBar1.setProgress(((int) animation.getAnimatedValue()));
                }
            });
            pBar2Animator = ValueAnimator.ofInt(0,80);
            pBar2Animator.setDuration(30000);
            pBar2Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pBar2.setProgress(((int) animation.getAnimatedValue()));
                }
            });
            // Bar 3 runs its full 0 to 100 over 7 s once the restart request returns a reply.
            pBar3Animator = ValueAnimator.ofInt(0,100);
            pBar3Animator.setDuration(7000);
            pBar3Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pBar3.setProgress(((int) animation.getAnimatedValue()));
                }
            });
            // The end of bar 3 is the only caller of updateCompleteDialog; this animator is never
            // cancelled in this class, so the dialog opens when the 7 s run completes.
            pBar3Animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    updateCompleteDialog();
                }
            });
        }catch(Exception e){
            if(logging)Log.d("console","error at initProgressBars",e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void initWifi() {
        // WifiNetworkSpecifier needs API 29, and the request matches only a wifi network with this
        // exact SSID; on such versions the system asks the user to approve joining it.
        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
        builder.setSsid("MACHINE WIFI UPDATE");
        WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();
        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        networkRequestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
        NetworkRequest networkRequest = networkRequestBuilder.build();
        // The callback's onAvailable starts step 1 once the network is joined; networkRequested
        // records the registration for onStop and onDestroy.
        if (connectivityManager != null) {
            connectivityManager.requestNetwork(networkRequest, networkCallback);
            networkRequested = true;
        }
    }

    //step 1
    private void readFileSystemBinary(){
        try {
            File inputFile = new File(getFilesDir().toString() + "/" + activeUpdateDirectoryName + "/" + spiffsFileName);
            // If spiffs.bin is absent, step 1 is skipped: bar 1 is shown full and step 2 starts
            // directly. An empty file still exists and is posted as a zero-length body.
            if (inputFile.exists()) {
                InputStream inputStream = new FileInputStream(inputFile);
                // The buffer is sized from available(), which for a file just opened gives the
                // bytes left in it, so the whole binary is held in memory for the upload.
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();
                // enqueue returns at once, so bar 1 starts while the upload is under way; the
                // reply is handled later on an OkHttp thread.
                updateFileSystem(buffer);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pBar1Animator.start();
                    }
                });
            }else{
                readFirmwareBinary();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pBar1.setProgress(100);
                    }
                });
            }
        }catch(Exception e){
            if(logging)Log.d("console","error at readFileSystemBinary",e);
            showMessage("Could not read file system binary");
        }
    }

    private void updateFileSystem(byte[] buffer ) {
        try {
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            // The bytes are sent as they are; the text/plain type only labels the body and nothing
            // is re-encoded.
            RequestBody body = RequestBody.create(mediaType, buffer);
            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .addHeader("Connection","close")
                    .url(machineUrl + "/spiffs")
                    .post(body)
                    .build();
            // OkHttp runs the call on its own thread and calls back there, so UI work inside goes
            // through runOnUiThread.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if(logging)Log.d("console","call failed\n" + e);
                    showMessage("\nNo response from machine\n\nCheck wifi connection and retry\n");
                    // Clearing the flag lets the home button leave without the warning after a
                    // failed upload.
                    updateInProgress = false;
                    call.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stops bar 1 where it is; the sequence does not go on to the firmware
                            // step.
                            pBar1Animator.cancel();
                        }
                    });
                }
                @Override
                public void onResponse(Call call, Response response)throws IOException {
                    // Any status code with a body goes to the JSON parser; string() reads the
                    // whole body and closes it. With no body nothing further happens and the flag
                    // stays set.
                    if (response.body() != null) {
                        String responseStr = response.body().string() ;
                        if(logging)Log.d("console","ecu response " + responseStr);
                        parseFileSystemResponse(responseStr);
                    }
                }
            });
        }catch (Exception e){
            if(logging)Log.d("console","error at updateFileSystem",e);
        }
    }

    private void parseFileSystemResponse(String json){
        try {
            // Expects an object such as {"success":true} or {"success":false,"message":"..."}; a
            // reply without success, or a failure reply without message, throws JSONException and
            // shows the parse error.
            JSONObject obj = new JSONObject(json);
            boolean success = obj.getBoolean("success");
            if (success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cancelling stops bar 1 at its current value, which may be below 80, and
                        // the bar is then set full.
                        pBar1Animator.cancel();
                        pBar1.setProgress(100);
                    }
                });
                // Step 2 begins on this OkHttp thread, so the firmware file is read off the UI
                // thread.
                readFirmwareBinary();
            }else{
                String errMsg = obj.getString("message");
                updateInProgress = false;
                showMessage("Error: " + errMsg);
            }
        } catch (JSONException e) {
            Log.d("console","error at parseFileSystemResponse",e);
            updateInProgress = false;
            showMessage("Could not parse controller response");
        }
    }

    //step 2
    private void readFirmwareBinary(){
        try {
            File inputFile = new File(getFilesDir().toString() + "/" + activeUpdateDirectoryName + "/" + firmwareFileName);
            // As in step 1, a missing firmware.bin skips straight to the restart with bar 2 shown
            // full.
            if(inputFile.exists()) {
                InputStream inputStream = new FileInputStream(inputFile);
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();
                updateFirmware(buffer);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pBar2Animator.start();
                    }
                });
            }else{
                restartController();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pBar2.setProgress(100);
                    }
                });
            }
        }catch(Exception e){
            if(logging)Log.d("console","error at readFirmwareBinary",e);
            showMessage("Could not read firmware binary");
        }
    }

    private void updateFirmware(byte[] buffer ) {
        try {
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, buffer);
            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .addHeader("Connection","close")
                    .url(machineUrl + "/firmware")
                    .post(body)
                    .build();
            // Handled like the spiffs upload, except that a failure cancels bar 2 and a reply goes
            // to parseFirmwareResponse.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if(logging)Log.d("console","call failed\n" + e);
                    showMessage("\nNo response from machine\n\nCheck wifi connection and retry\n");
                    updateInProgress = false;
                    call.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pBar2Animator.cancel();
                        }
                    });
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.body() != null) {
                        String responseStr = response.body().string();
                        if(logging)Log.d("console","ecu data " + responseStr);
                        parseFirmwareResponse(responseStr);
                    }
                }
            });
        }catch (Exception e){
            Log.d("console","error at updateFirmware",e);
        }
    }

    private void parseFirmwareResponse(String json){
        try {
            // Same reply format and error handling as parseFileSystemResponse; success moves on to
            // the restart.
            JSONObject obj = new JSONObject(json);
            boolean success = obj.getBoolean("success");
            if (success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pBar2Animator.cancel();
                        pBar2.setProgress(100);
                    }
                });
                restartController();
            }else{
                String errMsg = obj.getString("message");
                updateInProgress = false;
                showMessage("Error: " + errMsg);
            }
        } catch (JSONException e) {
            if(logging)Log.d("console","error at parseFirmwareResponse",e);
            updateInProgress = false;
            showMessage("Could not parse controller response");
        }
    }

    //step 3
    private void restartController() {
        try {
            // The restart carries a short fixed text body rather than a file.
            String okText = "ok";
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, okText);
            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .addHeader("Connection","close")
                    .url(machineUrl + "/restart")
                    .post(body)
                    .build();
            // Reached only after steps 1 and 2 succeeded or were skipped, so a failed restart call
            // is still reported as a finished update and the user is told to restart the
            // controller by hand.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if(logging)Log.d("console","call failed\n" + e);
                    showMessage("\nUpdate successful\n\nPlease restart machine controller\n");
                    updateInProgress = false;
                    call.cancel();
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The reply body is logged but not parsed; any reply with a body clears the
                    // flag and starts bar 3, whose end opens the success dialog.
                    if (response.body() != null) {
                        String responseStr = response.body().string();
                        if(logging)Log.d("console","ecu data " + responseStr);
                        updateInProgress = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pBar3Animator.start();
                            }
                        });
                    }
                }
            });
        }catch (Exception e){
            Log.d("console","error at restartController",e);
        }
    }

    //utility
    private void showMessage(final String msg){
        try {
            // Called from OkHttp and connectivity threads, so the dialog is built on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A reply that comes after the screen was left has no window to show in.
                    if(isFinishing()) return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(msg);
                    DialogHelper.showDialog(builder,null,null,null);
                }
            });
        }catch (Exception e){
            if(logging)Log.d("console","error at showMessage",e);
        }
    }


    private void updateInProgressDialog(){
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("\nUpdate in progress\n\n" +
                                        "If you Exit, you must restart the machine controller\n");
                    // Only the Exit button is set here; it finishes the activity, whose onStop
                    // then releases the wifi request and the network binding.
                    builder.setPositiveButton("Exit  ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                    DialogHelper.showDialog(builder,null,null,null);
                }
            });
        }catch (Exception e){
            if(logging)Log.d("console","error at updateInProgressDialog",e);
        }
    }

    private void updateCompleteDialog(){
        try {
            // Called from bar 3's end listener, already on the UI thread, where runOnUiThread runs
            // the block at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("\nUpdate successful\n\n");
                    // Done closes the activity; updateInProgress was already cleared when the
                    // restart reply came.
                    builder.setPositiveButton("Done  ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                    DialogHelper.showDialog(builder,null,null,null);
                }
            });
        }catch (Exception e){
            if(logging)Log.d("console","error at updateCompleteDialog",e);
        }
    }
}
