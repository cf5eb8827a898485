/*
 * Runs the app's single activity: it loads preferences, works out the edition and whether both
 * editions are installed, then shows one Page at a time and routes lifecycle, back key and dialog
 * events to it. Pages are built by renderPage and entered later by a task posted to the
 * main-thread handler, and the entered flag stays false until that task has run. A page switch
 * stores its target in pendingPageId and completes at once, or later through switchPageComplete
 * when the current page's leave asks to delay. The current page ID is kept in the static
 * Page.state bundle, which is copied into and out of the saved instance state so the same page
 * reopens after recreation. A full wake lock is held while the test or connect page is shown and
 * the activity is in front.
 */
package com.solritro.app.shared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.comm.R;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;

import java.util.Iterator;
import java.util.Set;

/** Entry-point for app **/

public class Main extends Activity {

    static {
        // mainIsSymbolicLink is bound to a function in this library, so the library is loaded when
        // the class is first loaded, before any instance can call it.
        System.loadLibrary("mainjni");
    }

    protected native int mainIsSymbolicLink(String path);


    /** Re-usable objects **/
    Context context;
    Feat feat;
    protected Prefs prefs;
    private Handler handler;
    private LayoutInflater inflater;
    /**
     * Created in onCreate as a non-reference-counted full wake lock, held only while the test or connect
     * page is shown.
     */
    protected PowerManager.WakeLock wakeLock;

    /**
     * Passed by callers of prepare to startActivityForResult; onActivityResult uses them to decide
     * whether to kick off the connection or open the test page.
     */
    protected static final int
        REQUEST_CODE_PREPARE_TEST    = 1,
        REQUEST_CODE_PREPARE_CONNECT = 2;

    /** Version **/
    protected boolean
        commercial,
        collision;
    /**
     * Taken from the last installed package that matches either edition's name; the fields keep
     * their defaults when none matches, and become 0 and "0" when package lookup fails.
     */
    protected int versionCode;
    protected String versionName;

    /** Page **/
    Page page;
    private Page splash;
    /**
     * pageId is the page shown (-1 while none), pendingPageId the target of a switch not yet
     * completed, and splashId the splash shown over the page; -1 means unset for all three.
     */
    private int
        pageId,
        pendingPageId,
        splashId;
    /**
     * Set false each time a page is rendered and true only once its posted enter task has run;
     * onSaveInstanceState and onDestroy check it before calling persist or leave(true).
     */
    boolean entered;

    /** The process-wide handler that onCreate wraps; onDestroy puts it back. */
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;




    /** Wake lock management **/

    // Careful, acquire/release can be called on many different threads
    protected synchronized void acquireWakeLock() {

        feat.debug("Acquiring wake lock");

        // The lock is not reference-counted, so one release undoes any number of acquires; this
        // check only avoids a redundant acquire.
        if (wakeLock.isHeld()) {
            feat.debug("Wake lock already acquired");
            return;
        }

        wakeLock.acquire();

    }

    protected synchronized void releaseWakeLock() {

        feat.debug("Releasing wake lock");

        // Lets callers such as renderPage, onPause and onDestroy release without regard to the
        // lock's current state.
        if (!wakeLock.isHeld()) {
            feat.debug("Wake lock already released");
            return;
        }

        wakeLock.release();

    }

    /** Miscellaneous helpers **/

    @SuppressWarnings("ucd")
    protected void showToast(String message, boolean longDuration) {

        feat.debug("Showing toast, message is \"", message, "\"");

        // Inflated with no parent so the custom layout becomes the toast's whole view; the toast
        // is then centered on screen instead of the default position.
        View view = inflater.inflate(R.layout.toast, null);
        TextView messageView = (TextView)view.findViewById(R.id.toastMessage);
        messageView.setText(message);

        feat.debug("Creating toast");
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setView(view);

        feat.debug("Rendering toast");
        toast.show();

    }

