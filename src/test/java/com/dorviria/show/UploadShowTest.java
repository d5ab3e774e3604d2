package com.dorviria.show;

import static com.dorviria.show.ShowSteps.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.dorviria.show.buss.ShowManager;

import stubserver.StubServer;

/** Uploads: what is saved while offline goes up when Wi-Fi comes back. */
@RunWith(ShowTestRunner.class)
public class UploadShowTest {

	@Test
	public void showSavedOfflineIsUploadedWhenWifiReturns() throws Exception {
		final StubServer server = ShowTestRunner.server();
		sdCard();
		network(true);
		signIn(server, "13900000003", "Me3");
		network(false);
		makeContactShow(server, "Carol", "13800000003", "Hi Carol");
		waitFor("upload tried", () -> !im.momo.show.utils.android.TaskManager.hasTask(
				"im.momo.show.tasks.UploadSingleShowTask" + ShowManager.GetInstance().getShow("13800000003").getRowid()));
		assertEquals(1, ShowManager.GetInstance().getShow("13800000003").getStatus());
		assertNull(serverShow(server, "Hi Carol"));

		network(true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("uploaded", () -> serverShow(server, "Hi Carol") != null
				&& ShowManager.GetInstance().getShow("13800000003").getStatus() == 0);
		assertEquals(serverShow(server, "Hi Carol").getLong("id"),
				ShowManager.GetInstance().getShow("13800000003").getId());
	}
}
