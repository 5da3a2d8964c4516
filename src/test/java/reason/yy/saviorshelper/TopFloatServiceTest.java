/*
 * Drives the floating clock under Robolectric, starting from the launcher activity that starts the
 * service. The shadow window manager shows which single view is attached, and synthetic touches
 * drag it, tap it, or switch between clock and text panel. After each step the main looper is
 * idled, so posted work and timers run before assertions. Tests wanting the panel without a su
 * request store the root flag first.
 */
package reason.yy.saviorshelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class TopFloatServiceTest {
	/** A line of res/raw/saviors. */
	private static final String PANEL_TEXT = "Refresh reads it again";

	/**
	 * Kept by start() so a test can later reach or destroy the same service.
	 */
	private ServiceController<TopFloatService> controller;

	/** Launches the launcher activity and starts the service it asked for, as Android would. */
	private TopFloatService start() {
		Robolectric.buildActivity(MainActivity.class).create();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(TopFloatService.class.getName(), started.getComponent().getClassName());
		// Delivers the intent the activity sent, with start id 1; idling afterwards runs whatever
		// the service posted to the main looper.
		controller = Robolectric.buildService(TopFloatService.class, started).create().startCommand(0, 1);
		idle();
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<View> overlay() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// shown() requires exactly one view in this list, so any step leaving clock and panel both
		// attached fails there.
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	private static View shown() {
		List<View> views = overlay();
		assertEquals(1, views.size());
		return views.get(0);
	}

	/** The window's attributes as the WindowManager holds them. */
	private static WindowManager.LayoutParams params(View view) {
		return view.getViewRootImpl().mWindowAttributes;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Touches at raw screen (x, y); the view sees it relative to its window. */
	private static void touch(View view, int action, float x, float y) {
		WindowManager.LayoutParams lp = params(view.getRootView());
		// With the window at lp.x 100, a touch at raw x 120 reaches the view at local x 20.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		event.setLocation(x - lp.x, y - lp.y);
		view.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	/** Presses 20, 10 into the window and releases dx, dy from there. */
	private static void pressAndRelease(View view, float dx, float dy) {
		WindowManager.LayoutParams lp = params(view);
		float x = lp.x + 20;
		float y = lp.y + 10;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	/** Taps the clock with the root flag stored; returns the panel that replaces it. */
	private View openPanel() {
		SystemManager.setHaveRooted(RuntimeEnvironment.getApplication());
		start();
		pressAndRelease(shown(), 0, 0);
		return shown();
	}

	@Test
	public void launcherStartsClockAtTopCentre() {
		start();
		View clock = shown();
		assertNotNull(clock.findViewById(R.id.tv_time));
		WindowManager.LayoutParams lp = params(clock);
		DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, lp.type);
		// Expected x is the display width minus 72 dp rounded to pixels, halved; a width of 320 at
		// density 1 gives (320 - 72) / 2 = 124.
		assertEquals((dm.widthPixels - (int) (72 * dm.density + 0.5f)) / 2, lp.x);
		assertEquals(0, lp.y);
	}

	@Test
	public void clockShowsTimeAndRefreshesEveryFiveSeconds() {
		start();
		View clock = shown();
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(clock, R.id.tv_time));
		((TextView) clock.findViewById(R.id.tv_time)).setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(clock, R.id.tv_time));
	}

	@Test
	public void batteryBroadcastShowsPercent() {
		start();
		// 1350 of 2700 is half, so "50%" shows a ratio was taken, not the raw level.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 1350).putExtra("scale", 2700);
		RuntimeEnvironment.getApplication().sendBroadcast(battery);
		idle();
		assertEquals("50%", text(shown(), R.id.tv_power));
	}

	@Test
	public void dragMovesTheClock() {
		start();
		View clock = shown();
		// Pressing 20, 10 into the window and moving to 300, 100 places it at 280, 90; releasing
		// at 310, 120 places it at 290, 110.
		touch(clock, MotionEvent.ACTION_DOWN, params(clock).x + 20, 10);
		touch(clock, MotionEvent.ACTION_MOVE, 300, 100);
		assertEquals(280, params(clock).x);
		assertEquals(90, params(clock).y);
		touch(clock, MotionEvent.ACTION_UP, 310, 120);
		assertEquals(290, params(shown()).x);
		assertEquals(110, params(shown()).y);
		assertSame(clock, shown());
	}

	@Test
	public void releaseUnderFivePixelsIsATap() {
		SystemManager.setHaveRooted(RuntimeEnvironment.getApplication());
		start();
		View clock = shown();
		// A 5 px release still drags, while 4, 4 taps even though its straight-line distance is
		// about 5.7, so each axis is compared on its own against five.
		pressAndRelease(clock, 5, 0);
		assertSame(clock, shown());
		pressAndRelease(clock, 4, 4);
		assertNotNull(shown().findViewById(R.id.txtFileContent));
	}

	@Test
	public void closeRemovesOverlayAndOpenBringsClockBack() {
		TopFloatService service = start();
		View clock = shown();
		service.close();
		assertTrue(overlay().isEmpty());
		service.open();
		assertSame(clock, shown());
	}

	@Test
	public void tapWithStoredRootFlagShowsPanel() {
		View panel = openPanel();
		assertEquals(3, params(panel).x);
		assertEquals(5, params(panel).y);
		assertTrue(text(panel, R.id.txtFileContent).contains(PANEL_TEXT));
	}

	@Test
	public void tapWithoutFlagAsksSuThenShowsPanel() {
		start();
		assertFalse(SystemManager.isRooted(RuntimeEnvironment.getApplication()));
		pressAndRelease(shown(), 0, 0);
		assertTrue(SystemManager.isRooted(RuntimeEnvironment.getApplication()));
		assertTrue(text(shown(), R.id.txtFileContent).contains(PANEL_TEXT));
	}

	@Test
	public void refreshReadsTheTextAgain() {
		View panel = openPanel();
		((TextView) panel.findViewById(R.id.txtFileContent)).setText("old");
		panel.findViewById(R.id.btnRefresh).performClick();
		assertTrue(text(panel, R.id.txtFileContent).contains(PANEL_TEXT));
	}

	@Test
	public void tapOnTextGoesBackToClockWhereItWas() {
		SystemManager.setHaveRooted(RuntimeEnvironment.getApplication());
		start();
		View clock = shown();
		// Dropping at 120, 60 with the grab at 20, 10 leaves the clock at 100, 50. The later tap
		// on the panel text must bring it back there, not to top centre.
		touch(clock, MotionEvent.ACTION_DOWN, params(clock).x + 20, 10);
		touch(clock, MotionEvent.ACTION_MOVE, 120, 60);
		touch(clock, MotionEvent.ACTION_UP, 120, 60);
		pressAndRelease(clock, 0, 0);
		View panel = shown();
		touch(panel.findViewById(R.id.scroll), MotionEvent.ACTION_DOWN, 30, 30);
		touch(panel.findViewById(R.id.scroll), MotionEvent.ACTION_UP, 32, 31);
		assertSame(clock, shown());
		assertEquals(100, params(clock).x);
		assertEquals(50, params(clock).y);
	}

	@Test
	public void closeButtonStopsServiceAndEndsProcess() {
		openPanel().findViewById(R.id.btnSusp).performClick();
		// isStoppedBySelf only records the stop request, so destroy is run by hand to drive the
		// teardown checked below.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		assertTrue(overlay().isEmpty());
		// A zero next-task time means no timer, such as the clock refresh, is left scheduled.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		// ShadowProcess records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}
}
