/*
 * Builds the home screen: it picks a tablet or phone layout, wires the buttons to page switches,
 * and on each entry builds a queue of start-up dialogs that are shown one at a time. enter() fills
 * dialogQueue and calls nextDialog() once. After that, each dialog that lets the app continue
 * calls nextDialog() from its button, so the chain moves forward only on user clicks. problemMask
 * is set in enter() and read later in createDialog(), where it decides which problem lines show
 * and whether dismissing ends the app. Dialogs that end the app call finishApplication().
 */
package com.solritro.app.shared;

import com.solritro.app.comm.R;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;

public class PageHome extends Page {
    protected static final int ID = 0;
    private static final String KEY_ISSUES = "com.solritro.page.home.problem_mask";
    private static final String KEY_LITE_DIALOG = "com.solritro.page.home.lite_dialog";
    private static final int DIALOG_PROBLEMS = 0;
    private static final int DIALOG_DUPLICATE = 1;
    private static final int DIALOG_LITE = 2;
    private static final int DIALOG_CRASH = 3;
    private static final int DIALOG_EULA = 4;
    private static final int DIALOG_ABOUT = 5;
    private static final int DIALOG_SETUP = 6;
    private static final int DIALOG_FREE = 7;
    private static final int DIALOG_WRONG_VERSION = 8;
    /**
     * Reduced problem bits from the last enter(). createDialog reads it when it builds the
     * problems dialog, and the dismiss listener reads it again on click, so both must see the
     * value enter() computed.
     */
    int problemMask;
    private LiteDummy liteDummy = new LiteDummy();
    private CommDummy commDummy = new CommDummy();
    /**
     * Read position in dialogQueue. nextDialog advances it, and it is never greater than
     * dialogLength.
     */
    private int dialogIndex;
    /**
     * Count of queued IDs. enter() queues at most four (crash, free, EULA, then problems or lite),
     * which is well under the ten slots allocated there.
     */
    private int dialogLength;
    /**
     * Allocated in enter(), so queueDialog and nextDialog must not run before the page is first
     * entered.
     */
    private int[] dialogQueue;

    protected PageHome(Context context, LayoutInflater inflater, Feat feat, Main main, Handler handler) {
        super(context, inflater, feat, main, handler);
    }

    /**
     * Appends at dialogLength with no bounds check. It relies on enter() resetting the queue and
     * queuing no more than four IDs.
     */
    private void queueDialog(int dialogId) {
        feat.debug("Adding dialog ID ", dialogId, " to queue");
        dialogQueue[dialogLength++] = dialogId;
    }

    /**
     * Shows one queued dialog and returns; it does not wait for it. The index moves forward before
     * showDialog, so a dialog whose button calls nextDialog again gets the following entry, not
     * the same one. Once every entry has been shown, calls only log and do nothing.
     */
    final void nextDialog() {
        feat.debug("Displaying next dialog");

        if (dialogIndex >= dialogLength) {
            feat.debug("Dialog queue is empty");
        } else {
            int dialogId = dialogQueue[dialogIndex++];
            feat.debug("Showing dialog with ID ", dialogId);
            main.showDialog(dialogId);
        }
    }

    /**
     * main.finish() is posted to the handler instead of called inline, so it runs in a later
     * message after the clicked dialog's dismiss and listener have returned.
     */
    final void finishApplication() {
        feat.debug("Scheduling finish task");
        handler.post(new Runnable() {
            public void run() {
                feat.debug("Executing finish task");

                main.finish();

                feat.debug("Leaving finish task");
            }
        });
    }

