package reason.yy.saviorshelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * 系统管理类 .
 * </p>
 */
public class SystemManager {
	// 定义实例
	public static SystemManager instance;
	// Android Runtime
	private static Runtime mRuntime;

	/**
	 * 构造函数 .
	 */
	private SystemManager() {
	}

	/**
	 * <p>
	 * 获取实例化对象.
	 * </p>
	 * 
	 * @return
	 */
	public static SystemManager getInstance() {
		// Both fields are filled lazily and without locking. exec uses mRuntime, so it must only
		// be called on an instance obtained here.
		if (instance == null) {
			instance = new SystemManager();
		}
		if (mRuntime == null) {
			mRuntime = Runtime.getRuntime();
		}
		return instance;
	}

	/**
	 * <p>
	 * 关闭进程 .
	 * </p>
	 * 
	 */
	public static void closeProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * <p>
	 * 判断是否有ROOT权限.
	 * </p>
	 * 
	 * @param pkgCodePath
	 * @return
	 */
	public boolean isRoot(String pkgCodePath) {
		// Runs chmod through su on the app's own code path, setting the usual rw-r--r-- mode; the
		// result is whatever exec2 reports.
		String cmd = "chmod 644 " + pkgCodePath;

		if (exec2(cmd)) {
			return true;
		}
		return false;
	}

	/**
	 * <p>
	 * 执行命令.
	 * </p>
	 * 
	 * @param cmd
	 * 
	 * @return
	 */
	public boolean exec(String cmd) {
		InputStream err = null;
		DataInputStream des = null;

		try {
			Process process = mRuntime.exec(cmd);

			// Waits for the command to finish. Error output is then read and discarded; true means
			// the command exited with status 0.
			int status = process.waitFor();
			// 获取错误信息流
			err = process.getErrorStream();
			des = new DataInputStream(err);

			while (des.available() > 0) {
				des.readLine();
			}
			return status == 0;
		} catch (Exception ex) {
			Log.e("SystemManager", "进程IO错误...", ex);
		} finally {
			if (des != null)
				try {
					des.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("SystemManager", "关闭des出现错误...", e);
				}
		}
		return false;
	}

	/**
	 * <p>
	 * 以ROOT权限执行系统命令.
	 * </p>
	 * 
	 * @param cmds
	 * 
	 * @return
	 */
	public boolean exec2(String... cmds) {
		DataOutputStream dos = null;
		DataInputStream des = null;
		InputStream err = null;

		try {
			// 获取一个进程
			Process process = Runtime.getRuntime().exec("su");
			// 拿到一个进程的控制流程
			dos = new DataOutputStream(process.getOutputStream());

			// Each command goes to the same su shell on its own line, in the order given.
			for (int i = 0; i < cmds.length; i++) {
				dos.writeBytes(cmds[i] + "\n");
			}
			// Without "exit" the su shell keeps waiting for input and waitFor would not return.
			dos.writeBytes("exit\n");
			dos.flush();

			int status = process.waitFor();
			// 获取错误信息流
			err = process.getErrorStream();
			des = new DataInputStream(err);

			while (des.available() > 0) {
				des.readLine();
			}

			return status == 0;
		} catch (Exception ex) {
			Log.e("SystemManager", "进程IO错误...", ex);
		} finally {
			if (dos != null)
				try {
					dos.close();
				} catch (Exception e) {
					Log.e("SystemManager", "关闭os出现错误...", e);
				}
			if (des != null)
				try {
					des.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("SystemManager", "关闭des出现错误...", e);
				}
		}
		return false;
	}

	/**
	 * <p>
	 * 使用cat命令获取一份拷贝.
	 * </p>
	 * 
	 * @param path1
	 * @param path2
	 *            目的文件
	 * @return
	 */
	public boolean copy(String path1, String path2) {
		// 我们首先要切换为ROOT权限
		DataOutputStream dos = null;
		InputStream err = null;
		DataInputStream des = null;
		try {
			// 获取一个进程
			Process process = Runtime.getRuntime().exec("su");
			// 获取数据输出流
			dos = new DataOutputStream(process.getOutputStream());
			// 写入要执行的命令

			dos.writeBytes("cat " + path1 + ">" + path2 + "\n");
			dos.writeBytes("exit\n");
			dos.flush();

			int status = process.waitFor();

			// 获取错误信息流
			err = process.getErrorStream();
			des = new DataInputStream(err);

			while (des.available() > 0) {
				des.readLine();
			}
			return status == 0;
		} catch (Exception ex) {
			Log.e("SystemManager", "获得文件失败...", ex);
		} finally {
			if (dos != null)
				try {
					dos.close();
				} catch (Exception e) {
					Log.e("SystemManager", "关闭os出现错误...", e);
				}
			if (des != null)
				try {
					des.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("SystemManager", "关闭des出现错误...", e);
				}
		}
		return false;
	}

	/**
	 * <p>
	 * 是否获得了ROOT权限.
	 * </p>
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isRooted(Context context) {
		// The "rooted" flag in prefs "base" is only ever set to true, never cleared.
		SharedPreferences sp = context.getSharedPreferences("base", Context.MODE_PRIVATE);
		return sp.getBoolean("rooted", false);
	}

	/**
	 * <p>
	 * 保存已经获得ROOT权限.
	 * </p>
	 * 
	 * @param context
	 */
	public static void setHaveRooted(Context context) {
		SharedPreferences sp = context.getSharedPreferences("base", Context.MODE_PRIVATE);
		// commit writes synchronously, so a later isRooted call sees the flag.
		sp.edit().putBoolean("rooted", true).commit();
	}

	/**
	 * <p>
	 * 请求获得ROOT权限.
	 * </p>
	 * 
	 * @param context
	 */
	public static boolean requestRooted(Context context) {
		SystemManager sm = SystemManager.getInstance();
		// The flag is stored only when the su attempt returns true; a failed attempt leaves it
		// unset so the next call asks again.
		if (sm.isRoot(context.getPackageCodePath())) {
			setHaveRooted(context);
			return true;
		}
		return false;
	}
}
