/*
 * Checks the app's entry and exit paths: the launch intent opening the device list, Back from the
 * device list, the service releasing its receiver and thread on destroy, and quitting from each
 * screen. The quit test installs a SecurityManager so that Runtime.exit throws instead of ending
 * the test JVM, and clears it afterwards.
 */
package brisavel.smartset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;

import java.security.Permission;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherActivityStartOpensDeviceList() {
		Host.startService();
		// Resolves the launcher activity from the manifest, so the test fails if WelcomeActivity
		// stops being the launcher.
		Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		welcome.findViewById(R.id.button_welcome_start).performClick();

		Host.awaitStarted(DeviceSelectActivity.class);
	}

	@Test
	public void backInDeviceListOpensWelcome() {
		Host.startService();
		DeviceSelectActivity select = Robolectric.buildActivity(DeviceSelectActivity.class).setup().get();

		select.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		Host.awaitStarted(WelcomeActivity.class);
	}

	@Test
	public void destroyedServiceStopsListeningAndEndsItsThread() throws InterruptedException {
		// Threads named ConnectionServiceThread that already exist before create are set aside, so
		// threads left by other tests are not counted.
		Set<Thread> before = connectionThreads();
		ServiceController<SmartSetService> service = Robolectric.buildService(SmartSetService.class).create();
		Host.idleUntil(() -> connectionThreads().size() > before.size());
		Set<Thread> started = connectionThreads();
		started.removeAll(before);

		service.destroy();

		// An empty list means the service's ACTION_FOUND receiver was unregistered on destroy.
		assertTrue(shadowOf(Host.app()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
		for (Thread thread : started) {
			// join waits up to five seconds for each thread to end before isAlive is checked.
			thread.join(5000);
			assertFalse(thread.isAlive());
		}
	}

	private static Set<Thread> connectionThreads() {
		Set<Thread> threads = new HashSet<>();
		// getAllStackTraces covers every live thread in the JVM, not just those started by this
		// test.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("ConnectionServiceThread")) {
				threads.add(thread);
			}
		}
		return threads;
	}

	/** Runtime.exit would end the test JVM: this stops it at the exit check, for this test alone */
	@Test
	public void quitFromEachScreenStopsServiceAndEndsProcess() {
		// The empty checkPermission overrides let every other check pass, including the later
		// setSecurityManager(null).
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) { }

			@Override
			public void checkPermission(Permission perm, Object context) { }

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		// WelcomeActivity is quit from its Exit button, and the other two screens from the options
		// menu.
		try {
			quit(DeviceSelectActivity.class, true);
			quit(DisplayInfoActivity.class, true);
			quit(WelcomeActivity.class, false);
		} finally {
			System.setSecurityManager(null);
		}
	}

	private void quit(Class<? extends Activity> screen, boolean fromMenu) {
		// a new service for each screen, as each quit stops it
		SmartSetService service = Host.startService();
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		try {
			if (fromMenu) {
				// RoboMenu lets the test build and search the options menu without a real menu
				// view.
				Menu menu = new RoboMenu(activity);
				activity.onCreateOptionsMenu(menu);
				activity.onOptionsItemSelected(menu.findItem(R.id.menu_quit));
			} else {
				activity.findViewById(R.id.button_exit).performClick();
			}
			// Reached only if the tap returned without calling Runtime.exit.
			fail("the process goes on");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		}
		// Checked after the exit attempt, so the service must already have been stopped by the
		// time the tap's handling reached Runtime.exit.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
