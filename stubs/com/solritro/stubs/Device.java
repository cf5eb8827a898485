// Stands in for the Android device: starts Main under Robolectric and plays the device's part (the clock,
// the app's services, the VPN consent, intents, the screen) while it reads commands, one a line, from the file
// named by -Ddevice.commands (or stdin). Commands: show, tap ID, hold ID, row ID N, holdrow ID N, type ID TEXT,
// scroll ID DY, back, wait SECONDS, shot FILE, boot, sh COMMAND. IDs are the names in R.id.
package com.solritro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.solritro.app.comm.R;
import com.solritro.app.shared.Main;
import com.solritro.app.shared.ProxyService;
import com.solritro.app.shared.StartReceiver;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Device {
    private static final String EOF = new String("EOF"); // the end of the input, compared by identity
    private final Application app = RuntimeEnvironment.getApplication();
    private final Resources res = app.getResources();
    private final StringBuilder out = new StringBuilder();
    private final List<Intent> answered = new ArrayList<>();
    private ActivityController<Main> main;
    private ServiceController<ProxyService> service;
    private long clock = System.nanoTime();
    private int startId, toasts;
    private volatile Throwable crash;

    /** A new process: Android's last-resort handler, which Main wraps, ends the app on an uncaught exception. */
    public Device() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
    }

    /** Reads the commands and runs them; the end of the input powers the device off. */
    @Test
    public void run() throws Exception {
        String name = System.getProperty("device.commands");
        if (name == null && System.getProperty("surefire.real.class.path") != null) {
            System.out.println("Under Maven stdin is not the console: name a file with -Ddevice.commands=FILE");
            return;
        }
        final BufferedReader in = new BufferedReader(name == null ? new InputStreamReader(System.in) : new FileReader(name));
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();
        start();
        System.out.print(take());
        for (String line; (line = lines.poll(100, TimeUnit.MILLISECONDS)) != EOF; ) {
            if (line != null && !line.trim().isEmpty()) {
                System.out.println("> " + line);
                System.out.print(exec(line));
            } else {
                tick();
                System.out.print(take());
            }
            System.out.flush();
        }
        stop();
        System.out.print(take());
    }

    /** Launches Main as the launcher does. */
    public void start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Main.class);
        main = Robolectric.buildActivity(Main.class, intent).setup();
        settle();
    }

    /** Ends the app's activity and its service, as a power-off would. */
    public void stop() {
        if (main != null) main.pause().stop().destroy();
        main = null;
        if (service != null) running(false);
        settle();
    }

    /** Starts past the one-time notice and the EULA. */
    public void home() {
        start();
        exec("tap homeFreeDismiss");
        exec("tap eulaAccept");
    }

    /** Shows the screen every quarter second until it holds text; fails after the given seconds. */
    public String until(String text, double seconds) {
        String s = exec("show");
        for (int i = 0; i < seconds * 4 && !s.contains(text); i++) {
            exec("wait 0.25");
            s = exec("show");
        }
        org.junit.Assert.assertTrue(s, s.contains(text));
        return s;
    }

    /** Runs one command and returns what it printed. */
    public String exec(String line) {
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        String[] a = arg.split("\\s+", 2);
        tick();
        try {
            switch (w[0]) {
            case "show": show(); break;
            case "tap": enabled(arg).performClick(); break;
            case "hold": enabled(arg).performLongClick(); break;
            case "row": row(a[0], number(a), false); break;
            case "holdrow": row(a[0], number(a), true); break;
            case "type": text(a[0]).setText(a.length > 1 ? a[1] : ""); break;
            case "scroll": find(a[0]).scrollBy(0, (int) number(a)); break;
            case "back": back(); break;
            case "wait": waitFor((long) (number(new String[] { "", arg }) * 1000)); break;
            case "shot": shot(arg); break;
            // The receiver is called directly with the boot intent, not through a system
            // broadcast.
            case "boot": new StartReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
            case "sh": sh(arg); break;
            default: throw new Fault("unknown command " + w[0]);
            }
        } catch (Fault e) {
            note("error: " + e.getMessage());
        } catch (RuntimeException e) {
            crash(e);
        }
        settle();
        return take();
    }

    /** Moves SystemClock with real time, running what is due, then does what the device does. */
    private void tick() {
        long ms = (System.nanoTime() - clock) / 1000000;
        clock += ms * 1000000;
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        } catch (RuntimeException e) {
            crash(e);
        }
        device();
    }

    /** The app threw on its main thread: the uncaught-exception handlers run, as on Android. */
    private void crash(RuntimeException e) {
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
    }

    /** Lets posted work and its consequences run (a short real while, so threads can answer). */
    private void settle() {
        for (int i = 0; i < 5; i++) {
            sleep(20);
            tick();
        }
    }

    private void waitFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            sleep(50);
            tick();
        }
    }

    /** The device's part: services, the VPN consent, intents, toasts, a finished activity. */
    private void device() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (!isFor(i, ProxyService.class)) {
                note("service " + describe(i));
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(ProxyService.class, i).create();
                running(true);
            }
            // The flags are always 0, while Android may pass redelivery or retry flags.
            service.withIntent(i).startCommand(0, ++startId);
        }
        while ((i = shadowOf(app).getNextStoppedService()) != null) {
            if (isFor(i, ProxyService.class) && service != null) running(false);
        }
        ShadowActivity.IntentForResult r;
        while ((r = shadowOf(app).getNextStartedActivityForResult()) != null) {
            // The intent is not delivered to the chosen activity. Every started-for-result request
            // with a non-negative code is answered at once with RESULT_OK and no data while Main
            // runs, whereas Android shows the consent screen and waits for the user.
            if (r.requestCode < 0 || main == null) continue;
            // The VPN consent (Main.prepare): the user agrees
            answered.add(r.intent);
            note("consent " + r.requestCode + ": OK");
            main.pause();
            shadowOf(main.get()).callOnActivityResult(r.requestCode, Activity.RESULT_OK, null);
            main.resume();
        }
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (answered.remove(i)) continue;
            if (!isFor(i, Main.class)) {
                note("intent " + describe(i));
            } else if (main == null) {
                main = Robolectric.buildActivity(Main.class, i).setup();
            } else {
                main.pause().newIntent(i).resume();
            }
        }
        // Only the latest toast is reported when several were shown between two ticks.
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            Toast t = ShadowToast.getLatestToast();
            note("toast: " + (t.getView() instanceof TextView ? ((TextView) t.getView()).getText() : ""));
        }
        if (crash != null) {
            note("app crashed: " + crash);
            crash = null;
            stop();
        }
        if (main != null && main.get().isFinishing()) {
            main.pause().stop().destroy();
            main = null;
            note("app finished");
        }
    }

    /** Creates or destroys ProxyService and lists it as running, as getRunningServices would. */
    private void running(boolean on) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        if (on) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, ProxyService.class);
            info.process = app.getPackageName();
            // The service is always reported as started and in the foreground, whatever it
            // actually called.
            info.started = info.foreground = true;
            list.add(info);
        } else {
            service.destroy();
            service = null;
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    private boolean isFor(Intent i, Class<?> c) {
        return i.getComponent() != null && i.getComponent().getClassName().equals(c.getName());
    }

    private String describe(Intent i) {
        StringBuilder s = new StringBuilder(String.valueOf(i.getAction()));
        if (i.getData() != null) s.append(" data=").append(i.getData());
        if (i.getType() != null) s.append(" type=").append(i.getType());
        if (i.getExtras() != null) {
            for (String k : i.getExtras().keySet()) {
                Object v = i.getExtras().get(k);
                s.append(' ').append(k).append('=').append(v instanceof Object[] ? Arrays.toString((Object[]) v) : v);
            }
        }
        return s.toString();
    }

    /** The dialog on top, if one is showing. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int n = shown.size() - 1; n >= 0; n--) {
            if (shown.get(n).isShowing()) return shown.get(n);
        }
        return null;
    }

    private View screen() {
        if (main == null) throw new Fault("the app is not running");
        Dialog d = dialog();
        return (d != null ? d.getWindow() : main.get().getWindow()).getDecorView();
    }

    private View find(String id) {
        int rid;
        try {
            rid = R.id.class.getField(id).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new Fault("no id " + id);
        }
        View v = screen().findViewById(rid);
        if (v == null) throw new Fault("no view " + id + " on screen");
        return v;
    }

    /** A view the user touches: a disabled one ignores the touch. */
    private View enabled(String id) {
        View v = find(id);
        if (!v.isEnabled()) throw new Fault(id + " is disabled");
        return v;
    }

    private TextView text(String id) {
        View v = find(id);
        if (!(v instanceof TextView)) throw new Fault(id + " takes no text");
        return (TextView) v;
    }

    private static double number(String[] a) {
        try {
            return Double.parseDouble(a[1]);
        } catch (RuntimeException e) {
            throw new Fault("a number is missing");
        }
    }

    private void show() {
        if (main != null) {
            note(dialog() != null ? "dialog" : "screen");
            texts(screen(), "  ");
        } else {
            note("(the app is not running)");
        }
        if (service != null) {
            Notification n = shadowOf(service.get()).getLastForegroundNotification();
            if (n != null) {
                note("notification " + res.getResourceEntryName(n.icon) + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    /** The visible texts under v, each by its view's id name. */
    private void texts(View v, String prefix) {
        if (v.getVisibility() != View.VISIBLE) return;
        String name = v.getId() != View.NO_ID && (v.getId() >>> 24) == 0x7f ? res.getResourceEntryName(v.getId()) : null;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().length() == 0 && t.getHint() != null ? "(" + t.getHint() + ")" : t.getText().toString();
            if (v instanceof CompoundButton) text = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text;
            if (!v.isEnabled()) text += " (disabled)";
            if (name != null || !text.isEmpty()) note(prefix + (name != null ? name + ": " : "") + text);
        } else if (v instanceof ImageView) {
            if (name != null) note(prefix + name);
        } else if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            note(prefix + name + ": " + list.getCount() + " rows");
            for (int n = 0; n < list.getChildCount(); n++) {
                texts(list.getChildAt(n), prefix + name + "[" + (list.getFirstVisiblePosition() + n) + "] ");
            }
        } else if (v instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) v).getChildCount(); n++) texts(((ViewGroup) v).getChildAt(n), prefix);
        }
    }

    /** Clicks or long-clicks item n of a list: on the row's own listener if it has one, else through the list. */
    private void row(String id, double number, boolean hold) {
        int n = (int) number;
        if (!(find(id) instanceof AdapterView)) throw new Fault(id + " is no list");
        AdapterView<?> list = (AdapterView<?>) find(id);
        list.setSelection(n);
        settle();
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        if (row == null) throw new Fault("no row " + n);
        long itemId = list.getItemIdAtPosition(n);
        if (hold) {
            if (!row.performLongClick() && list.getOnItemLongClickListener() != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, row, n, itemId);
            }
        } else if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            list.performItemClick(row, n, itemId);
        }
    }

    private void back() {
        Dialog d = dialog();
        if (d != null) {
            d.onBackPressed();
        } else if (main != null) {
            main.get().onBackPressed();
        }
    }

    /** A PNG of the screen with the dialog on top, under target/screens/. */
    private void shot(String file) {
        if (main == null) throw new Fault("the app is not running");
        View screen = main.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawable state animations (a check box's tick) do not run here; on a device they are long over
        screen.jumpDrawablesToCurrentState();
        screen.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View top = d.getWindow().getDecorView();
            top.jumpDrawablesToCurrentState();
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File f = new File("target/screens", file);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        } catch (Exception e) {
            throw new Fault(e.toString());
        }
        note("saved " + f.getPath());
    }

    /** Runs a host command in the device's network, the clock going on meanwhile. */
    private void sh(String command) {
        try {
            Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            Thread copy = new Thread(() -> {
                try (InputStream s = p.getInputStream()) {
                    s.transferTo(buf);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            copy.start();
            while (p.isAlive()) {
                sleep(50);
                tick();
            }
            copy.join();
            out.append(buf.toString());
            if (p.exitValue() != 0) note("exit " + p.exitValue());
        } catch (Exception e) {
            throw new Fault(e.toString());
        }
    }

    private void note(String line) {
        out.append(line).append('\n');
    }

    private String take() {
        String s = out.toString();
        out.setLength(0);
        return s;
    }

    /** A command the device cannot carry out (the app is not at fault). */
    private static class Fault extends RuntimeException {
        Fault(String message) {
            super(message);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
