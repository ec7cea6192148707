/*
 * Connects one shared Android edit box (the static mEditText) with native code through JNI, so
 * each TextInput instance configures, places, shows and hides that same box for a native caller.
 * The constructor posts initInput to the UI thread and signals completion through isInitComplete
 * and a notify on the instance monitor; showEditBox waits on that before it starts native editing
 * and raises the soft keyboard. The TextWatcher callbacks forward edits to native by queuing
 * runnables on the GL view's thread, and the buffer is reverted to the snapshot from
 * beforeTextChanged when native refuses an edit or a byte limit is exceeded. Window resizes from
 * MyRelativeLayout move or shrink the box out of the keyboard's way and report the covered height
 * to native, or close the input when the window is back to full height.
 */
package com.minelor.spartanwar.utils.input;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.spartanwar.utils.view.MyEditText;
import com.minelor.spartanwar.utils.view.MyRelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class TextInput implements TextView.OnEditorActionListener, TextWatcher, View.OnFocusChangeListener,
	View.OnKeyListener, View.OnTouchListener, MyRelativeLayout.OnWindowResizeListener,
	MyRelativeLayout.IMEBackKeyListener {


	private static final String TAG = "TextInput";
	
    private static final boolean DEBUG = true;
	private static final boolean DEBUG_TEXT_INPUT = DEBUG && true;
	private static final boolean DEBUG_KEYBOARD_ACTION = DEBUG && true;
	private static final boolean DEBUG_EDIT_ACTION = DEBUG && true;
	private static final boolean DEBUG_INIT_INFO = DEBUG && true;
	
	private static final boolean USE_SYS_DEFAULT_KEYBOARD_ADJUST = false;
	
	/**
	 * setFontSize halves every requested size with this factor before applying the height-scale
	 * factor.
	 */
	private static final float FONTSIZE_IOS_TO_ANDROID_SCALE = 0.5f;

	/**
	 * Used only by the compatible-mode branch of initInput, in sp units.
	 */
	private static final int FIXED_FONT_SIZE = 22;

	/**
	 * setAlpha keeps only the low 24 bits (white RGB) and puts the caller's alpha in the top byte.
	 */
	private static final int COLOR_OPAQUE = 0xffffffff;
	private static final int COLOR_ALPHA = 0x77ffffff;

	private static final float SHOW_KEYBOARD_HEIGHT_TO_SCREEN_HEIGHT_RATIO = 0.6666667f;
	
	/**
	 * Used only in compatible mode. On a 1080 px tall screen a one-line box is 51 px and a
	 * multi-line box is 205 px (4/21 of 1080, truncated).
	 */
	private static final float FIXED_ONELINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO = 1 / 21.0f;
	private static final float FIXED_MULTILINE_LINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO = 4 / 21.0f;
	
	private static final int ADD_LISTENER_DELAY = 500;
	
	private static final boolean USE_EXTRA_BOTTOM_PADDING = false;
	private static final int EXTRA_BOTTOM_PADDING = 0;
		
	
	/**
	 * Set by init() and cleared by purge(); showEditBox and release dereference it, so init() must
	 * run first.
	 */
	public static InputMethodManager imeManager = null;
	
	/**
	 * Nothing shown here schedules these; purge() only cancels and clears them.
	 */
	public static Timer keyboardTimer = null; 
	public static TimerTask keyboardTimerTask = null; 

	/**
	 * Static, so every TextInput instance drives the same view. initInput creates it lazily and
	 * reuses it afterwards, and purge() removes it from the layout.
	 */
	public static MyEditText mEditText = null;

	/**
	 * Static gate for the text-watcher, key and editor callbacks. initInput clears it, and
	 * showEditBox sets it only 50 ms after asking for the soft keyboard, so edits made before then
	 * are not forwarded to native.
	 */
	public static boolean isShowing = false;
    /**
     * Set by the non-compatible branch of initInput. The first onWindowResize that finds the box
     * clears checkShowing, and the first forwarded edit clears checkInputted.
     */
    public static boolean checkShowing = false;
    public static boolean checkInputted = false;
	
	/**
	 * onTouch uses this to reattach the edit listeners once after the keyboard was marked hidden.
	 */
	public static boolean isKeyboardShowing = false;
		
	/**
	 * Written on the UI thread at the end of the constructor's runnable and read by showEditBox's
	 * wait loop and onWindowResize; volatile so that a different thread sees the write.
	 */
	private volatile boolean isInitComplete = false;
	private String mInputName = null;
	/**
	 * True only for type "TextView" with a height of at least 80.
	 */
	private boolean isMultiLine = false;
	/**
	 * Start offset of the latest forwarded edit, or whatever setMCursorPosition last stored.
	 */
	private int mCursorPosition = 0;
	
	/**
	 * Filled with system UI visibility flags by initUIStatus.
	 */
	private int ui_status;
		
	private static int mInitOffsetY = 0;
	private static int mInitWidth = 0;
	private static int mInitHeight = 0;
	
	private static boolean mFirstInit = true;
	
	private static int mflashW = 640;
	private static int mflashH = 1136;
	/**
	 * Refreshed from DeviceInfo in the non-compatible branch of initInput. They multiply game
	 * coordinates into view pixels in initInput and setSize, and onWindowResize divides the
	 * keyboard height by mHScale to convert it back.
	 */
	private static float mWScale = 1.0f;
	private static float mHScale = 1.0f;

    /**
     * Static, so only the first setPos of the process uses the unscaled 8 px offset.
     */
    private static boolean mFirstEnter = true;

	
	/**
	 * Package-private so HideInputTask can set it. It is cleared before a native call is queued on
	 * the GL thread and set again once that call has run.
	 */
	volatile boolean isNativeComplete = false;
	
	private boolean isFromShowKeyboard = false;
	
	/**
	 * setSize sets this on the UI thread, and isUnconcernedAction consumes it exactly once.
	 */
	private boolean isFromSetSize = false;
	
	private boolean enabled = true;
	/**
	 * Zero or below means no limit; a positive value caps the text's byte length as counted by
	 * getStringLengthInUTF8.
	 */
	private int maxLength = 0;
	/**
	 * Snapshot of the text taken in beforeTextChanged; revertText restores it when an edit is
	 * refused.
	 */
	private String originStr = "";
	/**
	 * True only while revertText rewrites the Editable, so that the watcher callbacks fired by
	 * clear and append are ignored and no new snapshot is taken.
	 */
	private boolean isFromSelfReverse = false;
	/**
	 * The before count of the latest onTextChanged, stored even when the edit is not forwarded;
	 * getText reads it.
	 */
	private int savedBefore = 0;
	
	private String textChangedStr = "";
	private int textChangedRang = 0;
	private int textChangeStart = 0;

	private String textInputBlock = "";
	
	/**
	 * Holds native's verdict from jniChangeCharacter. It is written on the GL thread and read on
	 * the UI thread in nativeAfterTextChanged.
	 */
	private volatile boolean canTextChange = true;
	
	private String showBlock = "";
	/**
	 * Monitor that HideInputTask locks and notifies; package-private for that reason.
	 */
	String hideBlock = "";
	/**
	 * Monitor for the setPos handshake between the calling thread and the UI thread.
	 */
	private String setPosBlock = "";
	
	/**
	 * Set by hideFromDoneKeyboard and cleared by showwhileinit; getText reads it.
	 */
	private volatile boolean isEndEditing = false;
	
	/**
	 * Completion flag for UI-thread work. setPos waits on it under setPosBlock, and
	 * hideFromDoneKeyboard and showwhileinit also toggle it.
	 */
	private volatile boolean isUIComplete = false;
	
	/**
	 * m_lineheight is refreshed from getLineHeight() with the line count after any text update.
	 */
	int m_linecount = 1;
	int m_lineheight = 32;
	
	/**
	 * Last keyboard height passed to native by onWindowResize's runnable; -1 after the box is
	 * reconfigured.
	 */
	private int mCurOffset = -1; 
	
	/**
	 * Static and mutable. Each constructor copies the current value into need_remove and then
	 * resets it to false.
	 */
	private static boolean USE_COMPATIBLE_MODE_NO_MOVE = false;
	private static boolean need_remove = false;

	public TextInput(final String inputName, final String type, final String keyboardType,
			final byte[] content, final int x, final int y, final int w, final int h, 
			final boolean enable, final int alpha, final int fontSize, final int fontColor ) throws InterruptedException {
		
		DebugUtil.LogInfo(TAG, String.format("Init info:\n" + 
				"m_instname: %s, type: %s, keyboardType: %s, content: %s, " +
				"x: %d, y: %d, w: %d, h: %d, enable: %s, alpha: %d," +
				" fontSize: %d, fontColor: %d ", inputName, type, keyboardType, content, 
				x, y, w, h, enable, alpha, fontSize, fontColor));
		// Reset before the init is posted, so that a showEditBox call for this instance waits for
		// this init and not an earlier one.
		isInitComplete = false;
		// Records that a text input exists; onWindowResize's runnable checks this before it
		// notifies native.
		synchronized(GameActivity.sTextInputInited){
			GameActivity.sTextInputInited = true;
		}
		// need_remove keeps the previous mode so that initInput can drop a box that was created
		// under compatible mode.
		need_remove=USE_COMPATIBLE_MODE_NO_MOVE;
		USE_COMPATIBLE_MODE_NO_MOVE = false;
		// The compatible path runs the init on gameHandler after a 1000 ms delay instead of on the
		// UI thread right away.
		if(USE_COMPATIBLE_MODE_NO_MOVE && mEditText!=null && mEditText.getVisibility()!=View.INVISIBLE){
			GameActivity.gameHandler.postDelayed(new Runnable(){

				@Override
				public void run() {
					synchronized (TextInput.this) {
						isShowing =false;
						initInput(inputName, type, keyboardType, content, x, y, w, h, enable, alpha, fontSize, fontColor);
						isInitComplete = true;
						
						TextInput.this.notify();
					}
				}}, 1000);
		}else{
			GameActivity.gameActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Locking the instance here lets the notify below wake showEditBox, which
					// waits on the same monitor.
					synchronized (TextInput.this) {
						isShowing =false;
						initInput(inputName, type, keyboardType, content, x, y, w, h, enable, alpha, fontSize, fontColor);
						isInitComplete = true;
						
						TextInput.this.notify();
					}
				}});
		}
		
	

	}



	

	/**
	 * Called from the editor Done action and the IME back key. It queues the hide on the GL thread
	 * and swallows any exception; without a GL view nothing happens.
	 */
	private void closeInputFromUIThread(){
		final Runnable r = new Runnable() {
			
			@Override
			public void run() {
				try {
					TextInput.this.hideFromDoneKeyboard(true);
				} catch (Exception ex) {
	
				}
			}
		};
		
		if (GameActivity.gameActivity != null && GameActivity.gameActivity.mGLView != null){
			
			GameActivity.gameActivity.mGLView.queueEvent(r);
						
		}
	}
	
	/**
	 * Counts bytes in the platform default charset; with UTF-8 as the default, "aé" counts 3.
	 */
	private int getStringLengthInUTF8( String str ){
		return str.getBytes().length;
	}
	
	/**
	 * Detaches the back-key listener and marks editing as ended. It then hides the box on the UI
	 * thread and, in a separate runnable on the GL thread, tells native that editing ended and the
	 * keyboard is hidden. The two posted steps run independently of each other.
	 */
	private void hideFromDoneKeyboard(final boolean fromDone) throws InterruptedException{
		if(DEBUG_KEYBOARD_ACTION){
			DebugUtil.LogDebug(TAG, String.format("hideFromDoneKeyboard, mEditText == null? %s", mEditText == null));
		}
		
		
		stopEventLisening();
		
			isEndEditing = true;
		
		isUIComplete = false;
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mEditText.setVisibility(View.INVISIBLE);
					TextInput.isKeyboardShowing = false;
					
					isUIComplete = true;
				}
			});
		
		final Runnable r  = new Runnable() {
			
			@Override
			public void run() {
					TextInput.this.jniEndEditing();
					TextInput.this.jniNotifyKeyboardHidden_custom();
				
			}
		};
		if (GameActivity.gameActivity != null && GameActivity.gameActivity.mGLView != null){
			GameActivity.gameActivity.mGLView.queueEvent(r);
								
		}
		
		
	}
	
	/**
	 * Must run before any show or release, since both use imeManager; it also sets up the native
	 * side.
	 */
	public static void init() {
		imeManager = (InputMethodManager) GameActivity.gameActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		initJNI();
	}
	
	private static native void initJNI();
	
	
	/**
	 * Runs on the UI thread, or on gameHandler in compatible mode. It (re)builds the shared box,
	 * then applies the text, font, IME action and input type in that order.
	 */
	private void initInput(final String inputName, final String type, final String keyboardType,
			final byte[] content, final int x, final int y, final int w, final int h, 
			final boolean enable, final int alpha, final int fontSize, final int fontColor) {
		mflashW = 1136;
		mflashH = 640;
			
		initUIStatus();
		
		mInputName = inputName;
			
		enabled = enable;		
		
		// Multi-line needs both type "TextView" and a height of at least 80; for example
		// "TextView" with h 60 stays single-line.
		if (type.equals("TextView")) {
			isMultiLine = true;
		}
		
		if(isMultiLine && h < 80){
			isMultiLine = false;
		}
		
		DebugUtil.LogInfo(TAG, "USE_COMPATIBLE_MODE_NO_MOVE: " + USE_COMPATIBLE_MODE_NO_MOVE);
		DebugUtil.LogInfo(TAG, "EditText w: " + w);
		DebugUtil.LogInfo(TAG, "EditText h: " + h);
		DebugUtil.LogInfo(TAG, "EditText x: " + x);
		DebugUtil.LogInfo(TAG, "EditText y: " + y);
		DebugUtil.LogInfo(TAG, "mflashW: " + mflashW);
		DebugUtil.LogInfo(TAG, "mflashH: " + mflashH);
		DebugUtil.LogInfo(TAG, "isMultiLine: " + isMultiLine);
		
		if(need_remove && mEditText !=null){
			
			GameActivity.gameActivity.getGameLayout().removeView(mEditText);
			mEditText = null;
		}
		// Compatible mode uses a full-width box at the top-left with a height fixed by screen
		// ratio, ignoring x, y and w.
		if(USE_COMPATIBLE_MODE_NO_MOVE){
			mFirstInit=false;
			final int screenHeight = DeviceInfo.getScreenHeight();
			int editHeight = (int)(screenHeight * (isMultiLine ? FIXED_MULTILINE_LINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO : FIXED_ONELINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO));
			DebugUtil.LogInfo(TAG, "EditText Height: " + editHeight);
			DebugUtil.LogInfo(TAG, "mEditText == null: " + (mEditText == null));
		
			if (mEditText == null) {
				mEditText = new MyEditText(GameActivity.gameActivity);
				m_linecount = 1;
				m_lineheight = 32;
				
				mEditText.setVisibility(View.INVISIBLE);
				mEditText.setPadding(2, 0, 2, 0);
				mEditText.setGravity(Gravity.TOP
						| Gravity.LEFT);
				mEditText.setLineSpacing(editHeight, 1.0f);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DeviceInfo.getScreenWidth(), editHeight);
				params.leftMargin = 0;
				params.topMargin = 0;
				GameActivity.gameActivity.getGameLayout().addView(mEditText, params);
				mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE); 
				
				mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, FIXED_FONT_SIZE);
				
			} else {
				RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)mEditText.getLayoutParams();
				l.height = editHeight;
				mEditText.setLayoutParams(l);
			}
		
		}else{
			checkShowing = true;
			checkInputted = true;
			int sWidth = MyRelativeLayout.sWidth;
			int sHeight = MyRelativeLayout.sHeight;
			// If the layout reports a larger size than DeviceInfo holds, DeviceInfo is
			// reinitialised before it is used for defaults and scales.
			if(sWidth>DeviceInfo.getScreenWidth() || sHeight>DeviceInfo.getScreenHeight()){
				DeviceInfo.reInitScreenInfo(sWidth, sHeight);
			}
			DebugUtil.LogInfo(TAG, "Width: " + DeviceInfo.getScreenWidth());
			DebugUtil.LogInfo(TAG, "Height: " + DeviceInfo.getScreenHeight());
			
			// A width of 0 or less falls back to the screen width, and a height of 0 or less falls
			// back to 80.
			int editWidth = w > 0 ? w : DeviceInfo.getScreenWidth();
			int editHeight = h > 0 ?h : 80;
	
			DebugUtil.LogInfo(TAG, "mflashW: " + mflashW);
			DebugUtil.LogInfo(TAG, "mflashH: " + mflashH);
			mWScale = DeviceInfo.getWidthScale();
			mHScale = DeviceInfo.getHeightScale();
			DebugUtil.LogInfo(TAG, "mWScale: " + mWScale);
			DebugUtil.LogInfo(TAG, "mHScale: " + mHScale);
	
			// Height and position are scaled but the width is not. With h 40, x 100, mHScale 1.5
			// and mWScale 2, the box is 60 tall and placed at x 200.
			editHeight *= mHScale;
			final int newX = (int) (x * mWScale);
			final int newY = (int) (y * mHScale);
	
			// A new box uses WRAP_CONTENT layout params, and its real size comes from
			// MyEditText.initSize. This path also registers this instance as the window-resize
			// listener.
			if (mEditText == null) {
				mEditText = new MyEditText(GameActivity.gameActivity);
				m_linecount = 1;
				m_lineheight = 32;
				mEditText.setPadding(2, 0, 2, 0);
				if(isMultiLine){
					mEditText.setGravity(Gravity.TOP
						| Gravity.LEFT);					
				}else{
					mEditText.setGravity(Gravity.LEFT);
				}
				
{
					android.widget.RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
							android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
							android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
					
			
					GameActivity.gameActivity.getGameLayout().addView(mEditText, l);
					GameActivity.gameActivity.getGameLayout().setOnWindowResizeListener(this);
					mEditText.setMaxLines(1);
					mEditText.setFocusable(true);
					mEditText.setFocusableInTouchMode(true);
					mEditText.setVisibility(View.INVISIBLE);
					mEditText.initSize(editWidth, editHeight);
					mEditText.setX(newX);
					mEditText.setY(newY);
					mFirstInit=false;
					
					mEditText.requestLayout();
				}
				mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE); 
				mEditText.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				
			} else {
				// A reused box is reconfigured in place, and mCurOffset is reset so the next
				// keyboard report starts fresh.
				if(isMultiLine){
					mEditText.setGravity(Gravity.TOP
						| Gravity.LEFT);					
				}else{
					mEditText.setGravity(Gravity.CENTER_VERTICAL
						| Gravity.LEFT);
				}
				GameActivity.gameActivity.getGameLayout().setOnWindowResizeListener(this);
				mEditText.setFocusable(true);
				mEditText.setVisibility(View.INVISIBLE);
				mEditText.initSize(editWidth, editHeight);
				mEditText.setX(newX);
				mEditText.setY(newY);
				mEditText.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				
				mFirstInit=false;
				mEditText.requestLayout();
				mCurOffset = -1;
				}
			DebugUtil.LogInfo(TAG, "==EditText Width: " + editWidth);
			DebugUtil.LogInfo(TAG, "==EditText Height: " + editHeight);
			DebugUtil.LogInfo(TAG, "==EditText x: " + newX);
			DebugUtil.LogInfo(TAG, "==EditText y: " + newY);
		}
		
		// Decodes the bytes in the platform default charset. When the watcher is attached and
		// isShowing is true, this setText is forwarded to native like a user edit.
		mEditText.setText(new String(content));


		setFontSize(fontSize);

		setImeAction(keyboardType);

		setKeyboardType(keyboardType);
		
		setFontColor(Color.WHITE);
		
		// In compatible mode the box is shown immediately during init, and any failure there is
		// swallowed.
		try{
			if(USE_COMPATIBLE_MODE_NO_MOVE){
				showwhileinit();
			}
		}catch(Exception ex){
			
		}
		

		DebugUtil.LogWarn(TAG, "init mEditText complete!");
		
		
	
		DebugUtil.LogWarn(TAG, "mFirstInit.... " + mFirstInit);
		// If nothing cleared mFirstInit within a second, the box is resized to the stored initial
		// size and the cursor is made visible.
		if (mFirstInit) {
			mEditText.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (mFirstInit) {
						mFirstInit = false;
						mEditText.initSize(mInitWidth, mInitHeight);
						mEditText.setCursorVisible(true);
						mEditText.setTextColor(Color.WHITE);
						mEditText.requestLayout();
					}
				}
			}, 1000);
		}
		if(!USE_COMPATIBLE_MODE_NO_MOVE && checkShowing){
			mEditText.postDelayed(new Runnable(){

				@Override
				public void run() {
					if(checkShowing){
						final Runnable r  = new Runnable() {
							@Override
							public void run() {
							}
						};
						if (GameActivity.gameActivity != null && GameActivity.gameActivity.mGLView != null){
				
							GameActivity.gameActivity.mGLView.queueEvent(r);
						}
					}}}, 2000);
		
		}
	}
	
	/**
	 * Builds the flags by API level: hide-navigation always, layout-stable and fullscreen flags
	 * from Jelly Bean, and immersive-sticky from KitKat.
	 */
	private void initUIStatus(){
		ui_status = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ui_status = ui_status | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ui_status = ui_status | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; 	
		}
	}
	
	
	/**
	 * Returns true once after a setSize and clears the flag, so that only the next caller sees the
	 * change as caused by setSize.
	 */
	private boolean isUnconcernedAction(){
		boolean unconcerned = false;
		
		if (isFromSetSize) {
			unconcerned = true;
			isFromSetSize = false;
			
			DebugUtil.LogInfo(TAG, "onKeyboardStateChanged trim isFromSetSize");
		}
		
		return unconcerned;
	}
		
	/**
	 * Three cases. Native refused the edit, so revert. The text exceeds maxLength bytes, so
	 * revert: with maxLength 5, "abcdef" (6 bytes) goes back to the snapshot. Otherwise
	 * jniDidChange is queued on the GL thread, and isNativeComplete stays false until it has run.
	 */
	private void nativeAfterTextChanged(Editable s) throws InterruptedException {
		if(!canTextChange){
			revertText(s);
		}else if(maxLength > 0 && getStringLengthInUTF8(s.toString()) > maxLength){
			revertText(s);
		}
		else{
			isNativeComplete = false;
			
			final Runnable r  = new Runnable() {
				
				@Override
				public void run() {
					TextInput.this.jniDidChange();
					isNativeComplete = true;
				}
			};
			
			if (GameActivity.gameActivity != null && GameActivity.gameActivity.mGLView != null){
				
				GameActivity.gameActivity.mGLView.queueEvent(r);
									
			}
		
		}
	}

	/**
	 * Reached on the GL thread through onTextChanged's queued runnable, and queues a second
	 * runnable for the native check. canTextChange is reset to true first, so the edit counts as
	 * allowed until native answers.
	 */
	private void nativeOnTextChanged(final String str, final int position, final int range) throws InterruptedException {
		DebugUtil.LogVerbose(TAG, String.format("nativeOnTextChanged start, " +
				"str: %s, length: %d, position: %d, range: %d", str, str.length(), position, range));
		
		canTextChange = true;
		isNativeComplete = false;
		
		final Runnable r  = new Runnable() {
			
			@Override
			public void run() {
				canTextChange = TextInput.this.jniChangeCharacter(str, position, range);
				isNativeComplete = true;
			}
		};
		
		if (GameActivity.gameActivity != null && GameActivity.gameActivity.mGLView != null){
			GameActivity.gameActivity.mGLView.queueEvent(r);			

		}
		
		// Logs the value as it was before the queued jniChangeCharacter has run.
		DebugUtil.LogVerbose(TAG, "finish nativeOnTextChanged, canTextChange? " + canTextChange);
	}
	
	
	
		
	/**
	 * Static teardown. It queues the native release, cancels the timers, removes the shared box
	 * and drops imeManager, so init() must run again before reuse.
	 */
	public static void purge() {
		final Runnable r  = new Runnable() {
			
			@Override
			public void run() {
				releaseJNI();
			}
		};
		
		if (GameActivity.gameActivity != null && GameActivity.gameActivity.mGLView != null){
			
			GameActivity.gameActivity.mGLView.queueEvent(r);
								
		}
		
		if( keyboardTimerTask != null )
		{
			keyboardTimerTask.cancel();
			keyboardTimerTask = null;
		}
		
		if( keyboardTimer != null )
		{
			keyboardTimer.cancel();
			keyboardTimer.purge();
			keyboardTimer = null;
		}
		
		if (mEditText != null) {
			GameActivity.gameActivity.getGameLayout().removeView(mEditText);
			mEditText = null;
		}
		
		imeManager = null;
	}
	
	private static native void releaseJNI();
	
	/**
	 * Runs on the UI thread from release. Detaching the listeners stops later edits in the shared
	 * box from reaching this instance.
	 */
	private void releaseSelf() {
		DebugUtil.LogWarn(TAG, String.format("%s releaseSelf", mInputName));
		isShowing =false;
		mEditText.setVisibility(View.INVISIBLE);
		mEditText.setOnFocusChangeListener(null);
		mEditText.setOnKeyListener(null);
		mEditText.setOnEditorActionListener(null);
		mEditText.removeTextChangedListener(this);
		
	}
	
	/**
	 * Example: originStr "abc", the user types "d", and native refuses. The Editable is cleared
	 * and "abc" is appended back. The flag keeps both changes from being forwarded or snapshotted
	 * again.
	 */
	private void revertText(Editable s) {
		isFromSelfReverse = true;
		
		s.clear();
		s.append(originStr);
		
		isFromSelfReverse = false;
	}
	
	private void sendMessage() {
		final Runnable r  = new Runnable() {
			
			@Override
			public void run() {
				
			}
		};
		
		if (GameActivity.gameActivity != null && GameActivity.gameActivity.mGLView != null){
			GameActivity.gameActivity.mGLView.queueEvent(r);
								
		}
	}
	
	/**
	 * Puts alpha in the top byte over white; alpha 0x80 gives 0x80ffffff. Negative values leave
	 * the background unchanged.
	 */
	@SuppressWarnings("deprecation")
	private void setAlpha(int alpha) {
		if (alpha >= 0) {
			mEditText.setBackgroundColor(alpha << 24 | (COLOR_OPAQUE & 0x00ffffff));
		} 
	}
	
	/**
	 * Removing this instance first stops repeated calls from showEditBox and onTouch from adding
	 * the TextWatcher twice. Text watchers accumulate, while the other listeners are simply
	 * replaced.
	 */
	private void setEditListener() {
		mEditText.setOnFocusChangeListener(null);
		mEditText.setOnKeyListener(null);
		mEditText.setOnEditorActionListener(null);
		mEditText.removeTextChangedListener(this);
		
		
		mEditText.setOnFocusChangeListener(this);
		mEditText.setOnKeyListener(this);
		mEditText.setOnEditorActionListener(this);
		mEditText.addTextChangedListener(this);
	}
	
	private void setFontColor(int fontColor) {
		if (fontColor >= 0) {
			mEditText.setTextColor(fontColor);
		}
	}
	
	/**
	 * Example with fontSize 40: the base is 20. With mHScale 2.5 the size is 50, with mHScale 1.5
	 * it is 24, and with mHScale at most 1 it stays 20. The result is truncated to an int and
	 * applied in sp.
	 */
	private void setFontSize(int fontSize) {
		if (fontSize >= 0) {
			
			float heightScale = 1;
			if( mHScale >= 2 )
			{
				heightScale = mHScale;
			}
			else if( mHScale > 1 && mHScale < 2 )
			{
				heightScale = 1.2f;
			}
			float newFontSize = heightScale * (fontSize * FONTSIZE_IOS_TO_ANDROID_SCALE);
			DebugUtil.LogDebug(TAG, String.format("setFontSize : %d, resize to: %f,height:%d", fontSize, newFontSize,mEditText.getMeasureHeight()));
			mEditText.setTextSize((int)(newFontSize));
		}
	}
	
	/**
	 * "UIKeyboardTypeChat" gets the Send action, which onEditorAction consumes. Every other value
	 * gets Done, which closes the input.
	 */
	private void setImeAction(String action) {
		if (action != null && action.equals("UIKeyboardTypeChat")) {
			mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_SEND);
		} else {
			mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_ACTION_DONE); 
		}
	}
	
	/**
	 * Maps the keyboard names to input classes. NamePhonePad, UIKeyboardTypeChat, null, empty and
	 * unknown names keep plain text, and a multi-line box adds the multi-line flag to any class.
	 */
	private void setKeyboardType(String keyboardType) {
		int editType = EditorInfo.TYPE_CLASS_TEXT;
		if (keyboardType != null && keyboardType.length() >= 1) {
			if ( keyboardType.equals("ASCIICapable") ) {
				editType = EditorInfo.TYPE_CLASS_TEXT;
			} else if ( keyboardType.equals("NumbersAndPunctuation") ) {
				editType = EditorInfo.TYPE_CLASS_NUMBER;
			} else if ( keyboardType.equals("URL") ) {
				editType = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI;
			} else if ( keyboardType.equals("NumberPad") ) {
				editType = EditorInfo.TYPE_CLASS_NUMBER;
			} else if ( keyboardType.equals("PhonePad") ) {
				editType = EditorInfo.TYPE_CLASS_PHONE;
			} else if ( keyboardType.equals("NamePhonePad") ) {
			} else if ( keyboardType.equals("EmailAddress") ) {
				editType = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			} else if ( keyboardType.equals("Password") ) {
				editType = EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD;
			} else if( keyboardType.equals("UIKeyboardTypeChat")) {
			}
		}
		if (isMultiLine) {
			editType |= EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		mEditText.setInputType(editType);
	}
	
	/**
	 * Without the back-key listener, the IME back press no longer closes the input.
	 */
	private void stopEventLisening() {
		GameActivity.gameActivity.getGameLayout().setImeBackKeyListener(null);
	}
		
	/**
	 * Appends on the UI thread, then refreshes the cached line count and height that getTextLines
	 * and getTextLineHeight return. A null array appends nothing.
	 */
	public void addText(final byte[] text){
		DebugUtil.LogDebug(TAG, String.format("addText: %s", text));
		
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mEditText.setText(mEditText.getText().toString() + (text == null ? "" : new String(text)));
				
				m_linecount = mEditText.getLineCount();
				m_lineheight = mEditText.getLineHeight();
			}			
		});
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		DebugUtil.LogWarn(TAG, String.format("%s afterTextChanged, content: %s, isShowing? %s, isFromSelfReverse? %s",
				mInputName, s, isShowing, isFromSelfReverse));
		
		// Ignored while hidden or during revertText. The line metrics are refreshed in a separate
		// UI post after the native check has been queued.
		if (isShowing && !isFromSelfReverse) {
			try {
				nativeAfterTextChanged(s);
				GameActivity.gameActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m_linecount = mEditText.getLineCount();
						m_lineheight = mEditText.getLineHeight();
						
					}
				});
			} catch (InterruptedException ex) {
				DebugUtil.LogException(TAG, ex);
			}
			
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		DebugUtil.LogWarn(TAG, String.format("%s beforeTextChanged, content: %s, isShowing? %s, isFromSelfReverse? %s",
				mInputName, s, isShowing, isFromSelfReverse));
		
		// The snapshot is the text before this edit; revertText and getText fall back to it.
		if (isShowing && !isFromSelfReverse) {
			originStr = s.toString();	
		}		
	}
	
	public void debug(String tag, String msg){
		android.util.Log.v(tag, msg);
	}

	public int getCursorPosition(){
		return mEditText.getSelectionStart();
	}
	
	public String getInputName() {
		return mInputName;
	}
	
	public int getMCursorPosition() {
		DebugUtil.LogVerbose(TAG, "getMCursorPosition: " + mCursorPosition);
		
		return mCursorPosition;
	}
	
	/**
	 * A null Editable yields an empty byte array. Otherwise the text is encoded as UTF-8, and
	 * bytes stays null only if that encoding fails.
	 */
	public byte[] getText() {
		Editable editable = mEditText.getText();
		String str = null;
		byte[] bytes = null;
		if (editable == null) {
			try {
				bytes = "".getBytes("UTF-8");
			} catch(Exception ex) {
				
			}
		} else {
			if (savedBefore > 0 || isEndEditing) {
				str = editable.toString();
			}
			else {
				str = originStr;
			}
			if( mEditText != null )
			{
				str = editable.toString();
			}
			DebugUtil.LogDebug(TAG, String.format("getText: %s", str));

			try {
				bytes = str.getBytes("UTF-8");
			} catch(Exception ex) {
				
			}
		}
		
		return bytes;
	}
	
	public int getTextLineHeight(){
		return m_lineheight;
	}
	public int getTextLines(){
		return m_linecount;
	}

	/**
	 * Same path as the Done key, run on the caller's thread.
	 */
	public void hide() throws InterruptedException {
		hideFromDoneKeyboard(false);
	}


	public native void jniBeginEditing();
	
	public native boolean jniChangeCharacter(final String s, final int position, final int range);
	
	public native void jniDidChange();
	
	public native void jniEndEditing();
	
	public native void jniNotifyKeyboardHidden();
	
	/**
	 * Both hide paths call this wrapper rather than the native method directly.
	 */
	public void jniNotifyKeyboardHidden_custom(){
		jniNotifyKeyboardHidden();
	
	}
	public native void jniNotifyKeyboardShown(final int width, final int height);
	
	public native boolean jniTextActionUp();
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false for Done lets the framework's default handling continue. Send returns
		// true to consume the action. Every action is ignored while the input is not showing.
		boolean actionOk = false;
		if(!isShowing) {
			DebugUtil.LogWarn(TAG, "onEditorAction.........isShowing = false");
		}
		else
		{
		DebugUtil.LogWarn(TAG, String.format("%s onEditorAction, actionId: %d", mInputName, actionId));
		if (actionId == EditorInfo.IME_ACTION_DONE ) {
			closeInputFromUIThread();			
		} 
		else if (actionId == EditorInfo.IME_ACTION_SEND) {
			sendMessage();
			actionOk = true;
		}}
		return actionOk;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		DebugUtil.LogWarn(TAG, String.format("%s onFocusChange, hasFocus: %s", mInputName, hasFocus));
	}
	@Override
	public void onIMEBackKeyPressed() {
		// Also reached from onWindowResize when the keyboard height drops to zero.
		if (DEBUG_KEYBOARD_ACTION) {
			DebugUtil.LogInfo(TAG, "onIMEBackKeyPressed...........");
		}
			closeInputFromUIThread();
	
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Every path returns false, so keys always reach the EditText's own handling.
		boolean retValue = false;
		if( !isShowing )
		{
			return retValue;
		}
		
		DebugUtil.LogWarn(TAG, String.format("%s onKey, keyCode: %d", mInputName, keyCode));
		
		return retValue;
	}

	/**
	 * When count is 0, which is a pure deletion, native receives "\b" with range 0. Otherwise it
	 * receives the text from start onwards, with range equal to count.
	 */
	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before,
			final int count) {
		// Recorded before the isShowing check, so getText sees the latest value even for edits
		// that are not forwarded.
		this.savedBefore = before;
		
		DebugUtil.LogWarn(TAG, String.format("%s onTextChanged, content: %s, start: %d, before: %d, count: %d, "
				+ "isShowing? %s, isFromSelfReverse? %s", 
				mInputName, s, start, before, count, isShowing, isFromSelfReverse));
		if (isShowing && !isFromSelfReverse) {
            checkInputted = false;
			this.mCursorPosition = start;
			// Example: s "hello", start 3, count 2 gives "lo" with range 2. With count 0 the range
			// is 0 whatever the before count was.
			textChangedStr = count == 0 ? "\b" : s.toString().substring(start);
			textChangedRang = count == 0? 0 : count;
			textChangeStart = start;
			
			// The runnable takes this edit's values as they are now, so a later edit that arrives
			// before it runs keeps its own.
			final String changedStr = textChangedStr;
			final int changeStart = textChangeStart;
			final int changedRang = textChangedRang;
			final Runnable r  = new Runnable() {			
				@Override
				public void run() {
					 try {
						TextInput.this.nativeOnTextChanged(changedStr, 
								changeStart, changedRang);
					} catch (InterruptedException e) {
						DebugUtil.LogException(TAG, e);
					}
				}
			};
			
			// Without a GL view the edit is dropped, and mCursorPosition has still been updated.
			if (GameActivity.gameActivity != null && GameActivity.gameActivity.mGLView != null){
				GameActivity.gameActivity.mGLView.queueEvent(r);
									
			}
			
		}
	}
        
    @Override 
    public boolean onTouch(View v, MotionEvent event) 
    { 
		// The first touch after the keyboard was marked hidden reattaches the edit listeners.
		// Returning false lets the EditText handle the touch as usual.
		if(isKeyboardShowing == false)
		{
			isKeyboardShowing = true;
             
			DebugUtil.LogDebug("asdfasdf","ontouched");
			setEditListener();
		}
		
        return false; 
    } 
	
	/**
	 * Returns the window height it worked with, which is replaced by the full screen height when
	 * the keyboard is treated as closed. It does nothing in compatible mode or before init
	 * completes.
	 */
	@Override
	public int onWindowResize(int w,
			int dh, int oldw, int curWindowsHeight, boolean isFirstInit, int screenHeight, int curScreenHeight) {
		if(USE_COMPATIBLE_MODE_NO_MOVE){
			Log.v("onWindowResize", "USE_COMPATIBLE_MODE_NO_MOVE");
		}else if (isInitComplete) {
			debug("onWindowResize", "DeviceInfo.getScreenWidth: " + DeviceInfo.getScreenWidth());
			debug("onWindowResize", "DeviceInfo.getScreenHeight: " + DeviceInfo.getScreenHeight());
			debug("onWindowResize", "offsetY: " + curWindowsHeight);

			// part of the screen covered by the soft keyboard
			int height = DeviceInfo.getScreenHeight() - curWindowsHeight;
			debug("onWindowResize", "screenHeight: " + DeviceInfo.getScreenHeight());
			debug("onWindowResize", "curscreenHeight: " + curScreenHeight);
			debug("onWindowResize", "curHeight: " + curWindowsHeight);
			debug("onWindowResize", "height: " + height);

			if (mEditText != null) {

				debug("onWindowResize", "mEditText.getY( ): " + mEditText.getY());

				
				// A box whose top lies below the visible area is shifted by dh.
				if (curWindowsHeight < mEditText.getY()) {
					float offsetY_B = mFirstInit ? mInitOffsetY : mEditText.getY();
					
					debug("onWindowResize", "offsetY_B: " + offsetY_B);
					float offsetY_E = offsetY_B + dh;
					mEditText.setY(offsetY_E);
					debug("onWindowResize", "offsetY_E: " + offsetY_E);
					
				}
				debug("onWindowResize", "mEditText.getMeasureWidth( ): " + mEditText.getMeasureWidth());
				debug("onWindowResize", "mEditText.getMeasureHeight( ): " + mEditText.getMeasureHeight());
				
				{
					// A box taller than 100 px that straddles the visible bottom edge is shrunk to
					// end 40 px above that edge. For example, window 600, y 500 and height 200
					// give dView 60. If that would be 0 or less (y 570), the box is instead moved
					// so its bottom sits on the edge (y 400).
					if (curWindowsHeight > mEditText.getY()
							&& curWindowsHeight < mEditText.getY() + mEditText.getMeasureHeight() && mEditText.getMeasureHeight()>100) {
						int dView = (int) (curWindowsHeight - mEditText.getY() - 40);
	
						if (dView > 0) {
							mEditText.initSize(mEditText.getMeasureWidth(), dView);
							mEditText.requestLayout();
							
						} else {
							float offsetB_E = curWindowsHeight -
									mEditText.getMeasureHeight();
							debug("onWindowResize", "offsetB_E: " + offsetB_E);
							mEditText.setY(offsetB_E);
						}
					}
				}
			
				debug("onWindowResize", "dh: " + dh);
				
				debug("onWindowResize", "mFirstInit.... " + mFirstInit);

				if (mFirstInit) {
					mFirstInit = false;
					mEditText.initSize(mInitWidth, mInitHeight);
					mEditText.setCursorVisible(true);
					mEditText.setTextColor(Color.WHITE);
					mEditText.requestLayout();
				}

				mEditText.setTextColor(Color.WHITE);
				

				// A full-height window, or a growing window equal to the current screen height,
				// counts as the keyboard being closed. In the second case the box moves down by
				// the difference, for example 80 px for screens of 1080 and 1000.
				if (
		
						(curWindowsHeight == DeviceInfo.getScreenHeight() || (dh > 0 && curWindowsHeight == curScreenHeight))) {
					
					if(dh > 0 && curWindowsHeight == curScreenHeight)
					{
		   				mEditText.setY(mEditText.getY() + DeviceInfo.getScreenHeight() - curScreenHeight);
		   				
		   				curWindowsHeight = DeviceInfo.getScreenHeight();
		   				height = 0;
					}
					else
					{
						height = 0;
					}
				
				}
				
				if (checkShowing) {
					checkShowing = false;
					
				}
			}
			
			// The runnable needs a final copy, since height may be reset above.
			final int dheight = height;
			Runnable r = new Runnable(){

				@Override
				public void run() {
					DebugUtil.LogInfo("onWindowResize", "jniNotifyKeyboard height11111: " +dheight + ","+ mHScale);
					// A positive height is sent to native in game units, for example 480 / 1.5 =
					// 320. Zero or less closes the input through the back-key path. Both branches
					// are skipped during a game restart or before any input exists.
					if(dheight>0){
						synchronized(GameActivity.sGameRestart) {
							if(!GameActivity.sGameRestart && GameActivity.sTextInputInited) {			
								jniNotifyKeyboardShown(DeviceInfo.getScreenWidth(), (int)(dheight/mHScale));	
							}
						}
					}
					else{
						synchronized(GameActivity.sGameRestart) {
							if(!GameActivity.sGameRestart && GameActivity.sTextInputInited) {			
								onIMEBackKeyPressed();	
							}
						}
						GameActivity.gameActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
							}
						});
					}
					mCurOffset = dheight;
					
					DebugUtil.LogInfo(TAG, "jniNotifyKeyboard height22222: " + dheight   );
				}
			};
			
			if (GameActivity.gameActivity != null && GameActivity.gameActivity.mGLView != null){

				GameActivity.gameActivity.mGLView.queueEvent(r);
			}
		}
		
		return curWindowsHeight;
	}
		
	/**
	 * Detaches the back-key listener on the caller's thread, then on the UI thread detaches the
	 * edit listeners, hides the box and hides the soft keyboard. Exceptions thrown while posting
	 * are swallowed.
	 */
	public void release() {
		DebugUtil.LogWarn(TAG, String.format("%s release", mInputName));
		try{
			stopEventLisening();
			
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					releaseSelf();
					imeManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				}
			});
		}catch(Exception ex)
		{
			
		}
	}
	
	public void setCursorPosition(final int pos) {
		DebugUtil.LogDebug(TAG, String.format("setCursorPosition: %d", pos));
		
		// Posted to the UI thread; the position is not checked against the text length.
		if (mEditText != null) {
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mEditText.setSelection(pos);
				}
			});
		}
	}
	
	public void setMCursorPosition(int pos) {
		this.mCursorPosition = pos;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * Blocks the caller until the UI thread has moved the box, so it must not be called on the UI
	 * thread, where it would wait for itself. x is used as given, and y is raised by 8 px on the
	 * first call of the process and by 8 × mHScale after that; for example, y 300 with mHScale 1.5
	 * gives 288.
	 */
	public void setPos(final int x, final int y) {
		if(!USE_COMPATIBLE_MODE_NO_MOVE){
		isUIComplete = false;
		
		GameActivity.gameActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				synchronized(setPosBlock){
					DebugUtil.LogInfo(TAG, "setPos, mWScale: " + mWScale);
					DebugUtil.LogInfo(TAG, "setPos, mHScale: " + mHScale);
					
					float offset = 8;
					if( mFirstEnter )
					{
						mFirstEnter = false;
					}
					else
					{
						offset = 8*mHScale;
					}
										
					int newX = x;
					int newY = (int) (y - offset);
					
					DebugUtil.LogDebug(TAG, String.format("setPos, x %d, y %d, newX %d, newY %d", x, y, newX, newY));
					if(USE_COMPATIBLE_MODE_NO_MOVE){
						android.widget.RelativeLayout.LayoutParams l = (android.widget.RelativeLayout.LayoutParams)mEditText.getLayoutParams();
						l.leftMargin = newX;
						l.topMargin = newY;
						mEditText.setLayoutParams(l);
					}else{
						mEditText.setX(newX);
						mEditText.setY(newY);
						TextInput.this.debug("TextInput", "setPos.......newX: " + newX);
						TextInput.this.debug("TextInput", "setPos.......newY: " + newY);
						
						TextInput.this.debug("TextInput", "setPos.......w: " + mEditText.getWidth());
						TextInput.this.debug("TextInput", "setPos.......h: " + mEditText.getHeight());
						
						TextInput.this.debug("TextInput", "Layout.......w: " + ((RelativeLayout)mEditText.getParent()).getWidth());
						TextInput.this.debug("TextInput", "Layout.......h: " + ((RelativeLayout)mEditText.getParent()).getHeight());
					}
					
					isUIComplete = true;
					TextInput.this.setPosBlock.notify();
				}
			}
		});
		
		synchronized(setPosBlock) {
			// The flag is checked under the monitor, so a runnable that finished before the wait
			// started does not leave this thread waiting forever.
			while(!isUIComplete) {
				try {
					setPosBlock.wait();
				} catch (InterruptedException e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		}}
	}

	public void setSize(final int w, final int h) {
		if(mEditText != null){
			// Scales game units to pixels; w 100 and h 40 with scales 2 and 1.5 give 200 × 60. The
			// flag is set on the UI thread, right before the resize it marks.
			final int newW = (int) (w * mWScale);
			final int newH = (int) (h * mHScale);
			DebugUtil.LogDebug(TAG, String.format("setSize, w %d, h %d, newW %d, newH %d", w, h, newW, newH));
			GameActivity.gameActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isFromSetSize = true;
					mEditText.initSize(newW, newH);
					mEditText.requestLayout();
				}
			});
		}
	}
	public void setText(byte[] data) {
		String str = "";
		try {
			// A null array makes the constructor throw, and the exception is caught, so the box is
			// cleared. While the input is showing, this programmatic change is forwarded to native
			// like typing.
			str = new String(data);
		} catch(Exception ex) {
			
		}
		DebugUtil.LogDebug(TAG, String.format("setText: %s", str));
		
		final String text = str;
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mEditText.setText(text);
				m_linecount = mEditText.getLineCount();
				m_lineheight = mEditText.getLineHeight();
			}			
		});
	}
	
	/**
	 * Swallows every exception, including an interrupt during the init wait.
	 */
	public void show() {
		try {
			showEditBox();
		} catch (Exception ex) {
			
		}
	}	
	
	public void showEditBox() throws InterruptedException {
		DebugUtil.LogDebug(TAG, String.format("show, mEditText == null? %s", mEditText == null));
	
		
		
		// Waits for this instance's initInput, so the caller must not be the thread that runs it.
		// jniBeginEditing then runs on the caller's thread before the box is shown.
		synchronized(this) {
			while(!isInitComplete){
				wait();
			}
		}
		
		jniBeginEditing();
		
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				TextInput.this.debug("TextInput", "showEditBox.......x: " + mEditText.getX());
				TextInput.this.debug("TextInput", "showEditBox.......y: " + mEditText.getY());
				TextInput.this.debug("TextInput", "showEditBox.......w: " + mEditText.getWidth());
				TextInput.this.debug("TextInput", "showEditBox.......h: " + mEditText.getHeight());
				
				setEditListener();
				GameActivity.gameActivity.getGameLayout().setImeBackKeyListener(TextInput.this);
				
				mEditText.setVisibility(View.VISIBLE);	
				mEditText.setSelection(mEditText.getText().toString().length());
				mEditText.setFocusable(true);
				mEditText.setFocusableInTouchMode(true);
				mEditText.requestFocus();
				

				
				// The soft keyboard is requested 50 ms after focus, and isShowing turns true only
				// then, so text-watcher callbacks before that are not forwarded.
				mEditText.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						TextInput.imeManager.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
						isKeyboardShowing = true;
						isShowing = true;						
					}
				}, 50);
				
			}
		});
		
	}
	
	/**
	 * Compatible-mode show, called from initInput on the init thread. It requests no soft
	 * keyboard; instead it attaches the touch listener, so the first touch attaches the edit
	 * listeners.
	 */
	public void showwhileinit() {
		
		isEndEditing = false;
		isUIComplete = false;		
			
		mEditText.requestFocus();
		
		mEditText.setVisibility(View.VISIBLE);
		mEditText.setSelection(mEditText.getText().toString().length());
		
		GameActivity.gameActivity.getGameLayout().invalidate();
		GameActivity.gameActivity.getGameLayout().requestLayout();
		isUIComplete = true;
	    mEditText.setOnTouchListener(this); 
	    isShowing = true;
	    
	    GameActivity.gameActivity.getGameLayout().setImeBackKeyListener(this);		
	
	}
	
}