    @SuppressWarnings("ucd")
    protected boolean disconnectFirst() {

        feat.debug("Checking proxy readiness");
        // Returns true when the caller must stop because the proxy is busy, after telling the user
        // with a long toast; false means the caller can go ahead.
        if (feat.proxyReady()) {
            feat.debug("Proxy is ready");
            return false;
        }

        feat.debug("Proxy is busy");
        showToast(getString(R.string.disconnectFirst), true);
        return true;

    }



    /** Page dialogs **/

    @Override
    @SuppressWarnings("ucd")
    protected Dialog onCreateDialog(int id) {

        feat.debug("Creating dialog with ID ", id);

        // Dialogs belong to the current page; the base Page.createDialog logs an error and returns
        // null unless a page overrides it.
        return page == null ? null : page.createDialog(id);
    }

    /** Rendering **/

    private Page renderPage(int pageId) {

        feat.debug("Rendering page, ID is ", pageId);

        final Page page;

        // Maps a page ID to a new page instance; an unknown ID logs an error and yields null. ID 2
        // builds PageStatus, the page onResume opens for client launches.
        switch (pageId) {
        case PageHome.ID:
            page = new PageHome(context, inflater, feat, this, handler);
            break;

        case PageConfigs.ID:
            page = new PageConfigs(context, inflater, feat, this, handler);
            break;

        case 2:
            page = new PageStatus(context, inflater, feat, this, handler);
            break;

        case PagePrefs.ID:
            page = new PagePrefs(context, inflater, feat, this, handler);
            break;

        case PageSetup.ID:
            page = new PageSetup(context, inflater, feat, this, handler);
            break;

        case PageTest.ID:
            page = new PageTest(context, inflater, feat, this, handler);
            break;

        case PageConnect.ID:
            page = new PageConnect(context, inflater, feat, this, handler);
            break;

        case PageLog.ID:
            page = new PageLog(context, inflater, feat, this, handler);
            break;

        case PageEdit.ID:
            page = new PageEdit(context, inflater, feat, this, handler);
            break;

        case PageBrowser.ID:
            page = new PageBrowser(context, inflater, feat, this, handler);
            break;

        case PageSearch.ID:
            page = new PageSearch(context, inflater, feat, this, handler);
            break;

        default:
            page = null;
            feat.error("Invalid page ID ", pageId);
            break;

        }

        // Shows an empty layout until the posted enter task runs for the new page.
        setContentView(R.layout.empty);

        // Check wake locks
        releaseWakeLock();
        // Release then reacquire so the lock follows the newly rendered page: held for the test
        // and connect pages, dropped for any other.
        if (pageId == PageTest.ID || pageId == PageConnect.ID) {
            acquireWakeLock();
        }

        // Use a posted task to enter the page
        feat.debug("Scheduling enter task");
        // Entering is queued on the handler, so enter runs only after renderPage returns and the
        // caller has stored the result in page or splash. The task uses the local page, so it
        // enters exactly the page built here.
        handler.post(new Runnable() {
            public void run() {
                feat.debug("Executing enter task");
                page.enter();
                entered = true;
                // Registers the status page with VpnClientExample while it is shown and clears the
                // registration for every other page, splash pages included.
                VpnClientExample instance = VpnClientExample.getInstance(context);
                if (page instanceof PageStatus) {
                    instance.setStatusPage((PageStatus)page);
                }
                else {
                    instance.clearStatusPage();
                }
                feat.debug("Leaving enter task");
            }
        });

        // Runs before the posted task can, so entered is false from here until enter has run.
        entered = false;

        return page;

    }

    /**
     * Renders a splash over the current page without touching page or pageId, so hideSplash can
     * return to that same page.
     */
    protected void showSplash(int splashId) {

        feat.debug("Showing splash page, ID is ", splashId);

        splash = renderPage(splashId);
        this.splashId = splashId;

    }

