/*
 * Runs a sequence of diagnostic tests and shows their progress on one page. enter builds the
 * layout, copies the config and credential files, and calls testStart, which resets the per-test
 * arrays and asks feat to create a test with this page as its listener. The listener callbacks
 * move testState through connecting, running, aborting and the terminal states. They write
 * testResults, testProgress and testCurrent under the page lock, then post an update task that
 * redraws on the handler thread. Teardown runs on its own threads, and a finished dialog sums up
 * failures unless the page has been left.
 */
package com.solritro.app.shared;

import com.solritro.app.comm.R;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solritro.app.comm.CommDummy;
import com.solritro.app.lite.LiteDummy;
import com.solritro.sdk.Feat;
import com.solritro.sdk.TestListener;

public class PageTest extends Page implements TestListener
{
	protected static final int ID                = 5;

	/**
	 * PageTestUpdateTask switches on these raw numbers rather than the names, so changing a value
	 * here breaks its status text and button rules.
	 */
	private static final int   TEST_STATE_RUNNING    = 0;
	private static final int   TEST_STATE_CONNECTING = 1;
	private static final int   TEST_STATE_COMPLETE   = 2;
	private static final int   TEST_STATE_ABORTING   = 3;
	private static final int   TEST_STATE_ABORTED    = 4;
	private static final int   TEST_STATE_ERROR      = 5;

	/**
	 * PageTestRestartListener and PageTestShowDialogTask pass the literal 0, so this id must stay
	 * 0.
	 */
	private static final int   DIALOG_FINISHED   = 0;

	private LiteDummy          liteDummy = new LiteDummy();
	private CommDummy          commDummy = new CommDummy();

	/**
	 * The inflated layout is kept so that a later enter only reattaches it instead of starting a
	 * second run.
	 */
	private View               view      = null;

	TextView                   testStatus;
	Button                     testExit;
	Button                     testRestart;
	Button                     testCancel;
	Button                     testSend;
	ListView                   testList;

	/**
	 * testResults, testProgress and testCurrent are read by the update task under the page
	 * monitor; the arrays hold Feat.TEST_COUNT entries after testStart and are null before it.
	 */
	int                        testState;
	int[]                      testResults;
	int[]                      testProgress;
	int                        testCurrent;
	TestAdapter                testAdapter;

	/**
	 * Set by leave and cleared by enter; while it is true, testDone shows no dialog and back does
	 * nothing.
	 */
	private boolean            left;


	protected PageTest(Context context, LayoutInflater inflater, 
			Feat feat, Main main, Handler handler)
	{
		super(context, inflater, feat, main, handler);
	}


	final void testUpdate()
	{
		feat.debug("Scheduling update task");
		// Views are touched only inside the posted task, so background threads such as the abort
		// thread can request a redraw.
		handler.post(new PageTestUpdateTask(this));
	}


	@Override
	public void testConnect()
	{
		feat.debug("Test connection required");

		// On tablets the connect page's splash is shown; otherwise the page connects itself, and
		// on ICS feat.kickOff replaces the L2TP call and returns before the state is set to
		// connecting.
		if (feat.isTablet()) {
			feat.debug("Scheduling show splash task");
			handler.post(new PageTestShowSplashTask(this));
		} else {
			feat.debug("Connecting");
			if (feat.isIcs()) {
				feat.kickOff();
				return;
			}
			feat.connectL2tp("test", "x");
		}

		testState = TEST_STATE_CONNECTING;
	}


