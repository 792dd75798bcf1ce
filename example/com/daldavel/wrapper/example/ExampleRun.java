/*
 * Runs ExampleActivity under Robolectric against a local PromotionServer serving banners.json, and
 * prints what a user would see. setup() drives the Activity to resumed, and Host.settle() then
 * waits for Notice's load thread and the posted show. After that the banner state and every shown
 * picture's size are printed. Six seconds of main-looper time let the banner close by itself, and
 * then the Activity is torn down. The server is stopped in finally because it holds fixed ports
 * that the next run needs.
 */
package com.daldavel.wrapper.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.daldavel.wrapper.module.Host;
import com.daldavel.wrapper.module.NoticeTestRunner;

import promotion.PromotionServer;

/** Starts the example host app under Robolectric against the promotion server's stand-in. */
@RunWith(NoticeTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		PromotionServer server = Host.startServer(Host.STUBS.resolve("banners.json"));
		try {
			// setup() runs onCreate, onStart and onResume, so Notice has started loading by the
			// time it returns.
			ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
			ExampleActivity activity = controller.get();
			Host.settle();
			System.out.println("bannerState() after show: " + activity.notice.bannerState());
			print(activity.findViewById(android.R.id.content));

			// Moves the main looper's clock on so that Notice's delayed tasks, such as the
			// automatic close, run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
			Host.settle();
			System.out.println("bannerState() after the server's delay: " + activity.notice.bannerState());
			// pause and destroy reach Notice's suspend and destroyNotice; settling afterwards lets
			// any thread those start finish before the server stops.
			controller.pause().stop().destroy();
			Host.settle();
		} finally {
			server.stop();
		}
	}

	/** Prints the size of each picture that the Activity shows. */
	static void print(View view) {
		// Walks the view tree depth first; only ImageViews that hold a BitmapDrawable are printed.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
			BitmapDrawable picture = (BitmapDrawable) ((ImageView) view).getDrawable();
			System.out.println("picture " + picture.getBitmap().getWidth() + "x" + picture.getBitmap().getHeight()
					+ " shown at " + view.getWidth() + "x" + view.getHeight());
		}
	}
}
