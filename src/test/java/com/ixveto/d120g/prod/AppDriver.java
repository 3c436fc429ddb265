/*
 * Drives the app under Robolectric as the system and the user would. The constructor clears the
 * SDK's static singletons, registers storage stats and binds Play billing to play. launch and
 * startGame bring up the launcher and then the game activity. settle, waitFor and waitForActivity
 * idle the main looper in timed rounds, and each round calls report, which prints every new log
 * line, dialog, page, started activity, popup and progress text once when print is set. The static
 * helpers find and press the newest dialog or page, run plays a list of command-line steps, and
 * main starts PlatformServer and runs AppStart with those steps.
 */
package com.ixveto.d120g.prod;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingService;
import com.solnonia.myplaysdk.ui.WebViewDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import standin.PlatformServer;

/**
 * Plays the system's and the user's part around the app under Robolectric, and prints what the
 * app shows: its log, each dialog, each page loaded, each activity started.
 */
public class AppDriver {
	/**
	 * Both external-storage permissions, granted together and reported to the launcher with one
	 * result for each.
	 */
	public static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE"};

	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The constructor registers this for the billing bind intent, so the app's bindService
	 * connects to it.
	 */
	public final PlayBillingService play = new PlayBillingService(app);
	/**
	 * Every activity start seen by report, in order; waitForActivity and tests search it because
	 * the shadow's queue empties as it is read.
	 */
	public final List<Intent> started = new ArrayList<Intent>();
	/**
	 * When false, out discards every line so tests run quietly; AppStart sets it to true.
	 */
	public boolean print;
	public LoadArchiveActivity launcher;
	public ActivityController<UnityPlayerNativeActivity> game;
	/**
	 * These counters and last-seen values persist across report calls, so each log line, dialog,
	 * page, popup and progress text prints only once.
	 */
	private int logsSeen;
	private int dialogsSeen;
	/**
	 * Counts obbDownloadComplete Unity lines: the first passes because 0 > 0 is false, and every
	 * later one is skipped.
	 */
	private int unityRepeats;
	private final List<String> pagesSeen = new ArrayList<String>();
	private String progressSeen = "";
	private PopupWindow popupSeen;

