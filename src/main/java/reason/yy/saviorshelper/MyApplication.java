/*
 * Keeps one window layout parameter object for the app's lifetime, and every getMywmParams call
 * returns that same instance.
 */
package reason.yy.saviorshelper;

import android.app.Application;
import android.view.WindowManager;

/**
 * <p>
 * 应用程序类, 保存悬浮窗口共用的参数.
 * </p>
 */
public class MyApplication extends Application {
	private WindowManager.LayoutParams mywmParams = new WindowManager.LayoutParams();

	public WindowManager.LayoutParams getMywmParams() {
		return mywmParams;
	}
}
