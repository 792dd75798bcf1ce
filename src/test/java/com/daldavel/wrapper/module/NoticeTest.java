/*
 * Drives Notice through its public calls on a Robolectric Activity, with a local PromotionServer
 * as the backend, and checks views, callbacks, requests and the saved properties file. Every test
 * starts from Notice's statics as first loaded and a server serving banners.json; serve() swaps
 * the list by restarting the server. Each step that makes Notice work, such as init, show, tap or
 * idleSeconds, ends in Host.settle(), so assertions see the background load, the posted UI work
 * and the server requests already done. The Recorder appends every callback name to calls, and
 * sent() filters the server's received requests by name.
 */
package com.daldavel.wrapper.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import promotion.PromotionServer;

/** Notice on an Activity, as a host app uses it, against the promotion server's stand-in. */
@RunWith(NoticeTestRunner.class)
public class NoticeTest {

	/**
	 * ARGB pixels expected at (0,0) of the tab image: IN while the banner is open, OUT once it is
	 * closed.
	 */
	static final int OUT = 0xFF1E63B5, IN = 0xFFF28C28;

	PromotionServer server;
	Activity activity;
	/**
	 * Synchronized because callbacks come from Notice's threads while the test thread reads the
	 * list.
	 */
	final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	@Before
	public void setUp() throws Exception {
		// Done first so that one test's static Notice state does not reach the next.
		Host.resetNotice();
		serve(defaultList());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Frees ports 80 and 443 for the next test's server.
		server.stop();
	}

	// ---- one test a job ----

	@Test
	public void initializeLoadsTheListAndBuildsHiddenViews() throws Exception {
		Notice notice = init(Notice.NoticeModulePosition_Top);

		assertEquals(151, notice.getVersion());
		assertEquals(List.of("POST_NOTICE_SUCCESS_READY"), calls);
		// request.c2s is the first request after init; verify() is set only when Notice sent the
		// C2S_DATA_VERIFY header.
		PromotionServer.Received request = server.received.get(0);
		assertEquals("/common/promotion/request.c2s", request.path());
		assertNotNull(request.verify());
		assertTrue(request.body().contains("\"appid\":\"com.daldavel.wrapper.module\""));
		// The bitmaps keep these sizes whatever the layout size, as the last case of the sizing
		// test shows.
		assertSize(bitmap(view(notice, "bannerView")), 300, 100);
		assertSize(bitmap(notice.newsView), 31, 80);
		// The views hang off the Activity's decor view and stay invisible until showNotice.
		assertSame(notice.bannerLayout.getRootView(), activity.getWindow().getDecorView());
		assertEquals(View.INVISIBLE, notice.bannerLayout.getVisibility());
	}

	@Test
	public void everyPositionBuildsWithItsOwnTabImages() throws Exception {
		for (int position = 0; position <= 9; position++) {
			Host.resetNotice();
			Notice notice = init(position);
			// From NoticeModulePosition_CeilingRight on, the tab lies across, so its image is
			// 80x31 instead of 31x80.
			boolean across = position >= Notice.NoticeModulePosition_CeilingRight;
			// reset() makes the next show open the banner, although earlier loops have already
			// marked it as seen.
			notice.reset();
			show(notice);
			String where = "position " + position;
			assertTrue(where, notice.bannerState());
			assertSize(bitmap(view(notice, "closeView")), 24, 24);
			assertSize(bitmap(notice.newsView), across ? 80 : 31, across ? 31 : 80);
			assertEquals(where, IN, bitmap(notice.newsView).getPixel(0, 0));
			tap(view(notice, "closeView"));
			assertEquals(where, OUT, bitmap(notice.newsView).getPixel(0, 0));
		}
	}

	@Test
	public void initializeExTakesTheHostsBannerSize() throws Exception {
		Notice notice = new Notice(activity);
		// The host's orientation, width and height replace the size Notice would pick, giving the
		// banner view 200x50 layout params.
		notice.initializeNoticeEx(Notice.ORIENTATION_0, Notice.NoticeModulePosition_Bottom, 0,
				Notice.ORIENTATION_0, 200, 50, new Recorder());
		Host.settle();

		assertEquals(List.of("POST_NOTICE_SUCCESS_READY"), calls);
		assertEquals(200, view(notice, "bannerView").getLayoutParams().width);
		assertEquals(50, view(notice, "bannerView").getLayoutParams().height);
	}

