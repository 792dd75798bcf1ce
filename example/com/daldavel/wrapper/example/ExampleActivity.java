/*
 * Hosts a Notice in an Activity. onCreate builds and initializes it with this Activity as the
 * receiver of every callback, and onResume, onPause and onDestroy pass on to resume, suspend and
 * destroyNotice. The banner is shown only once the READY callback arrives, and the other callbacks
 * just print their name.
 */
package com.daldavel.wrapper.example;

import android.app.Activity;
import android.os.Bundle;

import com.daldavel.wrapper.module.Notice;
import com.daldavel.wrapper.module.NoticeCallBack;

/** A host app's Activity that puts Notice on itself. */
public class ExampleActivity extends Activity implements NoticeCallBack {

	/**
	 * Package-private so ExampleRun can read bannerState() from it.
	 */
	Notice notice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		notice = new Notice(this);
		// Upright orientation, top position, and this Activity as the callback receiver; the load
		// runs off the main thread and ends in one of the callbacks below.
		notice.initializeNotice(Notice.ORIENTATION_0, Notice.NoticeModulePosition_Top, 0, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		notice.resume();
	}

	@Override
	protected void onPause() {
		// Notice is suspended before the Activity's own pause runs, which stops its timers.
		notice.suspend();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Called ahead of super.onDestroy so Notice drops its views and timers while the Activity
		// is still live.
		notice.destroyNotice();
		super.onDestroy();
	}

	public void POST_NOTICE_SUCCESS_READY() {
		System.out.println("POST_NOTICE_SUCCESS_READY");
		// the callback comes on Notice's own thread: show from the UI thread, once the views are built
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notice.showNotice();
			}
		});
	}

	public void POST_NOTICE_SUCCESS_ACTION() { System.out.println("POST_NOTICE_SUCCESS_ACTION"); }
	public void POST_NOTICE_SUCCESS_RELOAD() { System.out.println("POST_NOTICE_SUCCESS_RELOAD"); }
	/**
	 * In NoticeTest a second getReward returns 0 after the first returned 100, so this print takes
	 * the amount it shows.
	 */
	public void POST_NOTICE_SUCCESS_REWARD() { System.out.println("POST_NOTICE_SUCCESS_REWARD: " + notice.getReward()); }
	public void POST_NOTICE_FAIL_ACTION_SEND() { System.out.println("POST_NOTICE_FAIL_ACTION_SEND"); }
	public void POST_NOTICE_FAIL_BACKOFFICE() { System.out.println("POST_NOTICE_FAIL_BACKOFFICE"); }
	public void POST_NOTICE_FAIL_CONNECT_ERROR() { System.out.println("POST_NOTICE_FAIL_CONNECT_ERROR"); }
	public void POST_NOTICE_FAIL_HTTP_ERROR() { System.out.println("POST_NOTICE_FAIL_HTTP_ERROR"); }
}
