/*
 * Robolectric tests of the home, help and about screens: each starts MainActivity, taps a button
 * and uses Screens.next to check which activity was started and open it. Dialogs are read and
 * answered through ShadowAlertDialog. Free help is tested in three outcomes: continue opens a view
 * intent and finishes help, continue with nothing to handle the intent leaves help open, and
 * cancel leaves help open.
 */
package tech.i4m.machineupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeAndHelpTest {

    /**
     * Opens help the way a user does, so the home-to-help step is checked by each test that uses
     * it.
     */
    private HelpActivity openHelp() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.maHelpBtn).performClick();
        return Screens.next(main, HelpActivity.class);
    }

    @Test
    public void homeScreenOpensUpdateListAndHelp() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.maUpdatesBtn).performClick();
        // Taking the update list intent off the queue lets the Help tap be checked on its own.
        Screens.next(main, ShowUpdateFilesActivity.class);
        main.findViewById(R.id.maHelpBtn).performClick();
        HelpActivity help = Screens.next(main, HelpActivity.class);
        help.findViewById(R.id.haHomeBtn).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void freeHelpAsksBeforeContinueOpensTheOnlineHelp() {
        HelpActivity help = openHelp();
        help.findViewById(R.id.haFreeHelpBtn).performClick();
        assertTrue(Screens.dialogMessage().contains("Please connect to the Internet"));
        // Nothing may start before the dialog is answered.
        assertNull(shadowOf(help).getNextStartedActivity());

        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Intent link = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("googlechrome://navigate?url=https://helpsite.example/index.html", link.getDataString());
        assertTrue(help.isFinishing());
    }

    @Test
    public void continueWithNoAppForTheLinkStaysOnHelp() {
        HelpActivity help = openHelp();
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, which the link's intent is here; help must stay open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        help.findViewById(R.id.haFreeHelpBtn).performClick();
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(help.isFinishing());
    }

    @Test
    public void freeHelpCancelStaysOnHelp() {
        HelpActivity help = openHelp();
        help.findViewById(R.id.haFreeHelpBtn).performClick();
        // The dialog is kept before answering so its dismissal can be checked afterwards.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Screens.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(help).getNextStartedActivity());
        assertFalse(help.isFinishing());
    }

    @Test
    public void paidHelpShowsContactDetails() {
        HelpActivity help = openHelp();
        help.findViewById(R.id.haPayHelpBtn).performClick();
        assertTrue(Screens.dialogMessage().contains("This is a paid service"));
        // The paid-help message must carry the contact lines as well as the notice.
        assertTrue(Screens.dialogMessage().contains("Email: admin@company.example"));
    }

    @Test
    public void aboutShowsVersionAndClosesOnHome() {
        HelpActivity help = openHelp();
        help.findViewById(R.id.haAboutBtn).performClick();
        AboutActivity about = Screens.next(help, AboutActivity.class);
        // Opening About finishes the help screen, so Home on About returns past it.
        assertTrue(help.isFinishing());
        assertEquals("Machine Update", ((TextView) about.findViewById(R.id.aaNameText)).getText().toString());
        // The version text comes from the test package's version name through R.string.version.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.aaVersionText)).getText().toString());
        about.findViewById(R.id.aaHomeBtn).performClick();
        assertTrue(about.isFinishing());
    }
}
