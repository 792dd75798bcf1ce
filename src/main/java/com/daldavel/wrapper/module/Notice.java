/*
 * Shows a promotional banner that slides over an Android activity, with a small tab that the user
 * taps to open or close it. The banner list and images come from a promotion server, and opens and
 * clicks are reported back to it. initializeNotice or initializeNoticeEx stores the placement and
 * then runs a background thread in a fixed order: setLotate sizes the views and makes the first
 * list request, destroyNotice and create rebuild the view tree on the UI thread, loadBannerState
 * and imgChange choose the image, and requestReward claims any pending reward. Most state lives in
 * static fields shared by the UI thread, the worker threads and the two Handler timers, and it is
 * saved to a properties file through PropertyUtil. Outcomes reach the host only as NoticeCallBack
 * codes through postNoticeCallBack.
 */
package com.daldavel.wrapper.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notice {

	/**
	 * Placement codes passed as position. Top and Bottom slide horizontally at the right edge,
	 * TopLeft and BottomLeft slide at the left edge, and the Ceiling and Ground codes slide
	 * vertically from the top or bottom edge. The numbers do not follow the declaration order, for
	 * example CeilingRight is 4 and CeilingCenter is 5.
	 */
	public final static int NoticeModulePosition_Top 			= 0;
	public final static int NoticeModulePosition_Bottom 		= 1;
	public final static int NoticeModulePosition_TopLeft 		= 2;
	public final static int NoticeModulePosition_BottomLeft 	= 3;
	public final static int NoticeModulePosition_CeilingCenter 	= 5;
	public final static int NoticeModulePosition_CeilingRight 	= 4;
	public final static int NoticeModulePosition_CeilingLeft 	= 6;
	public final static int NoticeModulePosition_GroundRight 	= 7;
	public final static int NoticeModulePosition_GroundCenter 	= 8;
	public final static int NoticeModulePosition_GroundLeft 	= 9;
	
	/**
	 * Orientation codes passed to setLotate as setAD. Codes 0 and 180 choose the vertical size and
	 * image, 90 and 270 the horizontal ones; ORIENTATION_270 is 4, not 3.
	 */
	public final static int ORIENTATION_0							= 0;
	public final static int ORIENTATION_90							= 1;
	public final static int ORIENTATION_180						= 2;
	public final static int ORIENTATION_270						= 4;
	
	/**
	 * Forces the pad size and image when an explicit size is given, and makes auto sizing test the
	 * screen width.
	 */
	public final static int ORIENTATION_PAD						= 5;
	
	public final static int VERSION 								= 151;
	/**
	 * Values of deviceState. They choose which of each banner's three image URLs and bitmaps is
	 * used.
	 */
	public final static int VERTICAL								= 0;
	public final static int HORIZONTAL								= 1;
	public final static int PAD									= 2;
	
	private static int deviceState = VERTICAL;
	
	// Position setting
	static int bannerPosition = NoticeModulePosition_Top;
	
	/**
	 * Set true when a sendToServer call finishes its HTTP exchange without an exception, and false
	 * when no network is found. showNotice and the READY callback both depend on it.
	 */
	private static boolean initialResult = false;
	
	/**
	 * Pixel offsets from the host's offsetVal, with no density scaling applied. The position
	 * switch makes at most one of them non-zero, and the animations restore them as the resting
	 * padding.
	 */
	static int paddingTop = 0;
	static int paddingBottom = 0;
	static int paddingLeft = 0;
	static int paddingRight = 0;
	
	/**
	 * Set only for the two centre positions: a positive offset fills marginLeft and a negative one
	 * fills marginRight with its absolute value. create uses them to shift the tab away from the
	 * centre.
	 */
	private static int marginLeft = 0;
	private static int spareFlag = 0;
	private static int marginRight = 0;
	private static int spareCounter = 0;
	
	/**
	 * A value of 0 means the next showNotice auto-opens the banner once and then sets this back to
	 * 1. It becomes 0 through reset, through setISOPENED when an unseen pid, bid or new day is
	 * found, and through loadBannerState when the banner was saved as open. It is also sent as
	 * "type" in click reports.
	 */
	static int isOpened = 1;	
	/**
	 * A list request is skipped while this is 1. Every sendToServer call sets it to 1 and none
	 * clears it, so callers set it to 0 before they want a fresh list. Open and click reports are
	 * never blocked by it.
	 */
	private static int requestInProgress = 0;
	/**
	 * Number of parsed banners, capped at 10. It is 0 before the first successful list or after a
	 * parse failure, and resume uses 0 as the signal to re-request the list.
	 */
	private static int bannerCount = 0;
	/**
	 * Seconds an auto-opened banner stays open before showTimer closes it; the server's "delay"
	 * replaces the default.
	 */
	static int showDelay = 10;
	/**
	 * When the server's "daily" value is non-zero, setISOPENED auto-opens the banner on the first
	 * list of each calendar day.
	 */
	private static int dailyFlag = 0;
	/**
	 * Window in milliseconds after a banner click during which requestReward will claim the
	 * reward; the default is 24 hours. The server's reward_limit is given in seconds, so 600
	 * becomes 600000, and a missing value becomes 0.
	 */
	private static long rewardLimit = 86400 * 1000L;
	
	/**
	 * Banners sorted by server priority, so index 0 holds priority 1.
	 */
	private static Banner[] banners = null;
	/**
	 * Identity of the banner last chosen by imgChange. Open and click reports send these ids, and
	 * the click handler uses the URL and reward.
	 */
	private static int currentPid = 0;
	private static int currentBid = 0;
	static String currentDownUrl = "";
	
	/**
	 * Bitmap last chosen by imgChange. create hands it to bannerView, and showNotice refuses to
	 * show when it is null and there are no banners.
	 */
	private static Bitmap bannerImage = null;
	static int currentReward = 0;
	
	// rolling
	static int rollingDelay = 7;
	/**
	 * Index of the next banner imgChange will show. It is saved as "bannerNum" so the rotation
	 * continues after a restart.
	 */
	private static int bannerIndex = 0;
		
	/**
	 * Asset file names under NoticeImage for the tab in its opened and closed looks. setLotate
	 * switches them by position.
	 */
	static String inImageName = "imgNotice_News_In.png";
	static String outImageName = "imgNotice_News_Out.png";
	private static String closeImageName = "imgNotice_Close.png";
	
	// app id setting
	private static String appId = "YOUR_TEST_APP_ID";
	
	// activity
	static Activity activity = null;
	
	// test server setting
	private static boolean useTestServer = false;
	
	// propertyUtil init
	static PropertyUtil propertyUtil = null;

	/**
	 * Screen size in pixels, refreshed each time initialize or setLotate runs.
	 */
	static int screenWidth = 0;
	static int screenHeight = 0;	
	/**
	 * Starts as the display density, but setLotate may replace it with a smaller factor so the
	 * banner fits the screen, and that factor is then reused by later calls.
	 */
	private static float density = 0.0f;
	/**
	 * Tab size in pixels, computed from 31 by 80 dp.
	 */
	static int newsButtonWidth = 0;
	static int newsButtonHeight = 0;
	
	// banner size setting
	static int bannerLayoutWidth = 0;
	static int bannerLayoutHeight = 0;

	// thread setting
	static Thread mainThread = null;
	static Thread saveThread = null;	
	
	private static Thread rewardThread = null;
	
	/**
	 * Assigned only by the initialize methods. postNoticeCallBack dereferences it, so
	 * initialization must come first.
	 */
	private NoticeCallBack callBack;
			
	/**
	 * Set true by create's UI runnable and false by destroyNotice's, so it changes only after the
	 * UI thread has processed those runnables.
	 */
	boolean isCreated = false;	
	/**
	 * Whether the banner panel is slid in. It is saved as "bannerState" and checked by both timers
	 * and the tab click.
	 */
	boolean isBannerOpened = false;
	/**
	 * True while a slide animation runs. Clicks and timer ticks are ignored then, so a slide is
	 * never started on top of another.
	 */
	boolean isAnimating = false;
	
	NoticeView newsView = null;
	private NoticeView bannerView = null;
	private NoticeView closeView = null;
	
	/**
	 * bannerLayout holds the tab and bannerFrame. bannerFrame stacks the banner image under the
	 * close button. innerFrame is used only for the centre positions, where it holds the tab.
	 */
	LinearLayout bannerLayout = null;		
	private FrameLayout bannerFrame = null;	
	private FrameLayout innerFrame = null;
		
	/**
	 * The activity is stored in a static field, so every Notice instance and PropertyUtil share
	 * the most recently passed activity.
	 */
	public Notice (Activity _activity) 
	{
		activity = _activity;
		
		LogI("Notice Module Version : v" + getVersion());
	}
	
	public int getVersion()
	{
		return VERSION;
	}
	
	/**
	 * Copies the screen metrics and turns offsetVal into padding for the chosen position, then
	 * does the slow work on a new thread. For example, Top with offsetVal 50 gives paddingTop 50,
	 * and CeilingCenter with offsetVal -20 gives marginRight 20.
	 */
	public void initializeNotice(final int orientation, int position, int offsetVal, NoticeCallBack _cb)
	{
		callBack = _cb;
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		LogI("Density : " + density);

		bannerPosition = position;
		
		LogI("bannerposition = " + bannerPosition);
		
		switch(bannerPosition)
		{
		case NoticeModulePosition_Top:
		case NoticeModulePosition_TopLeft:			
			paddingTop = offsetVal;
			paddingBottom = 0;
			paddingLeft = 0;
			paddingRight = 0;
			break;
		case NoticeModulePosition_Bottom:
		case NoticeModulePosition_BottomLeft:			
			paddingTop = 0;
			paddingBottom = offsetVal;
			paddingLeft = 0;
			paddingRight = 0;
			break;
		case NoticeModulePosition_CeilingCenter:
		case NoticeModulePosition_GroundCenter:			
			paddingTop = 0;
			paddingBottom = 0;
			paddingLeft = 0;
			paddingRight = 0;
			if(offsetVal > 0) {
				marginLeft = offsetVal;
			} else if(offsetVal < 0) {
				marginRight = offsetVal * -1;
			}
			break;
		case NoticeModulePosition_CeilingLeft:
		case NoticeModulePosition_GroundLeft:			
			paddingTop = 0;
			paddingBottom = 0;
			paddingLeft = offsetVal;
			paddingRight = 0;
			break;
		case NoticeModulePosition_CeilingRight:
		case NoticeModulePosition_GroundRight:
			paddingTop = 0;
			paddingBottom = 0;
			paddingLeft = 0;
			paddingRight = offsetVal;
			break;
		}
		
		// setLotate runs first because it fixes the sizes and, while no views exist, makes the
		// first list request. destroyNotice and create only queue runnables for the UI thread, so
		// imgChange may run before the views exist. In that case imgChange skips the image update
		// and the index advance.
		mainThread = new Thread(new Runnable() {
			@Override
			public void run() {
				setLotate(orientation, 0, 0);			
				destroyNotice();
				create();
				loadBannerState();
				imgChange();
				// READY is posted only when the list request completed. Failure callbacks were
				// already posted inside sendToServer.
				if(initialResult)
				{
					postNoticeCallBack(0);
				}
				
				requestReward();
			}
		});
		mainThread.start();
	}
	
	/**
	 * Same sequence as initializeNotice, except that setLotate receives setAD and an explicit size
	 * in dp. A width and height of 0 and 0 fall back to automatic sizing.
	 */
	public void initializeNoticeEx(final int orientation, int position, int offsetVal, 
            final int setAD, final int width, final int height, NoticeCallBack _cb)
	{
		callBack = _cb;
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		LogI("Density : " + density);

		bannerPosition = position;
		
		LogI("bannerposition = " + bannerPosition);
		
		switch(bannerPosition)
		{
		case NoticeModulePosition_Top:
		case NoticeModulePosition_TopLeft:			
			paddingTop = offsetVal;
			paddingBottom = 0;
			paddingLeft = 0;
			paddingRight = 0;
			break;
		case NoticeModulePosition_Bottom:
		case NoticeModulePosition_BottomLeft:			
			paddingTop = 0;
			paddingBottom = offsetVal;
			paddingLeft = 0;
			paddingRight = 0;
			break;
		case NoticeModulePosition_CeilingCenter:
		case NoticeModulePosition_GroundCenter:			
			paddingTop = 0;
			paddingBottom = 0;
			paddingLeft = 0;
			paddingRight = 0;
			if(offsetVal > 0) {
				marginLeft = offsetVal;
			} else if(offsetVal < 0) {
				marginRight = offsetVal * -1;
			}
			break;
		case NoticeModulePosition_CeilingLeft:
		case NoticeModulePosition_GroundLeft:			
			paddingTop = 0;
			paddingBottom = 0;
			paddingLeft = offsetVal;
			paddingRight = 0;
			break;
		case NoticeModulePosition_CeilingRight:
		case NoticeModulePosition_GroundRight:
			paddingTop = 0;
			paddingBottom = 0;
			paddingLeft = 0;
			paddingRight = offsetVal;
			break;
		}
		
		mainThread = new Thread(new Runnable() {
			@Override
			public void run() {
				setLotate(setAD, width, height);			
				destroyNotice();
				create();
				loadBannerState();
				imgChange();
				if(initialResult)
				{
					postNoticeCallBack(0);
				}
				
				requestReward();
			}
		});
		mainThread.start();
	}

	/**
	 * Saves the open state and the next banner index. It is usually called on a fresh saveThread
	 * so the UI thread does no file I/O, and synchronized keeps two saves from interleaving.
	 */
	final synchronized void saveBannerState() 
	{
		propertyUtil = new PropertyUtil();
		
		propertyUtil.setProperty("bannerState", isBannerOpened ? "true" : 

			"false");

		propertyUtil.setProperty("bannerNum", Integer.toString(bannerIndex));
		
		propertyUtil.store(null);
	}
	
	/**
	 * Restores the saved banner index, but only when no auto-open is pending; otherwise the index
	 * restarts at 0. A missing or non-numeric value also leaves or sets it at 0.
	 */
	private synchronized void loadBannerState()
	{
		propertyUtil = new PropertyUtil();
		
		// bannerNum
		try {
			if(propertyUtil.getProperty("bannerNum") != null &&
					!"".equals(propertyUtil.getProperty("bannerNum")))
			{	
				if (isOpened != 0) {
					bannerIndex = Integer.parseInt(propertyUtil.getProperty("bannerNum"));
				} else {
					bannerIndex = 0;
				}
			}
				
		} catch(Exception e) { e.printStackTrace(); bannerIndex = 0;}

		// A missing key reads as null, which Boolean.valueOf turns into false.
		isBannerOpened 
		= Boolean.valueOf(propertyUtil.getProperty("bannerState"));
		
		// isOpened
		if (isOpened != 0) {
			isOpened = !isBannerOpened ? 1 : 0;
		}
		
		LogI("BannerNum : " + bannerIndex + "  ISOPENED : " + isOpened);
	}
	
	/**
	 * Slides the tab into view with the banner panel still hidden. If an auto-open is pending, it
	 * then opens the panel and starts showTimer. Nothing happens until the first list request has
	 * succeeded and the views exist.
	 */
	public synchronized void showNotice() 
	{
		LogI("Show Notice");
		if(initialResult)
		{
			if((bannerCount == 0 && bannerImage == null) || !isCreated || !initialResult)
			{
				LogI("Banner Image is Nothing");
				LogI("count : " + bannerCount);
				LogI("bannerImg : " + bannerImage);
				LogI("isBannerCreated : " + isCreated);
				LogI("initialResult : " + initialResult);
			}
			else 
			{
				// View changes must run on the UI thread; bringToFront keeps the overlay above any
				// views added later.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {			
						
						bannerLayout.bringToFront();
						
						// A banner left open is treated as closed, and the tab shows its closed
						// image before the peek.
						if(isBannerOpened) {
							isBannerOpened = false;								
							newsView.setImageBitmap(setUpDefaultAdImage(outImageName));
						}
						
						// banner animation
						if(isCreated) {
							
							bannerLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
						
							Animation animation = null;

							// The layout rests with its normal padding, so the translation alone
							// keeps the panel off-screen while the tab moves by exactly its own
							// size. For Top with a 600 px panel and a 62 px tab, x goes from 662
							// to 600. The Ceiling and Ground codes do the same vertically with the
							// heights.
							switch(bannerPosition) {
							case NoticeModulePosition_Top: 			// top up
							case NoticeModulePosition_Bottom: 		// bottom up
								animation = new TranslateAnimation(
										bannerLayoutWidth + newsButtonWidth,
										bannerLayoutWidth, 
										0, 
										0);
	
								break;
							case NoticeModulePosition_TopLeft:		// to left up
							case NoticeModulePosition_BottomLeft:	// to left bottom
								animation = new TranslateAnimation(
										-(bannerLayoutWidth + newsButtonWidth),
										-bannerLayoutWidth, 
										0, 
										0);
								
								break;
							case NoticeModulePosition_CeilingRight:
							case NoticeModulePosition_CeilingCenter:
							case NoticeModulePosition_CeilingLeft:
								animation = new TranslateAnimation(0, 
										  0, 
										  -bannerLayoutHeight - newsButtonHeight,
										  -bannerLayoutHeight);
								
								break;

							case NoticeModulePosition_GroundRight: 
							case NoticeModulePosition_GroundCenter:
							case NoticeModulePosition_GroundLeft:  
								animation = new TranslateAnimation(0, 
																   0, 
																   bannerLayoutHeight + newsButtonHeight,
																   bannerLayoutHeight);
								break;									
							default:
								break;
							}
							
							// fillBefore applies the starting offset before the first frame, so
							// the layout never appears at its resting spot for a moment. fillAfter
							// is false because the end handler swaps the translation for padding.
							animation.setDuration(300);
							animation.setFillBefore(true);
							animation.setFillAfter(false);
							animation.setInterpolator(new AccelerateInterpolator());
							animation.setAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
								
									isAnimating = true;
									bannerLayout.setVisibility(View.VISIBLE);
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									
									// The negative padding gives the same hidden-panel placement
									// the animation ended on, now without a translation.
									switch(bannerPosition) {
									case NoticeModulePosition_Top: 			// top up
									case NoticeModulePosition_Bottom: 		// bottom up
										bannerLayout.setPadding(paddingLeft, paddingTop, -bannerLayoutWidth, paddingBottom);
										break;
									case NoticeModulePosition_TopLeft:		// to left up
									case NoticeModulePosition_BottomLeft:	// to left bottom
										bannerLayout.setPadding(-bannerLayoutWidth, paddingTop, paddingRight, paddingBottom);
										break;
									case NoticeModulePosition_CeilingRight: 
									case NoticeModulePosition_CeilingLeft: 
									case NoticeModulePosition_CeilingCenter: 
										bannerLayout.setPadding(paddingLeft, -bannerLayoutHeight, paddingRight, paddingBottom);
										break;		
									case NoticeModulePosition_GroundRight: 
									case NoticeModulePosition_GroundLeft: 
									case NoticeModulePosition_GroundCenter: 
										bannerLayout.setPadding(paddingLeft, paddingTop, paddingRight, -bannerLayoutHeight);
										break;		
									}
									
									isBannerOpened = false;
									
									saveThread = new Thread(new Runnable() {
										@Override
										public void run() {
											saveBannerState();
										}
									});							
									saveThread.start();									
									
									isAnimating = false;
									LogI("newsButtonWidth : " + newsButtonWidth);
									LogI("newsButtonHeight : " + newsButtonHeight);
									LogI("bannerLayoutWidth : " + bannerLayoutWidth);
									LogI("bannerLayoutHeight : " + bannerLayoutHeight);
									LogI("screenWidth : " + screenWidth);
									LogI("screenHeight : " + screenHeight);
									
									// Auto-open: the state is saved as open, isOpened goes back to
									// 1 so this happens once, and the panel slides in. showTimer
									// then closes it after showDelay seconds, so a delay of 10
									// posts the message after 10000 ms.
									if (isOpened == 0 ) {
										isBannerOpened = true;
										
										saveThread = new Thread(new Runnable() {
											@Override
											public void run() {
												saveBannerState();
											}
										});							
										saveThread.start();		
										
										isOpened = 1;
										animationIn();
										
										//  showTimer
										LogI("Show Timer Start");
										
										try {
											showTimer.sendEmptyMessageDelayed(0, showDelay * 1000);
										} catch (Exception e) {
											e.printStackTrace();
											
											LogI("Show Timer Error");
										}
									}
								}
							});						
							
							// The layout is created INVISIBLE and must be visible for the
							// animation to be drawn.
							bannerLayout.setVisibility(View.VISIBLE);
							
							bannerLayout.startAnimation(animation);
						}
					}
				});
			}
		}
	}

	/**
	 * Hides the overlay and cancels both timers but leaves isBannerOpened and the views as they
	 * are, so showNotice can bring the overlay back.
	 */
	public synchronized void hideNotice()
	{
		LogI("Hide Notice");
				
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				if(bannerLayout != null && isCreated)
				{
					if (showTimer.hasMessages(0)) {
						showTimer.removeMessages(0);
					}
					if (rollingTimer.hasMessages(0)) {
						rollingTimer.removeMessages(0);
					}					
					bannerLayout.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Recomputes the tab and banner sizes for an orientation or size. It rebuilds existing views,
	 * and when no views exist yet it makes the first list request.
	 */
	public synchronized void setLotate(final int setAD, int width, int height)
	{
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		LogI("Density : " + density);
		 	
		switch(bannerPosition)
		{
		case NoticeModulePosition_Top:
		case NoticeModulePosition_Bottom:
			inImageName = "imgNotice_News_In.png";
			outImageName = "imgNotice_News_Out.png";
			break;
		case NoticeModulePosition_TopLeft:			
		case NoticeModulePosition_BottomLeft: 
			inImageName = "imgNotice_News_In_Left.png";
			outImageName = "imgNotice_News_Out_Left.png";
			break;
		case NoticeModulePosition_CeilingCenter:
		case NoticeModulePosition_CeilingRight:
		case NoticeModulePosition_CeilingLeft:
			inImageName = "imgNotice_News_CeilingIn.png";
			outImageName = "imgNotice_News_CeilingOut.png";
			break;
		case NoticeModulePosition_GroundRight:
		case NoticeModulePosition_GroundCenter:
		case NoticeModulePosition_GroundLeft:
			inImageName = "imgNotice_News_GroundIn.png";
			outImageName = "imgNotice_News_GroundOut.png";
			break;
		}
		closeImageName = "imgNotice_Close.png";
		
		// The + 0.5f rounds to the nearest pixel. At density 2 the tab becomes 62 by 160 px.
		newsButtonWidth = (int)(31 * density + 0.5f);
		newsButtonHeight = (int)(80 * density + 0.5f);
	
		// Automatic sizing treats a device as a pad when its width is over 720 px, or, in
		// landscape when setAD is not PAD, when its height is. Otherwise 0 and 180 get 300 by 100
		// dp and 90 and 270 get 450 by 100 dp. With setAD PAD and a small screen no case matches,
		// so width, height and deviceState stay as they were.
		if(0 == width && 0 == height) {
			if( 
				(setAD != ORIENTATION_PAD && screenHeight <= screenWidth) ? (screenHeight > 720) : (screenWidth > 720)
			)   
			{
				if(width == 0)  width = 450;
				if(height == 0) height = 150;
				
				deviceState = PAD;
				LogI("deviceState = PAD");			
			} else {
			
				switch(setAD)
				{
				case ORIENTATION_0:
				case ORIENTATION_180:
					if(width == 0)  width = 300;
					if(height == 0) height = 100;
					
					deviceState = VERTICAL;
					LogI("deviceState = VERTICAL");			
					break;
				case ORIENTATION_90:
				case ORIENTATION_270:
					if(width == 0)  width = 450;
					if(height == 0) height = 100;
					
					deviceState = HORIZONTAL;
					LogI("deviceState = HORIZONTAL");			
					break;
				}
			}
		
			// At density 2 a 300 by 100 dp banner becomes 600 by 200 px.
			bannerLayoutWidth = (int)(width * density + 0.5f);
			bannerLayoutHeight = (int)(height * density + 0.5f);
	
			// If the banner and tab would not fit across the screen, density is recomputed so the
			// banner fills 90% of the width and keeps its aspect ratio. On a 480 px screen at
			// density 2 with width 300, 600 + 62 exceeds 480, so density becomes 432 / 300 = 1.44,
			// giving 432 by 144 px. The tab keeps the size computed with the original density.
			if(bannerLayoutWidth + newsButtonWidth > screenWidth) {
				density = ((screenWidth * 9) / 10.0f) / width;
				bannerLayoutWidth = (int)(width * density + 0.5f);
				bannerLayoutHeight = (int)(height * density + 0.5f);
			}
		} else {
			// Explicit sizes use the same scaling and the same fit-to-screen rule, and deviceState
			// then follows setAD directly, including PAD.
			bannerLayoutWidth = (int)(width * density + 0.5f);
			bannerLayoutHeight = (int)(height * density + 0.5f);

			if(bannerLayoutWidth + newsButtonWidth > screenWidth) {
				density = ((screenWidth * 9) / 10.0f) / width;
				bannerLayoutWidth = (int)(width * density + 0.5f);
				bannerLayoutHeight = (int)(height * density + 0.5f);
			}		
			
			switch(setAD)
			{
			case ORIENTATION_0:
			case ORIENTATION_180:
				deviceState = VERTICAL;
				LogI("deviceState = VERTICAL");			
				break;
			case ORIENTATION_90:
			case ORIENTATION_270:
				deviceState = HORIZONTAL;
				LogI("deviceState = HORIZONTAL");			
				break;
			case ORIENTATION_PAD:
				deviceState = PAD;
				LogI("deviceState = PAD");			
				break;
			}		
		}
		
		// Called from a background thread, this posts the rebuild. On the UI thread, runOnUiThread
		// runs each nested runnable at once, so destroy, create and show finish in that order.
		if(isCreated) {			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					destroyNotice();
					create();
					showNotice();
				}
			});
		} else {
			try
			{
				// Clearing the flag makes sure this list request is not skipped.
				requestInProgress = 0;		
				sendToServer(0);			
			} catch(Exception e)
			{
				e.printStackTrace();
				LogI("requestToServer Failed");
				
				initialResult = false;
				postNoticeCallBack(-2);
			}
		}
	}

	/**
	 * Builds the overlay once on the UI thread and adds it over the activity's content, hidden
	 * until showNotice. The layout's orientation and child order set where the tab sits relative
	 * to the panel.
	 */
	private synchronized void create()
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!isCreated) {				
					bannerLayout = new LinearLayout(activity);
										
					bannerFrame = new FrameLayout(activity);
					innerFrame = new FrameLayout(activity);
					
					// Top and Bottom lay the tab and panel side by side; the Ceiling and Ground
					// codes stack them so the tab hangs below or above the panel.
					switch(bannerPosition) {
					case NoticeModulePosition_Top:
					case NoticeModulePosition_TopLeft:
						bannerLayout.setGravity(Gravity.BOTTOM);
						bannerLayout.setOrientation(LinearLayout.HORIZONTAL);
						break;
					case NoticeModulePosition_Bottom:
					case NoticeModulePosition_BottomLeft:
						bannerLayout.setGravity(Gravity.TOP);
						bannerLayout.setOrientation(LinearLayout.HORIZONTAL);
						break;
					case NoticeModulePosition_CeilingRight:
					case NoticeModulePosition_GroundRight:
						bannerLayout.setGravity(Gravity.LEFT);
						bannerLayout.setOrientation(LinearLayout.VERTICAL);
						break;
					case NoticeModulePosition_CeilingCenter:
					case NoticeModulePosition_GroundCenter:
						bannerLayout.setGravity(Gravity.CENTER);
						bannerLayout.setOrientation(LinearLayout.VERTICAL);
						break;
					case NoticeModulePosition_CeilingLeft:
					case NoticeModulePosition_GroundLeft:
						bannerLayout.setGravity(Gravity.RIGHT);
						bannerLayout.setOrientation(LinearLayout.VERTICAL);
						break;
					}

					bannerLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);	
					
					newsView = new NoticeView(activity, outImageName);				
					closeView = new NoticeView(activity, closeImageName);
					// bannerView takes whatever bannerImage holds now, which may still be null;
					// imgChange sets the real bitmap later.
					bannerView = new NoticeView(activity, bannerImage);
					
					closeView.setPadding(10, 0, 0, 10);
					
					// The banner bitmap gets the exact pixel size from setLotate, and the close
					// button sits over its right end.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							bannerLayoutWidth, 
							bannerLayoutHeight,
							Gravity.RIGHT);
					bannerFrame.addView(bannerView, params);
					
					FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT,
							Gravity.RIGHT);
					bannerFrame.addView(closeView, params1);
					
					// params2 anchors the whole overlay to a screen edge or corner in
					// addContentView; each position below replaces it.
					FrameLayout.LayoutParams params2 = params1;			
					switch(bannerPosition) {
					// For Top the tab comes first, so it sits at the panel's left and stays
					// visible when the panel slides out to the right.
					case NoticeModulePosition_Top:				
						bannerLayout.addView(newsView, 0, params1);				
						bannerLayout.addView(bannerFrame, 1, params1);				
						
						params2 = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.TOP | Gravity.RIGHT);				
						
						break;
					case NoticeModulePosition_Bottom:
						bannerLayout.addView(newsView, 0, params1);
						bannerLayout.addView(bannerFrame, 1, params1);
						params2 = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.BOTTOM | Gravity.RIGHT);						
						break;
					// For the left positions the panel comes first, so the tab sits at its right
					// and stays visible when the panel slides out to the left.
					case NoticeModulePosition_BottomLeft:
						bannerLayout.addView(bannerFrame, 0, params1);
						bannerLayout.addView(newsView, 1, params1);				
						params2 = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.BOTTOM | Gravity.LEFT);				
						break;
					case NoticeModulePosition_TopLeft:				
						bannerLayout.addView(bannerFrame, 0, params1);
						bannerLayout.addView(newsView, 1, params1);				
						params2 = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.TOP | Gravity.LEFT);
						break;
						
					// Ceiling centre puts the panel above the tab. The tab is wrapped in a
					// full-width innerFrame so its margins can move it sideways from the centre by
					// that many pixels.
					case NoticeModulePosition_CeilingCenter:					
						FrameLayout.LayoutParams innerParams = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.CENTER);

						bannerLayout.addView(bannerFrame, 0, innerParams);

						FrameLayout.LayoutParams innerParams2 = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.CENTER);

						innerParams2.setMargins(marginLeft, 0, marginRight, 0);
						
						innerFrame.addView(newsView, innerParams2);
												
						innerParams = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.CENTER);

						bannerLayout.addView(innerFrame, 1, innerParams);
						
						params2 = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.CENTER_HORIZONTAL | Gravity.TOP);				
						
						break;
					case NoticeModulePosition_CeilingLeft:
						FrameLayout.LayoutParams ceilingLeftParams = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.LEFT);
						bannerLayout.addView(bannerFrame, 0, ceilingLeftParams);
						bannerLayout.addView(newsView, 1, ceilingLeftParams);				
						params2 = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.TOP | Gravity.LEFT);
						break;
						
					case NoticeModulePosition_CeilingRight:				
						FrameLayout.LayoutParams ceilingRightParams = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.RIGHT);
						bannerLayout.addView(bannerFrame, 0, ceilingRightParams);
						bannerLayout.addView(newsView, 1, ceilingRightParams);
						params2 = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.TOP | Gravity.RIGHT);						
						break;
					// Ground centre is the mirror image, with the tab first so it sits above the
					// panel at the bottom edge.
					case NoticeModulePosition_GroundCenter:
						FrameLayout.LayoutParams innerParams3 = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.CENTER);

						innerParams3.setMargins(marginLeft, 0, marginRight, 0);
						
						innerFrame.addView(newsView, innerParams3);
												
						innerParams3 = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.CENTER);

						bannerLayout.addView(innerFrame, 0, innerParams3);
						
						innerParams3 = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.CENTER);
						
						bannerLayout.addView(bannerFrame, 1, innerParams3);
						
						params2 = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
						
						break;
					case NoticeModulePosition_GroundLeft:
						FrameLayout.LayoutParams groundLeftParams = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.LEFT);
						bannerLayout.addView(newsView, 0, groundLeftParams);
						bannerLayout.addView(bannerFrame, 1, groundLeftParams);
						params2 = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.BOTTOM | Gravity.LEFT);
						break;
						
					case NoticeModulePosition_GroundRight:				
						FrameLayout.LayoutParams groundRightParams = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.RIGHT);
						bannerLayout.addView(newsView, 0, groundRightParams);
						bannerLayout.addView(bannerFrame, 1, groundRightParams);
						params2 = new FrameLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, 
								LinearLayout.LayoutParams.WRAP_CONTENT,
								Gravity.BOTTOM | Gravity.RIGHT);						
						break;
					}
					
					// The overlay stays hidden until showNotice, so creating it never flashes a
					// banner.
					activity.addContentView(bannerLayout, params2);
					bannerLayout.setVisibility(View.INVISIBLE);
										    		
					isCreated = true;		    		
					LogI("Created");
				}		    	    	
			}
		});
	} 

	/**
	 * Cancels pending timer messages and empties the view tree on the UI thread. It also clears
	 * the request flag so the next list request goes through. isCreated becomes false only when
	 * the runnable has run.
	 */
	public synchronized void destroyNotice()
	{		
		LogI("Destroy");
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isCreated) {				
					if (showTimer.hasMessages(0)) {
						showTimer.removeMessages(0);
					}
					if (rollingTimer.hasMessages(0)) {
						rollingTimer.removeMessages(0);
					}
					
					requestInProgress = 0;
					
					newsView = null;
					closeView = null;
				
					if(bannerFrame != null) {
						bannerFrame.removeAllViews();
						bannerFrame = null;
					}
					if(bannerLayout != null) 
					{
						bannerLayout.removeAllViews();
						bannerLayout = null;						
					}
					
					isCreated = false;	
				}		
			}
		});
	}
	
	/**
	 * Switches every later request to the test endpoints once. A new thread then requests the list
	 * again, creates the views if needed, restores the saved state and chooses an image. Later
	 * calls do nothing.
	 */
	public synchronized void useTestServer()
	{
		LogI("Use Test Server");

		if(!useTestServer) {
			useTestServer = true;
			requestInProgress = 0;

			try 
			{
				mainThread = new Thread(new Runnable() {
					@Override
					public void run() {
						sendToServer(0);
	
						if(!isCreated)
							create();
						loadBannerState();					
						imgChange();
					}
				});
	
				mainThread.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				LogI("requestToServer Failed");
				
				postNoticeCallBack(-2);
			}
		}
	}
	
	/**
	 * Same as useTestServer, but also replaces appId, which is sent as "appid" only while the test
	 * server is in use.
	 */
	public synchronized void useTestServerEx(String strAppID)
	{
		LogI("Use Test Server");

		if(!useTestServer) {
			useTestServer = true;
			requestInProgress = 0;
			appId = strAppID;

			try 
			{
				mainThread = new Thread(new Runnable() {
					@Override
					public void run() {
						sendToServer(0);
	
						if(!isCreated)
							create();
						loadBannerState();					
						imgChange();
					}
				});
	
				mainThread.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				LogI("requestToServer Failed");
				
				postNoticeCallBack(-2);
			}
		}
	}
	
	/**
	 * Makes the next showNotice auto-open the banner.
	 */
	public void reset()
	{		
		isOpened = 0;
		LogI("Reset");
	}
	
	/**
	 * Stops both timers without hiding the overlay; resume restarts rotation.
	 */
	public void suspend()
	{
		LogI("Suspend");
				
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isCreated) {				
					if (showTimer.hasMessages(0)) {
						showTimer.removeMessages(0);
					}
					if (rollingTimer.hasMessages(0)) {
						rollingTimer.removeMessages(0);
					}					
				}			
			}
		});
	}
	
	/**
	 * Re-requests the list only when no banners are loaded. RELOAD is posted right away and does
	 * not wait for that request. The rolling timer is restarted if no message is pending, and a
	 * pending reward is checked again.
	 */
	public void resume()
	{
		LogI("Resume");
		
		// request to server
		if(bannerCount == 0) {
			try
			{
				requestInProgress = 0;								
				mainThread = new Thread(new Runnable() {
					@Override
					public void run() {
						sendToServer(0);
						imgChange();
					}
				});				
				mainThread.start();				
			} catch(Exception e)
			{
				e.printStackTrace();
				LogI("requestToServer Failed");
				
				postNoticeCallBack(-2);
			}
			
			postNoticeCallBack(2);
		}
		
		// rolling timer
		if (!rollingTimer.hasMessages(0)) {
			
			LogI("Rolling Timer Start");
			
			try {
				rollingTimer.sendEmptyMessageDelayed(0, rollingDelay * 1000);
			} catch (Exception e) {
				e.printStackTrace();
				
				LogI("Rolling Timer Error");
			}
		}

		requestReward();
	}
	
	/**
	 * Reports the in-memory open state, which changes as soon as a toggle starts rather than when
	 * its animation ends.
	 */
	public boolean bannerState()
	{
		return isBannerOpened;
	}
	
	/**
	 * Returns the amount saved by requestReward and resets it to 0, so each amount is handed out
	 * only once. A missing or non-numeric value gives 0.
	 */
	public int getReward()
	{
		propertyUtil = new PropertyUtil();
		
		int reward = 0;
		
		try {
			reward = Integer.valueOf(propertyUtil.getProperty("amount"));
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		propertyUtil.setProperty("amount", "0");
		propertyUtil.store(null);
		
		return reward;
	}
	
	/**
	 * On its own thread, claims the reward for the last clicked banner while the claim window is
	 * still open. A "reward" property of "0" means nothing is pending. A missing or unparsable
	 * rewardTime counts as 0, which normally puts the claim outside the window.
	 */
	private synchronized void requestReward()
	{
		rewardThread = new Thread(new Runnable() {
			@Override
			public void run() {
				propertyUtil = new PropertyUtil();
				
				if(!"0".equalsIgnoreCase(propertyUtil.getProperty("reward"))) {
					long rewardTime = 0;
					
					try {
						LogI("propertyUtil.getProperty(rewardTime)" + propertyUtil.getProperty("rewardTime"));
						rewardTime = Long.valueOf(propertyUtil.getProperty("rewardTime"));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					
					// For a click at time T with the default limit, the claim is made until T +
					// 86400000 ms.
					if(rewardTime + rewardLimit >= System.currentTimeMillis())
					{
						String strPostUrl = "";

						int result = 1;
						int amount = 0;
						String responseString = "";
						String ErrorMessage = "";
										
						strPostUrl = useTestServer 
							? "http://dev.promotion.example/common/promotion/get_reward.c2s"
							: "https://promotion.example/common/promotion/get_reward.c2s";
									
						responseString = sendToRewardServer(strRewardDataBuilder(), strPostUrl);
									
						// A reply that is not JSON, including the fixed failure text from
						// sendToRewardServer, ends the attempt with nothing changed, so the next
						// call tries again.
						try {
							JSONObject JObject = new JSONObject(responseString);
										
							result = JObject.getInt("result");	
							amount = JObject.optInt("amount");
							ErrorMessage = JObject.optString("message");
						} catch (JSONException e) {
							e.printStackTrace();
							LogI("JSONObject Parse Failed" + responseString);
							return;
						}
					
						LogI("result : " + result + ", amount : " + amount + ", ErrMsg : " + ErrorMessage);
						// The amount is saved whatever the result, for getReward to collect.
						propertyUtil.setProperty("amount", String.valueOf(amount));
						propertyUtil.store(null);
					
						// Result 1 clears the pending reward so it is not claimed again. Result 0
						// keeps it pending and tells the host through the REWARD callback.
						switch(result) {
						case 1:
							propertyUtil.setProperty("reward", "0");
							propertyUtil.setProperty("rewardTime", "0");					
							propertyUtil.store(null);
							break;
						case 0:
							postNoticeCallBack(3);
							break;
						default:
							break;
						}
					}
				}
			}
		});
				
		rewardThread.start();
	}
	
	/**
	 * Turns the internal codes into callback calls: -4 action report failed, -3 server or parse
	 * failure, -2 no connection, -1 error reply, 0 ready, 1 action done, 2 reload, 3 reward. Any
	 * other code is ignored.
	 */
	final void postNoticeCallBack(int callBackType)
	{
		switch(callBackType)
		{
		case -4: 
			callBack.POST_NOTICE_FAIL_ACTION_SEND();
			break;
		case -3:
			callBack.POST_NOTICE_FAIL_BACKOFFICE();
			break;
		case -2: 
			callBack.POST_NOTICE_FAIL_CONNECT_ERROR();
			break;
		case -1:
			callBack.POST_NOTICE_FAIL_HTTP_ERROR();
			break;
		case 0:
			callBack.POST_NOTICE_SUCCESS_READY();
			break;
		case 1:
			callBack.POST_NOTICE_SUCCESS_ACTION();
			break;
		case 2:
			callBack.POST_NOTICE_SUCCESS_RELOAD();
			break;
		case 3:
			callBack.POST_NOTICE_SUCCESS_REWARD();
			break;
		}
	}
	
	/**
	 * After each list request, looks for content this device has not seen yet and sets isOpened to
	 * 0 when it finds any. Each pid and bid is stored under its own number as the key, so pid 12
	 * creates the property "12", and pids and bids share one key space.
	 */
	private synchronized void setISOPENED()
	{		
		propertyUtil = new PropertyUtil();
		
		for(int index = 0; index < bannerCount; index ++) {
			String savedPid = propertyUtil.getProperty(Integer.toString(banners[index].pid));		
			if(savedPid == null) {
				propertyUtil.setProperty(Integer.toString(banners[index].pid),
						Integer.toString(banners[index].pid));
				
				isOpened = 0;
			}
			LogI("setISOPENED savedPid = " + savedPid + ", ISOPENED = " + isOpened);
			
			String savedBid = propertyUtil.getProperty(Integer.toString(banners[index].bid));
			if(savedBid == null) {
				propertyUtil.setProperty(Integer.toString(banners[index].bid),
						Integer.toString(banners[index].bid));
				
				isOpened = 0;
			}
			LogI("setISOPENED savedBid = " + savedBid + ", ISOPENED = " + isOpened);
		}
		
		// In daily mode the first list of each calendar day, or the very first one, records the
		// current time and forces an auto-open.
		if (dailyFlag != 0) {
			String savedDate = propertyUtil.getProperty("date");		
			LogI("savedDate : " + savedDate);
			
			if (savedDate == null) {
				propertyUtil.setProperty("date", Long.toString(System.currentTimeMillis()));
				
				isOpened = 0;
				LogI("Show New Daily");
			} else if(!DateUtils.isToday (Long.parseLong(savedDate))) {
				propertyUtil.setProperty("date", Long.toString(System.currentTimeMillis()));				
				isOpened = 0;
				LogI("Show New Daily");
			} else {
				LogI("Today");
			}
		}
		
		propertyUtil.store(null);
	}

	/**
	 * Stops rotation and slides the panel out while the tab stays on screen. It must run with the
	 * layout at its resting padding, which it sets first.
	 */
	final synchronized void animationOut() {
		LogI("animationOut");
		
		// rolling timer
		if (rollingTimer.hasMessages(0)) {
			rollingTimer.removeMessages(0);
		}
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Animation animation = null;

				switch(bannerPosition) {
				case NoticeModulePosition_Top: 			// top up
				case NoticeModulePosition_Bottom: 		// bottom up
					bannerLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					// For Top the content moves right by the panel width, for example 0 to 600 px,
					// which leaves only the tab visible; the other positions move by the width or
					// height in their own direction.
					animation = new TranslateAnimation(0, bannerLayoutWidth, 0, 0);
					break;
				case NoticeModulePosition_TopLeft:		// to left up
				case NoticeModulePosition_BottomLeft:	// to left bottom
					bannerLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					animation = new TranslateAnimation(0, -bannerLayoutWidth, 0, 0);
					break;
				case NoticeModulePosition_CeilingRight: 
				case NoticeModulePosition_CeilingLeft: 
				case NoticeModulePosition_CeilingCenter: 
					bannerLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);						
					animation = new TranslateAnimation(0, 0, 0, -bannerLayoutHeight);
					break;		
				case NoticeModulePosition_GroundRight: 
				case NoticeModulePosition_GroundLeft: 
				case NoticeModulePosition_GroundCenter: 
					bannerLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					animation = new TranslateAnimation(0, 0, 0, bannerLayoutHeight);
					break;		
				}
				
				animation.setDuration(300);
				animation.setFillBefore(false);
				animation.setFillAfter(false);
				animation.setInterpolator(new AccelerateInterpolator());
				animation.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						isAnimating = true;
						LogI("isAnimation = " + isAnimating);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					// Because fillAfter is false, the end handler sets the negative padding that
					// keeps the panel hidden and changes the tab to its closed image.
					@Override
					public void onAnimationEnd(Animation animation) {						
						newsView.setImageBitmap(setUpDefaultAdImage(outImageName));						
					
						switch(bannerPosition) {
						case NoticeModulePosition_Top: 			// top up
						case NoticeModulePosition_Bottom: 		// bottom up
							bannerLayout.setPadding(paddingLeft, paddingTop, -bannerLayoutWidth, paddingBottom);
							break;
						case NoticeModulePosition_TopLeft:		// to left up
						case NoticeModulePosition_BottomLeft:	// to left bottom
							bannerLayout.setPadding(-bannerLayoutWidth, paddingTop, paddingRight, paddingBottom);
							break;
						case NoticeModulePosition_CeilingRight: 
						case NoticeModulePosition_CeilingLeft: 
						case NoticeModulePosition_CeilingCenter: 
							bannerLayout.setPadding(paddingLeft, -bannerLayoutHeight, paddingRight, paddingBottom);
							break;		
						case NoticeModulePosition_GroundRight: 
						case NoticeModulePosition_GroundLeft: 
						case NoticeModulePosition_GroundCenter: 
							bannerLayout.setPadding(paddingLeft, paddingTop, paddingRight, -bannerLayoutHeight);
							break;		
						}
											
						isAnimating = false;
						
						LogI("isAnimation = " + isAnimating);
					}
				});
				
				bannerLayout.startAnimation(animation);
			}
		});
	}
	
	/**
	 * Slides the panel in from its hidden spot. It also reports the open to the server in the
	 * background, and that report does not wait for the animation.
	 */
	final synchronized void animationIn() {
		LogI("animationIn");
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Animation animation = null;

				switch(bannerPosition) {
				case NoticeModulePosition_Top: 			// top up
				case NoticeModulePosition_Bottom: 		// bottom up
					// The layout starts in the hidden padding, and the translation begins one
					// panel length away so the first frame matches the hidden position.
					bannerLayout.setPadding(paddingLeft, paddingTop, -bannerLayoutWidth, paddingBottom);
					animation = new TranslateAnimation(bannerLayoutWidth, 0, 0, 0);
					break;
				case NoticeModulePosition_TopLeft:		// to left up
				case NoticeModulePosition_BottomLeft:	// to left bottom
					bannerLayout.setPadding(-bannerLayoutWidth, paddingTop, paddingRight, paddingBottom);
					animation = new TranslateAnimation(-bannerLayoutWidth, 0, 0, 0);
					break;
				case NoticeModulePosition_CeilingRight: 
				case NoticeModulePosition_CeilingLeft: 
				case NoticeModulePosition_CeilingCenter: 
					bannerLayout.setPadding(paddingLeft, -bannerLayoutHeight, paddingRight, paddingBottom);						
					animation = new TranslateAnimation(0, 0, -bannerLayoutHeight, 0);
					break;		
				case NoticeModulePosition_GroundRight: 
				case NoticeModulePosition_GroundLeft: 
				case NoticeModulePosition_GroundCenter: 
					bannerLayout.setPadding(paddingLeft, paddingTop, paddingRight, -bannerLayoutHeight);
					animation = new TranslateAnimation(0, 0, bannerLayoutHeight, 0);
					break;		
				}
				
				animation.setDuration(300);
				animation.setFillBefore(false);
				animation.setFillAfter(false);
				animation.setInterpolator(new AccelerateInterpolator());
				animation.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						isAnimating = true;
						LogI("isAnimation = " + isAnimating);
						
						// Once the animation starts, the resting padding is restored, so the
						// translation alone carries the content from the offset back to 0.
						switch(bannerPosition) {
						case NoticeModulePosition_Top: 			// top up
						case NoticeModulePosition_Bottom: 		// bottom up
							bannerLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
							break;
						case NoticeModulePosition_TopLeft:		// to left up
						case NoticeModulePosition_BottomLeft:	// to left bottom
							bannerLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
							break;
						case NoticeModulePosition_CeilingRight: 
						case NoticeModulePosition_CeilingLeft: 
						case NoticeModulePosition_CeilingCenter: 
							bannerLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);						
							break;		
						case NoticeModulePosition_GroundRight: 
						case NoticeModulePosition_GroundLeft: 
						case NoticeModulePosition_GroundCenter: 
							bannerLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
							break;		
						}						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					// After the panel is fully in, the tab shows its open image and rotation
					// starts after rollingDelay seconds, 7000 ms by default.
					@Override
					public void onAnimationEnd(Animation animation) {
						newsView.setImageBitmap(setUpDefaultAdImage(inImageName));						
					
						isAnimating = false;
						
						LogI("isAnimation = " + isAnimating);
						
						// rolling timer
						LogI("Rolling Timer Start");
						
						try {
							rollingTimer.sendEmptyMessageDelayed(0, rollingDelay * 1000);
						} catch (Exception e) {
							e.printStackTrace();
							
							LogI("Rolling Timer Error");
						}
					}
				});				
				bannerLayout.startAnimation(animation);
			}
		});
	
		try
		{
			mainThread = new Thread(new Runnable() {
				@Override
				public void run() {
					int ret = sendToServer(2);
					
					if(ret == 0) {
						LogI("Send To Server Open Success");
					} else {
						LogI("Send To Server Open Failed");
					}
				}
			});

			mainThread.start();	
		}
		catch(Exception e)
		{
			LogI("OPEN_VIEW Failed");
			
			postNoticeCallBack(-2);
		}	
	}

	/**
	 * Makes the banner at bannerIndex current and shows its bitmap, downloading it first if the
	 * list request did not fetch that form. Then it moves the index one step forward. A download
	 * failure returns early after the current ids and URL have already been updated.
	 */
	final synchronized void imgChange() 
	{		
		LogI("imgChange");
		
		if(bannerCount != 0) {
	
			try 
			{
				// Wraps the index when a newer list is shorter than the saved index.
				if(bannerIndex >= banners.length) {
					bannerIndex = 0;
				}			
				
				currentPid = banners[bannerIndex].pid;
				currentBid = banners[bannerIndex].bid;
				currentDownUrl = banners[bannerIndex].downUrl;
				currentReward = banners[bannerIndex].reward;
				
				switch(deviceState)
				{
				case VERTICAL:					
					if(banners[bannerIndex].bannerVerImage == null) {
						banners[bannerIndex].bannerVerImage = getDataFromUrl(banners[bannerIndex].imageUrlVer);						
						if(banners[bannerIndex].bannerVerImage == null)
							return;
					}					
					bannerImage = banners[bannerIndex].bannerVerImage;
					break;
				case HORIZONTAL:
					if(banners[bannerIndex].bannerHorImage == null) {
						banners[bannerIndex].bannerHorImage = getDataFromUrl(banners[bannerIndex].imageUrlHor);						
						if(banners[bannerIndex].bannerHorImage == null)
							return;
					}										
					bannerImage = banners[bannerIndex].bannerHorImage;
					break;
				case PAD:
					if(banners[bannerIndex].bannerPadImage == null) {
						banners[bannerIndex].bannerPadImage = getDataFromUrl(banners[bannerIndex].imageUrlPad);						
						if(banners[bannerIndex].bannerPadImage == null)
							return;
					}										
					bannerImage = banners[bannerIndex].bannerPadImage;
					break;
				}
								
				if(isCreated) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {				
							bannerView.setImageBitmap(bannerImage);			
						}
					});
					
					// Circular advance: with 3 banners, index 2 shows banner 2 and then becomes 0.
					// The index moves and is saved only when the views exist.
					bannerIndex = ++bannerIndex < bannerCount ? bannerIndex : 0;
					
					saveThread = new Thread(new Runnable() {
						@Override
						public void run() {						
							saveBannerState();
						}
					});				
					saveThread.start();
					
					LogI("bannerNum : " + bannerIndex);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				LogI("imgChange Failed");			
			}
		}
	}	
	
	/**
	 * Decodes a bundled image from assets/NoticeImage at full size and marks it with the baseline
	 * density. A missing asset or a failed decode gives null rather than an exception.
	 */
	static Bitmap setUpDefaultAdImage(String img) 
	{
		InputStream inputStream = null;	
		try {
			inputStream = activity.getAssets().open("NoticeImage/" + img);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		Bitmap bitmap = null;
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		} catch(Exception e) {		
			bitmap = null;
		}

		try {
			if(inputStream != null) {
					inputStream.close();
			} 
		} catch (IOException e) {
			e.printStackTrace();
		}
				
		return bitmap;
	}
	
	/**
	 * Sends one request and handles the reply. sendType 0 fetches the banner list, 1 reports a
	 * click on the current banner and 2 reports that it was opened. For 1 and 2 it returns 0 when
	 * the server answers OK and a non-zero code otherwise; a list request always returns 1, so
	 * callers check initialResult instead.
	 */
	final synchronized int sendToServer(int sendType)
	{		
		String requestUrl = "";
		int ret = 1;
		String verifyString = "";
		String responseStr = "";

		JSONObject jsonObject = new JSONObject();

		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no active or connected network it posts CONNECT_ERROR and sets initialResult to
		// false before any request is built.
		if(netInfo == null)
		{
			initialResult = false;
			postNoticeCallBack(-2);
			return 1;
		} 
		else
		{
			if(!netInfo.isConnected())
			{
				initialResult = false;
				postNoticeCallBack(-2);
				return 1;
			}
		}

		LogI("Network Active");

		if(requestInProgress == 1 && sendType == 0) 
			return 1;
		else
			requestInProgress = 1;

		switch(sendType) 
		{
		case 0: 
			try {					
				// Outside test mode the package name serves as "appid". The "ver" field is fixed
				// at 4, and the click report's "type" carries isOpened.
				requestUrl = useTestServer 
					? "http://dev.promotion.example/common/promotion/request.c2s" 
					: "https://promotion.example/common/promotion/request.c2s";

					if (useTestServer) {
						jsonObject.put("appid", appId);
					} else {						
						jsonObject.put("appid", activity.getPackageName());						
					}
					
					jsonObject.put("udid", GetUDID());
					jsonObject.put("ver", 4);
					verifyString = jsonObject.toString();
					
					LogI("verifyString : " + verifyString);
			}
			catch(Exception e) 
			{ 
				e.printStackTrace();
				LogI("create json data Failed");
				return 1;
			}
			break;

			case 1: 
			try 
			{				
				requestUrl = useTestServer 
					? "http://dev.promotion.example/common/promotion/action.c2s" 
					: "https://promotion.example/common/promotion/action.c2s";

					if (useTestServer) {
						jsonObject.put("appid", appId);
					} else {						
						jsonObject.put("appid", activity.getPackageName());						
					}
					
					jsonObject.put("udid", GetUDID());
					jsonObject.put("pid", currentPid);
					jsonObject.put("bid", currentBid);
					jsonObject.put("type", isOpened);
					verifyString = jsonObject.toString();
					
					LogI("verifyString : " + verifyString);
			} 
			catch(Exception e) 
			{ 
				e.printStackTrace();
				LogI("create json data Failed");
				return 1;
			} 
			
			break;
			
			case 2: 
			try 
			{				
				requestUrl = useTestServer 
					? "http://dev.promotion.example/common/promotion/open.c2s" 
					: "https://promotion.example/common/promotion/open.c2s";

					if (useTestServer) {
						jsonObject.put("appid", appId);
					} else {						
						jsonObject.put("appid", activity.getPackageName());						
					}
					
					jsonObject.put("udid", GetUDID());
					jsonObject.put("pid", currentPid);
					jsonObject.put("bid", currentBid);

					verifyString = jsonObject.toString();
					
					LogI("verifyString : " + verifyString);
			} 
			catch(Exception e) 
			{ 
				e.printStackTrace();
				LogI("create json data Failed");
				return 1;
			} 
			
			break;
		}
		
		// The SHA-1 hex of the exact body is sent in the C2S_DATA_VERIFY header, so any change to
		// the JSON text changes the header value too.
		String verifyResultStr = getHashHex(verifyString.getBytes(), "SHA-1");

		try 
		{
			// Both the connect and the read time out after 3 seconds.
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 3000;

			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 3000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			StringEntity entity = new StringEntity(verifyString, "UTF-8");
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost(requestUrl);
			httpPost.setHeader("Content-type", "text/html");

			httpPost.addHeader("C2S_DATA_VERIFY", verifyResultStr);

			LogI("verifyResultStr : " + verifyResultStr);

			httpPost.setEntity(entity);
			HttpResponse response = client.execute(httpPost);
			HttpEntity responseEntity = response.getEntity();

			responseStr = EntityUtils.toString(responseEntity);

			switch(sendType) 
			{
			case 0:
				// Parse JSON data
					JSONObject JObject = new JSONObject(responseStr);
					// At most 10 banners are kept, even if the server reports more.
					bannerCount = JObject.getInt("count");
					if(bannerCount > 10) {
						bannerCount = 10;
					}
					LogI("count : " + bannerCount);
					
					showDelay = JObject.getInt("delay");
					LogI("delay : " + showDelay);
					
					dailyFlag = JObject.optInt("daily");
					LogI("daily : " + dailyFlag);
					
					rewardLimit = JObject.optLong("reward_limit") * 1000;
					LogI("rewardlimit : " + rewardLimit);
					
					JSONArray jArray= JObject.getJSONArray("banner");
					LogI("jArray : " + jArray);
				
					try {
						int count = 0;
						int idx = 0;
						banners = new Banner[bannerCount];
						// Banners are stored in priority order; search the array for each priority in turn.
						while (count < bannerCount) {
							if (count+1 == jArray.getJSONObject(idx).getInt("priority"))
							{
								banners[count] = new Banner();
							  
							  	banners[count].pid = jArray.getJSONObject(idx).getInt("pid");
							  	banners[count].bid = jArray.getJSONObject(idx).getInt("bid");
							  
							  	banners[count].imageUrlVer = jArray.getJSONObject(idx).getString("imageurl_ver");
							  	banners[count].imageUrlHor = jArray.getJSONObject(idx).getString("imageurl_hor");
							  	banners[count].imageUrlPad = jArray.getJSONObject(idx).getString("imageurl_pad");
							  
							  	banners[count].priority = jArray.getJSONObject(idx).getInt("priority");							  
							  	banners[count].reward = jArray.getJSONObject(idx).optInt("reward");					  	
							  	
							  	// Only the image for the current deviceState is downloaded now;
							  	// imgChange fetches other forms when they are needed.
							  	switch(deviceState)
							  	{
							  	case VERTICAL:
							  		banners[count].bannerVerImage = getDataFromUrl(jArray.getJSONObject(idx).getString("imageurl_ver"));
							  		break;
							  	case HORIZONTAL:
							  		banners[count].bannerHorImage = getDataFromUrl(jArray.getJSONObject(idx).getString("imageurl_hor"));
							  		break;
							  	case PAD:
							  		banners[count].bannerPadImage = getDataFromUrl(jArray.getJSONObject(idx).getString("imageurl_pad"));
							  		break;
							  	}							  	
								
								banners[count].downUrl = jArray.getJSONObject(idx).optString("downurl");

					  			LogI("banner[" + count + "]._pid = " + banners[count].pid);
					  			LogI("banner[" + count + "]._bid = " + banners[count].bid);
							  	
					  			LogI("banner[" + count + "]._bannerImgVer= " + banners[count].imageUrlVer);
					  			LogI("banner[" + count + "]._bannerImgHor= " + banners[count].imageUrlHor);
					  			LogI("banner[" + count + "]._bannerImgPad= " + banners[count].imageUrlPad);
					  			
					  			LogI("banner[" + count + "]._downurl = " + banners[count].downUrl);
					  			LogI("banner[" + count + "]._priority = " + banners[count].priority);					  		
					  			LogI("banner[" + count + "]._reward = " + banners[count].reward);					  		
							  count++;
							  idx = 0;
							}
							else {
								idx++;
							}
						}
						
						setISOPENED();
					} catch(Exception e) {
						e.printStackTrace();
						LogI("REQUEST To Server Failed");
						
						banners = null;
						bannerCount = 0;
						throw e;
					}
				break;
				
			case 1:
			case 2:
				// Replies are matched on their start: "OK" gives 0, "FAIL|1" gives 1, "FAIL|2" or
				// "FAIL|3" gives 2, anything else gives 3. Every non-OK reply posts HTTP_ERROR.
				if(responseStr.substring(0,2).equals("OK")) 
				{
					ret = 0;
					LogI("Send Action OK : " + responseStr);
				}
				else if(responseStr.substring(0,6).equals("FAIL|1"))
				{
					ret = 1;
					LogI("Send Action Failed 1 : " + responseStr);
					
					postNoticeCallBack(-1);
				}
				else if(responseStr.substring(0,6).equals("FAIL|2") || responseStr.substring(0,6).equals("FAIL|3"))
				{
					ret = 2;
					LogI("Send Action Failed 2 : " + responseStr);
					
					postNoticeCallBack(-1);
				}
				else 
				{
					ret = 3;		
					
					postNoticeCallBack(-1);
				}
				break;
			}
			
			// Reached after any completed exchange, including an error reply for sendType 1 or 2.
			initialResult = true;
		} 
		catch(Exception e)
		{
			e.printStackTrace();	
			
			if(sendType == 0)
				LogI("REQUEST To Server Failed");
			else if(sendType == 1)
				LogI("ACTION To Server Failed");
			else
				LogI("Send To Server Failed");
		
			// Network, HTTP client and parse failures all end up as BACKOFFICE, and the return
			// value stays 1.
			postNoticeCallBack(-3);
		}

		LogI("responseStr : " + responseStr);
		LogI("requestToServer ret : " + ret);
		
		return ret;
	}
		
	/**
	 * Returns the digest of data with the named algorithm, or null if the algorithm is not
	 * available.
	 */
	private static byte[] getHash(byte[] data, String type) {
		byte[] returnMsg = null;
		try {
			MessageDigest verifySHA = MessageDigest.getInstance(type);
			verifySHA.update(data);
			returnMsg = verifySHA.digest();
			return  returnMsg;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnMsg;
	}

	/**
	 * Writes two lowercase hex digits per digest byte, so a byte 0x0a gives "0a" and SHA-1 gives
	 * 40 characters.
	 */
	private static String getHashHex(byte[] data, String type) {
		String returnMsg = "";
		byte[] temp = getHash(data, type);

		for (int i = 0; i < temp.length; i++) {
			returnMsg += String.format("%02x", temp[i]);
		}
		return  returnMsg;
	}
		
	/**
	 * Uses the telephony device id as the device key in every request and puts a fixed marker text
	 * in its place when the id is null.
	 */
	private static Object GetUDID() 
	{
		TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		String UDID = tm.getDeviceId();

		if(UDID == null)
			UDID = "NULLERROR";

		return UDID;
	}

	/**
	 * Downloads and decodes an image with a plain HttpURLConnection GET and no timeouts. Any URL,
	 * I/O or decode failure returns null, and the stream and connection are closed on every path.
	 */
	private static Bitmap getDataFromUrl(String url)
	{
		Bitmap getBitmap = null;
		
		if(!url.equals(null)) 
		{
			InputStream is = null;
			HttpURLConnection conn = null;
			
			try 
			{
				URL targeturl = new URL(url);
				conn = (HttpURLConnection)targeturl.openConnection();		
				is = conn.getInputStream();

				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					getBitmap = BitmapFactory.decodeStream(is, null, options);
					getBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
				} catch(Exception e) {		
					getBitmap = null;
				}
			} 
			catch (MalformedURLException e) 
			{
				getBitmap = null;
			} 
			catch (IOException e) 
			{
				getBitmap = null;
			} 
			finally
			{
				if(is != null)
				{
					try {
						is.close();			
					} catch (Exception e) 
					{
						
					}
				}
				if(conn != null)
				{
					conn.disconnect();
				}		
			}
		} 
		
		return getBitmap;
	}
	
	/**
	 * Builds the reward claim body with the same appid rule as sendToServer. It also saves the
	 * body as the "logData" property through the PropertyUtil that requestReward has just set.
	 */
	private String strRewardDataBuilder()
	{
		JSONObject jsonObjectPostData = new JSONObject();
												
		try {
			jsonObjectPostData.put("appid", useTestServer 
					? appId 
					: activity.getPackageName());									
			jsonObjectPostData.put("udid", GetUDID());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		propertyUtil.setProperty("logData", jsonObjectPostData.toString());
		propertyUtil.store(null);
		
		LogI("jsonObjectPostData : " + jsonObjectPostData.toString());
		
		return jsonObjectPostData.toString();
	}
	
	/**
	 * Posts the reward claim with 3-second timeouts and no verify header. On failure or an empty
	 * reply it returns fixed text that is not JSON, so requestReward's parse fails and it stops.
	 */
	private String sendToRewardServer(String strPostData, String postUrl)
	{
		String responseString = "";
		
		try {
			HttpParams httpParameters = new BasicHttpParams();
									
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			HttpConnectionParams.setSoTimeout(httpParameters, 3000);
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost(postUrl);
			StringEntity entity = new StringEntity(strPostData, "UTF-8");
			httpPost.setHeader("Content-type", "text/html");
			httpPost.setEntity(entity);
			HttpResponse response = client.execute(httpPost);
			
			HttpEntity responseEntity = response.getEntity();
			
			if (responseEntity != null) {
				responseString = EntityUtils.toString(responseEntity);
				LogI("sendToPost RESPONSE : " + responseString);
			} 
			else 
			{
				responseString = "Wrong Return Value";
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseString = "Send to Server Failed";
		}
		
		return responseString;
	}
	
	//============================
	// rolling handler
	//============================
	Handler showTimer = new Handler() {
		 @Override
		 public void handleMessage(Message msg)
		 {
			 if(isBannerOpened && !isAnimating) {
				
				 isBannerOpened = false;
				 
				 saveThread = new Thread(new Runnable() {
					 @Override
					 public void run() {			
						 saveBannerState();
					 }
				 });					
				 saveThread.start();
				 
				 animationOut();
				 
				 LogI("Show Timer End");
			 } 
		 }
	};
	
	/**
	 * While the panel is open and still, each tick shows the next banner and reports it as opened
	 * on a worker thread, then schedules the next tick. If the panel is closed or moving, the
	 * chain stops until animationIn or resume starts it again.
	 */
	Handler rollingTimer = new Handler() {
		 @Override
		 public void handleMessage(Message msg)
		 {
			 if(isBannerOpened && !isAnimating) {
				 mainThread = new Thread(new Runnable() {
					 @Override
					 public void run() {	
						 imgChange();
						 sendToServer(2);
					 }
				 });

				 mainThread.start();
				 
				 // rolling timer
				 LogI("Rolling Timer End");
				 
				 rollingTimer.sendEmptyMessageDelayed(0, rollingDelay * 1000);
			 }
		 }
	};
	
	/**
	 * Wraps one shared Properties set backed by config.properties in the app's files directory.
	 * The file is read on the first construction only, and every later instance reuses the same
	 * static data and output stream.
	 */
	static class PropertyUtil  {

		private static Properties properties = null;
		private static File profileFile = null;
		private static FileInputStream fileInput = null;
		private static FileOutputStream fileOutput = null;
		private static InputStream inputStream = null;

		PropertyUtil() 
		{
			// Once loaded, new instances change nothing, so creating one is cheap and does not
			// reread the file.
			if (properties != null)
				return;
			
			profileFile = new File(activity.getFilesDir().getPath() + "/config.properties");
			
			LogI("m_profile Path : " + activity.getFilesDir().getPath() + "/config.properties");
			
			properties = new Properties();

			try {
				/* File Create & Load */
				if (profileFile.getParentFile().exists() == false) 
				{
					/* Create path */
					profileFile.getParentFile().mkdir();
				}
				if (profileFile.exists() == false) 
				{
					/* Create file */
					profileFile.createNewFile();
				}
				fileInput = new FileInputStream(profileFile);
				// The output stream opens in append mode and stays open. Each store appends the
				// whole property set, and on the next load the later entries for a key replace the
				// earlier ones, so the latest values win.
				fileOutput = new FileOutputStream(profileFile, true);

				properties.load(fileInput);
				fileInput.close();

			} catch (Exception e) 
			{
				e.printStackTrace();
				LogI("Property File Load Failed -> " + e.getMessage());
			}
		}

		public String getProperty(String key) 
		{
			return properties.getProperty(key);
		}

		public void setProperty(String key, String value) 
		{
			properties.setProperty(key, value);
		}

		public void store(String name) 
		{
			try {
				properties.store(fileOutput, name);
			} catch (Exception e) 
			{
				e.printStackTrace();
				LogI("Property File Save Failed -> " + e.getMessage());
			}
		}
	}

	/**
	 * ImageView used for the tab, the close button and the banner image, stretched to its bounds.
	 * One click handler tells the three apart by identity: the tab and the close button toggle the
	 * panel, and the banner image starts the click action.
	 */
	class NoticeView extends ImageView implements View.OnClickListener
	{	
		public NoticeView(Context context, String imgName)		
		{
			super(context);
			super.setScaleType(ScaleType.FIT_XY);
			super.setImageBitmap(setUpDefaultAdImage(imgName));
			setOnClickListener(this);
		}

		public NoticeView(Context context, Bitmap img)
		{
			super(context);
			super.setScaleType(ScaleType.FIT_XY);
			super.setImageBitmap(img);
			setOnClickListener(this);
		}

		@Override
		public void onClick(View v) 
		{
			// Clicks during a slide are ignored so the open state and the animations stay in step.
			if(isAnimating)
				return;
			
			if(v == newsView || v == closeView)
			{	
				if(isBannerOpened) {
					
					isBannerOpened = false;					
					saveThread = new Thread(new Runnable() {
						 @Override
						 public void run() {			
							 saveBannerState();
						 }
					});					
					saveThread.start();
					animationOut();
				} else {
					
					// Opening moves on to the next banner before sliding in, so each manual open
					// shows a new image.
					isBannerOpened = true;	
					imgChange();
					animationIn();
				}
			} else if(v == bannerView) // action
			{					
				activity.runOnUiThread(new Runnable() 
				{	
					@Override
					public void run() 
					{
						try
						{
							// The click report runs on its own thread. When it succeeds, the host
							// gets ACTION and a banner with a reward saves the amount and click
							// time for requestReward; when it fails, the host gets ACTION_SEND
							// failure.
							mainThread = new Thread(new Runnable() {
								@Override
								public void run() {
									int ret = sendToServer(1);
									
									if(ret == 0) {
										LogI("Send To Server Action Success");
										postNoticeCallBack(1);
										
										if(currentReward != 0)
										{
											propertyUtil = new PropertyUtil();							
											propertyUtil.setProperty("reward", String.valueOf(currentReward));										
											propertyUtil.setProperty("rewardTime", String.valueOf(System.currentTimeMillis()));
											propertyUtil.store(null);
										}
									} else {
										LogI("Send To Server Action Failed");
										
										postNoticeCallBack(-4);
									}
								}
							});

							mainThread.start();
							
							if(!currentDownUrl.equals("")) {
								if(currentDownUrl.substring(0,4).equals("http") == false)
								{
									currentDownUrl = "http://" + currentDownUrl;
								}
								Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentDownUrl));
								activity.startActivity(marketIntent);
							}
						}
						catch(Exception e) {
							LogI("ACTION_VIEW Failed");
							
							postNoticeCallBack(-2);
						}
					}
				});
			}	
		}
	}

	/**
	 * One entry from the server list. It has three image URLs, one per deviceState, with a
	 * matching cached bitmap for each that stays null until it is downloaded.
	 */
	class Banner 
	{
		int pid = 0;
		int bid = 0;
		Bitmap bannerVerImage = null;
		Bitmap bannerHorImage = null;
		Bitmap bannerPadImage = null;
		
		String imageUrlVer = "";
		String imageUrlHor = "";
		String imageUrlPad = "";
		String downUrl = "";
		
		int priority = 0;
		int reward = 0;
	}
	
	/**
	 * Does nothing, so every log call is silent, although its message string is still built.
	 */
	static void LogI(String msg) 
	{
		// Logging is disabled.
	}
}
