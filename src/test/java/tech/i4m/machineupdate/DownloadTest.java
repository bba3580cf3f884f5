/*
 * Robolectric tests of the download screen against a local HTTP server that serves a temporary
 * folder holding folders a and b, a/x.zip of 3 bytes and r.zip of 2 bytes. setUp sets updatesUrl
 * and the internet check host and port to that server, then each test opens the screen from home
 * through the update list, waits for the listing rows and taps rows and buttons. Results are read
 * from the latest dialog's message and from the files under filesDir/updates.
 */
package tech.i4m.machineupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UpdateServerStandIn;
import tech.i4m.machineupdate.helpers.DialogHelper;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    private UpdateServerStandIn server;
    private File updates;

    @Before
    public void setUp() throws IOException {
        // Folder b stays empty; the root listing is expected as [a, b, r.zip].
        serverFolder.newFolder("a");
        serverFolder.newFolder("b");
        Files.write(serverFolder.newFile("a/x.zip").toPath(), new byte[] {1, 2, 3});
        Files.write(serverFolder.newFile("r.zip").toPath(), new byte[] {4, 5});
        // Port 0 lets the server take a free port, which port() then reports for the properties
        // below.
        server = new UpdateServerStandIn(0, serverFolder.getRoot());
        System.setProperty("updatesUrl", "http://127.0.0.1:" + server.port());
        System.setProperty("internetCheckHost", "127.0.0.1");
        System.setProperty("internetCheckPort", String.valueOf(server.port()));
        // Downloads are checked here, and the storage limit test fills this folder first.
        updates = new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates");
        // Each test is a new start of the app: no dialog is left from an earlier one.
        DialogHelper.alertDialog = null;
        DialogHelper.alertTimer = null;
    }

    @After
    public void tearDown() {
        // Stops the server so its port and thread do not outlive the test.
        server.stop();
    }

    private DownloadActivity openDownload() {
        ShowUpdateFilesActivity list = Screens.openUpdateList().get();
        list.findViewById(R.id.sufDownloadBtn).performClick();
        // Screens.next fails the test unless the Download button started DownloadActivity.
        return Screens.next(list, DownloadActivity.class);
    }

    /**
     * Reads only the row views the list has laid out; the listings here are short enough that
     * every row is laid out.
     */
    private static List<String> rows(DownloadActivity download) {
        ListView listView = download.findViewById(R.id.daFilesListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            rows.add(((TextView) listView.getChildAt(i).findViewById(R.id.lv1Line1Text)).getText().toString());
        }
        return rows;
    }

    private static void waitForRows(DownloadActivity download, String rows) {
        // Compares in List.toString form, so the expected text is written like "[a, b, r.zip]".
        Screens.waitFor("rows " + rows, () -> rows(download).toString().equals(rows));
    }

    private static View row(DownloadActivity download, int position) {
        return ((ListView) download.findViewById(R.id.daFilesListView)).getChildAt(position);
    }

    private static void tapFolder(DownloadActivity download, int position) {
        ListView listView = download.findViewById(R.id.daFilesListView);
        // The item id passed equals the position.
        listView.performItemClick(listView.getChildAt(position), position, position);
    }

    @Test
    public void browsesIntoAFolderAndDownloadsFromIt() throws IOException {
        DownloadActivity download = openDownload();
        waitForRows(download, "[a, b, r.zip]");
        // Folder a has no line-2 button, so it cannot be downloaded.
        assertEquals(View.GONE, row(download, 0).findViewById(R.id.lv1Line2Btn).getVisibility());

        tapFolder(download, 0);
        waitForRows(download, "[x.zip]");
        // x.zip is the only row inside a, so row 0 is its download button.
        row(download, 0).findViewById(R.id.lv1Line2Btn).performClick();
        Screens.waitForDialog("Download Complete");
        // The stored copy must hold the server's bytes 1, 2, 3.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(updates, "x.zip").toPath()));

        download.findViewById(R.id.daHelpBtn).performClick();
        assertTrue(Screens.dialogMessage().contains("This page will fetch updates from the cloud"));
        download.findViewById(R.id.daBackBtn).performClick();
        assertTrue(download.isFinishing());
    }

    @Test
    public void twentyStoredFilesRefuseTheDownload() throws IOException {
        updates.mkdirs();
        // Twenty one-byte files named 0.zip to 19.zip.
        for (int i = 0; i < 20; i++) Files.write(new File(updates, i + ".zip").toPath(), new byte[] {0});
        DownloadActivity download = openDownload();
        waitForRows(download, "[a, b, r.zip]");
        // Row 2 of the root listing is r.zip.
        row(download, 2).findViewById(R.id.lv1Line2Btn).performClick();
        assertTrue(Screens.dialogMessage().contains("There are too many updates stored on this device"));
        // The refusal comes before anything is written.
        assertFalse(new File(updates, "r.zip").exists());
    }

    @Test
    public void serverFaultsLeaveTheListFolderAndFilesAsTheyWere() throws IOException {
        DownloadActivity download = openDownload();
        waitForRows(download, "[a, b, r.zip]");
        // Files.delete works here because b is empty; listing b on the server then fails.
        Files.delete(serverFolder.getRoot().toPath().resolve("b"));

        tapFolder(download, 1);
        // Waits until the listing dialog has been shown and closed again, so the failed listing
        // has finished.
        Screens.waitFor("the failed listing", () -> Screens.dialogMessage().contains("Reading online files")
                && !DialogHelper.alertDialog.isShowing());
        // The failed listing keeps the root rows, so the row positions used below still hold.
        assertEquals("[a, b, r.zip]", rows(download).toString());
        row(download, 2).findViewById(R.id.lv1Line2Btn).performClick();
        Screens.waitForDialog("Download Complete");
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(new File(updates, "r.zip").toPath()));

        // With r.zip gone from the server, the second download fails and must leave the earlier
        // copy's bytes 4, 5 in place.
        Files.delete(serverFolder.getRoot().toPath().resolve("r.zip"));
        row(download, 2).findViewById(R.id.lv1Line2Btn).performClick();
        Screens.waitForDialog("Internet or server problem");
        assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(new File(updates, "r.zip").toPath()));
    }

    @Test
    public void noConnectionEndsInTheCouldNotConnectMessage() throws IOException {
        int closedPort;
        // Binding port 0 picks a free port; the socket closes at the end of the try, so nothing
        // listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("internetCheckPort", String.valueOf(closedPort));
        DownloadActivity download = openDownload();
        Screens.waitForDialog("Couldn't connect to internet");
        // The failed connection check leaves the list empty.
        assertEquals("[]", rows(download).toString());
    }
}