	@Test
	public void theTestServerLoadsTheBannersWithItsAppId() throws Exception {
		init(Notice.NoticeModulePosition_Top).useTestServer();
		Host.settle();
		// Index 1: the first request came from init with the app's own id, and the second from
		// useTestServer.
		assertTrue(sent("request").get(1).contains("\"appid\":\"YOUR_TEST_APP_ID\""));

		Host.resetNotice();
		Notice notice = init(Notice.NoticeModulePosition_Top);
		// Cleared after init so that only useTestServerEx's reload is counted, and it fetches the
		// image once.
		server.received.clear();
		notice.useTestServerEx("test.app");
		Host.settle();
		assertTrue(sent("request").get(0).contains("\"appid\":\"test.app\""));
		assertEquals(1, sent("banner1_ver.png").size());
	}

	@Test
	public void showOpensANewBannerAndClosesItAfterTheDelay() throws Exception {
		Notice notice = init(Notice.NoticeModulePosition_Top);
		show(notice);

		assertEquals(View.VISIBLE, notice.bannerLayout.getVisibility());
		assertTrue(notice.bannerState());
		assertEquals(1, sent("open").size());
		// The default list's first banner opens by itself on show and is reported with its pid and
		// bid.
		assertTrue(sent("open").get(0).contains("\"pid\":11,\"bid\":201"));
		// Six seconds of looper time pass the automatic close, and the closed state is written to
		// config.properties.
		idleSeconds(6);
		assertFalse(notice.bannerState());
		assertEquals("false", saved().getProperty("bannerState"));
	}

	@Test
	public void hideHidesTheViewsAndStopsTheTimers() throws Exception {
		Notice notice = init(Notice.NoticeModulePosition_Top);
		show(notice);
		notice.hideNotice();
		Host.settle();

		assertEquals(View.INVISIBLE, notice.bannerLayout.getVisibility());
		// With the views hidden, ten seconds bring neither the close nor another open, so hiding
		// also stopped the timers.
		idleSeconds(10);
		assertTrue(notice.bannerState());
		assertEquals(1, sent("open").size());
	}

	@Test
	public void tappingTheTabOpensTheNextBannerAndTheCloseButtonClosesIt() throws Exception {
		Notice notice = openedByTap();
		assertTrue(notice.bannerState());
		assertTrue(sent("open").get(0).contains("\"pid\":11"));
		assertEquals("true", saved().getProperty("bannerState"));
		assertEquals("1", saved().getProperty("bannerNum"));

		tap(view(notice, "closeView"));
		assertFalse(notice.bannerState());
		assertEquals("false", saved().getProperty("bannerState"));
	}

