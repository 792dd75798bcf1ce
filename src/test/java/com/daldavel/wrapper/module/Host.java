/*
 * Shared support for NoticeTest and ExampleRun: starting a PromotionServer from system properties,
 * restoring Notice's static fields between runs, and draining both Notice's background threads and
 * the Robolectric main looper. resetNotice snapshots the statics on its first call and restores
 * that snapshot on every call, so its first call must come before any Notice is used. settle is
 * the wait that every test step ends with.
 */
package com.daldavel.wrapper.module;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowLooper;

import promotion.PromotionServer;

/** What the tests and the example share: the stand-in, Notice's static state, and running the looper. */
public class Host {

	/**
	 * Snapshot of every non-final static field of Notice and Notice.PropertyUtil, keyed by field;
	 * it is filled once, on the first resetNotice.
	 */
	private static final Map<Field, Object> initial = new HashMap<>();

	/**
	 * Read when the class loads; Path.of throws if the promotion.stubs property is not set.
	 */
	public static final Path STUBS = Path.of(System.getProperty("promotion.stubs"));

	/** Starts the promotion server's stand-in with the given banner list and the stubs' images. */
	public static PromotionServer startServer(Path list) throws Exception {
		return new PromotionServer(list, STUBS.resolve("images"),
				Path.of(System.getProperty("promotion.keyStore")),
				System.getProperty("promotion.keyStorePassword")).start();
	}

	/** Puts the static fields of Notice and its saved-state helper back to what they were when the classes were loaded. */
	public static void resetNotice() throws Exception {
		if (initial.isEmpty()) {
			for (Class<?> c : new Class<?>[] {Notice.class, Notice.PropertyUtil.class}) {
				for (Field f : c.getDeclaredFields()) {
					// Final fields are left out because Field.set cannot change a static final
					// field. Values are kept by reference, so an object that a static points to is
					// restored as the same object, not as its earlier contents.
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
						f.setAccessible(true);
						initial.put(f, f.get(null));
					}
				}
			}
		}
		for (Map.Entry<Field, Object> e : initial.entrySet()) {
			e.getKey().set(null, e.getValue());
		}
	}

	/** Joins Notice's threads and runs the main looper until neither has work left. */
	public static void settle() throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Loops because a looper task can start a thread and a finishing thread can post to the
		// looper; it ends only on a pass that joined nothing and found the looper idle.
		while (true) {
			looper.idle();
			boolean joined = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Thread-N is the name Java gives threads created without one, so this waits for
				// Notice's threads but also for any other unnamed thread, and it does not return
				// while one of them keeps running.
				if (thread.getName().matches("Thread-\\d+")) {
					thread.join();
					joined = true;
				}
			}
			if (!joined && looper.isIdle()) {
				return;
			}
		}
	}
}