    protected void hideSplash() {

        feat.debug("Returning from splash page, ID is ", splashId);

        // Leaves the splash without destroy and forgets it; the rest mirrors the second half of
        // renderPage for the page underneath.
        if (splash != null) {
            splash.leave(false);
        }
        splash = null;
        splashId = -1;

        // Check wake locks
        releaseWakeLock();
        if (pageId == PageTest.ID || pageId == PageConnect.ID) {
            acquireWakeLock();
        }

        // Use a posted task to enter the page
        feat.debug("Scheduling enter task");
        // Unlike renderPage's task, this one reads the page field when it runs, so it enters
        // whatever page is current at that moment.
        handler.post(new Runnable() {
            public void run() {
                feat.debug("Executing enter task");
                page.enter();
                entered = true;
                // Entering the splash cleared the status page's registration.
                if (page instanceof PageStatus) {
                    VpnClientExample.getInstance(context).setStatusPage((PageStatus)page);
                }
                feat.debug("Leaving enter task");
            }
        });

        entered = false;

    }

    /**
     * Called directly by switchPage, or later by the page whose leave(false) returned true;
     * renders the pending page and records its ID in Page.state so a recreated activity restores
     * it.
     */
    protected void switchPageComplete() {

        feat.debug("Completing page switch, ID is ", pendingPageId);

        page = renderPage(pendingPageId);
        pageId = pendingPageId;
        // Reset so no stale target remains for the next switch.
        pendingPageId = -1;

        Page.state.putInt(Page.KEY_PAGE_ID, pageId);

    }

    /** Actions **/

    protected void switchPage(int pageId) {

        feat.debug("Switching page, from ID ", this.pageId, " to ID ", pageId);

        // Asking for the page already shown does nothing, so it is neither rebuilt nor re-entered.
        if (this.pageId == pageId) {
            return;
        }

        pendingPageId = pageId;

        // With no current page, or when leave(false) returns false, the switch happens now; true
        // means the page finishes leaving on its own and then calls switchPageComplete with the ID
        // kept in pendingPageId.
        if (page == null || !page.leave(false)) {
            // Can't interrupt; switch now (synchronously)
            page = null;
            splash = null;
            this.pageId = -1;
            splashId = -1;
            switchPageComplete();
        }
        else {
            // We can interrupt, so this is an asynchronous switch
            // The id was stored in pendingPageId
            // Make sure you call switchPageComplete
            feat.debug("Interrupting page switch");
        }

    }

    @Override
    @SuppressWarnings("ucd")
    public void onBackPressed() {

        feat.debug("Back key detected");

        // A splash, when shown, takes the back key ahead of the page beneath it.
        if (splash != null) {
            splash.back();
        }
        else if (page != null) {
            page.back();
        }
        else {
            feat.debug("No active page");
        }

    }

