/*
 * Flashes new firmware to the machine's controller over a dedicated wifi link while three animated
 * progress bars show how far it has got. After a short delay the activity requests the wifi
 * network. Once that network is available the process is bound to it and the first bar runs, and
 * when that bar ends the update file is loaded into a padded buffer. A chain of asynchronous HTTP
 * POSTs then sends an unlock command, the image in fixed-size blocks, a CRC verify and a reset,
 * each issued from the previous one's success callback. Static fields hold the buffer, the send
 * position and the in-progress flag, and the end of the third bar opens UpdateWifiActivity.
 */
package tech.i4m.machineupdate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import tech.i4m.machineupdate.helpers.DialogHelper;

public class UpdateCpuActivity extends AppCompatActivity {

    private ProgressBar pBar1, pBar2, pBar3;
    /**
     * Each bar has its own animator. For bars 1 and 3 it is the animator's end listener, not a
     * network reply, that moves the flow to the next step.
     */
    private ValueAnimator pBar1Animator, pBar2Animator, pBar3Animator;
    ConnectivityManager connectivityManager;
    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * True while networkCallback is registered, so that it is unregistered once.
     */
    private boolean networkRequested;
    /**
     * Created with the activity, so its delayed runnable runs initWifi on the main thread;
     * onDestroy clears its queue.
     */
    private Handler delayHandler = new Handler();
    /**
     * One client serves every command. The 30 s write timeout covers the largest request, a data
     * block of about 16 KB.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();

    /**
     * Gates every Log.d call in this class.
     */
    private static boolean logging = true;

