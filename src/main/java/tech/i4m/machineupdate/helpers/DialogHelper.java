package tech.i4m.machineupdate.helpers;

import android.app.AlertDialog;
import android.os.CountDownTimer;
import android.view.WindowManager;

/**
 * Shows the app's alert dialogs. The dialog shown last and its dismiss timer are kept in static
 * fields, so a caller can close both before showing the next one.
 */
public class DialogHelper {

    public static AlertDialog alertDialog;
    public static CountDownTimer alertTimer;

    /**
     * Creates and shows the dialog from the builder. A title, a width in pixels and a duration in
     * ms are each applied only when given; after the duration the dialog is dismissed.
     */
    public static void showDialog(AlertDialog.Builder builder, String title, Integer width, Integer duration) {
        if (title != null) builder.setTitle(title);
        final AlertDialog dialog = builder.create();
        alertDialog = dialog;
        dialog.show();
        if (width != null) {
            dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        if (duration != null) {
            alertTimer = new CountDownTimer(duration, duration) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    dialog.dismiss();
                }
            }.start();
        }
    }
}
