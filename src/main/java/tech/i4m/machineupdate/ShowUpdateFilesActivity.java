/*
 * Shows the zip update files kept in the app's private "updates" folder as a list and lets the
 * user highlight a row, or tap a row's Options button to install or delete that file. Installing
 * unpacks the chosen zip into the "activeUpdate" folder and then offers a step that opens
 * EnterBootloaderActivity. The four row lists, the tapped-row index and the highlighted-row index
 * are fields shared by every handler. onCreate fills the lists before creating the adapter from
 * them, and onResume refreshes the lists only once that adapter exists. Every handler catches its
 * own exceptions and logs them when logging is on.
 */
package tech.i4m.machineupdate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tech.i4m.machineupdate.helpers.DialogHelper;
import tech.i4m.machineupdate.helpers.ListView1Adapter;

public class ShowUpdateFilesActivity extends AppCompatActivity

        implements ListView1Adapter.customBtnListener {

    // Settings
    private static boolean logging = true;

    // Startup settings
    private String localUpdatesDirectoryName = "updates";
    /**
     * Both folder names are resolved against getFilesDir(), the app's private storage.
     */
    private String activeUpdateDirectoryName = "activeUpdate";

    // Lists
    private List<String> listOfLine1Text = new ArrayList<>();
    /**
     * The four lists are parallel: index i in each describes the same row, so they are always
     * cleared and refilled together in buildLists.
     */
    private List<String> listOfLine2Text = new ArrayList<>();
    private List<Integer> listOfImage1 = new ArrayList<>();
    private List<Integer> listOfImage2 = new ArrayList<>();

    private ListView1Adapter adapter;
    /**
     * A value of -1 means no row is highlighted; a row tap sets it and every buildLists call
     * resets it to -1.
     */
    private int activeRowId = -1;

    // Misc Globals
    private int rowNumOfBtnClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_update_files);

        rowNumOfBtnClicked = 0;

        // Hide nav bar (immersive sticky)
        View decorView = getWindow().getDecorView();
        // Hides the navigation bar; with the sticky flag, a swipe shows it briefly and it then
        // hides again by itself.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);

        // Home button
        findViewById(R.id.sufHomeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Download button
        findViewById(R.id.sufDownloadBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launch DownloadActivity
                Intent startIntent = new Intent(getApplicationContext(), DownloadActivity.class);
                startActivity(startIntent);
            }
        });

        // Checks button
        findViewById(R.id.sufChecksBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChecksOverlay();
            }
        });

        // Help button
        findViewById(R.id.sufHelpBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpDialog();
            }
        });

        // Show the current update files
        buildLists();
        loadListView();

    }

    //////////////////////// LISTVIEW 1 ROUTINES /////////////////////////

    @Override
    protected void onResume() {
        super.onResume();
        // A null adapter means loadListView has not set the list up yet. Otherwise the list is
        // reloaded so that files added or removed while another screen was in front show up here.
        if (adapter != null) {
            buildLists();
            // buildLists has just reset activeRowId to -1, so coming back to this screen clears
            // any highlight.
            adapter.setActivePosition(activeRowId);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClickListView1Line2Btn(int position) {
        // The position indexes listOfLine1Text, and unzipActiveFile and deleteFile use it later to
        // find the file name.
        rowNumOfBtnClicked = position; // row number
        showFileOptionsOverlay();
    }

    private void showFileOptionsOverlay() {
        try {
            // The listeners are set again each time the overlay opens, and tapping the overlay's
            // background hides it.
            final View overlay = findViewById(R.id.sufFileOptionsMenu);
            overlay.setVisibility(View.VISIBLE);
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    overlay.setVisibility(View.GONE);
                }
            });

            // Install button
            findViewById(R.id.sufOptionsMenuSendBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A zip that fails to unpack gets a message instead of the start-update overlay.
                    boolean unpacked = unzipActiveFile();
                    // The options overlay is hidden whether unpacking worked or not; the result
                    // only decides what appears next.
                    overlay.setVisibility(View.GONE);
                    if (unpacked) {
                        showStartUpdateOverlay();
                    } else {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ShowUpdateFilesActivity.this);
                        dialogBuilder.setMessage("\nThis update could not be unpacked\n\nDelete this update and try again\n");
                        DialogHelper.showDialog(dialogBuilder, null, null, null);
                    }
                }
            });

            // Delete button
            findViewById(R.id.sufOptionsMenuDeleteBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    overlay.setVisibility(View.GONE);
                    deleteFileDialog();
                }
            });
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at showFileOptionsOverlay", e);
            }
        }
    }

    private void showStartUpdateOverlay() {
        try {
            final View overlay = findViewById(R.id.sufStartUpdateMenu);
            overlay.setVisibility(View.VISIBLE);
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    overlay.setVisibility(View.GONE);
                }
            });

            // WiFi button
            findViewById(R.id.sufStartUpdateMenuWifiBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Settings.Panel.ACTION_WIFI opens the system Wi-Fi panel on top of this
                    // screen, so the user can connect without leaving the app.
                    startActivity(new Intent(Settings.Panel.ACTION_WIFI));
                }
            });

            // Start Update button
            findViewById(R.id.sufStartUpdateMenuStartBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    overlay.setVisibility(View.GONE);

                    // Launch EnterBootLoaderActivity
                    Intent startIntent = new Intent(getApplicationContext(), EnterBootloaderActivity.class);
                    // finish() removes this screen, so pressing Back from the bootloader flow does
                    // not return to the file list.
                    startActivity(startIntent);
                    finish();
                }
            });
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at showStartUpdateOverlay", e);
            }
        }
    }

    /**
     * Rebuilds the rows from what is on disk right now, so deleted files disappear and new ones
     * appear. If the folder does not exist, the lists stay empty.
     */
    private void buildLists() {
        // New list adds any new files and deletes missing files
        try {
            listOfLine1Text.clear();
            listOfLine2Text.clear();
            listOfImage1.clear();
            listOfImage2.clear();
            activeRowId = -1;
            File updatesDir = new File(this.getFilesDir(), localUpdatesDirectoryName);
            if (updatesDir.exists()) {
                // File.listFiles gives no order guarantee, so row order, and with it what a row
                // index points to, can change between rebuilds.
                File listOfFiles[] = updatesDir.listFiles();
                int quantityFiles = listOfFiles.length;
                // Each directory entry, subfolders included, becomes one row. For example, two
                // zips give two rows, each labelled "Options" with the gear and options images.
                for (int count = 0; count != quantityFiles; count++) {
                    listOfLine1Text.add(listOfFiles[count].getName());
                    listOfLine2Text.add("Options");
                    listOfImage1.add(R.drawable.resized_gear);
                    listOfImage2.add(R.drawable.resized_options);
                }
            }
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at buildLists", e);
            }
        }
    }

    private void loadListView() {
        // Attach the file adapter to the listview
        try {
            // The adapter field is what lets onResume tell whether the list view has been set up
            // yet.
            adapter = new ListView1Adapter(this, listOfLine1Text, listOfLine2Text, listOfImage1, listOfImage2);

            // Set up the Active item marker
            adapter.setActivePosition(activeRowId); // Set the Active item
            final ListView listView = findViewById(R.id.sufPackagesListView);
            listView.setAdapter(adapter);

            // Set up the Options button
            adapter.setCustomBtnListener(ShowUpdateFilesActivity.this);

            // A plain row tap only moves the highlight. Install and delete act on the row whose
            // Options button was tapped, which can be a different row.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // The position is stored so that the highlight can be applied again after each
                    // notifyDataSetChanged.
                    activeRowId = position;
                    adapter.setActivePosition(activeRowId);
                    adapter.notifyDataSetChanged();
                }
            });

        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at loadListView", e);
            }
        }
    }

    private void deleteFileDialog() {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage("OK to delete this update?");
            dialogBuilder.setNegativeButton("Cancel", null);
            dialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteFile();
                }
            });

            DialogHelper.showDialog(dialogBuilder, null, null, null);

        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at deleteFileDialog", e);
            }
        }
    }

    /**
     * Empties the activeUpdate folder (creating it if absent), then extracts the zip for the row
     * whose Options button was tapped into it. Returns false if that failed.
     */
    private boolean unzipActiveFile() {
        try {
            // delete all the old files in the active update folder
            File folder = new File(this.getFilesDir(), activeUpdateDirectoryName);
            // Removes each direct child of the folder, so files from an earlier update do not mix
            // with the new one.
            if (folder.exists()) {
                String[] entries = folder.list();
                for (int count = 0; count != entries.length; count++) {
                    File currentFile = new File(folder, entries[count]);
                    currentFile.delete();
                }
            } else {
                folder.mkdir();
            }

            // Input file name and path
            String inputFileName = listOfLine1Text.get(rowNumOfBtnClicked);
            File inputFileFolder = new File(this.getFilesDir(), localUpdatesDirectoryName);
            String inputFilePath = inputFileFolder.toString();
            File inputFile = new File(inputFilePath + "/" + inputFileName);

            // Start unzip:
            byte[] buffer = new byte[1024];

            // Get the zipped file list entry
            ZipInputStream zis = new ZipInputStream(new FileInputStream(inputFile));
            ZipEntry zipEntry = zis.getNextEntry();

            // getNextEntry returns null after the last entry, which ends the loop. closeEntry
            // skips any unread data, so an entry that is not written does not disturb the next
            // one.
            while (zipEntry != null) {
                // Directory entries are skipped because mkdirs on each file's parent creates the
                // folders it needs.
                if (!zipEntry.isDirectory()) {
                    String fileName = zipEntry.getName();
                    String pathAndName = folder.toString() + "/" + fileName;
                    // Only write entries that stay inside the active update folder
                    if (new File(pathAndName).getCanonicalPath()
                            .startsWith(folder.getCanonicalPath() + File.separator)) {
                        new File(pathAndName).getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(pathAndName);

                        int len;
                        // read returns -1 at the end of the current entry, which ends the copy for
                        // that entry only.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                        fos.close();
                    }
                }
                zis.closeEntry();
                zipEntry = zis.getNextEntry();
            }
            zis.close();
            // Returns true even when some entries were skipped by the path check.
            return true;

        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at unzipActiveFile", e);
            }
            // Any I/O or zip error, including a missing or corrupt file, ends up here, and the
            // caller shows the "could not be unpacked" message.
            return false;
        }
    }

    private void deleteFile() {
        try {
            // Uses the same tapped-row index as unzipActiveFile, so the delete confirmed in the
            // dialog applies to the row whose Options button was pressed.
            String fileName = listOfLine1Text.get(rowNumOfBtnClicked);
            File path = new File(this.getFilesDir(), localUpdatesDirectoryName);
            String filePath = path.toString();
            File file = new File(filePath + "/" + fileName);
            file.delete();
            // The rows are rebuilt from disk after the delete, which also clears the highlight
            // through activeRowId.
            buildLists();
            adapter.setActivePosition(activeRowId); // Set the Active item
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at deleteFile", e);
            }
        }
    }

    ///////////////////////////// CHECKS ROUTINES ///////////////////////////////

    private void showChecksOverlay() {
        try {
            // Works like the other overlays: its listeners are set each time it opens, and a
            // background tap hides it.
            final View overlay = findViewById(R.id.sufChecksMenu);
            overlay.setVisibility(View.VISIBLE);
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    overlay.setVisibility(View.GONE);
                }
            });

            // WiFi button
            findViewById(R.id.sufChecksMenuWifiBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Settings.Panel.ACTION_WIFI));
                }
            });

            // Start Checks button
            findViewById(R.id.sufChecksMenuStartBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    overlay.setVisibility(View.GONE);

                    // Launch CheckHardwareActivity
                    Intent startIntent = new Intent(getApplicationContext(), CheckHardwareActivity.class);
                    // This screen is finished once the hardware checks start, in the same way as
                    // when an update starts.
                    startActivity(startIntent);
                    finish();
                }
            });
        } catch (Exception e) {
            if (logging) {
                Log.d("console", "error at showChecksOverlay", e);
            }
        }
    }


    ////////////////////////////// MISC ROUTINES ////////////////////////////////

    private void helpDialog() {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage("Tap Download to fetch updates from the cloud\n\n" +
                    "Select an update in this list, then tap Options\n\n" +
                    "Tap Checks to see if this machine is Wifi Update Ready\n" +
                    "(Some machines cannot be updated over Wifi)");

            DialogHelper.showDialog(dialogBuilder, null, 1200, null);

        } catch (Exception e)

        {
            if (logging) {
                Log.d("console", "error at helpDialog", e);
            }
        }
    }
}