    protected void startProxy() {

        feat.debug("Starting service");
        // Requested on every onCreate; when the service already runs, it only receives another
        // start request.
        startService(new Intent(context, ProxyService.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        /** Initialize globals **/

        context = getApplicationContext();
        // Created before anything else because every step below logs through it.
        feat = new Feat(context);
        feat.debug("Creating activity");

        super.onCreate(savedInstanceState);
        // Null until loaded below, so the crash handler installed next skips the crash flag if a
        // crash comes before prefs exist.
        prefs = null;

        // Kept so the crash handler can pass exceptions on to it and onDestroy can put it back.
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            public void uncaughtException(Thread t, Throwable e) {

                feat.error("Thread ", t.getName(), " threw an uncaught exception", e);

                // Takes prefs and nulls the field before storing, so only the first uncaught
                // exception sets and stores the crash flag; later ones skip straight to the saved
                // handler.
                if (prefs != null) {
                    Prefs prefs = Main.this.prefs;
                    Main.this.prefs = null;

                    feat.debug("Setting crash flag");
                    prefs.crashDialog = true;
                    prefs.store();
                }

                defaultUncaughtExceptionHandler.uncaughtException(t, e);
            }
        });

        prefs = new Prefs(context, feat);
        // On a failed load the object is replaced by a fresh one holding defaults.
        if (!prefs.load()) {
            feat.debug("Error reading prefs file, using defaults");
            prefs = new Prefs(context, feat);
        }

        feat.debug("Retrieving packages");

        Package packageLite = LiteDummy.class.getPackage();
        Package packageComm = CommDummy.class.getPackage();
        Package packageMain = R.class.getPackage(); // How we know we're us
        // If any package lookup fails, the commercial edition is assumed, with no collision and
        // version 0.
        if (packageLite == null || packageComm == null || packageMain == null) {
            feat.error("Error retrieving packages");
            commercial = true;
            collision = false;
            versionCode = 0;
            versionName = "0";
        }
        else {

            feat.debug("Retrieving package names");
            String nameLite = packageLite.getName();
            String nameComm = packageComm.getName();
            String nameMain = packageMain.getName();
            feat.debug("Package names are ", nameMain, ", ", nameLite, ", and ", nameComm);

            // Commercial when the package holding this build's resource class has the same name as
            // the commercial marker class's package.
            commercial = nameMain.equals(nameComm);

            feat.debug("Detecting duplicate installation");

            // Counts installed packages named like either edition; more than one means both are
            // installed. The version fields end up from the last match in the list.
            int count = 0;
            PackageManager pm = getPackageManager();
            Iterator<PackageInfo> iter = pm.getInstalledPackages(0).iterator();
            while (iter.hasNext()) {
                PackageInfo info = iter.next();
                String name = info.packageName;
                if (nameLite.equals(name) || nameComm.equals(name)) {
                    feat.debug("Detected our package ", name);
                    versionCode = info.versionCode;
                    versionName = info.versionName;
                    ++count;
                }
            }

            feat.debug("Detected ", count, " of our packages");
            if (count > 1) {
                feat.error("Duplicate installation detected");
                collision = true;
            }
            else {
                collision = false;
            }
        }

        feat.debug("Version is ", commercial ? "commercial" : "lite", ", ", versionCode, " (", versionName, ")");

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "FEAT VPN");
        // With reference counting off, a single release ends the lock however many acquires came
        // before, which acquireWakeLock and releaseWakeLock rely on.
        wakeLock.setReferenceCounted(false);

        // Null marks that no intent has been seen yet; the first onResume then adopts getIntent as
        // the current one.
        newIntent = null;
        inflater = getLayoutInflater();

        // All page IDs start at -1 so switchPage below never treats the first requested page as
        // already shown.
        pendingPageId = -1;
        pageId = -1;
        splashId = -1;
        page = null;
        splash = null;

        entered = false;

        // Created on the main thread in onCreate, so the posted enter tasks run on the main
        // thread's looper.
        handler = new Handler();