	@Override
	public void testToFront()
	{
		feat.debug("Test connection established");

		boolean tablet = feat.isTablet();

		if (tablet) {
			feat.debug("Scheduling hide splash task");
			handler.post(new PageTestHideSplashTask(this));
		}

		testState = TEST_STATE_RUNNING;

		// FLAG_ACTIVITY_REORDER_TO_FRONT brings the running Main instance forward instead of
		// stacking a new one, so the page keeps its views and state.
		if (tablet) {
			feat.debug("Bringing app to front");

			Intent intent = new Intent(context, Main.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			main.startActivity(intent);
		}
	}


	@Override
	public void testStart(int id, int progress)
	{
		feat.debug("Starting test [", id, "], progress is ",
				progress);

		synchronized (this) {
			// 999 marks the test as currently running
			testResults[id] = TestAdapter.STATUS_PENDING;
			testProgress[id] = progress;
			// testCurrent picks the slot that the later testProgress calls write to.
			testCurrent = id;
		}
		testUpdate();
	}


	@Override
	public void testProgress(int progress)
	{
		feat.debug("Test progress [", testCurrent,
				"] is ", progress);

		synchronized (this) {
			// Writes to the slot named by the last testStart(id, progress), because no id is
			// passed here.
			testProgress[testCurrent] = progress;
		}
		testUpdate();
	}


	@Override
	public void testResult(int id, int result, int progress)
	{
		feat.debug("Test result [", id, "] is ", result);

		// An unexpected state is only logged; the result is still stored and drawn.
		if (testState != TEST_STATE_RUNNING && 
				testState != TEST_STATE_CONNECTING && 
				testState != TEST_STATE_ABORTING)
			feat.error("Test result in unexpected state ", 
					testState);

		synchronized (this) {
			testResults[id] = result;
			testProgress[id] = progress;
		}
		testUpdate();
	}


	@Override
	public void testDone()
	{
		feat.debug("Test done, test state is ", testState);

		// A normal finish needs a reaper thread to destroy the test. An aborted run is destroyed
		// by PageTestAbortThread, so here only the state moves to aborted.
		switch (testState) {
			case TEST_STATE_RUNNING:
				feat.debug("Test complete");

				Thread thread = new PageTestReaperThread(this,
						"test-reaper");
				feat.debug("Starting reaper thread");
				thread.start();

				testState = TEST_STATE_COMPLETE;
				break;

			case TEST_STATE_ABORTING:
				feat.debug("Test aborted");
				testState = TEST_STATE_ABORTED;
				break;

			default:
				feat.error("Test done in unexpected state ", 
						testState);
				break;
		}
		testUpdate();

		if (left) {
			feat.debug("Test page left, no dialog");
		} else {
			feat.debug("Scheduling show dialog task");
			handler.post(new PageTestShowDialogTask(this));
		}
	}


	final void testStart()
	{
		feat.debug("Starting test");

		if (testState != TEST_STATE_COMPLETE && 
				testState != TEST_STATE_ABORTED && 
				testState != TEST_STATE_ERROR)
			feat.error("Starting test in unexpected state ", 
					testState);

		// The empty adapter blanks the list until the update task builds a fresh TestAdapter,
		// which it does because testAdapter is set to null below.
		EmptyAdapter adapter = new EmptyAdapter();
		testList.setAdapter(adapter);
		testResults = new int[Feat.TEST_COUNT];
		testProgress = new int[Feat.TEST_COUNT];
		for (int i = 0; i < Feat.TEST_COUNT; i++) {
			testResults[i] = 0;
			testProgress[i] = 0;
		}
		testCurrent = 0;
		testAdapter = null;

		feat.debug("Creating test");

		// Outside ICS, any existing L2TP connection is dropped before the new test is created.
		if (!feat.isIcs())
			feat.disconnectL2tp();

		// On failure the page goes to the error state, which enables exit and restart so the user
		// can retry.
		if (!feat.createTest(this)) {
			feat.error("Error creating test");
			testState = TEST_STATE_ERROR;
		} else {
			feat.debug("Test created");
			testState = TEST_STATE_RUNNING;
		}

		testUpdate();
	}


	final void testAbort(Runnable task)
	{
		feat.debug("Aborting test");

		if (testState != TEST_STATE_RUNNING && 
				testState != TEST_STATE_CONNECTING)
			feat.error("Aborting test in unexpected state ", 
					testState);

		// The state changes before the thread starts, so the redraw disables cancel at once and
		// testDone later turns aborting into aborted.
		testState = TEST_STATE_ABORTING;
		testUpdate();

		// destroyTest runs off the handler thread; the task, if given, is posted once it returns.
		Thread thread = new PageTestAbortThread(this,
				"test-abort", task);
		feat.debug("Starting abort thread");
		thread.start();
	}


	@Override
	protected void enter()
	{
		feat.debug("Entering test page");

		// A view already exists when coming back from the splash page, so the running test is kept
		// and only the layout is reattached.
		if (view != null) {
			feat.debug("Returning from splash page");
			main.setContentView(view);
			return;
		}

		if (!feat.isIcs())
			feat.disconnectL2tp();

		main.startProxy();
		main.removeDialog(DIALOG_FINISHED);
		left = false;

		view = inflater.inflate(R.layout.test, null);
		main.setContentView(view);

		testStatus = (TextView)main.findViewById(R.id.testStatus);
		testExit = (Button)main.findViewById(R.id.testExit);
		testRestart = (Button)main.findViewById(R.id.testRestart);
		testCancel = (Button)main.findViewById(R.id.testCancel);
		testSend = (Button)main.findViewById(R.id.testSend);
		testList = (ListView)main.findViewById(R.id.testList);
		// Complete is a terminal state, which lets the testStart call below pass its state check
		// on the first run.
		testState = TEST_STATE_COMPLETE;
		testResults = null;
		testProgress = null;
		testCurrent = -1;
		testAdapter = null;

		testExit.setOnClickListener(new PageTestExitListener(this));
		testRestart.setOnClickListener(new PageTestRestartListener(this));
		testCancel.setOnClickListener(new PageTestCancelListener(this));
		testSend.setOnClickListener(new PageTestSendListener(this));

		feat.debug("Copying test config");

		// Files are copied with mode 0660
		if (!feat.copyExternal("solritro.conf", 0660))
			feat.error("Error copying test config file");

		if (!feat.copyExternal("vpn.conf", 0660))
			feat.error("Error copying test .ovpn file");

		if (!feat.copyExternal("ca.crt", 0660))
			feat.error("Error copying CA certificate file");

		if (!feat.copyExternal("user.crt", 0660))
			feat.error("Error copying user certificate file");

		if (!feat.copyExternal("user.key", 0660))
			feat.error("Error copying user key file");

		if (!feat.copyExternal("tls-auth.key", 0660))
			feat.error("Error copying TLS auth key file");

		// Copy failures above are only logged, so the test starts even when a file did not copy.
		testStart();
	}


	@Override
	protected boolean leave(boolean wait)
	{
		// Returns true when the switch must wait; PageTestPageSwitchTask then calls
		// main.switchPageComplete after the abort thread has destroyed the test.
		boolean deferred = false;

		feat.debug("Leaving test page, state is ", testState);

		left = true;
		main.removeDialog(DIALOG_FINISHED);

		// Only an active run is aborted; with wait set, no completion task is passed and false is
		// returned.
		if (testState == TEST_STATE_RUNNING || 
				testState == TEST_STATE_CONNECTING) {
			if (wait) {
				feat.debug("Aborting running test");
				testAbort(null);
			} else {
				feat.debug("Deferring page switch");
				testAbort(new PageTestPageSwitchTask(this));
				deferred = true;
			}
		}

		return deferred;
	}


	@Override
	protected void back()
	{
		feat.debug("Back button on test page");

		// Tablets go back to the setup page and phones to the home page.
		if (left)
			feat.debug("Test page already left");
		else if (feat.isTablet())
			main.switchPage(PageSetup.ID);
		else
			main.switchPage(PageHome.ID);
	}


	@Override
	protected Dialog createDialog(int id)
	{
		Dialog dialog;

		feat.debug("Creating test page dialog");

		switch (id) {
			case DIALOG_FINISHED:
				feat.debug("Creating finished dialog");

				dialog = new Dialog(main, 
						R.style.SolriTroDialog);
				// Not cancelable, so only the dismiss button closes it.
				dialog.setCancelable(false);
				dialog.setContentView(
						R.layout.test_dialog);

				TextView textMail = (TextView)dialog.findViewById(
						R.id.testMessageFail);
				Button button = (Button)dialog.findViewById(
						R.id.testMessageDismiss);

				// Count failed tests (result 2); all count as failed without results
				int total = 0;
				// Example: before any run testResults is null, so total is Feat.TEST_COUNT and the
				// failure text shows; after a run with one failed slot, total is 1.
				if (testResults == null)
					total = Feat.TEST_COUNT;
				else {
					for (int i = 0; i < Feat.TEST_COUNT; i++) {
						if (testResults[i] == Feat.TEST_STATUS_FAILED) {
							feat.debug("Test [",
									i, "] not passed");
							total++;
						}
					}
				}

				if (total == 0)
					textMail.setVisibility(View.GONE);
				else {
					// LinkMovementMethod makes the links in the failure text clickable.
					textMail.setMovementMethod(
							LinkMovementMethod
							.getInstance());
					textMail.setVisibility(
							View.VISIBLE);
				}

				button.setOnClickListener(
					new PageTestDismissListener(this,
						dialog));
				break;

			default:
				feat.error("Invalid test page dialog ID ", id);
				dialog = null;
				break;
		}
		
		return dialog;
	}
}
