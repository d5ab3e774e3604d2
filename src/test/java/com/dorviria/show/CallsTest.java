package com.dorviria.show;

import static com.dorviria.show.ShowTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.dorviria.show.activity.IncomingHalfResizeActivity;
import com.dorviria.show.activity.MainActivity;
import com.dorviria.show.activity.OptionActivity;
import com.dorviria.show.activity.UnlockSelectorActivity;
import com.dorviria.show.buss.ShowManager;
import com.dorviria.show.types.Show;
import com.dorviria.show.util.ConfigHelper;

import im.momo.show.call.overlay.CallOverlayHalf;
import im.momo.show.widget.answer.GlowPadAnswerView;
import im.momo.show.widget.answer.SlideToUnlockView;
import im.momo.show.widget.answer.SlidingTab;

/**
 * Incoming and outgoing call shows: the phone's broadcasts reach the manifest's
 * CallsBroadcastReceiver, which puts the overlay windows up and takes them down; the call settings
 * choose the overlay and its answer control.
 */
@RunWith(ShowTestRunner.class)
public class CallsTest {

	private static final String NUMBER = "13802101234";

	private Context app;

	@Before
	public void setUp() throws Exception {
		ShowTestRunner.server();
		app = RuntimeEnvironment.getApplication();
		phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
		// The phone book holds the caller; the app has made a show for it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		File image = new File(app.getFilesDir(), "show.png");
		Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(image)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Show show = new Show();
		show.setMobile(NUMBER);
		show.setImageUrl(image.getAbsolutePath());
		show.setImageMime("image/png");
		show.setLabel("Hi there");
		assertTrue(ShowManager.GetInstance().replaceShow(show));
	}

	@Test
	public void ringingShowsTheCallersShowAndSlideAnswers() throws Exception {
		ConfigHelper.getInstance(app).saveBooleanKey(ConfigHelper.CONFIG_KEY_INCOMING_CALL_HALF, false);
		phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);

		ViewGroup overlay = onlyWindow();
		waitFor(() -> "Alice".equals(text(overlay, R.id.text_largest)));
		assertEquals("上海中国移动", text(overlay, R.id.text_smaller));
		assertEquals("Hi there", text(overlay, R.id.text_label));
		Bitmap picture = ((BitmapDrawable) ((ImageView) overlay.findViewById(R.id.image_preview)).getDrawable())
				.getBitmap();
		assertEquals(Color.RED, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));

		SlidingTab slide = (SlidingTab) find(overlay, SlideToUnlockView.class).getChildAt(0);
		// on the host's small screen the picture gives way: the slide leaves the last line readable
		assertTrue(span(overlay.findViewById(R.id.text_label))[1] <= span(slide)[0]);
		drag(slide, 10, slide.getHeight() / 2, slide.getWidth(), slide.getHeight() / 2);
		idle();
		// CallUtils answers; under Robolectric its hidden-telephony calls fail and the headset
		// key broadcast is what reaches the phone.
		Intent key = lastBroadcast(Intent.ACTION_MEDIA_BUTTON);
		assertEquals(KeyEvent.KEYCODE_HEADSETHOOK,
				((KeyEvent) key.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());

		// The show gives way to the in-call view, which the call's end takes down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		ViewGroup inCall = onlyWindow();
		assertNotNull(inCall.findViewById(R.id.text_timer));
		phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(0, windows().size());
	}

	@Test
	public void outgoingCallShowsItsOverlayAndHangsUp() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER);
		app.sendOrderedBroadcast(call, null);
		idle();

		ViewGroup overlay = onlyWindow();
		waitFor(() -> "Alice".equals(text(overlay, R.id.text_largest)));
		assertEquals("上海中国移动", text(overlay, R.id.text_smaller));
		assertTrue(span(overlay.findViewById(R.id.btn_hangup))[1] <= overlay.getHeight());
		// the dial pad is asked of every telephony service; the host's lacks the call, and it fails alone
		ShadowLog.clear();
		overlay.findViewById(R.id.btn_dialpad).performClick();
		idle();
		assertTrue(logged("showDialPadWithTelephony."));
		overlay.findViewById(R.id.btn_hangup).performClick();
		idle();
		assertTrue(logged("start to end call."));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(0, windows().size());
	}

	@Test
	public void halfScreenShowIsTheDefaultAndTakesItsSize() throws Exception {
		phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		ViewGroup half = onlyWindow();
		// newer phones send the ringing state twice for one call: the show stays
		phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertSame(half, onlyWindow());
		assertNull(half.findViewById(R.id.text_label));
		assertNull(find(half, SlideToUnlockView.class));
		assertEquals(CallOverlayHalf.getLarger(app) * 66 / 100, half.getLayoutParams().height);
		waitFor(() -> "Alice".equals(text(half, R.id.text_largest)));
		phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(0, windows().size());

		// The size set with the bar, saved when it is let go, is the next show's height.
		IncomingHalfResizeActivity resize = Robolectric.buildActivity(IncomingHalfResizeActivity.class).setup().get();
		SeekBar bar = (SeekBar) resize.findViewById(R.id.seekbar_half_size);
		bar.setProgress(40 - 20);
		resize.onStopTrackingTouch(bar);
		phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(CallOverlayHalf.getLarger(app) * 40 / 100, onlyWindow().getLayoutParams().height);
	}

	@Test
	public void optionsChooseFullScreenTheGlowPadAndNoOutgoingShow() throws Exception {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_option);
		Activity options = Robolectric.buildActivity(OptionActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		options.findViewById(R.id.layout_full_incoming).performClick();
		UnlockSelectorActivity selector = Robolectric.buildActivity(UnlockSelectorActivity.class).setup().get();
		ActionBar bar = selector.getSupportActionBar();
		bar.selectTab(bar.getTabAt(0));

		// Full screen with the four-direction pad: dragged to the left target, it declines.
		phoneState(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		ViewGroup overlay = onlyWindow();
		GlowPadAnswerView pad = find(overlay, GlowPadAnswerView.class);
		ShadowLog.clear();
		drag(pad, pad.getWidth() / 2, pad.getHeight() / 2, 0, pad.getHeight() / 2);
		idle();
		assertTrue(logged("start to end call."));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(0, windows().size());
		phoneState(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);

		// Outgoing shows switched off: the phone's own screen stays.
		options.findViewById(R.id.layout_outgoing_call).performClick();
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER),
				null);
		idle();
		assertEquals(0, windows().size());
	}

	// ---------------------------------------------------------------- helpers

	/** The phone's state change, sent as the phone sends it. */
	private void phoneState(int callState, String extraState) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState);
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, extraState)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER);
		app.sendBroadcast(intent);
		idle();
	}

	/** The overlay windows, over everything else. */
	private List<View> windows() {
		List<View> overlays = new ArrayList<>();
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE)))
				.getViews()) {
			if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR) {
				overlays.add(view);
			}
		}
		return overlays;
	}

	private ViewGroup onlyWindow() {
		List<View> views = windows();
		assertEquals(1, views.size());
		return (ViewGroup) views.get(0);
	}

	/** The view's top and bottom in its window. */
	private static int[] span(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return new int[] {at[1], at[1] + view.getHeight()};
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void drag(View view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		throw new AssertionError("no broadcast " + action);
	}

	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CallUtils")) {
			if (message.equals(item.msg)) {
				return true;
			}
		}
		return false;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone book: PhoneLookup finds "Alice" by her number. */
	public static class Contacts extends QueryProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if (NUMBER.equals(uri.getLastPathSegment())) {
				cursor.addRow(new Object[] { 1L, "Alice" });
			}
			return cursor;
		}
	}
}
