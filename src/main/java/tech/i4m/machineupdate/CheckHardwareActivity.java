/*
 * Shows a short progress animation, then asks the machine over HTTP whether it can take a wifi
 * update and reports the answer in a dialog. onCreate schedules initProgressBars 500 ms later
 * through delayHandler. That animates the bar from 0 to 50 over 800 ms and, when the animation
 * ends, calls getUpdateCapability, which posts "uCap:null" to machineUrl + "/swUpdateCmd". The
 * OkHttp callbacks run off the UI thread, so each message is passed back through runOnUiThread to
 * showMessage. onDestroy clears the pending start and detaches the animator, so a closed screen
 * sends nothing.
 */
package tech.i4m.machineupdate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import tech.i4m.machineupdate.helpers.DialogHelper;

public class CheckHardwareActivity extends AppCompatActivity
{
    /**
     * Created while the activity is constructed on the main thread, so the delayed start runs on
     * the UI thread, where the animator must be started.
     */
    private Handler delayHandler = new Handler();
    /**
     * Only the write timeout is set; connect and read timeouts keep the client's defaults.
     */
    private OkHttpClient client = new OkHttpClient.Builder().writeTimeout( 10, TimeUnit.SECONDS ).build();
    /**
     * Every catch block and log call is guarded by this flag, so with it false all errors are
     * swallowed without trace.
     */
    private static boolean logging = false;
    /**
     * The machine's address: the system property machineUrl, else its fixed address.
     */
    private String machineUrl = System.getProperty( "machineUrl", "http://192.168.50.50" );

    private int pBar1Val;
    private ProgressBar pBar1;
    /**
     * Stays null until the delayed start runs, which is why onDestroy checks it: the screen can be
     * closed within the first 500 ms.
     */
    private ValueAnimator pBar1Animator;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_hardware);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        // initiate Progress Bar
        pBar1Val = 0;
        pBar1 = findViewById( R.id.chProgressBar1 );

        // home btn
        findViewById( R.id.chHomeBtn ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        } );

        // start up the animation after 500 milliseconds
        delayHandler.postDelayed( new Runnable()
        {
            public void run()
            {
                initProgressBars();
            }
        }, 500);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Leaving before the bar reaches 50 sends no check.
        delayHandler.removeCallbacksAndMessages( null );
        if( pBar1Animator != null )
        {
            // Listeners are removed before cancel because cancel also fires onAnimationEnd, which
            // would otherwise send the capability request after the screen is gone.
            pBar1Animator.removeAllListeners();
            pBar1Animator.cancel();
        }
    }

    private void initProgressBars()
    {
        try
        {
            // The bar stops at half here; the other half is jumped to 100 only when the machine
            // replies, so a full bar means an answer arrived.
            pBar1Animator = ValueAnimator.ofInt( 0, 50 );
            pBar1Animator.setDuration( 800 );
            pBar1Animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    pBar1.setProgress((int)animation.getAnimatedValue());
                }
            } );
            // The request starts only after the animation completes, about 1.3 s after onCreate
            // (500 ms delay plus 800 ms run).
            pBar1Animator.addListener( new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd( animation );
                    getUpdateCapability();
                }
            } );
            pBar1Animator.start();
        }
        catch (Exception e)
        {
            if (logging) { Log.d( "console", "error at initProgressBars", e ); }
        }
    }

    private void getUpdateCapability()
    {
        try
        {
            // prepare the command and request
            String key = "uCap";
            String val = "null";
            // The machine command is a "key:value" text body; here the value is the literal
            // four-letter text "null", not a Java null.
            String cmd = key + ":" + val;
            MediaType mediaType = MediaType.parse( "text/plain; charset=utf-8" );
            RequestBody body = RequestBody.create( mediaType, cmd );
            Request request = new Request.Builder().url( machineUrl + "/swUpdateCmd" ).post( body ).build();

            // enqueue the request and setup the callbacks
            client.newCall( request ).enqueue( new Callback()
            {
                @Override
                public void onFailure( Call call, IOException e )
                {
                    if( logging )
                    {
                        Log.d( "console", "call failed\n" + e );
                    }
                    // on the UI thread
                    runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showMessage( "\nNo response from machine\n\nCheck wifi connection and retry\n" );
                        }
                    } );
                    call.cancel();
                }

                @Override
                public void onResponse( Call call, Response response ) throws IOException
                {
                    // update the progress bar
                    pBar1.setProgress(100);

                    // read the response
                    if( response.body() != null )
                    {
                        // The body can be read only once, so it is read here on the callback
                        // thread and captured as a final string for the UI runnable.
                        final String responseStr = response.body().string();
                        if( logging )
                        {
                            Log.d( "console", "ecu response " + responseStr );
                        }
                        // on the UI thread
                        runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Only the exact text "uCapTrue" counts as capable; any other
                                // text, such as an error page, shows the not-ready message. A
                                // reply with no body shows no message at all.
                                if( responseStr.equals( "uCapTrue" ) )
                                {
                                    showMessage( "\nYes you can update this machine\n\nIt is Wifi Update Ready\n" );
                                }
                                else
                                {
                                    showMessage( "\nYou CANNOT update this machine\n\nIt is not Wifi Update Ready\n" );
                                }
                            }
                        } );
                    }
                    // string() has already closed a body that was read; this close still covers
                    // the reply that had no body.
                    response.close();
                }
            } );
        }
        catch (Exception e)
        {
            if ( logging ) { Log.d("console", "error at getUpdateCapability", e ); }
        }
    }

    private void showMessage( String msg)
    {
        try
        {
            // Errors from building or showing the dialog are caught, so a failed message leaves
            // the screen unchanged instead of ending the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setMessage( msg );
            DialogHelper.showDialog( builder, null, null, null );
        }
        catch (Exception e)
        {
            if ( logging ) { Log.d("console", "error at showMessage", e ); }
        }
    }
}
