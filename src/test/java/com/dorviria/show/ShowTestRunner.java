package com.dorviria.show;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.dorviria.show.service.FileService;

import stubserver.StubServer;

/**
 * Points the app's server setting at a free loopback port before any sandbox loads the app, and
 * starts the stub server there (inside the sandbox, so tests read its state).
 */
public class ShowTestRunner extends RobolectricTestRunner {
	static {
		if (System.getProperty("show.server") == null) {
			try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
				System.setProperty("show.server", "http://127.0.0.1:" + socket.getLocalPort());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static StubServer sServer;
	private static FileService sFileService;

	public ShowTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	/**
	 * The host's part of a test: the stub server of this sandbox, started on the port the app is
	 * pointed at, and FileService created and handed to the screens that bind to it, as the phone
	 * would, and the media store's scan of a file (see {@link MediaScan}).
	 */
	public static synchronized StubServer server() {
		if (sServer == null) {
			String base = System.getProperty("show.server");
			sServer = StubServer.start(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
		}
		// Native graphics set up their buffer classes on first use, which races when the app's
		// drawing threads get there first; the main thread does it before any screen starts.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		Application app = RuntimeEnvironment.getApplication();
		sFileService = Robolectric.buildService(FileService.class).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, FileService.class), sFileService.onBind(null));
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
		network(true);
		return sServer;
	}

	/**
	 * The phone's media store, as far as the host reaches it: Android hands a camera intent's file
	 * address to its scan call before the camera starts, and the phone answers with the scanned
	 * file's own address, so the camera keeps writing to that file.
	 */
	public static class MediaScan extends QueryProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			if (!MediaStore.SCAN_FILE_CALL.equals(method)) {
				return null;
			}
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return null;
		}
	}

	/** The FileService the screens bind to, to hand it the starts the app asks for. */
	public static FileService fileService() {
		return sFileService;
	}

	/**
	 * The phone on Wi-Fi, its network named as a phone names it (the screens' network checks read
	 * the name, which Robolectric leaves out), or with no network at all.
	 */
	public static void network(boolean connected) {
		NetworkInfo info = null;
		if (connected) {
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		}
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
				.setActiveNetworkInfo(info);
	}

	/** Runs the main looper until the condition holds, for at most 15 s. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// counted in real time: Robolectric's clock stands still
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor("the condition", condition);
	}
}
