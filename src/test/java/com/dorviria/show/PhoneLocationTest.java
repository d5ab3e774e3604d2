package com.dorviria.show;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import im.momo.show.call.utils.CallInfoGetter;

/** The caller's location, from the phone number database the app ships and MyApplication copies. */
@RunWith(ShowTestRunner.class)
public class PhoneLocationTest {

	@Test
	public void callInfoNamesTheLocationOfKnownNumbers() {
		ShowTestRunner.server();
		// a mobile block, written as the phone may hand it over
		assertEquals("北京中国移动", where("+86 138-0099-1234"));
		// a landline by its three- and four-digit area codes
		assertEquals("北京固定电话", where("010 8888 6666"));
		assertEquals("深圳固定电话", where("07558888666"));
		// just past the end of a block
		assertEquals("", where("13801001234"));
	}

	private static String where(String number) {
		final CallInfoGetter.CallInfoHolder[] got = new CallInfoGetter.CallInfoHolder[1];
		new CallInfoGetter(new CallInfoGetter.CallInfoWatcher() {
			@Override
			public void onCallInfoGot(CallInfoGetter.CallInfoHolder holder) {
				got[0] = holder;
			}
		}, RuntimeEnvironment.getApplication(), number).run();
		return got[0].where;
	}
}