	@Test
	public void tappingTheBannerReportsTheActionAndOpensItsLink() throws Exception {
		// Moves the priority-2 banner to the front, so the banner view shows it and the tap
		// reports pid 12 and bid 202.
		serve(listStartingWith(2));
		Notice notice = init(Notice.NoticeModulePosition_Top);
		tap(view(notice, "bannerView"));

		assertTrue(sent("action").get(0).contains("\"pid\":12,\"bid\":202"));
		assertEquals(List.of("POST_NOTICE_SUCCESS_READY", "POST_NOTICE_SUCCESS_ACTION"), calls);
		// The tapped banner carries a reward of 100, which stays saved until it is paid.
		assertEquals("100", saved().getProperty("reward"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://promotion.example/app/202", intent.getDataString());
	}

	@Test
	public void anOpenBannerRollsToTheNextOne() throws Exception {
		Notice notice = openedByTap();
		server.received.clear();

		// Eight seconds after the tab opened the banner, pid 12 is opened, and seven more seconds
		// bring pid 13.
		idleSeconds(8);
		assertEquals(1, sent("open").size());
		assertTrue(sent("open").get(0).contains("\"pid\":12"));
		idleSeconds(7);
		assertTrue(sent("open").get(1).contains("\"pid\":13"));
	}

	@Test
	public void aRewardedTapIsPaidOnceOnResume() throws Exception {
		serve(listStartingWith(2));
		Notice notice = init(Notice.NoticeModulePosition_Top);
		tap(view(notice, "bannerView"));
		// The reward is not asked for at tap time; get_reward.c2s goes out on resume().
		assertTrue(sent("get_reward").isEmpty());

		notice.resume();
		Host.settle();
		assertEquals(1, sent("get_reward").size());
		assertTrue(calls.contains("POST_NOTICE_SUCCESS_REWARD"));

		// With the server down, resume() fails and the amount stays 100 on disk; getReward returns
		// it once and then 0.
		server.stop();
		notice.resume();
		Host.settle();
		assertEquals("a failed request keeps the amount", 100, notice.getReward());
		assertEquals(0, notice.getReward());
		assertEquals("100", saved().getProperty("reward"));

		// The server paid on the first resume and has nothing pending, so it answers result 1 and
		// Notice saves 0.
		serve(listStartingWith(2));
		notice.resume();
		Host.settle();
		assertEquals("nothing left to pay", "0", saved().getProperty("reward"));

		// Counts open descriptors under /proc/self/fd, which exists on Linux only; 100 getReward
		// calls must not add ten or more, so each read must close config.properties.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 100; i++) {
			notice.getReward();
		}
		assertTrue("the config file is not left open", new File("/proc/self/fd").list().length < open + 10);
	}

	@Test
	public void rotatingRebuildsTheViewsAtTheNewSize() throws Exception {
		// Portrait 600x800 dp gives a 300-wide banner; landscape 800x600 dp after setLotate gives
		// 450x100 on a newly built, visible layout.
		RuntimeEnvironment.setQualifiers("w600dp-h800dp");
		Notice notice = init(Notice.NoticeModulePosition_Top);
		show(notice);
		View before = notice.bannerLayout;
		assertEquals(300, view(notice, "bannerView").getLayoutParams().width);

		RuntimeEnvironment.setQualifiers("w800dp-h600dp");
		notice.setLotate(Notice.ORIENTATION_90, 0, 0);
		Host.settle();
		assertNotSame(before, notice.bannerLayout);
		assertEquals(450, view(notice, "bannerView").getLayoutParams().width);
		assertEquals(100, view(notice, "bannerView").getLayoutParams().height);
		assertEquals(View.VISIBLE, notice.bannerLayout.getVisibility());
	}

	@Test
	public void suspendStopsTheRollingAndResumeRestartsIt() throws Exception {
		Notice notice = openedByTap();
		server.received.clear();

		// While suspended nothing opens in ten seconds; after resume one banner opens within
		// eight, and resume does not reload because the list had loaded.
		notice.suspend();
		idleSeconds(10);
		assertTrue(sent("open").isEmpty());
		notice.resume();
		idleSeconds(8);
		assertEquals(1, sent("open").size());
		assertFalse(calls.contains("POST_NOTICE_SUCCESS_RELOAD"));
	}

	@Test
	public void resetOpensTheBannerOnTheNextShow() throws Exception {
		// Leaves the banners marked as seen in config.properties, which resetNotice does not
		// touch, so without reset() the next show would not open.
		shownAndClosed();
		Host.resetNotice();
		Notice notice = init(Notice.NoticeModulePosition_Top);
		notice.reset();
		show(notice);
		assertTrue(notice.bannerState());
	}

	@Test
	public void destroyRemovesTheViewsAndStopsTheTimers() throws Exception {
		Notice notice = init(Notice.NoticeModulePosition_Top);
		show(notice);
		View layout = notice.bannerLayout;
		notice.destroyNotice();
		Host.settle();

		assertNull(notice.bannerLayout);
		assertNull(notice.newsView);
		// The old layout is emptied of its children and both fields are nulled, and afterwards no
		// timer changes bannerState.
		assertEquals(0, ((android.view.ViewGroup) layout).getChildCount());
		idleSeconds(10);
		assertTrue(notice.bannerState());
	}

	@Test
	public void theSavedStateHoldsAcrossANewNotice() throws Exception {
		Notice notice = openedByTap();
		// config.properties records seen banners with their pid and bid as keys.
		assertTrue("seen banners", saved().containsKey("11") && saved().containsKey("203"));

		Host.resetNotice();
		server.received.clear();
		notice = init(Notice.NoticeModulePosition_Top);
		show(notice);
		assertTrue("opened again", notice.bannerState());
		// A fresh Notice after resetNotice starts at pid 12, read from the saved file, not at the
		// list's first banner.
		assertTrue("from the saved next banner", sent("open").get(0).contains("\"pid\":12"));
	}

	// ---- rules and error paths ----

	@Test
	public void noNetworkGivesAConnectErrorAndNoRequest() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network Notice reports CONNECT_ERROR before sending anything.
		shadowOf(cm).setActiveNetworkInfo(null);
		init(Notice.NoticeModulePosition_Top);

		assertEquals("POST_NOTICE_FAIL_CONNECT_ERROR", calls.get(0));
		assertFalse(calls.contains("POST_NOTICE_SUCCESS_READY"));
		assertTrue(server.received.isEmpty());
	}

