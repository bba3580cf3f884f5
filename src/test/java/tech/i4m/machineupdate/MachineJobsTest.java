/*
 * Robolectric tests of the machine jobs: the hardware check, the bootloader screen and the CPU and
 * wifi update screens, against a local HTTP machine server that stores the images it receives in a
 * temporary folder and answers with the update tag it was started with. Packages are zipped into
 * filesDir/updates, then sent and started from the update list, after which the bootloader screen
 * opens the CPU screen when the package has cpu.bin and the wifi screen when it has only
 * spiffs.bin and firmware.bin. Update screens wait for a wifi network through a
 * ConnectivityManager callback, which connectWifi delivers by hand. Network replies come on other
 * threads, so every wait goes through Screens.waitFor.
 */
package tech.i4m.machineupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetwork;

import stubs.MachineStandIn;

@RunWith(RobolectricTestRunner.class)
public class MachineJobsTest {

    /**
     * A package info file whose tag T1 matches the machine started in setUp; restarting the
     * machine with T2 makes the same file a mismatch.
     */
    private static final byte[] INFO = "{\"updateTag\":\"T1\"}".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder machineFolder = new TemporaryFolder();

    private MachineStandIn machine;
    /** A machine that takes the update tag and refuses every other command, when a test starts it. */
    private HttpServer refusing;
    private File files;

    @Before
    public void setUp() throws IOException {
        files = RuntimeEnvironment.getApplication().getFilesDir();
        startMachine("T1");
    }

    @After
    public void tearDown() {
        machine.stop();
        if (refusing != null) refusing.stop(0);
    }

    /**
     * Stops any earlier machine first so only one answers; the new one takes a free port, and
     * machineUrl is pointed at it.
     */
    private void startMachine(String updateTag) throws IOException {
        if (machine != null) machine.stop();
        machine = new MachineStandIn(0, machineFolder.getRoot(), updateTag);
        System.setProperty("machineUrl", "http://127.0.0.1:" + machine.port());
    }

    private static Map<String, byte[]> pack(Object... namesAndBytes) {
        Map<String, byte[]> pack = new LinkedHashMap<>();
        // Reads the arguments in pairs, name then bytes; an odd count throws
        // ArrayIndexOutOfBoundsException. LinkedHashMap keeps the order, so the zip entries follow
        // the arguments: pack("info.json", INFO, "cpu.bin", cpu) gives two entries in that order.
        for (int i = 0; i < namesAndBytes.length; i += 2) pack.put((String) namesAndBytes[i], (byte[]) namesAndBytes[i + 1]);
        return pack;
    }

    /** Installs the package from the update list and taps Start Update: the bootloader screen. */
    private ActivityController<EnterBootloaderActivity> installAndStart(Map<String, byte[]> entries) throws IOException {
        File updates = new File(files, "updates");
        updates.mkdirs();
        // p.zip is the only stored package, so the list shows one row.
        Screens.zip(new File(updates, "p.zip"), entries);
        ShowUpdateFilesActivity list = Screens.openUpdateList().get();
        ListView rows = list.findViewById(R.id.sufPackagesListView);
        Screens.waitFor("the package's row", () -> rows.getChildCount() == 1);
        rows.getChildAt(0).findViewById(R.id.lv1Line2Btn).performClick();
        list.findViewById(R.id.sufOptionsMenuSendBtn).performClick();
        list.findViewById(R.id.sufStartUpdateMenuStartBtn).performClick();
        // The controller is returned so a test can drive the screen's life cycle itself, as the
        // countdown test does.
        return Screens.follow(list, EnterBootloaderActivity.class);
    }

