/*
 * Stands in for the Android system around the app under Robolectric. launch clears static
 * singletons, gives the device a new id, wires up media playback and the audio service, and then
 * starts the launcher activity. Activities live in open as a stack of controllers, with
 * requestCodes kept parallel to it. start pushes an activity, pausing and stopping the one below,
 * and follow pops finished ones, hands back results and resumes what lies beneath. run, until and
 * await advance the main looper in 50 ms steps with short real sleeps, so background threads and
 * the stub server can answer, and they call follow after every step.
 */
package com.teldaza.basehellowords;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.teldaza.basehellowords.service.AudioPlayerService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.server.Server;

/**
 * Plays the Android host's part for the tests and the start: opens the activities the app starts,
 * destroys the ones it finishes, hands results back, and runs the main looper while the app's
 * background threads work.
 */
public class Host {
	/**
	 * Activity controllers from bottom to top, where the last entry is the top screen. Entry i
	 * always pairs with entry i of requestCodes.
	 */
	public final List<ActivityController<? extends Activity>> open = new ArrayList<>();
	/** Intents the app sent to other apps (browser, mail). */
	public final List<Intent> external = new ArrayList<>();
	/** The audio files the app played, in order. */
	public final List<String> played = new ArrayList<>();
	/**
	 * The request code each activity was started with, where -1 marks a plain start. follow hands
	 * a result back only for codes of 0 or more.
	 */
	private final List<Integer> requestCodes = new ArrayList<>();