	@Test
	public void aServerDownOrNotAnsweringJsonIsABackofficeFailure() throws Exception {
		// An answer that is not JSON gives BACKOFFICE and no READY, and so does a server that does
		// not answer.
		serve("<html>busy</html>");
		init(Notice.NoticeModulePosition_Top);
		assertEquals(List.of("POST_NOTICE_FAIL_BACKOFFICE"), calls);

		server.stop();
		calls.clear();
		Host.resetNotice();
		Notice notice = init(Notice.NoticeModulePosition_Top);
		assertEquals(List.of("POST_NOTICE_FAIL_BACKOFFICE"), calls);

		serve(defaultList());
		calls.clear();
		// Once the list is served again, resume() reloads it, reports RELOAD and builds the banner
		// view.
		notice.resume();
		Host.settle();
		assertTrue(calls.contains("POST_NOTICE_SUCCESS_RELOAD"));
		assertSize(bitmap(view(notice, "bannerView")), 300, 100);
	}

	@Test
	public void aRefusedActionIsAnHttpErrorAndAFailedAction() throws Exception {
		Notice notice = init(Notice.NoticeModulePosition_Top);
		// The server now knows pid 99 instead of 11, while Notice still holds 11, so the action is
		// answered FAIL|2; that gives HTTP_ERROR then ACTION_SEND, and no reward is saved.
		serve(defaultList().replace("\"pid\": 11", "\"pid\": 99"));
		calls.clear();
		tap(view(notice, "bannerView"));

		assertEquals(List.of("POST_NOTICE_FAIL_HTTP_ERROR", "POST_NOTICE_FAIL_ACTION_SEND"), calls);
		assertNull(saved().getProperty("reward"));
	}

	@Test
	public void theListIsReadInPriorityOrderAndCappedAtTen() throws Exception {
		// Twelve banners listed from priority 12 down to 1, each with pid 100 plus its priority;
		// Notice keeps the ten lowest priority numbers in ascending order, so pids 101 to 110, and
		// downloads only their images.
		StringBuilder list = new StringBuilder("{\"count\": 12, \"delay\": 5, \"banner\": [");
		for (int priority = 12; priority >= 1; priority--) {
			list.append(priority < 12 ? "," : "").append("{\"pid\": ").append(100 + priority)
					.append(", \"bid\": 1, \"priority\": ").append(priority)
					.append(", \"imageurl_ver\": \"https://promotion.example/images/banner1_ver.png\"")
					.append(", \"imageurl_hor\": \"\", \"imageurl_pad\": \"\"}");
		}
		serve(list.append("]}").toString());
		init(Notice.NoticeModulePosition_Top);

		// banners is a private static array of Notice, read by reflection.
		Field field = Notice.class.getDeclaredField("banners");
		field.setAccessible(true);
		Object[] banners = (Object[]) field.get(null);
		assertEquals(10, banners.length);
		for (int i = 0; i < 10; i++) {
			assertEquals(101 + i, ((Notice.Banner) banners[i]).pid);
		}
		assertEquals(10, sent("banner1_ver.png").size());
	}

