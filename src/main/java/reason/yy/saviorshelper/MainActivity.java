/*
 * Starts the floating-window service, then finishes at once, so launching the app leaves no
 * activity on screen.
 */
package reason.yy.saviorshelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * <p>
 * 启动悬浮窗口的服务后结束.
 * </p>
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, TopFloatService.class));
		finish();
	}
}
