/*
 * Checks the GL view's link to the engine. Touches become per-pointer engine calls, and
 * accelerometer readings are passed on while enabled. View settings and resource reads are stored
 * and returned, and a screen capture converts the GL frame. The renderer is built by reflection
 * and fed a GL10 proxy, so resize and draw run without a real GL context.
 */
package com.minelor.spartanwar.utils.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.minelor.spartanwar.GameTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.opengles.GL10;

public class GLViewTest extends GameTestBase {

	/**
	 * Builds a MotionEvent with one pointer per point, giving pointer i the id i, with the
	 * remaining fields zero or one.
	 */
	private static MotionEvent event(int action, float[]... points) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		return MotionEvent.obtain(0, 0, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineWithIdsFromOne() {
		startGame();
		GL2JNIView view = activity.mGLView;
		float[] first = { 10, 20 }, second = { 30, 40 }, moved = { 15, 25 };
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, first));
		// The pointer index goes into the action's index bits, here 1 for the second finger.
		view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), first, second));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, moved, second));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), moved, second));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, moved));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, moved));
		// Waits for the last expected line so every touch has reached the engine before the trace
		// is read.
		waitForTrace("GL2JNILib.touchEvent 0 1 15 25");
		String[] touches = trace().stream().filter(line -> line.startsWith("GL2JNILib.touchEvent")).toArray(String[]::new);
		// Ids reach the engine one above the pointer id. The first number is 1 for downs, 2 for
		// moves (which send every pointer) and 0 for ups. The cancel and the up together leave a
		// single end line for pointer 1.
		assertArrayEquals(new String[] {
				"GL2JNILib.touchEvent 1 1 10 20",
				"GL2JNILib.touchEvent 1 2 30 40",
				"GL2JNILib.touchEvent 2 1 15 25",
				"GL2JNILib.touchEvent 2 2 30 40",
				"GL2JNILib.touchEvent 0 2 30 40",
				"GL2JNILib.touchEvent 0 1 15 25" }, touches);
	}

	@Test
	public void theAccelerometerFeedsTheEngineUntilSwitchedOff() throws Exception {
		startGame();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// Enabling registers the activity as the sensor listener, and the readings then reach the
		// engine unchanged.
		GL2JNILib.enableAccelerometer(true, 0.05f);
		assertTrue(shadowOf(sensors).hasListener(activity));
		SensorEvent reading = SensorEventBuilder.newBuilder(accelerometer, new float[] { 0.5f, 9.75f, -1.25f }).build();
		shadowOf(sensors).sendSensorEventToListeners(reading);
		waitForTrace("GL2JNILib.accelerometerEvent 0.5 9.75 -1.25");
		GL2JNILib.enableAccelerometer(false, 0);
		assertFalse(shadowOf(sensors).hasListener(activity));
	}

	@Test
	public void viewSettingsResourcesAndAContextBeforeTheSurface() {
		startGame();
		// Only the first, third and fifth arguments are checked, through the stored fields.
		GL2JNILib.setViewSettings(32, 24, 8, 4, 1);
		assertEquals(32, GL2JNILib.mPixelSize);
		assertEquals(8, GL2JNILib.mStencilSize);
		assertEquals(1, GL2JNILib.mDepthNonLinear);
		// A resource that exists comes back as its raw bytes, and a missing one gives null.
		assertArrayEquals("sdk=35\n".getBytes(), GL2JNILib.getResource("./robolectric.properties"));
		assertNull(GL2JNILib.getResource("/missing.glsl"));
		// before the GL context exists (EGL's own classes do not load under Robolectric, so -1 cannot run)
		assertFalse(GL2JNILib.setCurrentContext(0));
	}

	@Test
	public void aScreenCaptureGivesTheFrameTopDownInArgb() throws Exception {
		startGame();
		// a 1 x 2 frame as GL reads it: bottom row opaque red, top row opaque blue, RGBA bytes
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					// Only glReadPixels is answered, by filling the buffer passed as its seventh
					// argument; every other GL call returns null.
					if (method.getName().equals("glReadPixels")) {
						((IntBuffer) args[6]).put(new int[] { 0xff0000ff, 0xffff0000 });
					}
					return null;
				});
		Class<?> rendererClass = Class.forName(GL2JNIView.class.getName() + "$Renderer");
		Constructor<?> constructor = rendererClass.getDeclaredConstructor(GL2JNIView.class);
		constructor.setAccessible(true);
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) constructor.newInstance(activity.mGLView);
		renderer.onSurfaceChanged(gl, 1, 2);
		AtomicReference<Bitmap> captured = new AtomicReference<>();
		// The capture is requested before the frame is drawn, so the next onDrawFrame hands the
		// bitmap to the callback.
		activity.mGLView.startCaptureScreen(captured::set);
		renderer.onDrawFrame(gl);
		// The expected pixels show the rows flipped top-down and the RGBA bytes turned into ARGB
		// ints.
		assertEquals(0xff0000ff, captured.get().getPixel(0, 0));
		assertEquals(0xffff0000, captured.get().getPixel(0, 1));
		// Resizing and drawing also reach the engine as resize and step calls.
		assertTrue(trace().contains("GL2JNILib.resize 1 2"));
		assertTrue(trace().contains("GL2JNILib.step"));
	}
}