	/** Starts the stub server and the manifest's launcher activity. */
	public static Host launch() throws IOException {
		Server.start();
		// Compiled app classes are read from the build output directory, resolved against the
		// working directory.
		freshProcess(new File("target/classes/com/teldaza/basehellowords"));
		Host host = new Host();
		// Every device has an Android id, which Robolectric leaves unset; each launch is a new device.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"device" + System.nanoTime());
		// Media and the service binding are set up before the first activity starts, so every
		// screen finds them in place.
		host.media();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// The launcher activity is started with code -1, so it never returns a result.
		host.start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg), -1);
		return host;
	}

	/**
	 * Each test is a new start of the app, as in a new process: the singletons of the app's own
	 * classes that an earlier test made in this JVM are dropped.
	 */
	private static void freshProcess(File dir) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				freshProcess(f);
			} else if (f.getName().endsWith(".class") && !f.getName().contains("$")) {
				// Turns a path such as target/classes/a/b/C.class into the class name a.b.C.
				String name = f.getPath().substring("target/classes/".length()).replace(".class", "").replace('/', '.');
				try {
					// Passing false for initialize means loading the class here does not run its
					// static initializers.
					Class<?> c = Class.forName(name, false, Host.class.getClassLoader());
					for (Field field : c.getDeclaredFields()) {
						// Only static, non-final fields whose type is the class itself are treated
						// as singletons and reset.
						if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == c) {
							field.setAccessible(true);
							// The Application that Robolectric has just created for this test is
							// left in place, and every other such instance is set to null.
							if (field.get(null) != RuntimeEnvironment.getApplication()) {
								field.set(null, null);
							}
						}
					}
				} catch (ReflectiveOperationException | LinkageError e) {
					// not loadable here: nothing to drop
				}
			}
		}
	}

	/**
	 * The host's media player plays any file that exists, for 300 ms; the app's audio service is
	 * bound as the system binds it.
	 */
	private void media() {
		// Robolectric asks this provider for media info about each source a MediaPlayer is given.
		// A file that does not exist gets null and is not recorded.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				// The path is read from DataSource's private field by reflection.
				Field f = DataSource.class.getDeclaredField("dataSource");
				f.setAccessible(true);
				String path = (String) f.get(source);
				if (!new File(path).exists()) {
					return null;
				}
				played.add(path);
				// A duration of 300 ms with no preparation delay. The path is recorded before this
				// return, so played keeps files in the order they were prepared.
				return new ShadowMediaPlayer.MediaInfo(300, 0);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		Application app = RuntimeEnvironment.getApplication();
		AudioPlayerService service = Robolectric.setupService(AudioPlayerService.class);
		// Any bindService call naming AudioPlayerService receives this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class), service.onBind(null));
	}

	/** Opens one activity of the app, as the host does for a started intent. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T start(Intent intent, int requestCode) {
		try {
			// The component's class must be loadable in the test class loader, or
			// IllegalStateException is thrown.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> below = open.isEmpty() ? null : open.get(open.size() - 1);
			if (below != null) {
				// The order follows the platform: the old top pauses, setup takes the new activity
				// through create, start and resume, and then the old top stops.
				below.pause();
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			if (below != null) {
				below.stop();
			}
			// The controller and its code are pushed together, so open and requestCodes stay
			// index-aligned.
			open.add(c);
			requestCodes.add(requestCode);
			return (T) c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity top() {
		return open.isEmpty() ? null : open.get(open.size() - 1).get();
	}

	/** Runs the app for ms of its time, in steps, following the activities it starts and finishes. */
	public Host run(long ms) {
		// The loop takes ms/50 + 1 steps. run(100), for example, takes 3 steps: 150 ms of looper
		// time and about 30 ms of real sleep.
		for (long t = 0; t <= ms; t += 50) {
			step();
		}
		return this;
	}

	/** Runs the app until the top activity is of the given class, for at most 20 s of app time. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T until(Class<T> cls) {
		// On timeout the error names both the expected class and the actual top.
		if (!await(() -> cls.isInstance(top()))) {
			throw new AssertionError("expected " + cls.getSimpleName() + " but was " + top());
		}
		return (T) top();
	}

	/** Runs the app until the condition holds, for at most 20 s of app time; tells whether it holds. */
	public boolean await(BooleanSupplier condition) {
		// Up to 400 steps of 50 ms each, or 20 s of app time, stopping as soon as the condition
		// holds.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			step();
		}
		// A busy machine may keep the app's background threads longer: wait for them in real time.
		for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
			// Up to 3000 sleeps of 10 ms, about 30 s of real time. Each sleep is followed by idle,
			// which runs the tasks already due without moving the looper clock.
			pause(10);
			shadowOf(Looper.getMainLooper()).idle();
			follow();
		}
		// The condition is checked one last time, so the result reflects the state after the final
		// step.
		return condition.getAsBoolean();
	}

	/**
	 * A 10 ms real sleep lets background threads progress, 50 ms of looper time runs posted work
	 * and timers, and follow then picks up activity starts and finishes.
	 */
	private void step() {
		pause(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		follow();
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of dropping it.
			Thread.currentThread().interrupt();
		}
	}

	/** Opens what was started, then closes what was finished. */
	public void follow() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		ShadowActivity.IntentForResult next;
		// Every pending start is drained first, so a chain of starts opens completely before
		// finished screens are closed.
		while ((next = next()) != null) {
			ComponentName cn = next.intent.getComponent();
			// Only intents naming a component in this package are opened here. Implicit intents
			// and those for other packages are recorded in external.
			if (cn != null && cn.getPackageName().equals(pkg)) {
				start(next.intent, next.requestCode);
			} else {
				external.add(next.intent);
			}
		}
		// The stack is scanned from the top down, so removing entry i leaves the lower indices
		// valid.
		for (int i = open.size() - 1; i >= 0; i--) {
			Activity a = open.get(i).get();
			// The isDestroyed check means an activity is never closed twice.
			if (a.isFinishing() && !a.isDestroyed()) {
				boolean onTop = i == open.size() - 1;
				ActivityController<? extends Activity> c = open.remove(i);
				int requestCode = requestCodes.remove(i);
				// A finished activity below the top is simply destroyed, and nothing beneath it
				// resumes.
				if (!onTop) {
					c.destroy();
					continue;
				}
				c.pause();
				if (i > 0) {
					ActivityController<? extends Activity> below = open.get(i - 1);
					// Only activities started for a result pass their result code and intent down.
					// The one below receives them before it restarts and resumes.
					if (requestCode >= 0) {
						shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
					}
					below.restart().resume();
				}
				// The finished top is stopped and destroyed only after the screen beneath it has
				// resumed.
				c.stop().destroy();
			}
		}
	}

	private ShadowActivity.IntentForResult next() {
		// Starts are read from the top activity's shadow, which keeps each start's request code.
		// With nothing open, the application's started intents are read instead and given code -1.
		if (top() != null) {
			return shadowOf(top()).getNextStartedActivityForResult();
		}
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : new ShadowActivity.IntentForResult(intent, -1);
	}

	/** The texts the screen shows, in view order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		// A view that is not visible contributes nothing, and neither do its children.
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		// Empty texts are skipped. A view's own text comes before its children's, depth first.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}
}