        if (savedInstanceState != null) {
            feat.debug("Restoring state");

            // Page.state is static and may still hold values from an earlier instance in this
            // process, so it is emptied before the saved values are copied in.
            Page.state.clear();

            Iterator<String> iter = savedInstanceState.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                // Only keys with the Page key prefix are copied, which skips entries the framework
                // itself saved.
                if (!key.startsWith("com.solritro")) {
                    continue;
                }

                feat.debug("Copying key ", key);
                Object value = savedInstanceState.get(key);
                // Only Integer, Long, String and Boolean values are copied; any other type is
                // logged and dropped.
                if (value instanceof Integer) {
                    Page.state.putInt(key, (Integer)value);
                }
                else if (value instanceof Long) {
                    Page.state.putLong(key, (Long)value);
                }
                else if (value instanceof String) {
                    Page.state.putString(key, (String)value);
                }
                else if (value instanceof Boolean) {
                    Page.state.putBoolean(key, (Boolean)value);
                }
                else {
                    feat.error("Unexpected value class ", value.getClass().getName(), " for key ", key);
                }
            }

        }

        feat.debug("Setting page");
        // Without saved state, Page.state may still hold a page ID from an earlier instance in
        // this process; -1 means none and falls back to the home page.
        int pageId = Page.state.getInt(Page.KEY_PAGE_ID, -1);
        if (pageId < 0) {
            feat.debug("Using default page ID");
            pageId = PageHome.ID;
        }
        switchPage(pageId);

        startProxy();

        feat.debug("Activity created");

    }

    @Override
    @SuppressWarnings("ucd")
    protected void onRestart() {
        feat.debug("Restarting activity");
        super.onRestart();
    }

    /**
     * Returns true when the system must first confirm VPN use: the confirmation activity is
     * started and its result comes back to onActivityResult with requestCode. False means no
     * confirmation is needed and the caller can go on at once.
     */
    @SuppressWarnings("ucd")
    protected boolean prepare(int requestCode) {

        feat.debug("Obtaining preparation intent, request code is ", requestCode);

        Intent intent = ProxyService.prepare(getApplicationContext());
        if (intent == null) {

            feat.debug("No preparation required");
            return false;
        }

        feat.debug("Starting preparation activity");
        startActivityForResult(intent, requestCode);

        return true;
    }

    @Override
    @SuppressWarnings("ucd")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        feat.debug("Receiving VPN preparation result (", requestCode, ", ", resultCode, ")");
        // A cancelled or refused preparation is only logged; the current page stays.
        if (resultCode != RESULT_OK) {
            feat.error("VPN preparation failed");
        }
        else {
            feat.debug("VPN preparation succeeded");
            // The request code says what to resume: a connect request kicks off at once, a test
            // request opens the test page.
            if (requestCode == REQUEST_CODE_PREPARE_CONNECT) {
                feat.debug("Prepared to kick off now");
                feat.kickOff();
            }
            else if (requestCode == REQUEST_CODE_PREPARE_TEST) {
                feat.debug("Prepared to run test now");
                switchPage(PageTest.ID);
            }
            else {
                feat.error("Invalid request code ", requestCode);
            }
        }

    }

    @Override
    @SuppressWarnings("ucd")
    protected void onStart() {
        feat.debug("Starting activity");
        super.onStart();
    }

    /**
     * Latest intent seen by the activity; onResume compares it with getIntent to tell a fresh
     * launch from a plain return to the activity.
     */
    private Intent newIntent = null;

    @Override
    @SuppressWarnings("ucd")
    protected void onNewIntent(Intent intent) {
        feat.debug("Activity received new intent");
        super.onNewIntent(intent);
        // Only stored here; onResume adopts it with setIntent and acts on it.
        newIntent = intent;
    }

    /**
     * Launch sources chosen in onResume from the intent's extras and action.
     */
    private static final int FROM_LAUNCHER = 0;
    private static final int FROM_INFO     = 1;
    private static final int FROM_CLIENT   = 2;

    @Override
    protected void onResume() {

        feat.debug("Resuming activity");
        super.onResume();
        if (pageId == PageTest.ID || pageId == PageConnect.ID) {
            acquireWakeLock();
        }

        // True on the first resume after onCreate (newIntent still null) and after onNewIntent;
        // false when resuming with an intent already handled, for example after the back key,
        // since newIntent was set to getIntent last time.
        boolean isNewIntent = newIntent != getIntent();

        if (newIntent != null) {
            setIntent(newIntent);
        }
        else {
            newIntent = getIntent();
        }

        feat.debug("Started with ", isNewIntent ? "new" : "old", " intent");

        int from;
        String fromString;

        Intent intent = getIntent();

        String action = intent.getAction();
        if (action == null) {
            feat.debug("No action");
        }
        else {
            feat.debug("Action - ", action);
        }

        // Precedence: a fromInfo extra or the system VPN settings action counts as info, then a
        // fromClient extra, otherwise launcher.
        if (intent.getBooleanExtra("fromInfo", false)) {
            from = FROM_INFO;
            fromString = "info";
        }
        else if ("android.net.vpn.SETTINGS".equals(action)) {
            from = FROM_INFO;
            fromString = "info";
        }
        else if (intent.getBooleanExtra("fromClient", false)) {
            from = FROM_CLIENT;
            fromString = "client";
        }
        else {
            from = FROM_LAUNCHER;
            fromString = "launcher";
        }

        feat.debug("Activity started from ", fromString);

        Bundle extras = intent.getExtras();
        if (extras == null) {
            feat.debug("No extras");
        }
        else {
            Iterator<String> iter = extras.keySet().iterator();
            while (iter.hasNext()) {
                feat.debug("Extra - ", iter.next());
            }
        }

        Set<String> categories = intent.getCategories();
        if (categories == null) {
            feat.debug("No categories");
        }
        else {
            Iterator<String> iter = categories.iterator();
            while (iter.hasNext()) {
                feat.debug("Category - ", iter.next());
            }
        }

        int flags = intent.getFlags();
        feat.debug("Flags - 0x", Integer.toHexString(flags));

        // Removed after reading, so a later resume with the same intent is no longer classed as
        // info or client through these extras.
        intent.removeExtra("fromInfo");
        intent.removeExtra("fromClient");

        switch (from) {

        case FROM_LAUNCHER: {
            feat.debug("Launcher launch");
            // Opens the system VPN settings only for a fresh launch, not one from history, and
            // only when prefs.startNative is set.
            if (!isNewIntent) {
                feat.debug("Launch via back key");
            }
            else if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                feat.debug("Launch from history");
            }
            else if (prefs.startNative) {
                feat.debug("Launching VPN settings");
                Intent nativeIntent = new Intent("android.net.vpn.SETTINGS");
                nativeIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(nativeIntent);
            }
            else {
                feat.debug("Not launching VPN settings");
            }
            break;

        }

        case FROM_INFO: {
            feat.debug("Info launch");
            break;

        }

        case FROM_CLIENT: {
            feat.debug("Client launch");
            if (!isNewIntent) {
                feat.debug("Launch via back key");
            }
            else if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                feat.debug("Launch from history");
            }
            else if (pageId == PageTest.ID) {
                feat.debug("On test page");
            }
            else {
                feat.debug("Switching to status page");
                switchPage(2);
            }
            break;

        }

        default:
            feat.error("Unexpected launch from ", from);
            break;

        }

    }

    @Override
    @SuppressWarnings("ucd")
    protected void onSaveInstanceState(Bundle outState) {

        feat.debug("Saving activity instance state");
        super.onSaveInstanceState(outState);

        // A page that was rendered but not yet entered is not asked to persist; either way all of
        // Page.state, page ID included, is copied into the saved bundle.
        if (page != null && entered) {
            page.persist();
        }
        outState.putAll(Page.state);

    }

    @Override
    @SuppressWarnings("ucd")
    protected void onPause() {
        feat.debug("Pausing activity");
        super.onPause();
        // The screen is kept on only while the app is in front; onResume takes the lock again.
        releaseWakeLock();
    }

    @Override
    @SuppressWarnings("ucd")
    protected void onStop() {
        feat.debug("Stopping activity");
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        feat.debug("Destroying activity");
        super.onDestroy();

        // leave(true) marks a final leave; a page whose enter task never ran is not left.
        if (page != null && entered) {
            page.leave(true);
        }

        releaseWakeLock();
        // Puts back the handler saved in onCreate, so the crash handler, which holds this
        // activity, stops receiving exceptions.
        Thread.setDefaultUncaughtExceptionHandler(defaultUncaughtExceptionHandler);
        feat.debug("Activity destroyed");

    }

    @Override
    @SuppressWarnings("ucd")
    protected void finalize() {
        feat.debug("Finalizing activity");
        // Releases the lock once more when the activity object is finalized.
        releaseWakeLock();
    }

}
