/*
 * Lets the user browse a remote folder tree of update packages and download files into the app's
 * private "updates" directory. onCreate creates that directory, shows an empty list and starts
 * checkConnection, which probes a socket on a background thread and, once online, posts the folder
 * path to listFiles.php. The JSON reply, with optional "directories" and "files" arrays, is parsed
 * by buildLists into five parallel lists behind ListView1Adapter. Tapping a directory requests its
 * contents, tapping a file marks it active, and the row's Download button fetches rootUrl +
 * currentDir + name. pendingDir becomes currentDir only when a valid JSON reply arrives, and
 * status messages go through basicDialog, which replaces the previous one.
 */
package tech.i4m.machineupdate;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.i4m.machineupdate.helpers.DialogHelper;
import tech.i4m.machineupdate.helpers.ListView1Adapter;

public class DownloadActivity extends AppCompatActivity implements ListView1Adapter.customBtnListener
{
    /**
     * Static and set by onResume and onPause; the checkConnection retry loop reads it from its
     * background thread and stops retrying once the screen is hidden.
     */
    private static boolean activityIsVisible;
    private static boolean logging = false;
    /**
     * The update server and the internet check: the system properties updatesUrl,
     * internetCheckHost and internetCheckPort, else the fixed addresses.
     */
    private String rootUrl = System.getProperty( "updatesUrl", "https://updates.example/machineUpdate/updatePackages" );
    /**
     * Built once when the activity is constructed, so it always follows the rootUrl value of that
     * moment.
     */
    private String rootPhp = rootUrl + "/listFiles.php";
    /**
     * The folder last requested from the server; it becomes currentDir only after a valid reply.
     * Paths begin and end with "/", e.g. "/" + "tractors" + "/" gives "/tractors/".
     */
    private String  pendingDir = "/";
    /**
     * The folder whose listing is on screen, used to build download URLs.
     */
    private String  currentDir = "/";
    private String   localUpdatesDirectoryName = "updates";
    /**
     * These five lists are parallel: the same index describes the same row. buildLists keeps them
     * the same length, with directories first, then files.
     */
    private List<String> listOfLine1Text = new ArrayList<>();
    private List<String> listOfLine2Text = new ArrayList<>();
    private List<Integer> listOfImage1 = new ArrayList<>();
    private List<Integer> listOfImage2 = new ArrayList<>();
    private List<String> listOfItemType = new ArrayList<>();
    /**
     * -1 means no row is highlighted; reset on every rebuild because old positions no longer match
     * the new rows.
     */
    private int activeRowId = -1;
    /**
     * Counts failed internet probes. Trace: it starts at 0, each failure below 5 adds one and
     * retries after 2 s, and the sixth failure in a row (counter at 5) shows the error, resets to
     * 0 and stops retrying.
     */
    private int connectingTimer;
    private ListView1Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        findViewById( R.id.daBackBtn ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        } );
        findViewById( R.id.daHelpBtn ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                helpDialog();
            }
        } );

        // setup a directory for downloaded files
        File dir = new File( getFilesDir(), localUpdatesDirectoryName );
        if( !dir.exists() )
        {
            // One level is enough because getFilesDir already exists; the result is not checked.
            dir.mkdir();
        }

        // load the list
        buildLists( "{}" );
        loadListView();

        // connect to the host
        checkConnection();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        activityIsVisible = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        activityIsVisible = false;
    }

    @Override
    public void onClickListView1Line2Btn(int position)
    {
        // The row's first-line text is the file name on the server; position indexes all the
        // parallel lists alike.
        String fileName = listOfLine1Text.get( position );
        File dir = new File( getFilesDir(), localUpdatesDirectoryName );
        File[] listOfFiles = dir.listFiles();
        // Counts every entry in the updates directory: with 19 stored files one more download is
        // allowed, and with 20 the user is asked to delete some.
        if( listOfFiles.length < 20)
        {
            // Uses currentDir, the listing shown, rather than pendingDir, so a folder request
            // still in flight does not change the download path.
            getFileFromServer( currentDir, fileName );
        }
        else
        {
            tooManyFilesDialog();
        }
    }

    private void buildLists( String jsonResponse )
    {
        try
        {
            // clear the lists and the active row
            listOfLine1Text.clear();
            listOfLine2Text.clear();
            listOfImage1.clear();
            listOfImage2.clear();
            listOfItemType.clear();
            // Cleared together with the lists, because an old highlight index would point at a
            // different row after the rebuild.
            activeRowId = -1;

            // load the list with the new info from the server (dir contents)
            JSONObject jObject = new JSONObject( jsonResponse );

            // A missing key adds nothing. Invalid JSON throws after the lists were cleared, so the
            // list ends up empty.
            if( jObject.has( "directories" ) )
            {
                JSONArray dirArry = jObject.getJSONArray( "directories" );
                for( int i = 0; i != dirArry.length(); i++ )
                {
                    listOfLine1Text.add( dirArry.getString( i ) );
                    listOfLine2Text.add( null );
                    listOfImage1.add( R.drawable.resized_directory );
                    listOfImage2.add( null );
                    listOfItemType.add( "dir" );
                }
            }

            if( jObject.has( "files" ) )
            {
                JSONArray fileArry = jObject.getJSONArray( "files" );
                for( int i = 0; i != fileArry.length(); i++ )
                {
                    listOfLine1Text.add( fileArry.getString( i ) );
                    listOfLine2Text.add( "Download" );
                    listOfImage1.add( R.drawable.resized_gear );
                    listOfImage2.add( R.drawable.resized_cloud_down );
                    listOfItemType.add( "file" );
                }
            }
        }
        catch (Exception e)
        {
            if( logging ) { Log.d( "console", "error at buildLists", e ); }
        }
    }

    private void loadListView()
    {
        try
        {
            // buildLists later refills these same list objects in place, and the reply handler
            // calls notifyDataSetChanged instead of creating a new adapter.
            adapter = new ListView1Adapter( DownloadActivity.this, listOfLine1Text, listOfLine2Text, listOfImage1, listOfImage2 );
            adapter.setActivePosition( activeRowId );
            ListView recFilesListView = findViewById( R.id.daFilesListView );
            recFilesListView.setAdapter( adapter );
            adapter.setCustomBtnListener( DownloadActivity.this );

            recFilesListView.setOnItemClickListener( new ListView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    String type = listOfItemType.get( position );

                    // Example: with currentDir "/a/", tapping "b" requests "/a/b/". currentDir
                    // keeps "/a/" until a valid listing comes back, so a failed request leaves
                    // downloads pointing at the folder still shown.
                    if( type.equals( "dir" ) )
                    {
                        // update the path and get the contents
                        activeRowId = -1;
                        String dir = listOfLine1Text.get( position );
                        pendingDir = currentDir + dir + "/";
                        getServerDirectoryContents( rootPhp, pendingDir );
                    }
                    else if( type.equals( "file" ) )
                    {
                        // change the active row
                        activeRowId = position;
                        // Only the highlight changes; the data lists are left as they are.
                        adapter.setActivePosition( activeRowId );
                        adapter.notifyDataSetChanged();
                    }
                }
            } );
        }
        catch (Exception e)
        {
            if( logging ) { Log.d( "console", "error at loadListView", e ); }
        }
    }

    private void checkConnection()
    {
        // A socket connect blocks, and Android forbids network calls on the main thread, so the
        // probe runs on its own thread.
        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // basicDialog posts its work to the UI thread, so it can be called from this
                    // background thread.
                    basicDialog( "Connecting...", 6000 );

                    if( hasInternet() )
                    {
                        pendingDir = "/";
                        getServerDirectoryContents( rootPhp, pendingDir );
                    }
                    else
                    {
                        if( connectingTimer == 5)
                        {
                            String dBody = "Couldn't connect to internet\nConnect to a different WIFI network\nIf sim card is installed, disable Wi-Fi";
                            basicDialog( dBody, 6000 );
                            connectingTimer = 0;
                        }
                        else
                        {
                            connectingTimer += 1;
                            TimeUnit.SECONDS.sleep( 2 );
                            if( activityIsVisible )
                            {
                                // Each retry starts a new thread through a recursive call, and the
                                // current thread then ends. Leaving the screen stops the chain at
                                // the next 2 s check.
                                checkConnection();
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    if( logging ) { Log.d( "console", "error at checkConnection", e ); }
                }
            }
        } ).start();
    }

    /**
     * Counts the network as up when a TCP connection to the configured host and port opens within
     * 1.5 s; any exception, such as a timeout or unknown host, yields false.
     */
    private boolean hasInternet()
    {
        boolean result;
        int timeout = 1500;
        try
        {
            Socket socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress( System.getProperty( "internetCheckHost", "8.8.8.8" ), Integer.getInteger( "internetCheckPort", 53 ) );
            socket.connect( socketAddress, timeout );
            socket.close();
            result = true;
        }
        catch (Exception e)
        {
            if( logging ) { Log.d( "console", "error at hasInternet", e ); }
            result = false;
        }
        return result;
    }

    private void getServerDirectoryContents( String rootPhp, String tDir )
    {
        try
        {
            basicDialog( "Reading online files...", 10000 );
            // A new client is built for every listing request, so no connection pool is shared
            // with the download client.
            OkHttpClient client = new OkHttpClient();

            // The folder path goes as the form field "targetDir"; listFiles.php replies with the
            // JSON listing for it.
            FormBody.Builder formBuilder = new FormBody.Builder().add( "targetDir", tDir );
            RequestBody requestBody = formBuilder.build();

            final String basicAuth = "Basic";

            Request request = new Request.Builder()
                    .header( "Authorization", basicAuth )
                    .url( rootPhp )
                    .post( requestBody )
                    .build();

            client.newCall( request ).enqueue( new Callback()
            {
                @Override
                public void onFailure( Call call, IOException e )
                {
                    call.cancel();
                    basicDialog( "Internet or server problem, please try again", 3000 );
                }

                @Override
                public void onResponse( Call call, Response response ) throws IOException
                {
                    // The status code is not checked: an error page that is not a JSON object is
                    // dropped later by isValidJson.
                    final String jsonResponse = response.body().string();
                    handleServerDirectoryResponse( jsonResponse );
                }
            } );
        }
        catch( Exception e )
        {
            if( logging ) { Log.d( "console", "error at getServerDirectoryContents", e ); }
        }
    }

    private void handleServerDirectoryResponse( final String jsonResponse )
    {
        try
        {
            // Hides "Reading online files..." even when the reply turns out to be invalid, in
            // which case no message replaces it.
            basicDialog( null, null );  // reset the alert dialog

            if( isValidJson( jsonResponse ) )
            {
                // update the listview on the UI thread
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The path is promoted only here, on the UI thread, together with the
                        // rebuild, so currentDir always matches the rows on screen.
                        currentDir = pendingDir;
                        buildLists( jsonResponse );
                        adapter.setActivePosition( activeRowId );
                        adapter.notifyDataSetChanged();
                    }
                } );
            }
            else
            {
                if( logging ) { Log.d( "console", "server response is not valid json" ); }
            }
        }
        catch( Exception e )
        {
            if( logging ) { Log.d( "console", "error at handleServerDirectoryResponse", e ); }
        }
    }

    private boolean isValidJson( String jsonStr )
    {
        try
        {
            // Only a JSON object passes: an array such as "[]" makes the constructor throw, so the
            // reply is rejected.
            new JSONObject( jsonStr );
        }
        catch( Exception e )
        {
            return false;
        }
        return true;
    }

    private void getFileFromServer( String currentDir, final String fileName )
    {
        try
        {
            basicDialog( "Downloading...", 10000 );

            // Example: rootUrl + "/a/" + "pkg.bin" gives rootUrl + "/a/pkg.bin"; currentDir
            // already carries both slashes.
            String url = rootUrl + currentDir + fileName;
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url( url ).build();

            client.newCall( request ).enqueue( new Callback()
            {
                 @Override
                 public void onFailure( Call call, IOException e )
                 {
                     call.cancel();
                     basicDialog( "Internet or server problem, please try again", 3000 );
                 }

                 @Override
                 public void onResponse( Call call, Response response ) throws IOException
                 {
                     File dir = new File( getFilesDir(), localUpdatesDirectoryName );
                     File downloadedFile = new File( dir, fileName );
                     // An error status such as 404 is not saved. Nor is a fileName from the
                     // server listing with path parts such as "../" that resolve outside the
                     // updates directory; the failure message is shown instead.
                     if( !response.isSuccessful() || !isInsideDir( dir, downloadedFile ) )
                     {
                         response.close();
                         basicDialog( "Internet or server problem, please try again", 3000 );
                         return;
                     }
                     // Okio.sink opens the file for writing from the start, so a stored file of
                     // the same name is overwritten.
                     BufferedSink sink = Okio.buffer(Okio.sink( downloadedFile ) );
                     sink.writeAll( response.body().source() );
                     sink.close();
                     basicDialog( "Download Complete", 1600 );
                 }
            } );
        }
        catch (Exception e)
        {
            if( logging ) { Log.d( "console", "error at getFileFromServer", e ); }
        }
    }


    private boolean isInsideDir( File dir, File file ) throws IOException
    {
        // The separator is appended so a sibling folder whose name starts with "updates" does not
        // match, e.g. ".../files/updates2/x" does not begin with ".../files/updates/".
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith( dirPath );
    }

    // call this with a null string arg to hide the dialog, dismiss and cancel all timers
    private void basicDialog( final String msg, final Integer duration )
    {
        // on the UI thread
        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                // close if open
                if( DialogHelper.alertDialog != null )
                {
                    // The dialog that DialogHelper still references and its timer are cleared
                    // before a new one is shown, so successive status messages replace each other
                    // instead of stacking.
                    if( DialogHelper.alertDialog.isShowing() )
                    {
                        DialogHelper.alertDialog.cancel();
                    }
                }

                // cancel if timer is ticking
                if( DialogHelper.alertTimer != null )
                {
                    DialogHelper.alertTimer.cancel();
                }

                // show the dialog (if requested), unless the screen has been left and has no window
                if( msg != null && !isFinishing() )
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder( DownloadActivity.this );
                    builder.setMessage( msg );
                    DialogHelper.showDialog( builder, null, null, duration );
                }
            }
        } );
    }

    /**
     * Called from the help button's click handler, which already runs on the UI thread, so it
     * calls DialogHelper directly without runOnUiThread.
     */
    private void helpDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            String msg = "You must be connected to the internet\n\nThis page will fetch updates from the cloud\nTap an update in the list, it will download to this tablet\nTap Back to view the updates you have downloaded";
            builder.setMessage( msg );
            DialogHelper.showDialog( builder, null, 1300, null );
        }
        catch (Exception e)
        {
            if( logging ) { Log.d( "console", "error at helpDialog", e ); }
        }
    }

    /**
     * Reached from the Download button when the updates directory already holds 20 or more
     * entries; no request is sent.
     */
    private void tooManyFilesDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            String msg = "There are too many updates stored on this device\n\nTap Back, and delete some";
            builder.setMessage( msg );
            DialogHelper.showDialog( builder, null, 1300, 5000 );
        }
        catch (Exception e)
        {
            if( logging ) { Log.d( "console", "error at tooManyFilesDialog", e ); }
        }
    }
}