    private static <T extends Activity> T waitForNext(Activity from, Class<T> cls) {
        // peek leaves the intent queued, so Screens.next can still take and check it.
        Screens.waitFor(cls.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        return Screens.next(from, cls);
    }

    /** The host's part: hands the screen's wifi request, once made, a network. */
    private static void connectWifi(ConnectivityManager.NetworkCallback callback) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Waits until the screen has registered this callback, then calls onAvailable directly
        // with network 1.
        Screens.waitFor("wifi request", () -> shadowOf(manager).getNetworkCallbacks().contains(callback));
        callback.onAvailable(ShadowNetwork.newInstance(1));
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        // The size seeds the generator, so the same size gives the same bytes on every run.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** A file that the machine stand-in wrote, or null while there is none. */
    private byte[] machineFile(String name) {
        try {
            // A missing file gives IOException and so null, which lets a waitFor keep polling
            // until the machine has written it.
            return Files.readAllBytes(new File(machineFolder.getRoot(), name).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    private CheckHardwareActivity openChecks() {
        ShowUpdateFilesActivity list = Screens.openUpdateList().get();
        list.findViewById(R.id.sufChecksBtn).performClick();
        list.findViewById(R.id.sufChecksMenuStartBtn).performClick();
        return Screens.next(list, CheckHardwareActivity.class);
    }

    @Test
    public void checkSaysTheMachineIsWifiUpdateReady() {
        openChecks();
        Screens.waitForDialog("It is Wifi Update Ready");
    }

    @Test
    public void checkSaysCannotUpdateOrNoResponse() throws IOException {
        // A machine started with no tag is reported as not ready.
        startMachine(null);
        openChecks();
        Screens.waitForDialog("It is not Wifi Update Ready");

        // With the machine stopped, the check gets no answer.
        machine.stop();
        openChecks();
        Screens.waitForDialog("No response from machine");
    }

    @Test
    public void bootloaderThenCpuFlashThenWifiUpdate() throws IOException {
        byte[] cpu = bytes(20000);
        EnterBootloaderActivity bootloader = installAndStart(pack("info.json", INFO, "cpu.bin", cpu)).get();
        bootloader.findViewById(R.id.ebHomeBtn).performClick();
        // Home during an update shows a dialog instead of finishing.
        assertTrue(Screens.dialogMessage().contains("Update in progress"));
        assertFalse(bootloader.isFinishing());

        // The bootloader moves on by itself and finishes once the CPU screen is started.
        UpdateCpuActivity cpuUpdate = waitForNext(bootloader, UpdateCpuActivity.class);
        assertTrue(bootloader.isFinishing());
        connectWifi(cpuUpdate.networkCallback);
        // After the flash the CPU screen starts the wifi update screen.
        waitForNext(cpuUpdate, UpdateWifiActivity.class);
        byte[] padded = Arrays.copyOf(cpu, 32768);
        // The expected copy is the 20000 bytes followed by 12768 bytes of 0xff, 32768 in all.
        Arrays.fill(padded, cpu.length, padded.length, (byte) 0xff);
        Screens.waitFor("cpu.bin on the machine", () -> Arrays.equals(padded, machineFile("cpu.bin")));
        assertTrue(cpuUpdate.isFinishing());
    }

    @Test
    public void wifiPackageUpdatesSpiffsThenFirmwareThenRestarts() throws IOException {
        byte[] spiffs = bytes(3000);
        byte[] firmware = bytes(5000);
        // Without cpu.bin the bootloader skips the CPU screen and opens the wifi screen.
        EnterBootloaderActivity bootloader = installAndStart(pack("info.json", INFO, "spiffs.bin", spiffs, "firmware.bin", firmware)).get();
        UpdateWifiActivity wifiUpdate = waitForNext(bootloader, UpdateWifiActivity.class);
        connectWifi(wifiUpdate.networkCallback);
        Screens.waitForDialog("Update successful");
        assertArrayEquals(spiffs, machineFile("spiffs.bin"));
        assertArrayEquals(firmware, machineFile("firmware.bin"));
    }

    @Test
    public void bootloaderNamesWhatIsWrongWithThePackage() throws IOException {
        // Valid JSON with no updateTag field.
        byte[] noTag = "{}".getBytes(StandardCharsets.UTF_8);
        Map<String, Map<String, byte[]>> cases = new LinkedHashMap<>();
        // The four cases are: info only, no tag, no info file and info that is not valid JSON.
        cases.put("There are no files in this update package", pack("info.json", INFO));
        cases.put("The update tag information is missing", pack("info.json", noTag, "cpu.bin", bytes(10)));
        cases.put("The information file is missing", pack("cpu.bin", bytes(10)));
        cases.put("The information file could not be read", pack("info.json", "{".getBytes(StandardCharsets.UTF_8), "cpu.bin", bytes(10)));
        for (Map.Entry<String, Map<String, byte[]>> c : cases.entrySet()) {
            EnterBootloaderActivity bootloader = installAndStart(c.getValue()).get();
            Screens.waitForDialog(c.getKey());
            // A faulty package starts no update screen, and Home then finishes at once.
            assertNull(shadowOf(bootloader).getNextStartedActivity());
            bootloader.findViewById(R.id.ebHomeBtn).performClick();
            assertTrue(c.getKey(), bootloader.isFinishing());
        }

        // The machine now holds T2 while the package still carries T1.
        startMachine("T2");
        EnterBootloaderActivity bootloader = installAndStart(pack("info.json", INFO, "cpu.bin", bytes(10))).get();
        Screens.waitForDialog("The update does not suit this machine");
        bootloader.findViewById(R.id.ebHomeBtn).performClick();
        assertTrue(bootloader.isFinishing());
    }

    @Test
    public void commandsTheMachineRefusesEndTheUpdate() throws IOException {
        machine.stop();
        // Bound to a free loopback port; any body starting "uTag:" gets "uTagOk", every other
        // command "refused", so the tag step passes and the next command fails.
        refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            String cmd = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = (cmd.startsWith("uTag:") ? "uTagOk" : "refused").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        refusing.start();
        System.setProperty("machineUrl", "http://127.0.0.1:" + refusing.getAddress().getPort());

        EnterBootloaderActivity bootloader = installAndStart(pack("info.json", INFO, "cpu.bin", bytes(10))).get();
        Screens.waitForDialog("The machine did not enter update mode");
        bootloader.findViewById(R.id.ebHomeBtn).performClick();
        assertTrue(bootloader.isFinishing());

        // Opened directly, with no package, so the refused commands are the CPU flash's own.
        UpdateCpuActivity cpuUpdate = Robolectric.setupActivity(UpdateCpuActivity.class);
        connectWifi(cpuUpdate.networkCallback);
        Screens.waitForDialog("The machine did not accept the update");
        cpuUpdate.findViewById(R.id.ucHomeBtn).performClick();
        assertTrue(cpuUpdate.isFinishing());
    }

    @Test
    public void exitDuringTheCountdownOpensNoUpdateScreen() throws IOException {
        // Frames come only as the test moves the clock, so the countdown can be caught under way.
        ShadowChoreographer.setPaused(true);
        ActivityController<EnterBootloaderActivity> controller = installAndStart(pack("info.json", INFO, "cpu.bin", bytes(10)));
        EnterBootloaderActivity bootloader = controller.get();
        ProgressBar countdown = bootloader.findViewById(R.id.ebProgressBar3);
        // Waits until the countdown has moved, so Home comes mid-countdown.
        Screens.waitFor("the countdown", () -> countdown.getProgress() > 0);
        bootloader.findViewById(R.id.ebHomeBtn).performClick();
        // Confirms the exit.
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        controller.pause().stop().destroy();
        // Runs 8 s of the looper's clock after destroy, so any callback left queued by the
        // countdown would run and start a screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNull(shadowOf(bootloader).getNextStartedActivity());
    }

    @Test
    public void leavingAnUpdateScreenWithinItsWaitMakesNoWifiRequest() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Unregistering a callback that was never registered then fails the test instead of
        // passing quietly.
        shadowOf(manager).setStrictUnregistration(true);
        for (Class<? extends Activity> screen : Arrays.asList(UpdateCpuActivity.class, UpdateWifiActivity.class)) {
            // Each screen goes through its whole life cycle at once, then 1 s of clock runs so any
            // delayed request would happen.
            Robolectric.buildActivity(screen).setup().pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(screen.getSimpleName(), shadowOf(manager).getNetworkCallbacks().isEmpty());
        }
    }

    private void writeActive(String name, byte[] bytes) throws IOException {
        // The update screens are fed through this folder, so a test can start them without a
        // package.
        File active = new File(files, "activeUpdate");
        active.mkdirs();
        Files.write(new File(active, name).toPath(), bytes);
    }

    @Test
    public void cpuFlashSaysNoResponseWhenTheUnlockIsNotAnswered() throws IOException {
        writeActive("cpu.bin", bytes(100));
        UpdateCpuActivity cpuUpdate = Robolectric.setupActivity(UpdateCpuActivity.class);
        // Stopped after the screen starts, so only the unlock step meets the silence.
        machine.stop();
        connectWifi(cpuUpdate.networkCallback);
        Screens.waitForDialog("No response from machine");
        cpuUpdate.findViewById(R.id.ucHomeBtn).performClick();
        assertTrue(cpuUpdate.isFinishing());
    }

    @Test
    public void wifiUpdateSkipsAMissingImageAndShowsTheMachinesError() throws IOException {
        // An empty firmware.bin and no spiffs.bin: the machine's error text is shown, and the
        // missing image is never sent.
        writeActive("firmware.bin", new byte[0]);
        UpdateWifiActivity wifiUpdate = Robolectric.setupActivity(UpdateWifiActivity.class);
        connectWifi(wifiUpdate.networkCallback);
        Screens.waitForDialog("Error: empty image");
        assertNull(machineFile("spiffs.bin"));
    }
}