	/** Static singletons of the SDK live as long as the sandbox: each run starts from none. */
	public AppDriver() throws Exception {
		// Each named static field is set to null through reflection; if a class or field is
		// renamed, Class.forName or getDeclaredField throws and construction fails.
		for (String[] f : new String[][] {{"com.solnonia.myplaysdk.app.MyplaySdk", "sdk"},
				{"com.solnonia.myplaysdk.service.MyplayService", "instance"},
				{"com.solnonia.myplaysdk.business.MatchPayment", "instance"}}) {
			Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		// the device's free space: 200 MB of 4 KB blocks on the external storage
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		// Registering a component and binder for exactly this action and package makes the app's
		// bind succeed and deliver play.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), play);
	}

	/** The launcher from its start to the game activity, as a first-time user. */
	public UnityPlayerNativeActivity launch() {
		// setup takes the launcher through create, start and resume.
		launcher = Robolectric.buildActivity(LoadArchiveActivity.class).setup().get();
		// The grant is applied before the result callback, so the launcher finds the permissions
		// held when it reacts.
		grant(launcher, PackageManager.PERMISSION_GRANTED);
		// Up to 1500 rounds, at least 30 seconds of sleeps, for the launcher to reach the game
		// activity.
		Intent game = waitForActivity(UnityPlayerNativeActivity.class, 1500);
		return startGame(game);
	}

	public void grant(LoadArchiveActivity activity, int result) {
		// Only a grant changes the shadow's permissions; on a denial the launcher is just told
		// that both permissions were refused.
		if (result == PackageManager.PERMISSION_GRANTED)
			shadowOf(app).grantPermissions(STORAGE);
		activity.onRequestPermissionsResult(100, STORAGE, new int[] {result, result});
	}

	public UnityPlayerNativeActivity startGame(Intent game) {
		// A null intent comes from waitForActivity running out of rounds; this turns it into a
		// failure that names the activity.
		if (game == null)
			throw new AssertionError("UnityPlayerNativeActivity was not started");
		// The controller is kept so tests can pause, stop or destroy the game activity later.
		this.game = Robolectric.buildActivity(UnityPlayerNativeActivity.class, game).setup();
		// Twenty rounds, about 400 ms of sleeps, let the activity's background work progress
		// before returning.
		settle(20);
		return this.game.get();
	}

	/** Idles the main looper while the app's threads work, about 20 ms a round. */
	public void settle(int rounds) {
		// A condition that never holds makes waitFor run every round.
		waitFor(() -> false, rounds);
	}

	/** Idles until the condition holds or the rounds run out; says whether it holds. */
	public boolean waitFor(BooleanSupplier condition, int rounds) {
		for (int i = 0; i < rounds; i++) {
			// Idling first runs callbacks posted by worker threads, so their results reach the UI
			// before report and the check read them.
			shadowOf(Looper.getMainLooper()).idle();
			report();
			if (condition.getAsBoolean())
				return true;
			try {
				// The sleep gives the app's own threads real time to progress between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Checked again after the last sleep, so a result that arrives then still counts; with
		// zero rounds this is the only check.
		return condition.getAsBoolean();
	}

	/** Waits for an activity of that class to be started; the OBB ask dialogs are answered "download". */
	public Intent waitForActivity(Class<?> cls, int rounds) {
		// Each round scans every start recorded so far, answers an ask dialog if one is showing,
		// and idles once.
		for (int i = 0; i < rounds; i++) {
			for (Intent intent : started)
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
					return intent;
			AlertDialog ask = newestAlert();
			// An alert counts as an ask dialog only if its negative button exists and is visible,
			// and only while the launcher is not finishing.
			if (ask != null && ask.getButton(DialogInterface.BUTTON_NEGATIVE) != null
					&& ask.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE
					&& launcher != null && !launcher.isFinishing())
				ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle(1);
		}
		// Null means the rounds ran out; startGame turns that into a failure.
		return null;
	}

	public void report() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		// logsSeen persists, so only entries added since the last call are printed.
		for (; logsSeen < logs.size(); logsSeen++) {
			ShadowLog.LogItem item = logs.get(logsSeen);
			if ("Unity".equals(item.tag) && item.msg.startsWith("Main Camera.obbDownloadComplete") && unityRepeats++ > 0)
				continue;
			out("log " + item.tag + ": " + item.msg);
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; dialogsSeen < dialogs.size(); dialogsSeen++)
			out("dialog " + describe(dialogs.get(dialogsSeen)));
		// All dialogs are rescanned because a page dialog can load a new URL after it was first
		// shown; each URL prints once, even if it is loaded again.
		for (Dialog d : dialogs) {
			if (d instanceof WebViewDialog) {
				String url = shadowOf(((WebViewDialog) d).getWebView()).getLastLoadedUrl();
				if (url != null && !pagesSeen.contains(url)) {
					pagesSeen.add(url);
					out("page " + url);
				}
			}
		}
		Intent intent;
		// getNextStartedActivity removes each intent from the shadow's queue, so it is copied into
		// started to stay searchable.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			started.add(intent);
			out("activity started " + intent);
		}
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		// Only the latest popup is compared, so a different popup prints once when it becomes the
		// latest.
		if (popup != null && popup != popupSeen) {
			popupSeen = popup;
			out("popup window shown: " + popup.getContentView().getClass().getSimpleName());
		}
		// The launcher's progress text and bar are printed only when they change, for example as
		// text followed by " (bar 40/100)".
		if (launcher != null) {
			ProgressBar bar = launcher.findViewById(R.id.customProgress);
			String progress = ((TextView) launcher.findViewById(R.id.progressDisplay)).getText() + " (bar "
					+ bar.getProgress() + "/" + bar.getMax() + ")";
			if (!progress.equals(progressSeen)) {
				progressSeen = progress;
				out("progress " + progress);
			}
		}
	}

	public static boolean logged(String tag, String msg) {
		// Substring match over every entry for the tag, printed yet or not, so any earlier log in
		// the sandbox counts.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(msg))
				return true;
		return false;
	}

	public static String describe(Dialog d) {
		StringBuilder sb = new StringBuilder(d.getClass().getSimpleName());
		if (d instanceof AlertDialog) {
			AlertDialog a = (AlertDialog) d;
			sb.append(" title=").append(shadowOf(a).getTitle()).append(" message=").append(shadowOf(a).getMessage());
			List<String> items = items(a);
			if (!items.isEmpty())
				sb.append(" items=").append(items);
		}
		return sb.toString();
	}

	public static List<String> items(AlertDialog a) {
		List<String> items = new ArrayList<String>();
		// An alert without a list view yields an empty list, which describe then leaves out; items
		// print through String.valueOf, so a Payment shows as its name.
		ListAdapter adapter = a.getListView() == null ? null : a.getListView().getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			items.add(String.valueOf(adapter.getItem(i)));
		return items;
	}

	public static Dialog newestDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Searches from the end for a dialog still showing, so if the latest one was dismissed the
		// one beneath it is returned.
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing())
				return dialogs.get(i);
		return null;
	}

	public static AlertDialog newestAlert() {
		Dialog d = newestDialog();
		return d instanceof AlertDialog ? (AlertDialog) d : null;
	}

	public static WebViewDialog newestPage() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Unlike newestDialog, this also returns a dismissed page, so tests can read its last URL
		// after closing it.
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i) instanceof WebViewDialog)
				return (WebViewDialog) dialogs.get(i);
		return null;
	}

	/** Calls a method of the page's "AndroidFunction" object, as the page's script would. */
	public static void callPage(WebViewDialog page, String method, String... args) throws Exception {
		WebView view = page.getWebView();
		// The object the app registered under this name; calling it directly skips running any
		// JavaScript.
		Object js = shadowOf(view).getJavascriptInterface("AndroidFunction");
		// Matched by name alone: the first public method found with that name gets the strings as
		// its arguments, and invoke throws if their number does not fit.
		for (Method m : js.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(js, (Object[]) args);
				return;
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** Presses OK (or the page's button) or Cancel of the newest dialog. */
	public static void press(boolean ok) {
		Dialog d = newestDialog();
		if (d instanceof AlertDialog) {
			((AlertDialog) d).getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		} else if (d instanceof WebViewDialog && ok) {
			// A page dialog has no dialog buttons, so the first Button in its content layout is
			// pressed as OK.
			ViewGroup layout = (ViewGroup) d.getWindow().getDecorView().findViewById(android.R.id.content);
			findButton(layout).performClick();
		} else if (d != null) {
			// Cancel on a page, and either choice on any other dialog, cancels it and so runs its
			// cancel listener.
			d.cancel();
		}
	}

	private static Button findButton(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof Button)
				return (Button) v;
			// Depth first: the first Button in child order wins, searching inside nested groups;
			// returns null when there is none.
			if (v instanceof ViewGroup && findButton((ViewGroup) v) != null)
				return findButton((ViewGroup) v);
		}
		return null;
	}

	/** Runs the steps of the start's command line on the game activity. */
	public void run(UnityPlayerNativeActivity activity, String[] steps) {
		int i = 0;
		while (i < steps.length) {
			// Steps come from one array and a keyword consumes the entries after it as arguments.
			// For example, "login a b c tap 1" calls loginResultNew(a, b, c) and then clicks item
			// 1.
			String step = steps[i++];
			try {
				if (step.equals("login")) {
					// Up to 500 rounds for a page to appear; if none does, newestPage is null and
					// the call throws into the catch below.
					waitFor(() -> newestPage() != null, 500);
					callPage(newestPage(), "loginResultNew", steps[i], steps[i + 1], steps[i + 2]);
					i += 3;
				} else if (step.equals("tap")) {
					// Clicks the item at that index in the newest alert's list.
					shadowOf(newestAlert()).clickOnItem(Integer.parseInt(steps[i++]));
				} else if (step.equals("ok") || step.equals("cancel")) {
					press(step.equals("ok"));
				} else {
					// Any other word names a public method declared on the game activity, and with
					// overloads the last one found is used. As many following steps as it has
					// parameters are passed as its string arguments.
					Method m = null;
					for (Method candidate : UnityPlayerNativeActivity.class.getDeclaredMethods())
						if (candidate.getName().equals(step) && java.lang.reflect.Modifier.isPublic(candidate.getModifiers()))
							m = candidate;
					if (m == null)
						throw new NoSuchMethodException(step);
					Object[] args = new Object[m.getParameterCount()];
					for (int k = 0; k < args.length; k++)
						args[k] = steps[i++];
					Object ret = m.invoke(activity, args);
					out("step " + step + " -> " + ret);
				}
			} catch (Exception | AssertionError e) {
				// A failing step is printed and the run goes on; a missing argument throws
				// ArrayIndexOutOfBoundsException, which is caught here too.
				out("step " + step + " failed: " + e);
			}
			// 75 rounds, about 1.5 seconds of sleeps, follow every step, whether it failed or not.
			settle(75);
		}
	}

	public static void main(String[] args) throws Exception {
		PlatformServer server = PlatformServer.start(PlatformServer.defaultData());
		// Steps are joined with the unit separator character so each one may contain spaces;
		// AppStart splits on the same character.
		System.setProperty("start.steps", String.join("\u001f", args));
		// JUnitCore runs AppStart in this JVM, so it can read the property just set.
		org.junit.runner.Result result = org.junit.runner.JUnitCore.runClasses(AppStart.class);
		for (org.junit.runner.notification.Failure f : result.getFailures())
			System.out.println("start failed: " + f.getTrace());
		server.stop();
		// Exits with 0 only if the start ran without a failure.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private void out(String line) {
		// The prefix sets the app's output apart from other console lines.
		if (print)
			System.out.println("| " + line);
	}
}
