/*
 * Shows a draggable overlay at the top of the screen with a clock and battery percentage, and on
 * tap swaps it for a second overlay showing text from GetTextManager. Each onStart registers the
 * battery receiver and calls init, which fetches the WindowManager and shows the time view.
 * showTimeTop and showLostTop each remove the view held in mCurrentView before adding their own,
 * and both reuse the single mWinManParams object, rewriting its x and y first. Switching to the
 * text overlay needs root, either from the cached flag or from a fresh su check; a short tap on
 * its scroll area switches back.
 */
package reason.yy.saviorshelper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * <p>
 * 悬浮窗口的服务.
 * </p>
 */

@SuppressWarnings("deprecation")
public class TopFloatService extends Service {
	/**
	 * Latest raw screen coordinates of a touch on the time view, written by its touch listener and
	 * read by updateViewPosition.
	 */
	private float x;
	private float y;

	/**
	 * Raw coordinates at ACTION_DOWN; both touch listeners compare against these to tell a tap
	 * (under 5 px on each axis) from a drag.
	 */
	private float mStartX;
	private float mStartY;

	/**
	 * Touch offset inside the view at ACTION_DOWN, subtracted so the view's corner keeps its
	 * distance from the finger instead of jumping to it.
	 */
	private float mTouchStartX;
	private float mTouchStartY;

	/**
	 * Remembered position of the time view; 0,0 counts as unset and makes initTimeParams centre
	 * the view horizontally.
	 */
	private int mDisX;
	private int mDisY;

	private Calendar mCurrCalendar;

	private final Handler mUpdateTimeHandler = new Handler();

	private GetTextManager mGetText;

	private WindowManager mWinManager = null;
	/**
	 * One object shared by both overlays, taken from MyApplication on first use.
	 */
	private WindowManager.LayoutParams mWinManParams = null;

	private View mTimeView = null;
	private View mLostView = null;
	private View mCurrentView = null;

	/**
	 * 每次启动都将修改时间显示
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		init();
	}

	/**
	 * 广播接受类
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// If an extra is missing, the defaults of 0 and 100 make the display read 0%.
				int intLevel = intent.getIntExtra("level", 0); // 当前电量
				int intScale = intent.getIntExtra("scale", 100); // 总电量
				onBatteryInfoReceiver(intLevel, intScale);
			}
		}
	};

	/**
	 * 电量发生改变
	 * 
	 * @param intLevel
	 * @param intScale
	 */
	public void onBatteryInfoReceiver(int intLevel, int intScale) {
		TextView tvPower = mTimeView.findViewById(R.id.tv_power);
		// Multiplying before dividing keeps integer precision, e.g. level 37 of scale 50 gives
		// 3700 / 50 = 74%.
		tvPower.setText(String.valueOf(intLevel * 100 / intScale) + "%");
	}

	/**
	 * 暂时添加到顶部的时间视图中
	 */
	public void open() {
		mWinManager.addView(mTimeView, mWinManParams);
		mCurrentView = mTimeView;
	}

	/**
	 * 关闭当前视图
	 */
	public void close() {
		if (mWinManager != null && mCurrentView != null) {
			mWinManager.removeView(mCurrentView);
			mCurrentView = null;
		}
	}

	/**
	 * 初始化
	 */
	private void init() {
		if (mWinManager == null) {
			mWinManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		}

		showTimeTop();
	}

	/**
	 * 初始化时间视图的位置参数
	 */
	private void initTimeParams() {
		initParams();
		if (mDisX == 0 && mDisY == 0) {
			DisplayMetrics display = getResources().getDisplayMetrics();
			int sWidth = display.widthPixels;
			int viewWidth = (int) (72 * display.density + 0.5f);
			// 72 dp is taken as the view's width; e.g. 1080 px wide at density 3 gives
			// (int)(216.5) = 216, so x = (1080 - 216) / 2 = 432.
			mDisX = (sWidth - viewWidth) / 2;
			mDisY = 0;
		}
		mWinManParams.x = mDisX;
		mWinManParams.y = mDisY;
	}

	private void initLostParams() {
		initParams();
		// The text overlay opens near the top-left corner whatever position the time view was
		// dragged to.
		mWinManParams.x = 3;
		mWinManParams.y = 5;
	}

	/**
	 * 初始化参数
	 */
	private void initParams() {
		// Window type, format and flags are set only on the first call and kept afterwards.
		if (mWinManParams == null) {
			mWinManParams = ((MyApplication) getApplication()).getMywmParams();
			mWinManParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
			mWinManParams.format = PixelFormat.RGBA_8888;
			// NOT_FOCUSABLE and NOT_TOUCH_MODAL let key input and touches outside the overlay
			// reach the app underneath.
			mWinManParams.flags = LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
			mWinManParams.gravity = Gravity.LEFT | Gravity.TOP;
			mWinManParams.width = LayoutParams.WRAP_CONTENT;
			mWinManParams.height = LayoutParams.WRAP_CONTENT;
		}
	}

