/*
 * Robolectric tests that drive the update-list screen through its views. Each test writes zip
 * packages into the app's files/updates folder, opens the list, and taps rows, the Options overlay
 * and its buttons. It then checks the files on disk, the rows, which overlays are visible, the
 * dialog text and the next activity started. The helpers below read the ListView. The row helpers
 * let queued main-thread work run before they look at row views.
 */
package tech.i4m.machineupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateFilesTest {

    /**
     * Folder the list reads its packages from; setUp creates it so that zip() can write into it
     * before any screen opens.
     */
    private File updates;
    /**
     * Folder that installing unpacks into; the tests only read it, except one that fills it
     * beforehand with an old file.
     */
    private File active;

    @Before
    public void setUp() {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        updates = new File(files, "updates");
        active = new File(files, "activeUpdate");
        updates.mkdirs();
    }

    /** Writes a zip into files/updates holding each name with the name itself as its bytes. */
    private File zip(String zipName, String... entries) throws IOException {
        Map<String, byte[]> contents = new LinkedHashMap<>();
        for (String entry : entries) contents.put(entry, entry.getBytes(StandardCharsets.UTF_8));
        File file = new File(updates, zipName);
        Screens.zip(file, contents);
        return file;
    }

    private View row(ShowUpdateFilesActivity list, int position) {
        // Runs queued main-thread tasks first so that row views exist and reflect the latest
        // refresh. getChildAt counts visible children, which match adapter positions here because
        // these short lists never scroll.
        ShadowLooper.idleMainLooper();
        return ((ListView) list.findViewById(R.id.sufPackagesListView)).getChildAt(position);
    }

    private String rowName(ShowUpdateFilesActivity list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.lv1Line1Text)).getText().toString();
    }

    private int rowCount(ShowUpdateFilesActivity list) {
        // Counts adapter items rather than child views, so the result does not depend on layout
        // having run.
        return ((ListView) list.findViewById(R.id.sufPackagesListView)).getAdapter().getCount();
    }

    /** Taps the row's Options button, then the options overlay's button. */
    private void option(ShowUpdateFilesActivity list, int position, int buttonId) {
        row(list, position).findViewById(R.id.lv1Line2Btn).performClick();
        // Checks the overlay opened before tapping inside it, so a failure points at the Options
        // step and not at the button.
        assertEquals(View.VISIBLE, list.findViewById(R.id.sufFileOptionsMenu).getVisibility());
        list.findViewById(buttonId).performClick();
    }

    @Test
    public void listsFilesRefreshesOnReturnAndHighlightsTappedRow() throws IOException {
        zip("a.zip", "cpu.bin");
        ActivityController<ShowUpdateFilesActivity> controller = Screens.openUpdateList();
        ShowUpdateFilesActivity list = controller.get();
        assertEquals(1, rowCount(list));
        assertEquals("a.zip", rowName(list, 0));

        list.findViewById(R.id.sufDownloadBtn).performClick();
        assertEquals(DownloadActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Stopping and restarting the screen around the new b.zip shows that the list is read
        // again on return, not only on create: the count goes from 1 to 2.
        controller.pause().stop();
        zip("b.zip", "cpu.bin");
        controller.restart().resume();
        assertEquals(2, rowCount(list));

        ListView listView = list.findViewById(R.id.sufPackagesListView);
        // Clicking row 1 must give it the rowActive colour, while row 0 keeps colour 0, a
        // transparent background.
        shadowOf(listView).performItemClick(1);
        int highlight = list.getResources().getColor(R.color.rowActive, null);
        assertEquals(highlight, ((ColorDrawable) row(list, 1).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) row(list, 0).getBackground()).getColor());

        list.findViewById(R.id.sufHelpBtn).performClick();
        assertTrue(Screens.dialogMessage().contains("Select an update in this list, then tap Options"));
    }

    @Test
    public void deleteRemovesTheRowsFileAndCancelKeepsIt() throws IOException {
        File a = zip("a.zip", "cpu.bin");
        ShowUpdateFilesActivity list = Screens.openUpdateList().get();

        option(list, 0, R.id.sufOptionsMenuDeleteBtn);
        assertEquals("OK to delete this update?", Screens.dialogMessage());
        // Answering negative must leave both the file and its row in place; only the positive
        // answer below removes them.
        Screens.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.exists());
        assertEquals(1, rowCount(list));

        option(list, 0, R.id.sufOptionsMenuDeleteBtn);
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.exists());
        assertEquals(0, rowCount(list));
    }

    @Test
    public void installUnpacksTheZipAndStartUpdateOpensTheBootloaderScreen() throws IOException {
        zip("a.zip", "info.json", "cpu.bin");
        ShowUpdateFilesActivity list = Screens.openUpdateList().get();

        option(list, 0, R.id.sufOptionsMenuSendBtn);
        // zip() stores each name as that entry's bytes, so cpu.bin must hold exactly the 7 bytes
        // of "cpu.bin". This shows the content was copied, not just that a file was created.
        assertArrayEquals("cpu.bin".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(active, "cpu.bin").toPath()));
        assertTrue(new File(active, "info.json").exists());
        View overlay = list.findViewById(R.id.sufStartUpdateMenu);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        list.findViewById(R.id.sufStartUpdateMenuWifiBtn).performClick();
        assertEquals("android.settings.panel.action.WIFI", shadowOf(list).getNextStartedActivity().getAction());
        list.findViewById(R.id.sufStartUpdateMenuStartBtn).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(EnterBootloaderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void installReplacesTheOldPackageAndSkipsEntriesOutsideIt() throws IOException {
        // "../outside.bin" would resolve to files/outside.bin, next to activeUpdate, if entries
        // were unpacked unchecked; the last assertion looks for it there.
        zip("a.zip", "../outside.bin", "firmware.bin");
        active.mkdirs();
        File old = new File(active, "cpu.bin");
        // A one-byte cpu.bin left from an earlier install; the new zip has no cpu.bin, so its
        // absence afterwards shows that the folder is replaced, not merged.
        Files.write(old.toPath(), new byte[] {1});
        ShowUpdateFilesActivity list = Screens.openUpdateList().get();

        option(list, 0, R.id.sufOptionsMenuSendBtn);
        assertFalse(old.exists());
        assertTrue(new File(active, "firmware.bin").exists());
        assertFalse(new File(active.getParentFile(), "outside.bin").exists());
    }

    @Test
    public void installUnpacksSubfoldersAndStopsAtABrokenZip() throws IOException {
        File a = zip("a.zip", "docs/notes.txt", "cpu.bin");
        ShowUpdateFilesActivity list = Screens.openUpdateList().get();
        option(list, 0, R.id.sufOptionsMenuSendBtn);
        // A nested entry name must produce the docs subfolder under activeUpdate.
        assertTrue(new File(active, "docs/notes.txt").exists());
        assertTrue(new File(active, "cpu.bin").exists());
        assertEquals(View.VISIBLE, list.findViewById(R.id.sufStartUpdateMenu).getVisibility());

        // Removing a.zip leaves b.zip as the only file, so it is row 0 in the new list.
        Files.delete(a.toPath());
        File b = zip("b.zip", "info.json", "firmware.bin");
        // Cutting the zip to its first 40 bytes leaves it unreadable partway through, which
        // unpacking must report.
        Files.write(b.toPath(), Arrays.copyOf(Files.readAllBytes(b.toPath()), 40));
        list = Screens.openUpdateList().get();
        option(list, 0, R.id.sufOptionsMenuSendBtn);
        // After a failed unpack, the start-update overlay must stay hidden and an error dialog
        // must show instead.
        assertEquals(View.GONE, list.findViewById(R.id.sufStartUpdateMenu).getVisibility());
        assertTrue(Screens.dialogMessage().contains("This update could not be unpacked"));
    }

    @Test
    public void checksOverlayStartsTheHardwareCheck() {
        ShowUpdateFilesActivity list = Screens.openUpdateList().get();
        View overlay = list.findViewById(R.id.sufChecksMenu);

        list.findViewById(R.id.sufChecksBtn).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Tapping the overlay itself, outside its buttons, must close it.
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        list.findViewById(R.id.sufChecksBtn).performClick();
        list.findViewById(R.id.sufChecksMenuWifiBtn).performClick();
        assertEquals("android.settings.panel.action.WIFI", shadowOf(list).getNextStartedActivity().getAction());
        list.findViewById(R.id.sufChecksMenuStartBtn).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(CheckHardwareActivity.class.getName(), next.getComponent().getClassName());
        // Starting the check must also finish the list screen, so it is not left on the back
        // stack.
        assertTrue(list.isFinishing());
    }
}