    /**
     * The machine's address: the system property machineUrl, else its fixed address.
     */
    private String machineUrl = System.getProperty("machineUrl", "http://192.168.50.50");
    /**
     * The update image is read from getFilesDir()/activeUpdate/cpu.bin.
     */
    private static String activeUpdateDirectoryName = "activeUpdate";
    private static String cpuFileName = "cpu.bin";
    /**
     * Static, so it is shared by every instance. The home button reads it to choose between
     * finishing and asking for confirmation.
     */
    private static boolean updateInProgress;
    /**
     * Sent as the first four bytes of every command, least significant byte first.
     */
    private static int bootGuard = 0x5048434D;
    /**
     * The command bytes go at offset 8 of each message, straight after the guard and the 4-byte
     * payload length.
     */
    private static byte cmdUnlock = (byte) 0xa0;
    private static byte cmdData = (byte) 0xa1;
    private static byte cmdVerify = (byte) 0xa2;
    private static byte cmdReset = (byte) 0xa3;
    /**
     * A reply body must equal one of these strings exactly. sendUnlockCmd and sendFlashBlock
     * continue on respOk, and sendVerifyCmd continues on respCrcOk.
     */
    private static String respOk = "50";
    private static String respError = "51";
    private static String respInvalid = "52";
    private static String respCrcOk = "53";
    private static String respCrcFail = "54";
    /**
     * Address of the first block. Each block is sent to this plus byteCounter, so the second block
     * goes to 0x9D004000. The literal exceeds Integer.MAX_VALUE, so it is held as a negative int,
     * but b0..b3 still yield its four bytes.
     */
    private static int flashStartAddr = 0x9D000000;
    /**
     * 16 * 1024 = 16384 bytes per data command; the buffer is padded to a multiple of this.
     */
    private static int flashBlockSize = 16 * 1024;
    /**
     * flashDataBuf holds the padded image, byteCounter is the index of the next byte to send, and
     * totalFlashBytes is the padded length.
     */
    private static byte[] flashDataBuf;
    private static int byteCounter;
    private static int totalFlashBytes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_cpu);

        updateInProgress = false;

        pBar1 = findViewById(R.id.ucProgressBar1);
        pBar2 = findViewById(R.id.ucProgressBar2);
        pBar3 = findViewById(R.id.ucProgressBar3);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // bind the process to the requested wifi network once it is available
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Routes all of this process's sockets, OkHttp's included, over the machine's
                // network instead of the default one.
                connectivityManager.bindProcessToNetwork(network);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The callback may arrive off the UI thread, so the animator is started on
                        // it. When the animator ends, initFlashData runs.
                        pBar1Animator.start();      // kick off progress bar animation
                    }
                });
            }
        };

        // hide navigation bar (immersive sticky)
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        // home button
        findViewById(R.id.ucHomeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // While a flash is running, leaving needs confirmation through a dialog instead of
                // finishing at once.
                if (updateInProgress) {
                    updateInProgressDialog();
                } else {
                    finish();
                }
            }
        });

        // Set before any step starts so the home button already asks for confirmation.
        updateInProgress = true;
        initProgressBars();
        // initWifi runs 500 ms later; onDestroy removes this runnable if the screen closes first.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initWifi();
            }
        }, 500);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping unbinds the process so later traffic uses the default network, and unregisters
        // the request. Clearing networkRequested stops onDestroy from unregistering it a second
        // time.
        if (connectivityManager != null) {
            connectivityManager.bindProcessToNetwork(null);
            if (networkRequested) connectivityManager.unregisterNetworkCallback(networkCallback);
            networkRequested = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A wifi request still waiting is not made, and one made while stopped is released. The
        // bars stop, so no later step runs or opens the next screen.
        delayHandler.removeCallbacksAndMessages(null);
        if (networkRequested) {
            connectivityManager.bindProcessToNetwork(null);
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        for (ValueAnimator animator : new ValueAnimator[]{pBar1Animator, pBar2Animator, pBar3Animator}) {
            if (animator != null) {
                // Listeners are removed before cancel because cancel fires onAnimationEnd, which
                // would otherwise call initFlashData or open UpdateWifiActivity.
                animator.removeAllListeners();
                animator.cancel();
            }
        }
    }

    private void initWifi() {
        // Asks the system for a wifi network matching this SSID; the platform's
        // WifiNetworkSpecifier handles the join.
        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
        builder.setSsid("MACHINE CPU UPDATE");
        WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();
        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        networkRequestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
        NetworkRequest networkRequest = networkRequestBuilder.build();
        if (connectivityManager != null) {
            // The request stays active until unregistered in onStop or onDestroy, and
            // networkRequested records that it is live.
            connectivityManager.requestNetwork(networkRequest, networkCallback);
            networkRequested = true;
        }
    }

    private void initProgressBars() {
        try {
            // Bar 1 runs from 0 to 50 once the network is available, and its end starts loading
            // the file, so loading begins 0.8 s after connection.
            pBar1Animator = ValueAnimator.ofInt(0,50);
            pBar1Animator.setDuration(800);        // 0 to 50 in 0.8 sec
            pBar1Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pBar1.setProgress((Integer)animation.getAnimatedValue());
                }
            });

            pBar1Animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation){
                    super.onAnimationEnd(animation);
                    initFlashData();
                }
            });

            // Bar 2 is timed, 0 to 80 over 5 s, and does not follow byteCounter. sendVerifyCmd
            // sets it to 100 when the CRC matches.
            pBar2Animator = ValueAnimator.ofInt(0,80);
            pBar2Animator.setDuration(5000);
            pBar2Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pBar2.setProgress((Integer)animation.getAnimatedValue());
                }
            });

            // Bar 3 is a fixed 7 s wait while the reset command goes out; its end moves on
            // whatever the reboot reply was.
            pBar3Animator = ValueAnimator.ofInt(0,100);
            pBar3Animator.setDuration(7000);
            pBar3Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pBar3.setProgress((Integer)animation.getAnimatedValue());
                }
            });

            pBar3Animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation){
                    super.onAnimationEnd(animation);
                    // Opens the next screen and finishes this one, so the home button no longer
                    // applies.
                    Intent startIntent = new Intent(getApplicationContext(), UpdateWifiActivity.class);
                    startActivity(startIntent);
                    finish();
                }
            });

        } catch (Exception e) {
            if (logging) Log.d("console", "error at initProgressBars", e);
        }
    }

    private void initFlashData() {
        try {
            byteCounter = 0;
            // The file and its size are read afresh on each run; byteCounter is reset above for
            // the same reason.
            File inputFile = new File(getFilesDir().toString() + "/" + activeUpdateDirectoryName + "/" + cpuFileName);
            if (inputFile.exists()) {
                int fileByteSize = (int)inputFile.length();
                int padBytes = 0;
                // The size is rounded up to whole blocks. For a 20000-byte file, 20000 % 16384 =
                // 3616, so padBytes = 12768 and totalFlashBytes = 32768, which is two blocks.
                if (fileByteSize % flashBlockSize != 0) padBytes = flashBlockSize - (fileByteSize % flashBlockSize);
                totalFlashBytes = fileByteSize + padBytes;
                flashDataBuf = new byte[totalFlashBytes];
                InputStream inputStream = new FileInputStream(inputFile);
                int byteVal;
                int counter = 0;
                // Reads exactly fileByteSize bytes one at a time, so the buffer mirrors the file
                // byte for byte.
                while (counter != fileByteSize) {
                    byteVal = inputStream.read();
                    flashDataBuf[counter] = (byte)byteVal;
                    counter++;
                }
                // The tail is filled with 0xff up to the block boundary; these bytes are flashed
                // and included in the CRC.
                while (counter != totalFlashBytes) {
                    flashDataBuf[counter] = (byte)0xff;
                    counter++;
                }

                inputStream.close();
                // The unlock command goes out only when the file exists; otherwise nothing further
                // is sent and bar 1 stays at 50.
                sendUnlockCmd();
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at initFlashData", e);
        }
    }

    private void sendUnlockCmd() {
        try {
            // The layout is 4 guard bytes, a 4-byte length (8), the command byte, the 4-byte start
            // address and the 4-byte total size, each little-endian. A total of 32768 is encoded
            // as 0x00, 0x80, 0x00, 0x00.
            byte[] msgBuf = new byte[]{
                    b0(bootGuard), b1(bootGuard), b2(bootGuard), b3(bootGuard),
                    b0(8), b1(8), b2(8), b3(8),
                    cmdUnlock,
                    b0(flashStartAddr), b1(flashStartAddr), b2(flashStartAddr), b3(flashStartAddr),
                    b0(totalFlashBytes), b1(totalFlashBytes), b2(totalFlashBytes), b3(totalFlashBytes)
            };

            if (logging) Log.d("console", "sendUnlockCmd");
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            // The byte array is sent as raw bytes; the text/plain media type only sets the
            // Content-Type header.
            RequestBody body = RequestBody.create(mediaType, msgBuf);
            Request request = new Request.Builder()
                    .url(machineUrl + "/cpuBootloadCmd")
                    .header("Connection", "close")      // explicitly close connection
                    .post(body)
                    .build();

            // OkHttp runs the call on its own thread and calls back there, so dialogs and
            // animators are moved to the UI thread.
            client.newCall(request).enqueue(new okhttp3.Callback() {

                public void onFailure(final Call call, IOException e) {
                    if (logging) Log.d("console", "call failed\n" + e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessage("\nNo response from machine\n\nCheck wifi connection and retry\n");

                        }
                    });

                    // Clearing the flag lets the home button finish directly after a failure.
                    updateInProgress = false;
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any reply at all marks the connection step complete.
                    pBar1.setProgress(100);
                    if (response.body() != null) {
                        final String responseStr = response.body().string();
                        if (logging) Log.d("console", "ecu response " + responseStr);
                        if (responseStr.equals(respOk)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pBar2Animator.start();
                                }
                            });
                            // Starts the block chain; each block is enqueued from the previous
                            // block's success callback.
                            sendFlashBlock();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessage("\nThe machine did not accept the update\n\nRestart the machine controller and retry\n");
                                }
                            });
                            updateInProgress = false;
                        }
                    }
                    response.close();
                }
            });

        } catch (Exception e) {
            if (logging) Log.d("console", "error at sendUnlockCmd", e);
        }
    }

    private void sendFlashBlock() {
        try {
            byte[] headerBuf = new byte[]{
                    b0(bootGuard), b1(bootGuard), b2(bootGuard), b3(bootGuard),
                    b0(flashBlockSize + 4), b1(flashBlockSize + 4), b2(flashBlockSize + 4), b3(flashBlockSize + 4),
                    cmdData
            };

            // The address is taken before byteCounter advances. For the second block, byteCounter
            // is 16384, so addr = 0x9D004000.
            int addr = flashStartAddr + byteCounter;
            byte[] addrBuf = new byte[]{
                    b0(addr), b1(addr), b2(addr), b3(addr)
            };

            byte[] flashBlockBuf = new byte[flashBlockSize];
            int bCount = 0;
                // Copies one block and advances byteCounter. Because totalFlashBytes is a multiple
                // of the block size, byteCounter lands exactly on it after the last block.
                while (bCount != flashBlockSize) {
                    flashBlockBuf[bCount] = flashDataBuf[byteCounter];
                    byteCounter++;
                    bCount++;
                }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(headerBuf);
            outputStream.write(addrBuf);
            outputStream.write(flashBlockBuf);
            byte[] msgBuf = outputStream.toByteArray();

            if (logging) Log.d("console", "sendFlashBlock");
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, msgBuf);
            Request request = new Request.Builder()
                    .url(machineUrl + "/cpuBootloadCmd")
                    .header("Connection", "close")      // explicitly close connection
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new okhttp3.Callback() {

                public void onFailure(Call call, IOException e) {
                    if (logging) Log.d("console", "call failed\n" + e);
                    updateInProgress = false;
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.body() != null) {
                        final String responseStr = response.body().string();
                        if (logging) Log.d("console", "ecu data " + responseStr);
                        if (responseStr.equals(respOk)) {
                            // With 32768 bytes the chain sends two blocks and then verifies. A
                            // reply other than respOk sends no further request.
                            if (byteCounter < totalFlashBytes) {
                                sendFlashBlock();
                            } else {
                                if (logging) Log.d("console", "blocks done");
                                sendVerifyCmd();
                            }
                        }
                    }
                    response.close();
                }
            });

        } catch (Exception e) {
            if (logging) Log.d("console", "error at sendFlashBlock", e);
        }
    }

    private void sendVerifyCmd() {
        try {
            // The CRC covers the whole padded buffer, 0xff tail included, matching what was
            // flashed.
            CRC32 crc32Gen = new CRC32();
            crc32Gen.update(flashDataBuf);
            int crcVal = (int)crc32Gen.getValue();
            // Casting the long CRC to int keeps its low 32 bits, and XOR with 0xffffffff (int -1)
            // then flips every bit.
            crcVal ^= 0xffffffff;

            byte[] msgBuf = new byte[]{
                    b0(bootGuard), b1(bootGuard), b2(bootGuard), b3(bootGuard),
                    b0(4), b1(4), b2(4), b3(4),
                    cmdVerify,
                    b0(crcVal), b1(crcVal), b2(crcVal), b3(crcVal)
            };

            if (logging) Log.d("console", "sendVerifyCmd");
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, msgBuf);
            Request request = new Request.Builder()
                    .url(machineUrl + "/cpuBootloadCmd")
                    .header("Connection", "close")      // explicitly close connection
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new okhttp3.Callback() {

                public void onFailure(Call call, IOException e) {
                    if (logging) Log.d("console", "call failed\n" + e);
                    updateInProgress = false;
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.body() != null) {
                        final String responseStr = response.body().string();
                        if (logging) Log.d("console", "ecu response " + responseStr);
                        if (responseStr.equals(respCrcOk)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Cancelling fires bar 2's end, but bar 2 has no end listener,
                                    // so only the bar stops. It is then set to full and bar 3
                                    // starts.
                                    pBar2Animator.cancel();
                                    pBar2.setProgress(100);
                                    pBar3Animator.start();
                                }
                            });
                            sendRebootCmd();
                        }
                    }
                    response.close();
                    // Cleared after any verify reply, whether or not the CRC matched.
                    updateInProgress = false;
                }
            });

        } catch (Exception e) {
            if (logging) Log.d("console", "error at sendVerifyCmd", e);
        }
    }

    private void sendRebootCmd() {
        try {
            // The length is 16, matching the sixteen zero bytes that follow the reset command
            // byte.
            byte[] msgBuf = new byte[]{
                    b0(bootGuard), b1(bootGuard), b2(bootGuard), b3(bootGuard),
                    b0(16), b1(16), b2(16), b3(16),
                    cmdReset,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            };

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, msgBuf);
            Request request = new Request.Builder()
                    .url(machineUrl + "/cpuBootloadCmd")
                    .header("Connection", "close")      // explicitly close connection
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new okhttp3.Callback() {

                public void onFailure(Call call, IOException e) {
                    if (logging) Log.d("console", "call failed\n" + e);
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.body() != null) {
                        final String responseStr = response.body().string();
                        if (logging) Log.d("console", "ecu response " + responseStr);

                    }
                    response.close();
                }
            });

        } catch (Exception e) {
            if (logging) Log.d("console", "error at sendRebootCmd", e);
        }
    }

    /**
     * Shows the completion overlay. Tapping the overlay hides it, the wifi button opens the system
     * wifi panel, and continue opens UpdateWifiActivity and finishes.
     */
    private void showDoneOverlay() {
        try {
            final View overlay = findViewById(R.id.ucDoneMenu);
            overlay.setVisibility(View.VISIBLE);
            overlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view){
                    overlay.setVisibility(View.GONE);
                }
            });
            findViewById(R.id.ucDoneMenuWifiBtn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view){
                    // Settings.Panel.ACTION_WIFI opens the system's floating wifi panel over this
                    // screen.
                    Intent startIntent = new Intent(Settings.Panel.ACTION_WIFI);
                    startActivity(startIntent);
                }
            });
            findViewById(R.id.ucDoneMenuContineBtn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    overlay.setVisibility(View.GONE);
                    Intent startIntent = new Intent(getApplicationContext(), UpdateWifiActivity.class);
                    startActivity(startIntent);
                    finish();
                }
            });

        } catch (Exception e) {
            if (logging) Log.d("console", "error at showDoneOverlay", e);
        }
    }

    /**
     * Builds a dialog holding only the message and passes it to DialogHelper.showDialog with null
     * for the other arguments.
     */
    private void showMessage(String msg) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);
            DialogHelper.showDialog(builder, null, null, null);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at showMessage", e);
        }
    }

    private void updateInProgressDialog() {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("\nUpdate in progress\n\nIf you Exit, the machine will stop working\n");
            // Exit finishes the activity, so onDestroy stops the bars and releases the network
            // request.
            builder.setPositiveButton("Exit  ", new DialogInterface.OnClickListener()  {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            DialogHelper.showDialog(builder, null, null, null);

        } catch (Exception e) {
            if (logging) Log.d("console", "error at updateInProgressDialog", e);
        }
    }

    /**
     * b0 to b3 give bytes 0 to 3 of an int, least significant first. For 0x9D004000 they return
     * 0x00, 0x40, 0x00 and 0x9D. The shift is arithmetic, but the byte cast keeps only the low 8
     * bits, so sign extension does not matter.
     */
    private byte b0(int val) {
        return (byte)(val);
    }

    private byte b1(int val) {
        val = val >> 8;
        return (byte)(val);
    }

    private byte b2(int val) {
        val = val >> 16;
        return (byte)(val);
    }

    private byte b3(int val) {
        val = val >> 24;
        return (byte)(val);
    }

}