	/**
	 * 显示文本滚动的视图
	 */
	private void showLostTop() {
		initLostView();
		initLostParams();
		if (mCurrentView != null) {
			mWinManager.removeView(mCurrentView);
			mCurrentView = null;
		}
		mWinManager.addView(mLostView, mWinManParams);
		mCurrentView = mLostView;
	}

	/**
	 * 显示时间视图
	 */
	private void showTimeTop() {
		initTimeView();
		initTimeParams();
		if (mCurrentView != null) {
			mWinManager.removeView(mCurrentView);
			mCurrentView = null;
		}
		mWinManager.addView(mTimeView, mWinManParams);
		mCurrentView = mTimeView;
	}

	/**
	 * 初始化时间视图
	 */
	private void initTimeView() {
		if (mTimeView == null) {
			mTimeView = LayoutInflater.from(this).inflate(R.layout.item_top_time, null);
			mTimeView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = true;

					x = event.getRawX();
					y = event.getRawY();

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mTouchStartX = event.getX();
						mTouchStartY = event.getY();

						mStartX = x;
						mStartY = y;
						// 不消费按下事件，以便点击仍能生效
						ret = false;
						break;
					case MotionEvent.ACTION_MOVE:
						updateViewPosition();
						break;
					case MotionEvent.ACTION_UP:
						updateViewPosition();
						mTouchStartX = mTouchStartY = 0;
						// A move under 5 px on both axes counts as a tap, and returning false lets
						// the click listener fire; a longer drag is consumed and its pressed state
						// cleared.
						if (Math.abs(x - mStartX) < 5.0f && Math.abs(y - mStartY) < 5.0f) {
							ret = false;
						} else {
							mTimeView.setPressed(false);
						}
						break;
					}
					return ret;
				}
			});
			mTimeView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The cached flag avoids another su call; otherwise requestRooted runs chmod
					// through su and stores the flag on success. If both fail, the time view
					// stays.
					if (SystemManager.isRooted(TopFloatService.this)) {
						showLostTop();
					} else if (SystemManager.requestRooted(TopFloatService.this)) {
						showLostTop();
					}
				}
			});
			// Called inside the null check, so only one clock task is posted however often the
			// view is shown.
			initTime();
		}
	}

	/**
	 * 初始化丢失视图
	 */
	private void initLostView() {
		if (mLostView == null) {
			mLostView = LayoutInflater.from(this).inflate(R.layout.item_top_lost, null);
			mLostView.findViewById(R.id.scroll).setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Local x and y leave the time view's drag fields untouched, though mStartX
					// and mStartY are shared with it.
					float x = event.getRawX();
					float y = event.getRawY();
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mStartX = x;
						mStartY = y;
						break;
					case MotionEvent.ACTION_UP:
						if (Math.abs(x - mStartX) < 5.0f && Math.abs(y - mStartY) < 5.0f) {
							showTimeTop();
						}
						break;
					}

					// Always returning false leaves the gesture to the scroll view so it can still
					// scroll.
					return false;
				}
			});
			mLostView.findViewById(R.id.btnRefresh).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					v.setPressed(true);
					TextView tvContent = mLostView.findViewById(R.id.txtFileContent);
					tvContent.setText(Html.fromHtml(mGetText.getText()));

				}
			});
			mLostView.findViewById(R.id.btnSusp).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stopping the service runs onDestroy, which also ends the process.
					stopSelf();
				}
			});
		}

		// 实例话获取文本的类
		if (mGetText == null) {
			// The text is reloaded each time this overlay is shown, not only when it is first
			// inflated.
			mGetText = GetTextManager.getInstance(this);
		}
		TextView tvContent = mLostView.findViewById(R.id.txtFileContent);
		tvContent.setText(Html.fromHtml(mGetText.getText()));

	}

	private void updateViewPosition() {
		// The raw touch point minus the in-view offset gives the view's corner, e.g. raw 500 with
		// offset 40 places x at 460.
		mDisX = (int) (x - mTouchStartX);
		mDisY = (int) (y - mTouchStartY);
		mWinManParams.x = mDisX;
		mWinManParams.y = mDisY;
		mWinManager.updateViewLayout(mCurrentView, mWinManParams);
	}

	private void initTime() {// 初始化时间
		// The Handler uses the main thread's looper. The task reposts itself, so the HH:mm clock
		// refreshes every 5 s until onDestroy removes it.
		// 每5秒更新一次显示的时钟
		Runnable updateTimeTask = new Runnable() {
			SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm");

			public void run() {
				mCurrCalendar = Calendar.getInstance();
				TextView tvTime = mTimeView.findViewById(R.id.tv_time);
				tvTime.setText(sdftime.format(mCurrCalendar.getTime()));// 显示文本
				mUpdateTimeHandler.postDelayed(this, 5000);// 每隔5秒更新一次
			}
		};

		mUpdateTimeHandler.post(updateTimeTask);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBatInfoReceiver);
		// A null token removes every pending post, including the clock task that keeps reposting
		// itself.
		mUpdateTimeHandler.removeCallbacksAndMessages(null);
		SystemManager.closeProcess();
		if (mWinManager != null && mCurrentView != null) {
			mWinManager.removeView(mCurrentView);
			mCurrentView = null;
		}
	}
}
