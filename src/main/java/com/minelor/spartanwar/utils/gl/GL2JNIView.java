/*
 * Hosts a native OpenGL ES 2.0 renderer in an Android view and manages the EGL objects it runs on.
 * GLSurfaceView drives it through the nested factories: ConfigChooser reads GL2JNILib's view
 * settings to pick a config, ContextFactory builds a main context plus any extra pbuffer-backed
 * contexts that share its objects, and WindowSurfaceFactory keeps the window surface in slot 0 of
 * the shared mContexts/mSurfaces arrays. Renderer forwards each frame and resize to GL2JNILib and
 * serves one-shot screen captures requested through startCaptureScreen under the view's lock.
 * Touch input is turned into native touch calls posted to the GL thread, and setCurrentContext
 * lets callers bind any slot by index.
 */
package com.minelor.spartanwar.utils.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import java.util.StringTokenizer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GL2JNIView extends GLSurfaceView {

	/**
	 * Log tag shared by every class in this file, including the static ConfigChooser and
	 * checkEglError.
	 */
	private static String TAG = "GL2JNIView";
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_TOUCH_EVENT = false;

	/**
	 * mEgl and mDisplay are captured in createContext and cleared in destroyContext; mContexts and
	 * mSurfaces are parallel arrays where index 0 is the main context with the window surface and
	 * 1..n are extra contexts with their pbuffers.
	 */
	private EGL10 mEgl = null;
	private EGLDisplay mDisplay = null;
	private EGLSurface mSurface = null;
	private EGLContext[] mContexts = null;
	private EGLSurface[] mSurfaces = null;

	/**
	 * NV coverage attributes feed the CSAA scoring in ConfigChooser; the depth-encoding pair forms
	 * the extra entry in s_configAttribs_nonlinear.
	 */
	private static int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
	private static int EGL_COVERAGE_SAMPLES_NV = 0x30E1;
	private static int EGL_DEPTH_ENCODING_NV = 0x30E2;
	private static int EGL_DEPTH_ENCODING_NONLINEAR_NV = 0x30E3;

	private static int EGL_OPENGL_ES2_BIT = 4;
	private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	private long lastRenderingTime;
	private static final long NANOSECONDSPERMILLSECOND = 1000000;

	private static final long NANOSECONDSACCURACY = 5000000;

	private static final long ANIMINTERVIAL = 33000000L;

	/**
	 * Written by startCaptureScreen and read and cleared in Renderer.captureScreen, both while
	 * holding this view's monitor.
	 */
	private boolean needCaptureScreen = false;
	private ScreenCaptureListener mScreenCaptureListener = null;

	public interface ScreenCaptureListener {

		public abstract void onScreenCaptured(Bitmap bitmap);
	}

	public GL2JNIView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Asks GLSurfaceView to keep the EGL context across pause, so the contexts built in
		// ContextFactory need not be rebuilt on each resume.
		setPreserveEGLContextOnPause(true);
		init(false);
	}

	public GL2JNIView(Context context, boolean translucent) {
		super(context);
		setPreserveEGLContextOnPause(true);
		init(translucent);
	}

	static private int s_eglErrorCount = 0;
	/**
	 * Drains the EGL error queue, logging each code, and returns false if any was pending. If one
	 * drain exceeds 100 errors it returns true with the count above zero, so the next call skips
	 * draining, resets the count and also returns true.
	 */
	static private boolean checkEglError(String prompt, EGL10 egl) {
		final int MAX_COUNT = 100;

		boolean result = true;

		// errors are only drained when the previous call did not hit the limit
		if (s_eglErrorCount == 0) {
			int error;
			while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
				Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
				result = false;

				s_eglErrorCount++;
				if (s_eglErrorCount > MAX_COUNT) {
					Log.e(TAG, "eglGetError() bug detected! Further calls will be ignored (forced success)");
					return true;
				}
			}
		}

		s_eglErrorCount = 0;
		return result;
	}

	/**
	 * The factories and chooser are set before setRenderer because GLSurfaceView rejects these
	 * setters once a renderer exists.
	 */
	private void init(boolean translucent) {
		if (translucent) {
			// Only the second constructor can pass true; the XML constructor always builds an
			// opaque view.
			this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}

		setEGLContextFactory(new ContextFactory());

		setEGLWindowSurfaceFactory(new WindowSurfaceFactory());

		setEGLConfigChooser(new ConfigChooser());

		setRenderer(new Renderer());

		lastRenderingTime = System.nanoTime();        
	}

	/**
	 * Keeps mSurface and mSurfaces[0] pointing at the live window surface, so setCurrentContext(0)
	 * binds the main context to the current window.
	 */
	private class WindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {

		public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
				EGLConfig config, Object nativeWindow) {
			// Draining errors first makes the following check report only failures from creating
			// this surface.
			checkEglError("Before create window", egl);
			EGLSurface eglSurface = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
			checkEglError("After create window", egl);
			mSurface = eglSurface;
			// mSurfaces is still null before the first successful createContext; then slot 0 is
			// later copied from mSurface there.
			if(mSurfaces != null) mSurfaces[0] = eglSurface;
			return eglSurface;
		}

		public void destroySurface(EGL10 egl, EGLDisplay display,
				EGLSurface surface) {
			egl.eglDestroySurface(display, surface);

			mSurface = null;
			if(mSurfaces != null) mSurfaces[0] = null;
		}

	}

	/**
	 * EGL treats color sizes as minimums, so these lists only require at least 4 bits per channel
	 * and ES2 support; ConfigChooser filters exact sizes afterwards.
	 */
	private static int s_configAttribs_nonlinear[] = {
		EGL10.EGL_RED_SIZE, 4,
		EGL10.EGL_GREEN_SIZE, 4,
		EGL10.EGL_BLUE_SIZE, 4,
		EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
		EGL_DEPTH_ENCODING_NV, EGL_DEPTH_ENCODING_NONLINEAR_NV,
		EGL10.EGL_NONE
	};

	private static int s_configAttribs_default[] = {
		EGL10.EGL_RED_SIZE, 4,
		EGL10.EGL_GREEN_SIZE, 4,
		EGL10.EGL_BLUE_SIZE, 4,
		EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
		EGL10.EGL_NONE
	};

	/**
	 * Every extra context gets its own 1x1 pbuffer, just enough to make it current.
	 */
	private static int s_extraSurfaceAttribs[] = {
		EGL10.EGL_WIDTH, 1,
		EGL10.EGL_HEIGHT, 1,
		EGL10.EGL_NONE
	};

	private class Renderer implements GLSurfaceView.Renderer {

		private int width = 0;
		private int height = 0;

		/**
		 * Capture runs after GL2JNILib.step so the pixels read are the frame just drawn.
		 */
		public void onDrawFrame(GL10 gl) {
			DebugUtil.LogDebug(TAG, "onDrawFrame 1");

			GL2JNILib.step();

			DebugUtil.LogDebug(TAG, "onDrawFrame 2");

			this.captureScreen(gl);

			DebugUtil.LogDebug(TAG, "onDrawFrame 3");
		}

		private void captureScreen(GL10 gl) {
			// Holds the view's lock, so a request made meanwhile waits and is not cleared unseen.
			synchronized (GL2JNIView.this) {
				if (GL2JNIView.this.needCaptureScreen) {
					// Uses the size stored by the last onSurfaceChanged; both are 0 before the
					// first resize.
					Bitmap bitmap = GraphicUtils.savePixels(this.width, this.height, gl);
					if (mScreenCaptureListener != null) {
						mScreenCaptureListener.onScreenCaptured(bitmap);
					}
					System.gc();
					GL2JNIView.this.needCaptureScreen = false;
					// Clearing the listener means each request gets one callback; a new request
					// needs another startCaptureScreen call.
					mScreenCaptureListener = null;
				}
			}
		}

		/**
		 * Stores the size for screen capture, passes it to native code, then sets an orthographic
		 * projection in pixel units with the origin at the bottom left and a viewport covering the
		 * whole surface.
		 */
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			DebugUtil.LogDebug(TAG, String.format("Renderer::onSurfaceChanged(%d, %d)", width, height));

			this.width = width;
			this.height = height;

			GL2JNILib.resize(width, height);

			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// For a 1280x720 surface this maps x 0..1280 and y 0..720 straight to pixels, with
			// depth limited to -10..10.
			gl.glOrthof(0, width, 0, height, -10, 10);
			gl.glViewport(0, 0, width, height);

			DebugUtil.LogDebug(TAG, "onSurfaceChanged 1");
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			DebugUtil.LogInfo(TAG, String.format("Renderer::onSurfaceCreated()"));

			// Paired with stateChanged(false) in destroyContext.
			GL2JNILib.stateChanged(true);
			// GL strings are stored into DeviceInfo; any exception is swallowed so a failed query
			// cannot abort surface creation.
			try {
			    Log.e("kestrel", "GL_RENDERER:::::"+gl.glGetString(GL10.GL_RENDERER));
			    Log.e("kestrel", "GL_VENDOR::::: "+gl.glGetString(GL10.GL_VENDOR));
			    Log.e("kestrel", "GL_VERSION::::: "+gl.glGetString(GL10.GL_VERSION));
			    DeviceInfo.setGpuRender(gl.glGetString(GL10.GL_RENDERER));
			    DeviceInfo.setGpuVendor(gl.glGetString(GL10.GL_VENDOR));
			    DeviceInfo.setGpuVersion(gl.glGetString(GL10.GL_VERSION));
			} catch (Exception ignored) {
			}
		}

	}

	private class ContextFactory implements GLSurfaceView.EGLContextFactory {
		public EGLContext createContext(EGL10 egl, EGLDisplay display,
				EGLConfig config) {
			Log.w(TAG, "creating OpenGL ES 2.0 context(s)");
			checkEglError("Before eglCreateContext", egl);

			// Requests an OpenGL ES 2.0 client context; the same list is reused for the extra
			// contexts.
			int[] attrib_list_context = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
			EGLContext mainContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list_context);
			mDisplay = display;
			mEgl = egl;

			// The native side chooses how many extra contexts to attempt; the number really
			// created is sent back through setNumExtraContext when it differs.
			int numExtraContext = GL2JNILib.getNumExtraContext();            

			// When the main context fails, the arrays and all extra contexts are skipped and
			// mainContext is returned as is.
			boolean errorsOccurred = !checkEglError("After eglCreateContext", egl) || mainContext == null;
			if(!errorsOccurred){
				mContexts = new EGLContext[numExtraContext + 1];
				mSurfaces = new EGLSurface[numExtraContext + 1];
				mContexts[0] = mainContext;
				mSurfaces[0] = mSurface;

				int[] queryResult = new int[1];
				// Template for the pbuffer config of the extras: each zero value is replaced by
				// the main config's value below, while the surface type stays fixed at pbuffer.
				int[] attrib_list_cfg = {
					EGL10.EGL_ALPHA_SIZE, 0, // device-dependent
					EGL10.EGL_RED_SIZE, 0, // device-dependent
					EGL10.EGL_GREEN_SIZE, 0, // device-dependent
					EGL10.EGL_BLUE_SIZE, 0, // device-dependent
					EGL10.EGL_DEPTH_SIZE, 0, // device-dependent
					EGL10.EGL_STENCIL_SIZE, 0, // device-dependent
					EGL10.EGL_RENDERABLE_TYPE, 0, // device-dependent
					EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, // identical
					EGL10.EGL_NONE
				};

				// Fills value slots 1, 3, ..., 13 from the main config and stops at slot 15, whose
				// pbuffer bit is non-zero; the test runs before the fill, so a queried value of
				// zero does not stop the loop.
				int valueIndex = 1;
				while(attrib_list_cfg[valueIndex] == 0){
					egl.eglGetConfigAttrib(display, config, attrib_list_cfg[valueIndex - 1], queryResult);
					attrib_list_cfg[valueIndex] = queryResult[0];
					valueIndex += 2;
				}
				// index of the last device-dependent value (the renderable type)
				valueIndex -= 2;

				EGLConfig contextConfig = null;

				// With a null config array this call only counts the matches into queryResult[0].
				// The second call below fetches them.
				egl.eglChooseConfig(display, attrib_list_cfg, null, 0, queryResult);
				// A failed count or zero matches leads to the else branch, which drops all extra
				// contexts.
				errorsOccurred = !checkEglError("After count config for extra", egl) || queryResult[0] <= 0;
				if(!errorsOccurred){
					EGLConfig[] eglConfigs = new EGLConfig[queryResult[0]];
					egl.eglChooseConfig(display, attrib_list_cfg, eglConfigs, eglConfigs.length, queryResult);
					errorsOccurred = !checkEglError("After choose config for extra", egl) || queryResult[0] != eglConfigs.length;
					if(errorsOccurred) throw new RuntimeException("something is terribly wrong");

					for(int i = 0; i < eglConfigs.length; i++){
						boolean match = true;
						// Exact match on alpha, red, green, blue, depth and stencil (slots 1 to
						// 11). With valueIndex at 13, the renderable type is left for the bitmask
						// test below.
						for(int j = 1; j < valueIndex; j += 2){
							egl.eglGetConfigAttrib(display, eglConfigs[i], attrib_list_cfg[j - 1], queryResult);
							if(queryResult[0] != attrib_list_cfg[j]){
								match = false;
								break;
							}
						}
						// The renderable type is a bitmask, so a candidate only needs one bit in
						// common with the main config.
						if(match){
							egl.eglGetConfigAttrib(display, eglConfigs[i], attrib_list_cfg[valueIndex - 1], queryResult);
							if((attrib_list_cfg[valueIndex] & queryResult[0]) != 0){
								contextConfig = eglConfigs[i];
								break;
							}
						}
					}
					// No config matched the main one exactly, so no extra contexts are attempted.
					if(contextConfig == null) numExtraContext = 0;
				}else{
					numExtraContext = 0;
					contextConfig = null;
				}

				// Each pass tries one extra: a pbuffer, a context sharing objects with
				// mainContext, and a test eglMakeCurrent. A failure cleans up and lowers the
				// target by one, retrying the same slot; asking for 3 where the second fails gives
				// 2 tries at slot 1 with a target of 2.
				int currentContext = 0;
				while(currentContext < numExtraContext){
					EGLContext extraContext = null;
					EGLSurface extraSurface = egl.eglCreatePbufferSurface(display, contextConfig, s_extraSurfaceAttribs);
					errorsOccurred = !checkEglError("After eglCreatePbufferSurface for extra " + currentContext, egl) 
							|| extraSurface == null 
							|| extraSurface == EGL10.EGL_NO_SURFACE;
					if(!errorsOccurred){
						extraContext = egl.eglCreateContext(display, config, mainContext, attrib_list_context);
						errorsOccurred = !checkEglError("After eglCreateContext extra " + currentContext, egl) 
								|| extraContext == null 
								|| extraContext == EGL10.EGL_NO_CONTEXT;
						if(!errorsOccurred){
							// mEgl and mDisplay were set above to this same egl and display.
							boolean makeCurrentResult = mEgl.eglMakeCurrent(mDisplay, extraSurface, extraSurface, extraContext);
							errorsOccurred = !checkEglError("After try eglMakeCurrent for extra " + currentContext, egl) || !makeCurrentResult;
							if(!errorsOccurred){
								mContexts[1 + currentContext] = extraContext;
								mSurfaces[1 + currentContext] = extraSurface;
								currentContext++;
							}
						}
					}
					if(errorsOccurred){
						if(extraSurface != null) egl.eglDestroySurface(display, extraSurface);
						if(extraContext != null) egl.eglDestroyContext(display, extraContext);
						numExtraContext -= 1;//try to create one less extra context
					}
				}

				// Some extras failed, so the arrays are shrunk to the contexts actually made,
				// keeping slot 0, and the native side learns the real count.
				if(numExtraContext != mContexts.length - 1){//treat partial success as success, update value
					EGLContext[] updatedContexts = new EGLContext[numExtraContext + 1];
					EGLSurface[] updatedSurfaces = new EGLSurface[numExtraContext + 1];
					System.arraycopy(mContexts, 0, updatedContexts, 0, numExtraContext + 1);
					System.arraycopy(mSurfaces, 0, updatedSurfaces, 0, numExtraContext + 1);
					mContexts = updatedContexts;
					mSurfaces = updatedSurfaces;
					GL2JNILib.setNumExtraContext(numExtraContext);
				}
				// The last successful extra was left current on this thread by the test above;
				// this leaves no context bound.
				mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			}

			Log.w(TAG, String.format("created 1 main OpenGL ES 2.0 context and %d extra OpenGL ES 2.0 context(s)", numExtraContext));
			return mainContext;
		}

		/**
		 * Needs mContexts and mSurfaces set by a successful createContext; extras go first, then
		 * the main context, then the shared EGL state is cleared before CommonUtils.killSelf.
		 */
		public void destroyContext(EGL10 egl, EGLDisplay display,
				EGLContext context) {
			DebugUtil.LogDebug(TAG, "destroyContext 1");
			GL2JNILib.stateChanged(false);
			// Starts at 1 because slot 0 holds the main context, destroyed below through the
			// argument, and the window surface, which WindowSurfaceFactory owns.
			for(int i = 1; i < mContexts.length; i++){
				Log.w(TAG, String.format("destroying extra OpenGL ES 2.0 context number %d / %d", i, mContexts.length - 1));
				egl.eglDestroyContext(display, mContexts[i]);
				egl.eglDestroySurface(display, mSurfaces[i]);
			}

			Log.w(TAG, "destroying main OpenGL ES 2.0 context");
			egl.eglDestroyContext(display, context);

			// After this, setCurrentContext hits a NullPointerException, which it catches, and
			// returns false.
			mContexts = null;
			mSurfaces = null;
			mDisplay = null;
			mEgl = null;

			DebugUtil.LogDebug(TAG, "destroyContext 2");
			Log.w(TAG, "Done destroying contexts");

			CommonUtils.killSelf();
		}
	}

	private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

		/**
		 * Target sizes copied from GL2JNILib settings at the start of chooseConfig and used to
		 * filter configs.
		 */
		protected int mRedSize;
		protected int mGreenSize;
		protected int mBlueSize;
		protected int mAlphaSize;
		protected int mDepthSize;
		protected int mStencilSize;
		protected int mCSAA;

		/**
		 * Scratch buffer reused by every findConfigAttrib call.
		 */
		private int[] mValue = new int[1];

		/**
		 * Parallel to s_names by index for printConfig; both arrays must keep the same order and
		 * length.
		 */
		private static final int[] s_configAttributes =
		{
			EGL10.EGL_BUFFER_SIZE,
			EGL10.EGL_ALPHA_SIZE,
			EGL10.EGL_BLUE_SIZE,
			EGL10.EGL_GREEN_SIZE,
			EGL10.EGL_RED_SIZE,
			EGL10.EGL_DEPTH_SIZE,
			EGL10.EGL_STENCIL_SIZE,
			EGL10.EGL_CONFIG_CAVEAT,
			EGL10.EGL_CONFIG_ID,
			EGL10.EGL_LEVEL,
			EGL10.EGL_MAX_PBUFFER_HEIGHT,
			EGL10.EGL_MAX_PBUFFER_PIXELS,
			EGL10.EGL_MAX_PBUFFER_WIDTH,
			EGL10.EGL_NATIVE_RENDERABLE,
			EGL10.EGL_NATIVE_VISUAL_ID,
			EGL10.EGL_NATIVE_VISUAL_TYPE,
			0x3030, // EGL_PRESERVED_RESOURCES
			EGL10.EGL_SAMPLES,
			EGL10.EGL_SAMPLE_BUFFERS,
			EGL10.EGL_SURFACE_TYPE,
			EGL10.EGL_TRANSPARENT_TYPE,
			EGL10.EGL_TRANSPARENT_RED_VALUE,
			EGL10.EGL_TRANSPARENT_GREEN_VALUE,
			EGL10.EGL_TRANSPARENT_BLUE_VALUE,
			0x3039, // EGL_BIND_TO_TEXTURE_RGB
			0x303A, // EGL_BIND_TO_TEXTURE_RGBA
			0x303B, // EGL_MIN_SWAP_INTERVAL
			0x303C, // EGL_MAX_SWAP_INTERVAL
			EGL10.EGL_LUMINANCE_SIZE,
			EGL10.EGL_ALPHA_MASK_SIZE,
			EGL10.EGL_COLOR_BUFFER_TYPE,
			EGL10.EGL_RENDERABLE_TYPE,
			0x3042, // EGL_CONFORMANT

			EGL_COVERAGE_BUFFERS_NV,
			EGL_COVERAGE_SAMPLES_NV
		};

		private static final String[] s_names =
		{
			"EGL_BUFFER_SIZE",
			"EGL_ALPHA_SIZE",
			"EGL_BLUE_SIZE",
			"EGL_GREEN_SIZE",
			"EGL_RED_SIZE",
			"EGL_DEPTH_SIZE",
			"EGL_STENCIL_SIZE",
			"EGL_CONFIG_CAVEAT",
			"EGL_CONFIG_ID",
			"EGL_LEVEL",
			"EGL_MAX_PBUFFER_HEIGHT",
			"EGL_MAX_PBUFFER_PIXELS",
			"EGL_MAX_PBUFFER_WIDTH",
			"EGL_NATIVE_RENDERABLE",
			"EGL_NATIVE_VISUAL_ID",
			"EGL_NATIVE_VISUAL_TYPE",
			"EGL_PRESERVED_RESOURCES",
			"EGL_SAMPLES",
			"EGL_SAMPLE_BUFFERS",
			"EGL_SURFACE_TYPE",
			"EGL_TRANSPARENT_TYPE",
			"EGL_TRANSPARENT_RED_VALUE",
			"EGL_TRANSPARENT_GREEN_VALUE",
			"EGL_TRANSPARENT_BLUE_VALUE",
			"EGL_BIND_TO_TEXTURE_RGB",
			"EGL_BIND_TO_TEXTURE_RGBA",
			"EGL_MIN_SWAP_INTERVAL",
			"EGL_MAX_SWAP_INTERVAL",
			"EGL_LUMINANCE_SIZE",
			"EGL_ALPHA_MASK_SIZE",
			"EGL_COLOR_BUFFER_TYPE",
			"EGL_RENDERABLE_TYPE",
			"EGL_CONFORMANT",

			"EGL_COVERAGE_BUFFERS_NV",
			"EGL_COVERAGE_SAMPLES_NV"
		};

		/**
		 * Returns defaultValue when the query fails, which makes a config without the attribute
		 * count as size 0 in the filters.
		 */
		private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
			if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
				return mValue[0];
			}
			return defaultValue;
		}

		/**
		 * A failed query leaves an EGL error pending; draining it keeps later checkEglError calls
		 * from reporting it.
		 */
		private void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config) {
			int[] value = new int[1];
			for(int i = 0; i < s_configAttributes.length; i++)
			{
				int attribute = s_configAttributes[i];
				String name = s_names[i];
				if(egl.eglGetConfigAttrib(display, config, attribute, value))
				{
					Log.w(TAG, String.format("  %s: %d\n", name, value[0]));
				}
				else
				{
					while(egl.eglGetError() != EGL10.EGL_SUCCESS);
				}
			}
		}

		private void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
			final int numConfig = configs.length;
			Log.w(TAG, String.format("%d configurations\n", numConfig));
			for (int i = 0; i < numConfig; i++) {
				Log.w(TAG, String.format("Configuration %d:\n", i));
				printConfig(egl, display, configs[i]);
			}
		}

		/**
		 * initGL and getViewSettings run before the GL2JNILib mPixelSize, mDepthSize,
		 * mStencilSize, mCSAA and mDepthNonLinear fields are read below.
		 */
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			GL2JNILib.initGL();

			GL2JNILib.getViewSettings();

			// Print driver info
			Log.w(TAG, "EGL Vendor" + egl.eglQueryString(display, EGL10.EGL_VENDOR));
			Log.w(TAG, "EGL Version: " + egl.eglQueryString(display, EGL10.EGL_VERSION));

			String eglExtensions = egl.eglQueryString(display, EGL10.EGL_EXTENSIONS);
			boolean coverageSampleSupported = false;
			Log.w(TAG, "EGL Extensions:");
			// Splits the extension string on whitespace; coverage sampling counts as supported
			// only for an exact EGL_NV_coverage_sample token.
			for(StringTokenizer stringTokenizer = new StringTokenizer(eglExtensions); stringTokenizer.hasMoreTokens();){
				String token = stringTokenizer.nextToken();
				Log.w(TAG, "\t" + token);
				if(token.equals("EGL_NV_coverage_sample")) coverageSampleSupported = true;
			}

			checkEglError("chooseConfig (init)", egl);

			mAlphaSize = 0;
			// 32 sets 8 bits of alpha and falls through to 8-8-8 color; 24 gives 8-8-8 with no
			// alpha; any other value, such as 16, gives 5-6-5 with no alpha.
			switch(GL2JNILib.mPixelSize){
			case 32:
				mAlphaSize = 8;
			case 24:
				mRedSize = 8;
				mGreenSize = 8;
				mBlueSize = 8;
				break;
			default:
				mRedSize = 5;
				mGreenSize = 6;
				mBlueSize = 5;
				break;
			}

			mDepthSize = GL2JNILib.mDepthSize;
			mStencilSize = GL2JNILib.mStencilSize;
			mCSAA = GL2JNILib.mCSAA;

			// The nonlinear list is used only if this setting is 1 and that list has at least one
			// match; otherwise the default list is counted instead.
			boolean useNonLinear = GL2JNILib.mDepthNonLinear == 1;

			int[] numConfigs = new int[1];
			egl.eglChooseConfig(display, s_configAttribs_nonlinear, null, 0, numConfigs);
			checkEglError("chooseConfig (get)", egl);
			if(numConfigs[0] <= 0 || !useNonLinear){
				egl.eglChooseConfig(display, s_configAttribs_default, null, 0, numConfigs);
				checkEglError("chooseConfig (get)", egl);
				useNonLinear = false;
			}

			if (numConfigs[0] <= 0) {
				throw new IllegalArgumentException("No configs match configSpec");
			}

			// The second call fills the array with the list that produced the count.
			EGLConfig[] configs = new EGLConfig[numConfigs[0]];
			if(useNonLinear){
				egl.eglChooseConfig(display, s_configAttribs_nonlinear, configs, numConfigs[0], numConfigs);
			}
			else{
				egl.eglChooseConfig(display, s_configAttribs_default, configs, numConfigs[0], numConfigs);
			}
			checkEglError("chooseConfig (list)", egl);

			EGLConfig config = chooseConfig(egl, display, configs, coverageSampleSupported);
			checkEglError("chooseConfig (end)", egl);
			return config;
		}

		/**
		 * Keeps configs with at least the requested depth and stencil and exactly the requested
		 * RGBA sizes, then returns the first whose coverage buffers times samples equals mCSAA, or
		 * else the one with the nearest positive product; null if none pass the filter.
		 */
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs, boolean coverageSampleSupported) {
			EGLConfig possible[] = new EGLConfig[configs.length];
			int possbileCount = 0;
			for(EGLConfig config : configs){
				int d = findConfigAttrib(egl, display,  config, EGL10.EGL_DEPTH_SIZE, 0);
				int s = findConfigAttrib(egl, display,  config, EGL10.EGL_STENCIL_SIZE, 0);
				if(d < mDepthSize) continue;
				if(s < mStencilSize) continue;

				int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
				int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
				int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
				int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

				if(r != mRedSize || g != mGreenSize
						|| b != mBlueSize || a != mAlphaSize) continue;

				possible[possbileCount++] = config;
			}

			if(possbileCount != 0){
				EGLConfig best = possible[0];
				int bestDistance = Integer.MAX_VALUE;
				// Declared outside the loop, so without coverage support t stays 0 for every
				// config: mCSAA 0 returns the first candidate and any other value returns
				// possible[0].
				int t = 0;
				for(int i = 0; i < possbileCount; i++){
					EGLConfig config = possible[i];

					if(coverageSampleSupported){
						int b = findConfigAttrib(egl, display, config, EGL_COVERAGE_BUFFERS_NV, 0);
						int s = findConfigAttrib(egl, display, config, EGL_COVERAGE_SAMPLES_NV, 0);
						t = b * s;
					}

					if(mCSAA == t) return config;
					else if(t > 0 && Math.abs(t - mCSAA) < bestDistance){
						best = config;
						bestDistance = Math.abs(t - mCSAA);
					}
				}
				return best;
			}
			return null;
		}
	}

	/**
	 * Turns touches into native calls with state 1 for down, 2 for move and 0 for up, an id equal
	 * to the pointer id plus 1, and truncated coordinates, each posted to the GL thread. Returns
	 * true even for ignored actions, so the view consumes every event.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent evt) {

		final int action = evt.getAction();
		// The bits under ACTION_POINTER_ID_MASK hold a pointer index, which is passed to getX, getY
		// and getPointerId.
		final int code = action & MotionEvent.ACTION_MASK;
		final int pointerCount = evt.getPointerCount();
		final int pointerIndex = (MotionEvent.ACTION_POINTER_ID_MASK & action) 
				>> MotionEvent.ACTION_POINTER_ID_SHIFT;

		DebugUtil.LogDebug(TAG, "onTouchEvent 1");
		if(action == MotionEvent.ACTION_MOVE){
			// A move event carries every active pointer, so one native call is posted per pointer.
			for(int i = 0; i < pointerCount; i++){
				final int state = 2;
				final int x = (int)evt.getX(i);
				final int y = (int)evt.getY(i);
				final int id = evt.getPointerId(i) + 1;

				CommonUtils.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						GL2JNILib.touchEvent(state, id, x, y);
					}
				});
			}
		}
		else{
			int state;
			if(action == MotionEvent.ACTION_DOWN){
				state = 1;
			} else if(code == MotionEvent.ACTION_POINTER_DOWN){
				state = 1;
			}else if(code == MotionEvent.ACTION_POINTER_UP){
				state = 0;
			} else if(code == MotionEvent.ACTION_UP){
				state = 0;
			} else{
				// Other actions, such as cancel, are consumed without any native call.
				return true;
			}
			// For a plain down or up the index bits are zero, so the first pointer is reported.
			final int x = (int)evt.getX(pointerIndex);
			final int y = (int)evt.getY(pointerIndex);
			final int id = evt.getPointerId(pointerIndex) + 1;

			CommonUtils.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					DebugUtil.LogDebug(TAG, "onTouchEvent 3");
					GL2JNILib.touchEvent(state, id, x, y);
					DebugUtil.LogDebug(TAG, "onTouchEvent 4");
				}
			});
		}
		DebugUtil.LogDebug(TAG, "onTouchEvent 2");

		return true;
	}


	/**
	 * A negative index releases the current binding; otherwise the slot's context is bound to its
	 * own surface, the window surface for 0 and a pbuffer for extras. A bad index or cleared
	 * arrays raise an exception that is logged, and false is returned.
	 */
	public boolean setCurrentContext(int index) {
		boolean result = false;
		try  {
			if (index < 0) {
				result = mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_CONTEXT);
			}
			else {
				boolean success = mEgl.eglMakeCurrent(mDisplay, mSurfaces[index], mSurfaces[index],
						mContexts[index]);
				// Drains pending errors so they are not blamed on a later check; the result still
				// comes from eglMakeCurrent's return value.
				checkEglError("setCurrentContext(" + index + ")", mEgl);
				if (!success) {
					Log.e(TAG, "setCurrentContext(" + index + ") failed");
				}
				result = success;
			}
		}
		catch(Exception e) {
			Log.e(TAG, "exception caught in setCurrentContext:");
			Log.e(TAG, Log.getStackTraceString(e));
		}

		return result;
	}

	/**
	 * Uses the same monitor as Renderer.captureScreen; a second call before the next frame
	 * replaces the listener, so only the latest is notified.
	 */
	public synchronized void startCaptureScreen(ScreenCaptureListener listener) {
		mScreenCaptureListener =  listener;
		needCaptureScreen = true;
	}

}
