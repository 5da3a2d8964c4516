/*
 * Reads the raw text resource fresh on every getText call, through one lazily created shared
 * instance. Read errors are logged, and whatever bytes arrived are decoded as UTF-8.
 */
package reason.yy.saviorshelper;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * <p>
 * 获取文本的类, 读取 res/raw/saviors.
 * </p>
 */
public class GetTextManager {
	// 定义实例
	private static GetTextManager instance;
	private Context mContext;

	private GetTextManager(Context context) {
		// Keeping the application context stops the static instance from holding a shorter-lived
		// context passed in by a caller.
		mContext = context.getApplicationContext();
	}

	/**
	 * <p>
	 * 获取实例化对象.
	 * </p>
	 */
	public static GetTextManager getInstance(Context context) {
		// The instance is built on the first call only, so later calls ignore their context
		// argument.
		if (instance == null) {
			instance = new GetTextManager(context);
		}
		return instance;
	}

	/**
	 * <p>
	 * 每次重新读取文本 (HTML).
	 * </p>
	 */
	public String getText() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = mContext.getResources().openRawResource(R.raw.saviors)) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (Exception ex) {
			Log.e("GetTextManager", "读取文本错误...", ex);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