	@Test
	public void newBannersAndTheDailyFlagOpenTheBannerSeenOnesDoNot() throws Exception {
		shownAndClosed();
		// Seen banners stay closed, while a changed bid counts as new and opens.
		assertFalse("seen", opensOnShow(defaultList()));
		assertTrue("new banner", opensOnShow(defaultList().replace("\"bid\": 203", "\"bid\": 204")));

		// DateUtils reads Robolectric's clock, Notice the real one: put the first at the second.
		ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()));
		// daily 1 reopens a banner whose saved date is before today, but not twice on the same
		// day.
		String daily = defaultList().replace("\"bid\": 203", "\"bid\": 204").replace("\"daily\": 0", "\"daily\": 1");
		assertTrue("first daily", opensOnShow(daily));
		assertFalse("daily, shown today", opensOnShow(daily));
		// Appended last, this date overrides the earlier one when the file is loaded; 86400000 ms
		// is one day, so this is two days back.
		save("date", Long.toString(System.currentTimeMillis() - 86400000L * 2));
		assertTrue("daily, shown before today", opensOnShow(daily));
	}

	@Test
	public void aRewardPastTheLimitIsNotAskedFor() throws Exception {
		// A saved reward whose rewardTime is two days old is not requested at init, while one
		// stamped now is.
		save("reward", "100");
		save("rewardTime", Long.toString(System.currentTimeMillis() - 86400000L * 2));
		init(Notice.NoticeModulePosition_Top);
		assertTrue(sent("get_reward").isEmpty());

		Host.resetNotice();
		save("rewardTime", Long.toString(System.currentTimeMillis()));
		init(Notice.NoticeModulePosition_Top);
		assertEquals(1, sent("get_reward").size());
	}

	@Test
	public void theBannerIsSizedForPadUprightAndSidewaysAndFitsTheScreen() throws Exception {
		// Each case gives the screen qualifiers, orientation, expected layout width and height,
		// the image file fetched, and the expected bitmap width and height. The 320 dp screen
		// shrinks the layout to 288x96, still 3:1, while the bitmap stays 300x100.
		Object[][] cases = {
			{"w800dp-h1280dp", Notice.ORIENTATION_0, 450, 150, "banner1_pad.png", 450, 150},
			{"w400dp-h700dp", Notice.ORIENTATION_0, 300, 100, "banner1_ver.png", 300, 100},
			{"w700dp-h400dp", Notice.ORIENTATION_90, 450, 100, "banner1_hor.png", 450, 100},
			{"w320dp-h470dp", Notice.ORIENTATION_0, 288, 96, "banner1_ver.png", 300, 100},
		};
		for (Object[] c : cases) {
			Host.resetNotice();
			RuntimeEnvironment.setQualifiers((String) c[0]);
			Notice notice = init((Integer) c[1], Notice.NoticeModulePosition_Top);
			ImageView banner = view(notice, "bannerView");
			assertEquals((String) c[0], c[2], banner.getLayoutParams().width);
			assertEquals((String) c[0], c[3], banner.getLayoutParams().height);
			assertSize(bitmap(banner), (Integer) c[5], (Integer) c[6]);
			assertFalse(sent((String) c[4]).isEmpty());
		}
	}

	@Test
	public void aLinkWithoutSchemeGetsHttp() throws Exception {
		serve(listStartingWith(3));
		Notice notice = init(Notice.NoticeModulePosition_Top);
		tap(view(notice, "bannerView"));

		assertEquals("http://promotion.example/app/203", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	// ---- helpers ----

	static String defaultList() throws Exception {
		return Files.readString(Host.STUBS.resolve("banners.json"));
	}

	/** The stand-in's list with the banner of the given priority first. */
	static String listStartingWith(int priority) throws Exception {
		// Swaps two priorities through 0 as a spare: for priorities 1, 2, 3 and argument 2, the
		// steps give 0, 2, 3, then 0, 1, 3, then 2, 1, 3.
		return defaultList().replace("\"priority\": 1", "\"priority\": 0")
				.replace("\"priority\": " + priority, "\"priority\": 1").replace("\"priority\": 0", "\"priority\": " + priority);
	}

	/** Restarts the stand-in with the given banner list. */
	void serve(String list) throws Exception {
		// The server binds fixed ports, so the old one must stop before a new one can start.
		if (server != null) {
			server.stop();
		}
		Path file = Files.createTempFile("banners", ".json");
		// The list goes through a temporary file because PromotionServer reads its list from a
		// path.
		file.toFile().deleteOnExit();
		Files.writeString(file, list);
		server = Host.startServer(file);
	}

	Notice init(int position) throws Exception {
		return init(Notice.ORIENTATION_0, position);
	}

	Notice init(int orientation, int position) throws Exception {
		Notice notice = new Notice(activity);
		notice.initializeNotice(orientation, position, 0, new Recorder());
		// settle waits for the background load, so callers find READY or a failure already in
		// calls.
		Host.settle();
		return notice;
	}

	/** A Notice whose new banners have opened by themselves and closed again. */
	Notice shownAndClosed() throws Exception {
		Notice notice = init(Notice.NoticeModulePosition_Top);
		show(notice);
		idleSeconds(6);
		assertFalse(notice.bannerState());
		return notice;
	}

	/** A Notice whose banner was opened by a tap on the tab, after it had opened and closed by itself. */
	Notice openedByTap() throws Exception {
		Notice notice = shownAndClosed();
		// Cleared after the automatic open and close, so the requests counted next are the tap's
		// alone.
		server.received.clear();
		tap(notice.newsView);
		return notice;
	}

	void show(Notice notice) throws Exception {
		notice.showNotice();
		Host.settle();
	}

	void tap(View view) throws Exception {
		view.performClick();
		Host.settle();
	}

	/** Whether a new Notice on the given list opens the banner by itself when shown; it is closed again. */
	boolean opensOnShow(String list) throws Exception {
		serve(list);
		// Reset after serve so the new Notice loads this list fresh; the saved file is kept, and
		// it decides whether the banner opens.
		Host.resetNotice();
		Notice notice = init(Notice.NoticeModulePosition_Top);
		show(notice);
		boolean opened = notice.bannerState();
		if (opened) {
			// Closed again so that the next call starts from a closed banner.
			tap(view(notice, "closeView"));
		}
		return opened;
	}

	void idleSeconds(int seconds) throws Exception {
		for (int i = 0; i < seconds; i++) {
			// One second at a time with a settle between, so threads started by a timer finish and
			// post their results before the clock moves on.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Host.settle();
		}
	}

	/** Bodies of the requests that the stand-in received for the given name (c2s or file). */
	List<String> sent(String name) {
		List<String> bodies = new ArrayList<>();
		// Iterating a synchronizedList needs its lock held, because the server's handler threads
		// add to it.
		synchronized (server.received) {
			for (PromotionServer.Received r : server.received) {
				// Matches both file GETs, ending in /name, and c2s posts, ending in /name.c2s.
				if (r.path().endsWith("/" + name) || r.path().endsWith("/" + name + ".c2s")) {
					bodies.add(r.body());
				}
			}
		}
		return bodies;
	}

	Properties saved() throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(new File(activity.getFilesDir(), "config.properties"))) {
			properties.load(in);
		}
		return properties;
	}

	void save(String key, String value) throws Exception {
		// Appends a line instead of rewriting the file; Properties.load keeps the last value of a
		// repeated key, so the new value wins.
		try (FileWriter out = new FileWriter(new File(activity.getFilesDir(), "config.properties"), true)) {
			out.write(key + "=" + value + "\n");
		}
	}

	static ImageView view(Notice notice, String name) throws Exception {
		// Notice's view fields are private, so they are read by name through reflection and cast
		// to ImageView.
		Field field = Notice.class.getDeclaredField(name);
		field.setAccessible(true);
		return (ImageView) field.get(notice);
	}

	static Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	static void assertSize(Bitmap bitmap, int width, int height) {
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	/**
	 * Records each callback's name in calls, in the order the callbacks arrive.
	 */
	class Recorder implements NoticeCallBack {
		public void POST_NOTICE_FAIL_ACTION_SEND() { calls.add("POST_NOTICE_FAIL_ACTION_SEND"); }
		public void POST_NOTICE_FAIL_BACKOFFICE() { calls.add("POST_NOTICE_FAIL_BACKOFFICE"); }
		public void POST_NOTICE_FAIL_CONNECT_ERROR() { calls.add("POST_NOTICE_FAIL_CONNECT_ERROR"); }
		public void POST_NOTICE_FAIL_HTTP_ERROR() { calls.add("POST_NOTICE_FAIL_HTTP_ERROR"); }
		public void POST_NOTICE_SUCCESS_READY() { calls.add("POST_NOTICE_SUCCESS_READY"); }
		public void POST_NOTICE_SUCCESS_ACTION() { calls.add("POST_NOTICE_SUCCESS_ACTION"); }
		public void POST_NOTICE_SUCCESS_RELOAD() { calls.add("POST_NOTICE_SUCCESS_RELOAD"); }
		public void POST_NOTICE_SUCCESS_REWARD() { calls.add("POST_NOTICE_SUCCESS_REWARD"); }
	}
}
