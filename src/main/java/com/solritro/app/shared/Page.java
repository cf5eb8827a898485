/*
 * Base class for the activity's screens: Main builds each page with the shared context, inflater,
 * Feat, Main and handler, calls enter once it is shown, leave when it is replaced or destroyed,
 * and back on the back key. The static state bundle is shared by all pages and by Main, which
 * saves it with the activity and restores only keys with the com.solritro prefix, so page values
 * survive recreation only when stored there under such keys. Subclasses can override persist to
 * write into state before saving, and createDialog to supply dialogs. Helpers mail the log file
 * with device details, open the system VPN settings, and scroll a text to its right end.
 */
package com.solritro.app.shared;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.comm.R;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;

import java.io.File;

/** Pages interface **/

public abstract class Page {

    /** Persistent state keys **/
    protected static final String
        KEY_BROWSER_DIR   = "com.solritro.page.browser_dir",
        KEY_BUNDLE_PATH   = "com.solritro.page.bundle_path",
        KEY_CONFIG_ID     = "com.solritro.page.config_id",
        KEY_CONFIG_NAME   = "com.solritro.page.config_name",
        KEY_CONFIG_NEW    = "com.solritro.page.config_new",
        KEY_KEY_PASSWORD  = "com.solritro.page.key_password",
        KEY_LOGIN         = "com.solritro.page.login",
        KEY_PAGE_ID       = "com.solritro.page.page_id",
        KEY_PASSWORD      = "com.solritro.page.password";

    /** Shared instance state (persisted in Main.onSaveInstanceState) **/
    // State is persisted across activity restarts

    protected static Bundle state = new Bundle();

    private LiteDummy liteDummy = new LiteDummy();
    private CommDummy commDummy = new CommDummy();

    protected Context context;
    protected LayoutInflater inflater;
    protected Feat feat;
    protected Main main;
    protected Handler handler;

    /**
     * Only stores the shared objects; nothing is shown until Main's posted task calls enter.
     */
    protected Page(Context context, LayoutInflater inflater, Feat feat, Main main, Handler handler) {
        this.context = context;
        this.inflater = inflater;
        this.feat = feat;
        this.main = main;
        this.handler = handler;
    }

    /**
     * Run from a task Main posts after rendering or after hiding a splash, so the page is already
     * stored in Main when it runs.
     */
    protected abstract void enter();

    /**
     * destroy is true only from Main.onDestroy; with false, returning true tells Main.switchPage
     * that the page will call switchPageComplete itself.
     */
    protected abstract boolean leave(boolean destroy);
    // Return true to delay with async dialog

    protected abstract void back();

    /** Miscellaneous helpers **/

    private void append(StringBuffer builder, String key, String value) {
        // Null values add nothing, so an absent field leaves no line; a present one becomes the
        // key, a space, the value and a newline.
        if (value != null) {
            builder.append(key);
            builder.append(' ');
            builder.append(value);
            builder.append('\n');
        }
    }

    protected void sendLog(String destination, String subject, String body) {

        String path = feat.getLogFilePath();
        // Without a log file there is nothing to attach, so the user gets a toast and no mail is
        // started.
        if (path == null) {
            feat.error("Error getting log file path");

            String message = main.getString(R.string.pageCompressionError);
            main.showToast(message, true);
            return;
        }

        feat.debug("Log file path is ", path);

        // The log file is attached as a file URI through EXTRA_STREAM below.
        Uri uri = Uri.fromFile(new File(path));
        feat.debug("Log file URI is ", uri);

        StringBuffer builder = new StringBuffer();
        builder.append("If you would like to add a message to us, please enter it here.\n\n");
        builder.append("Please do not change anything below. This allows us to automatically process this message for faster response times.\n\n");

        builder.append("------------------------------------------------------------------- PAYLOAD\n\n");
        // A null body leaves the payload section empty; the two-argument overload always passes
        // null.
        if (body != null) {
            builder.append(body);
        }

        builder.append("\n---------------------------------------------------------- APP VERSION INFO\n\n");
        // Version values come from Main's startup detection; a null versionName leaves out the
        // NAME line.
        append(builder, "CODE", Integer.toString(main.versionCode));
        append(builder, "NAME", main.versionName);

        builder.append("\n------------------------------------------------------ ANDROID VERSION INFO\n\n");
        append(builder, "MANUFACTURER", Build.MANUFACTURER);
        append(builder, "MODEL", Build.MODEL);
        append(builder, "VERSION", Build.FINGERPRINT);
        append(builder, "PRODUCT", Build.PRODUCT);
        append(builder, "DEVICE", Build.DEVICE);
        append(builder, "DISPLAY", Build.DISPLAY);
        append(builder, "ID", Build.ID);
        append(builder, "BRAND", Build.BRAND);
        append(builder, "BOARD", Build.BOARD);
        append(builder, "CPU_ABI", Build.CPU_ABI);
        append(builder, "TAGS", Build.TAGS);
        append(builder, "TYPE", Build.TYPE);
        append(builder, "CODENAME", Build.VERSION.CODENAME);
        append(builder, "SDK_INT", Integer.toString(Build.VERSION.SDK_INT));
        append(builder, "RELEASE", Build.VERSION.RELEASE);
        append(builder, "INCREMENTAL", Build.VERSION.INCREMENTAL);

        builder.append("\n----------------------------------------------------------------------- END\n\n");

        // ACTION_SEND with text/plain lets the user choose the sending app; EXTRA_EMAIL takes an
        // array, here holding the single destination.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { destination });
        intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        main.startActivity(intent);

    }

    protected void sendLog(String destination, String subject) {
        sendLog(destination, subject, null);
    }

    /**
     * Same intent Main starts for launcher launches, with the VOICE_LAUNCH category added.
     */
    protected void startVpnSettings() {
        Intent intent = new Intent("android.net.vpn.SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addCategory("android.intent.category.VOICE_LAUNCH");
        main.startActivity(intent);
    }

    // Scrolls so that the right end of the text is visible
    protected void horizontalAutoScroll(TextView textView, HorizontalScrollView scrollView) {
        // Offset is the text width minus the scroll view's inner width. Example: text 500 wide,
        // view 300 with 10 padding per side gives 500 - 280 = 220; text 200 wide gives -80,
        // clamped to 0. The vertical scroll is kept.
        int offset = textView.getWidth() - (scrollView.getWidth() - scrollView.getPaddingLeft() - scrollView.getPaddingRight());
        scrollView.scrollTo(offset < 0 ? 0 : offset, scrollView.getScrollY());
    }

    /**
     * Main calls this before saving state, and only once the page has been entered; overrides
     * write their values into state here.
     */
    protected void persist() {
        feat.debug("Page without persistence");
    }

    /**
     * Main.onCreateDialog forwards every dialog request here; pages with dialogs override it.
     */
    protected Dialog createDialog(int id) {
        feat.error("Page does not support dialogs");
        return null;
    }

}