    @Override
    protected void enter() {
        feat.debug("Entering home page");

        main.removeDialog(DIALOG_PROBLEMS);
        main.removeDialog(DIALOG_DUPLICATE);
        main.removeDialog(DIALOG_LITE);
        main.removeDialog(DIALOG_CRASH);
        main.removeDialog(DIALOG_EULA);
        main.removeDialog(DIALOG_ABOUT);
        main.removeDialog(DIALOG_SETUP);
        main.removeDialog(DIALOG_FREE);
        main.removeDialog(DIALOG_WRONG_VERSION);

        dialogQueue = new int[10];
        dialogLength = 0;
        dialogIndex = 0;

        feat.debug("Setting content view");
        boolean tablet = feat.isTablet();
        if (tablet) {
            main.setContentView(R.layout.home_tablet);
        } else {
            main.setContentView(R.layout.home);
        }

        Button setupButton = (Button) main.findViewById(R.id.setupButton);
        Button logButton = (Button) main.findViewById(R.id.logButton);
        Button prefsButton = (Button) main.findViewById(R.id.prefsButton);
        Button configsButton = (Button) main.findViewById(R.id.configsButton);
        Button statusButton = (Button) main.findViewById(R.id.statusButton);
        // nativeButton is looked up only for the tablet layout. It stays null on phones, and its
        // listener below is guarded by the same tablet flag.
        Button nativeButton = tablet ? (Button) main.findViewById(R.id.nativeButton) : null;
        Button aboutButton = (Button) main.findViewById(R.id.aboutButton);

        setupButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                feat.debug("User clicked home setup button");
                // disconnectFirst() returning true stops the click here, so no page switch happens
                // and the setup flag is left untouched.
                if (main.disconnectFirst()) {
                    feat.debug("VPN tunnel needs to be disconnected");
                } else {
                    if (feat.isTablet()) {
                        main.switchPage(PageSetup.ID);
                    } else if (feat.isIcs() && main.prepare(Main.REQUEST_CODE_PREPARE_TEST)) {
                        feat.debug("Not prepared to run test");
                    } else {
                        feat.debug("Prepared to run test");
                        main.switchPage(PageTest.ID);
                    }
                    // The flag is cleared on every branch past the disconnect check, including
                    // when prepare returned true.
                    feat.debug("Disabling setup dialog");
                    main.prefs.setupDialog = false;
                    main.prefs.store();
                }
            }
        });

        logButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                feat.debug("User clicked home log button");
                main.switchPage(PageLog.ID);
            }
        });

        prefsButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                feat.debug("User clicked home prefs button");
                main.switchPage(PagePrefs.ID);
            }
        });

        configsButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                feat.debug("User clicked home configs button");
                // While the setup flag is set, the setup dialog replaces the configs page. That
                // dialog's button only dismisses it, so the user stays on home until the setup
                // button clears the flag.
                if (main.prefs.setupDialog) {
                    feat.debug("Displaying setup dialog");
                    main.showDialog(DIALOG_SETUP);
                } else {
                    feat.debug("Switching page");
                    main.switchPage(PageConfigs.ID);
                }
            }
        });

        statusButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                feat.debug("User clicked home status button");
                main.switchPage(2);
            }
        });

        if (tablet) {
            nativeButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View view) {
                    feat.debug("User clicked home native button");
                    if (main.disconnectFirst()) {
                        feat.debug("VPN tunnel needs to be disconnected");
                    } else if (main.prefs.setupDialog) {
                        feat.debug("Displaying setup dialog");
                        main.showDialog(DIALOG_SETUP);
                    } else {
                        // startProxy runs before the VPN settings open. The branch is reached only
                        // when no disconnect is pending and setup has already been done.
                        main.startProxy();
                        feat.debug("Showing VPN settings");
                        startVpnSettings();
                    }
                }
            });
        }

        aboutButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                feat.debug("User clicked home about button");
                main.showDialog(DIALOG_ABOUT);
            }
        });

        // A mismatch between the running platform and the build's ICS support, or a collision, is
        // shown directly rather than queued. No other start-up dialog is queued in these cases,
        // and both dialogs end the app when dismissed.
        if (feat.isIcs() != feat.supportsIcs()) {
            feat.debug("Showing wrong version dialog");
            main.showDialog(DIALOG_WRONG_VERSION);
        } else if (main.collision) {
            feat.debug("Showing duplicate dialog");
            main.showDialog(DIALOG_DUPLICATE);
        } else {
            // Queue order sets display order: crash, free and EULA come first, then at most one of
            // problems or lite.
            if (main.prefs.crashDialog) {
                feat.debug("Scheduling crash dialog");
                queueDialog(DIALOG_CRASH);
            }

            if (main.prefs.freeDialog) {
                feat.debug("Scheduling free dialog");
                queueDialog(DIALOG_FREE);
            }

            if (main.prefs.eulaDialog) {
                feat.debug("Scheduling EULA dialog");
                queueDialog(DIALOG_EULA);
            }

            // Example: if getProblems returns 0x12 and the 0x10 bit is PROBLEM_TUN_PERMISSIONS,
            // the chain below cuts problemMask down to that single bit. Masks with none of the
            // three checked bits pass through unchanged.
            problemMask = feat.getProblems();
            feat.debug("Problem mask is 0x", Integer.toHexString(problemMask));
            int oldProblemMask = state.getInt(KEY_ISSUES, 0);
            feat.debug("Old problem mask is 0x", Integer.toHexString(oldProblemMask));
            // Fatal problems are reported on their own
            if ((problemMask & Feat.PROBLEM_L2TP_PROTOCOL) != 0) {
                problemMask = Feat.PROBLEM_L2TP_PROTOCOL;
            } else if ((problemMask & Feat.PROBLEM_TUN_PERMISSIONS) != 0) {
                problemMask = Feat.PROBLEM_TUN_PERMISSIONS;
            } else if ((problemMask & Feat.PROBLEM_CONFIRMATION_DIALOG) != 0) {
                problemMask = Feat.PROBLEM_CONFIRMATION_DIALOG;
            }
            // Off ICS, the problems dialog shows only when the reduced mask differs from the one
            // stored last time, so an unchanged, non-fatal set is reported once. On ICS it shows
            // on every entry while any bit remains.
            if (problemMask != 0 && (problemMask != oldProblemMask || feat.isIcs())) {
                feat.debug("Scheduling problems dialog");
                // The L2TP bit is cleared before storing. When L2TP is the whole mask, 0 is
                // stored, and because 0 never equals the L2TP bit, that dialog comes back on every
                // entry.
                state.putInt(KEY_ISSUES, problemMask & ~Feat.PROBLEM_L2TP_PROTOCOL);
                queueDialog(DIALOG_PROBLEMS);
            } else {
                // The flag defaults to true and is set to false as soon as the dialog is queued.
                // The lite dialog therefore appears once for non-commercial builds, and only on
                // entries without a problems dialog.
                boolean liteDialogFlag = state.getBoolean(KEY_LITE_DIALOG, true);
                feat.debug("Lite version dialog flag is ", liteDialogFlag);
                if (!main.commercial && liteDialogFlag) {
                    feat.debug("Scheduling lite version dialog");
                    state.putBoolean(KEY_LITE_DIALOG, false);
                    queueDialog(DIALOG_LITE);
                }
            }

            // Only the first queued dialog is shown here; the buttons in createDialog show the
            // rest. With an empty queue this call only logs.
            nextDialog();
        }
    }

    @Override
    protected boolean leave(boolean wait) {
        feat.debug("Leaving home page");

        // All dialogs are removed when leaving, so none stays on screen over the next page. The
        // return value is always false.
        main.removeDialog(DIALOG_PROBLEMS);
        main.removeDialog(DIALOG_DUPLICATE);
        main.removeDialog(DIALOG_LITE);
        main.removeDialog(DIALOG_CRASH);
        main.removeDialog(DIALOG_EULA);
        main.removeDialog(DIALOG_ABOUT);
        main.removeDialog(DIALOG_SETUP);
        main.removeDialog(DIALOG_FREE);
        main.removeDialog(DIALOG_WRONG_VERSION);

        return false;
    }

    @Override
    protected void back() {
        feat.debug("Back button on home page");
        // Finishes directly, unlike the dialog paths, which go through the handler.
        main.finish();
    }

    @Override
    protected Dialog createDialog(int dialogId) {
        feat.debug("Creating home page dialog");

        // The dialog is made non-cancelable so the back key cannot close it. Only its buttons
        // dismiss it, and they decide whether the queue continues or the app ends.
        final Dialog dialog = new Dialog(main, R.style.SolriTroDialog);
        dialog.setCancelable(false);

        switch (dialogId) {
            case DIALOG_PROBLEMS: {
                feat.debug("Creating problems dialog");
                dialog.setContentView(R.layout.home_problems);
                TextView intro = (TextView) dialog.findViewById(R.id.homeProblemsIntro);
                TextView l2tp = (TextView) dialog.findViewById(R.id.homeProblems01);
                TextView ipv6 = (TextView) dialog.findViewById(R.id.homeProblems02);
                TextView propertyTable = (TextView) dialog.findViewById(R.id.homeProblems04);
                TextView storage = (TextView) dialog.findViewById(R.id.homeProblems08);
                TextView tunPermissions = (TextView) dialog.findViewById(R.id.homeProblems10);
                TextView vpnConfirmation = (TextView) dialog.findViewById(R.id.homeProblems20);
                TextView help = (TextView) dialog.findViewById(R.id.homeProblemsRefund);
                Button dismissButton = (Button) dialog.findViewById(R.id.homeProblemsDismiss);
                // Link movement is set so links in the intro text respond to taps; without it they
                // would be shown but not clickable.
                intro.setMovementMethod(LinkMovementMethod.getInstance());
                // Each bit hides its text when clear: 0x1 l2tp, 0x2 ipv6, 0x4 propertyTable,
                // 0x8 storage, 0x10 tunPermissions, 0x20 vpnConfirmation.
                if ((problemMask & Feat.PROBLEM_L2TP_PROTOCOL) == 0) {
                    l2tp.setVisibility(View.GONE);
                }
                if ((problemMask & Feat.PROBLEM_TCP_BYPASS) == 0) {
                    ipv6.setVisibility(View.GONE);
                }
                if ((problemMask & Feat.PROBLEM_PROPERTY_TABLE) == 0) {
                    propertyTable.setVisibility(View.GONE);
                }
                if ((problemMask & Feat.PROBLEM_STORAGE) == 0) {
                    storage.setVisibility(View.GONE);
                }
                if ((problemMask & Feat.PROBLEM_TUN_PERMISSIONS) == 0) {
                    tunPermissions.setVisibility(View.GONE);
                }
                if ((problemMask & Feat.PROBLEM_CONFIRMATION_DIALOG) == 0) {
                    vpnConfirmation.setVisibility(View.GONE);
                }
                // 0x31 is used as a raw mask. The refund help shows only on commercial builds when
                // any of those bits is set. With a mask of 0x2, 0x2 & 0x31 is 0, so the help is
                // hidden.
                if (main.commercial && (problemMask & 0x31) != 0) {
                    help.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    help.setVisibility(View.GONE);
                }
                dismissButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View view) {
                        feat.debug("User clicked problems dialog dismiss button");
                        dialog.dismiss();
                        // The same 0x31 test decides the outcome: 0x11 & 0x31 = 0x11 ends the app,
                        // while 0x4 & 0x31 = 0 moves on to the next queued dialog.
                        if ((problemMask & 0x31) != 0) {
                            finishApplication();
                        } else {
                            nextDialog();
                        }
                    }
                });
                break;
            }

            case DIALOG_DUPLICATE:
                feat.debug("Creating duplicate dialog");
                dialog.setContentView(R.layout.home_duplicate);
                Button dismissButton = (Button) dialog.findViewById(R.id.homeDuplicateDismiss);
                dismissButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View view) {
                        feat.debug("User clicked duplicate dialog dismiss button");
                        dialog.dismiss();
                        // Dismissing this dialog always ends the app, and nothing further from the
                        // queue is shown because enter() queues nothing in this case.
                        finishApplication();
                    }
                });
                break;

            case DIALOG_LITE:
                feat.debug("Creating lite version dialog");
                dialog.setContentView(R.layout.home_lite);
                Button okButton = (Button) dialog.findViewById(R.id.homeLiteDismiss);
                okButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View view) {
                        feat.debug("User clicked lite version dialog dismiss button");
                        dialog.dismiss();
                        nextDialog();
                    }
                });
                // The lite flag was already cleared in state when this dialog was queued, so this
                // button needs only to continue the chain.
                break;

            case DIALOG_CRASH:
                feat.debug("Creating crash dialog");
                dialog.setContentView(R.layout.crash_dialog);
                Button sendButton = (Button) dialog.findViewById(R.id.crashSend);
                Button cancelButton = (Button) dialog.findViewById(R.id.crashCancel);
                sendButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View view) {
                        feat.debug("User clicked crash dialog send button");
                        // The log is sent before the dialog is dismissed and the flag is cleared.
                        // Cancel does the same except for sending, and both clear crashDialog so
                        // the dialog is not queued again.
                        sendLog("crash@vpnvendor.example", "FEAT VPN Log");
                        dialog.dismiss();
                        feat.debug("Clearing crash flag");
                        main.prefs.crashDialog = false;
                        main.prefs.store();
                        nextDialog();
                    }
                });
                cancelButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View view) {
                        feat.debug("User clicked crash dialog cancel button");
                        dialog.dismiss();
                        feat.debug("Clearing crash flag");
                        main.prefs.crashDialog = false;
                        main.prefs.store();
                        nextDialog();
                    }
                });
                break;

            case DIALOG_EULA:
                feat.debug("Creating EULA dialog");
                dialog.setContentView(R.layout.home_eula);
                Button acceptButton = (Button) dialog.findViewById(R.id.eulaAccept);
                Button declineButton = (Button) dialog.findViewById(R.id.eulaDecline);
                acceptButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View view) {
                        feat.debug("User clicked EULA dialog accept button");
                        dialog.dismiss();
                        feat.debug("Disabling EULA dialog");
                        main.prefs.eulaDialog = false;
                        main.prefs.store();
                        nextDialog();
                    }
                });
                declineButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View view) {
                        feat.debug("User clicked EULA dialog decline button");
                        dialog.dismiss();
                        // Declining leaves eulaDialog set, so the EULA is queued again on the next
                        // entry, and the app is finished without showing later queued dialogs.
                        finishApplication();
                    }
                });
                break;

            case DIALOG_ABOUT:
                feat.debug("Creating about dialog");
                dialog.setContentView(R.layout.home_about);
                Button closeButton = (Button) dialog.findViewById(R.id.aboutDismiss);
                closeButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View view) {
                        feat.debug("User clicked about dialog dismiss button");
                        // The about dialog is opened from its button, not from the queue, so
                        // closing it does not call nextDialog.
                        dialog.dismiss();
                    }
                });

                feat.debug("Replacing version macro");
                TextView message = (TextView) dialog.findViewById(R.id.aboutMessage);
                // The builder copies the layout text so the replacement keeps its spans.
                SpannableStringBuilder builder = new SpannableStringBuilder(message.getText());
                // Only start positions below min(text length - 4, 100) are searched, and only the
                // first "$ver$" found is replaced. Text under 5 characters gives a bound of zero
                // or less and is left as is.
                int length = builder.length() - 4, index;
                // Example: for "Version $ver$", length 13 gives a bound of 9. The match is at
                // index 8, and with versionCode 42 the text becomes "Version 42".
                if (length > 100) length = 100;
                for (index = 0; index < length; index++) {
                    if (builder.subSequence(index, index + 5).toString().equals("$ver$")) break;
                }
                // Falling out of the loop leaves index equal to the bound, which is how "no match"
                // is detected. A bound of zero or less skips the loop and the replacement.
                if (index < length) {
                    feat.debug("Replacing version macro at index ", index);
                    builder.replace(index, index + 5, Integer.toString(main.versionCode));
                    message.setText(builder);
                }
                break;

            case DIALOG_SETUP:
                feat.debug("Creating setup dialog");
                dialog.setContentView(R.layout.home_setup);
                Button dismiss = (Button) dialog.findViewById(R.id.homeSetupDismiss);
                // Dismiss only closes the dialog. It is shown from button clicks, not the queue,
                // so the queue is not touched.
                dismiss.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View view) {
                        feat.debug("User clicked setup dialog dismiss button");
                        dialog.dismiss();
                    }
                });
                break;

            case DIALOG_FREE:
                feat.debug("Creating free dialog");
                dialog.setContentView(R.layout.home_free);
                TextView infoTextView = (TextView) dialog.findViewById(R.id.homeFreeContent);
                Button button = (Button) dialog.findViewById(R.id.homeFreeDismiss);
                // Link movement makes links in the free-version text tappable.
                infoTextView.setMovementMethod(LinkMovementMethod.getInstance());
                button.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View view) {
                        feat.debug("User clicked free dialog dismiss button");
                        dialog.dismiss();
                        feat.debug("Disabling free dialog");
                        // Clearing and storing the flag keeps the free dialog out of the queue on
                        // later entries.
                        main.prefs.freeDialog = false;
                        main.prefs.store();
                        nextDialog();
                    }
                });
                break;

            case DIALOG_WRONG_VERSION:
                feat.debug("Creating wrong version dialog");
                dialog.setContentView(R.layout.home_wrong_version);
                Button dismiss2 = (Button) dialog.findViewById(R.id.homeWrongVersionDismiss);
                dismiss2.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View view) {
                        feat.debug("User clicked wrong version dialog dismiss button");
                        dialog.dismiss();
                        // Like the duplicate dialog, this one is shown outside the queue, so
                        // dismissing it can only end the app.
                        finishApplication();
                    }
                });
                break;

            default:
                feat.error("Invalid home page dialog ID ", dialogId);
                // Unknown IDs are logged and return null, so no dialog is created for them.
                return null;
        }

        return dialog;
    }
}
