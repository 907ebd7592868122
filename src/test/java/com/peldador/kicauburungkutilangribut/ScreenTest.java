/*
 * Serves as the base for screen tests. Before each test, startServices creates the audio and cache
 * services, makes the app's bind requests for their actions return these same instances, and
 * starts a StreamServer on a free port. A subclass calls open to reach its screen through the
 * launcher, and only after that can it use item, click, contextMenu or choose. Robolectric records
 * started services without running them, so runServices idles the main looper and hands each
 * started intent to the matching service. endAll tears down the screen, every service created and
 * the server.
 */
package com.peldador.kicauburungkutilangribut;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldador.kicauburungkutilangribut.stubs.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A playlist screen as the launcher opens it, bound to a real player and cache service. Its remote
 * rows move from the run's port 8000 to a stand-in stream server on a free port.
 */
public abstract class ScreenTest<A extends Activity> {
	/**
	 * Prepended to the short action names passed to bind.
	 */
	private static final String PREFIX = "com.peldador.kicauburungkutilangribut.";

	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every service controller created here, including ones runServices creates for other service
	 * classes, so that endAll can destroy each one.
	 */
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();
	private final Class<A> type;
	private final String streamTitle;
	private final int listeners, duration;
	protected StreamServer server;
	protected AudioService audio;
	protected AudioCacheService cache;
	protected ActivityController<A> controller;
	protected A screen;
	protected RecyclerView list;

	/** The stand-in server streams streamTitle to listeners; each track lasts duration ms. */
	protected ScreenTest(Class<A> type, String streamTitle, int listeners, int duration) {
		this.type = type;
		this.streamTitle = streamTitle;
		this.listeners = listeners;
		this.duration = duration;
	}

	@Before
	public void startServices() throws Exception {
		// Each media source the shadow player opens reports a length of duration ms and no
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
		// Port 0 lets the system pick a free port; open rewrites the rows to use it.
		server = new StreamServer(0, streamTitle, listeners);
		audio = start(AudioService.class, null);
		cache = start(AudioCacheService.class, null);
		// A bindService call with a matching intent receives the binder of the instance created
		// above, not of a new service.
		bind(AudioService.class, "audio.action.START", audio);
		bind(AudioCacheService.class, "AudioCache.action.START", cache);
	}

	/** The screen and the services end, so that no receiver of theirs outlives the test. */
	@After
	public void endAll() {
		// controller is still null when a test never called open.
		if (controller != null)
			controller.pause().stop().destroy();
		for (ServiceController<? extends Service> service : services)
			service.destroy();
		server.stop();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	private <T extends Service> T start(Class<T> type, Intent intent) {
		// Only create runs here; onStartCommand comes later, through runServices, when the app
		// starts the service.
		ServiceController<T> service = Robolectric.buildService(type, intent).create();
		services.add(service);
		return service.get();
	}

	private void bind(Class<?> type, String action, Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(PREFIX + action, null, app, type),
				new ComponentName(app, type), service.onBind(null));
	}

	/** Taps the screen's entry in the launcher. */
	protected void open() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ListView screens = (ListView) launcher.findViewById(R.id.screens);
		// The launcher's row index is taken to be the screen class's index in SCREENS.
		int entry = Arrays.asList(LauncherActivity.SCREENS).indexOf(type);
		screens.performItemClick(screens.getChildAt(entry), entry, entry);
		// The click only records the intent, so the screen is built from that same intent to get
		// its extras.
		controller = Robolectric.buildActivity(type, shadowOf(launcher).getNextStartedActivity()).setup();
		screen = controller.get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		runServices();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
			item(i).uri = item(i).uri.replace(":8000/", ":" + server.getPort() + "/");
	}

	protected AudioItem item(int row) {
		return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
	}

	/** Runs what the app started, as Android would; the bound services get their commands. */
	@SuppressWarnings("unchecked")
	protected void runServices() {
		shadowOf(getMainLooper()).idle();
		// The looper is idled after each command, so intents started by that command's posted work
		// are also picked up before the loop ends.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName()))
				audio.onStartCommand(intent, 0, 1);
			else if (name.equals(AudioCacheService.class.getName()))
				cache.onStartCommand(intent, 0, 1);
			else
				try {
					// A service class other than the two shared ones gets a fresh instance,
					// tracked in services, for each intent. An unknown class name fails the test.
					start((Class<? extends Service>) Class.forName(name), intent).onStartCommand(intent, 0, 1);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
		}
	}

	protected void await(Callable<Boolean> done) throws Exception {
		// Polls every 5 ms for up to 10 seconds, pumping services each round because the condition
		// may depend on work they post.
		for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			runServices();
		}
	}

	protected void click(int id) {
		screen.findViewById(id).performClick();
		runServices();
	}

	/** The context menu that a long press on the row builds. */
	protected ContextMenu contextMenu(int row) throws Exception {
		// Scrolling and idling make sure the row has a bound view holder.
		list.scrollToPosition(row);
		shadowOf(getMainLooper()).idle();
		// The platform's menu class is not public, so it is built by reflection. createContextMenu
		// then runs the row's own context menu listener on it.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen);
		list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		return menu;
	}

	/**
	 * Selects the first item in the group; the screen must report it handled.
	 */
	protected void choose(int row, int group) throws Exception {
		ContextMenu menu = contextMenu(row);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group) {
				assertTrue(screen.onContextItemSelected(menu.getItem(i)));
				runServices();
				return;
			}
		throw new AssertionError("row " + row + " has no group " + group);
	}

	/** With the player paused, the screen's current time stops blinking when it stops, and blinks again when it comes back. */
	static void blinkFollowsTheScreen(ActivityController<? extends Activity> controller) {
		controller.pause().stop();
		// View.VISIBLE is 0, so "[0, 0]" means the time stayed shown at both checks.
		assertEquals("[0, 0]", blinks(controller.get()));
		controller.restart().resume();
		assertNotEquals("[0, 0]", blinks(controller.get()));
	}

	/** The screen's current time's visibility at each of the next two half seconds. */
	private static String blinks(Activity screen) {
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			// Advances the main looper's clock by half a second and runs what falls due.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(screen.findViewById(R.id.time_current).getVisibility());
		}
		return seen.toString();
	}

	/** The text of a shown view, null for a hidden one. */
	protected static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
