/*
 * Calls a public method on an object by reflection, either on the UI thread through runOnUiThread
 * or on the GL thread through mGLView.queueEvent, optionally after a delay. Public overloads
 * resolve the Method from explicit parameter types or from the arguments' runtime classes. Private
 * overloads then wrap the invoke call in a Runnable. Failures in both lookup and invocation are
 * logged and never thrown.
 */
package com.minelor.spartanwar.utils.gl;

import android.os.Handler;
import android.os.Message;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.lang.reflect.Method;

public class GLThreadTask {

	/**
	 * When params is empty, parameterTypes is ignored and the no-argument method is looked up.
	 * params must not be null.
	 */
	public static void performSelectorOnMainThread(final Object receiver,
			String runnableMethod, Class<?>[] parameterTypes,
			final Object[] params) {
		try {
			Method method = null;
			if (params.length == 0) {
				method = receiver.getClass().getMethod(runnableMethod);
			} else {
				method = receiver.getClass().getMethod(runnableMethod,
						parameterTypes);
			}
			if (method != null) {
				performSelectorOnMainThread(receiver, method, params);
			}
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	private static final String TAG = "GLThreadTask";

	/**
	 * Types come from each argument's runtime class, so a null argument throws
	 * NullPointerException. An int passed in is boxed to Integer, so it matches run(Integer) but
	 * not run(int). Only public methods, inherited ones included, are found.
	 */
	private static Method getMethod(final Object receiver,
			String runnableMethod, Object... params)
			throws SecurityException, NoSuchMethodException {
		Method method = null;
		if (params.length == 0) {
			method = receiver.getClass().getMethod(runnableMethod);
		} else {
			Class<?>[] paramTypes = new Class<?>[params.length];
			for (int i = 0; i < params.length; ++i) {
				paramTypes[i] = params[i].getClass();
			}
			method = receiver.getClass().getMethod(runnableMethod, paramTypes);
		}
		return method;
	}

	public static void performSelectorOnGLThread(Object receiver,
			String runnableMethod, Class<?>[] parameterTypes, Object[] params) {
		try {
			Method method = null;
			if (params.length == 0) {
				method = receiver.getClass().getMethod(runnableMethod);
			} else {
				method = receiver.getClass().getMethod(runnableMethod,
						parameterTypes);
			}
			if (method != null) {
				performSelectorOnGLThread(receiver, method, params);
			}
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	public static void performSelectorOnGLThread(Object receiver,
			String runnableMethod, Object... params) {
		try {
			Method method = getMethod(receiver, runnableMethod, params);
			performSelectorOnGLThread(receiver, method, params);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	/**
	 * The task runs later on the GL thread, so its exceptions reach the log rather than this
	 * caller.
	 */
	private static void performSelectorOnGLThread(final Object receiver,
			final Method method, final Object... params) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					method.invoke(receiver, params);
				} catch (Exception e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		};
		GameActivity.gameActivity.mGLView.queueEvent(r);
	}

	public static void performSelectorOnGLThreadAfterDelay(Object receiver,
			String runnableMethod, long delayMillis, Object... params) {
		try {
			Method method = getMethod(receiver, runnableMethod, params);
			performSelectorOnGLThreadAfterDelay(receiver, method, delayMillis,
					params);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	private static void performSelectorOnGLThreadAfterDelay(
			final Object receiver, final Method method, long delayMillis,
			final Object... params) {
		// A Handler built this way binds to the calling thread's Looper, so the caller needs one.
		// When the message arrives it only queues the call on the GL thread, so delayMillis is a
		// minimum wait.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							method.invoke(receiver, params);
						} catch (Exception e) {
							DebugUtil.LogException(TAG, e);
						}
					}
				};
				GameActivity.gameActivity.mGLView.queueEvent(r);
			}
		};
		handler.sendEmptyMessageDelayed(0, delayMillis);
	}

	/**
	 * Runs the call on the UI thread: immediately if the caller is already on it, otherwise it is
	 * posted.
	 */
	private static void performSelectorOnMainThread(final Object receiver,
			final Method method, final Object... params) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					method.invoke(receiver, params);
				} catch (Exception e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		};
		GameActivity.gameActivity.runOnUiThread(r);
	}
}
