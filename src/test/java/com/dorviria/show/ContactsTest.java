package com.dorviria.show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.dorviria.show.activity.ContactActivity;
import com.dorviria.show.activity.ContactSelectActivity;
import com.dorviria.show.activity.ContactShowActivity;
import com.dorviria.show.activity.MainActivity;
import com.dorviria.show.adapter.ContactListAdapter;
import com.dorviria.show.buss.BlockContactManager;
import com.dorviria.show.buss.ContactShortNumberManager;
import com.dorviria.show.buss.ContactManager;
import com.dorviria.show.buss.GlobalManager;
import com.dorviria.show.buss.NicknameManager;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.oauth.OAuthHelper;
import com.dorviria.show.service.FileService;
import com.dorviria.show.types.Contact;
import com.dorviria.show.types.Show;

import stubserver.StubServer;

/**
 * The contacts page of the main screen, a contact's screen and the block list, run from the app's
 * start against the stub server, with the phone's contacts and call log in small fake providers.
 */
@RunWith(ShowTestRunner.class)
public class ContactsTest {
	/** The stub server lives as long as the sandbox, so each test has numbers of its own. */
	private static int sTest = 10;
	private final int mTest = ++sTest;
	private final String ME = number("9000000");
	private final String ZHANG = number("1112222");
	private final String LI = number("3334444");

	/** Rows of the phone book: name, number. */
	static final List<String[]> PHONE_BOOK = new ArrayList<String[]>();
	/** Rows of the call log: name, number. */
	static final List<String[]> CALL_LOG = new ArrayList<String[]>();

	private StubServer mServer;
	private Context mApp;

	private String number(String tail) {
		return "13" + mTest + tail;
	}

	@Before
	public void setUp() throws Exception {
		mServer = ShowTestRunner.server();
		mApp = RuntimeEnvironment.getApplication();
		PHONE_BOOK.clear();
		PHONE_BOOK.addAll(Arrays.asList(new String[] {"张三", ZHANG}, new String[] {"李四", "+86 " + LI},
				new String[] {"Alice", number("5556666").replaceFirst("(\\d{3})(\\d{4})", "$1-$2-")}, new String[] {"10086", "10086"}));
		CALL_LOG.clear();
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(FakeCallLog.class, CallLog.AUTHORITY);
		GlobalManager.setFirstLaunched(mApp);
		signIn(ME);
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void contactsPageShowsPhoneContactsWithTheirLatestShows() throws Exception {
		PHONE_BOOK.remove(2); // Alice: one suggestion candidate only
		makeShow(ZHANG, "Zhang San", "/media/img1.jpg");
		String latest = makeShow(ZHANG, "Zhang San", "/media/img2.jpg");
		makeShow("13700000099", "Stranger", "/media/img1.jpg"); // not in the phone book

		ContactListAdapter adapter = mainAdapter(startMain());
		Show zhang = waitFor(() -> find(adapter, 0, ZHANG));
		assertEquals(latest, zhang.getImageUrl());
		View cell = adapter.getView(adapter.getData().indexOf(zhang), null, null);
		// named as the phone book names him; only the phone book's contacts are on the page
		assertEquals("张三", ((TextView) cell.findViewById(R.id.text_name)).getText().toString());
		assertNull(find(adapter, 0, "13700000099"));
		// The one phone-book contact with a full number and no show is suggested.
		Show suggested = find(adapter, 2, null);
		assertEquals(LI, suggested.getOwner().getPhone());
		assertEquals("李四", suggested.getOwner().getName());
	}

	@Test
	public void searchNarrowsPhoneContactsInPinyinOrder() throws Exception {
		MainActivity main = startMain();
		ContactListAdapter adapter = mainAdapter(main);
		Show more = waitFor(() -> find(adapter, 3, null));
		ContactSelectActivity select = (ContactSelectActivity) clickCell(main, adapter, more);
		ListView list = (ListView) select.findViewById(R.id.list_contact);
		waitFor(() -> list.getAdapter().getCount() > 1 ? true : null);

		assertEquals(Arrays.asList("Alice", "李四", "张三"), names(list));
		((EditText) select.findViewById(R.id.txt_contact_search)).setText("zs");
		assertEquals(Arrays.asList("张三"), names(list));
		((EditText) select.findViewById(R.id.txt_contact_search)).setText("5556666");
		assertEquals(Arrays.asList("Alice"), names(list));
	}

	@Test
	public void contactScreenKeepsNicknameAndShortNumberAndBlocks() throws Exception {
		makeShow(ZHANG, "张三", "/media/img1.jpg");
		MainActivity main = startMain();
		ContactListAdapter adapter = mainAdapter(main);
		Show zhang = waitFor(() -> find(adapter, 0, ZHANG));
		ContactShowActivity shows = (ContactShowActivity) clickCell(main, adapter, zhang);
		ContactActivity contact = (ContactActivity) menu(shows, R.id.menu_edit);

		contact.findViewById(R.id.layout_nickname).performClick();
		answer("小张");
		waitFor(() -> "小张".equals(NicknameManager.GetInstance().getNickname("+86" + ZHANG)) ? true : null);
		assertEquals("小张", text(contact, R.id.text_nickname));
		contact.findViewById(R.id.layout_short_number).performClick();
		answer("666");
		waitFor(() -> "666".equals(ContactShortNumberManager.GetInstance().getShortNumber(ZHANG)) ? true : null);
		assertEquals("666", text(contact, R.id.text_short_number));
		// Both stay with the contact: a new contact screen shows them again.
		ContactActivity again = (ContactActivity) menu(shows, R.id.menu_edit);
		assertEquals("666", text(again, R.id.text_short_number));

		again.findViewById(R.id.text_delete_contact).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> again.isFinishing() ? true : null);
		assertEquals(Arrays.asList(ZHANG), mServer.blocks(GlobalManager.getUid()));
		assertTrue(BlockContactManager.GetInstance().checkIsBlock("+86" + ZHANG));
		// The contact's shows close and the contacts page drops the contact.
		shadowOf(shows).receiveResult(again.getIntent(), Activity.RESULT_OK, shadowOf(again).getResultIntent());
		assertTrue(shows.isFinishing());
		FileService service = ShowTestRunner.fileService();
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (FileService.ACTION_REFRESH_CONTACT_LIST_SHOW.equals(i.getAction())) {
				service.onStartCommand(i, 0, 1);
			}
		}
		assertNull(find(adapter, 0, ZHANG));
	}

	@Test
	public void blockListScreenUnblocksWhatTheServerListHolds() throws Exception {
		// Blocked on another phone: the contacts page fetches the server's list on a sign-in change.
		post(RequestUrl.GRAPH_BLOCK, new JSONObject().put("mobile", ZHANG));
		BlockContactManager blocks = BlockContactManager.GetInstance();
		MainActivity main = startMain();
		ContactListAdapter adapter = mainAdapter(main);
		Show more = waitFor(() -> find(adapter, 3, null));
		ShowTestRunner.fileService().onStartCommand(new Intent(FileService.ACTION_LOGIN_STATUS_CHANGED), 0, 1);
		waitFor(() -> blocks.checkIsBlock(ZHANG) ? true : null);

		ContactSelectActivity select = (ContactSelectActivity) clickCell(main, adapter, more);
		ListView list = (ListView) select.findViewById(R.id.list_contact);
		waitFor(() -> list.getAdapter().getCount() > 1 ? true : null);
		// A contact that is not blocked goes straight on to a show for it, and the block stays.
		click(list, "李四");
		waitFor(() -> shadowOf(select).getNextStartedActivity());
		assertEquals(Arrays.asList(ZHANG), mServer.blocks(GlobalManager.getUid()));

		click(list, "张三");
		waitFor(() -> blocks.checkIsBlock(ZHANG) ? null : true);
		assertTrue(mServer.blocks(GlobalManager.getUid()).isEmpty());
		waitFor(() -> shadowOf(select).getNextStartedActivity());
	}

	@Test
	public void deletingAContactAlreadyBlockedElsewhereDropsItFromTheContactsPage() throws Exception {
		makeShow(ZHANG, "张三", "/media/img1.jpg");
		MainActivity main = startMain();
		ContactListAdapter adapter = mainAdapter(main);
		Show zhang = waitFor(() -> find(adapter, 0, ZHANG));
		post(RequestUrl.GRAPH_BLOCK, new JSONObject().put("mobile", ZHANG));

		android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) main.findViewById(R.id.grid_list);
		int position = adapter.getData().indexOf(zhang);
		// the long press is taken, so the show screen does not open over the options
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> find(adapter, 0, ZHANG) == null ? true : null);
		assertEquals(main.getString(R.string.delete_contact_success), ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void numbersMatchOnTheirLastNineDigits() throws Exception {
		BlockContactManager blocks = BlockContactManager.GetInstance();
		blocks.replaceBlock("+86" + ZHANG);
		assertTrue(blocks.checkIsBlock("8" + ZHANG.substring(2)));
		assertFalse(blocks.checkIsBlock(LI));
		assertFalse(blocks.checkIsBlock("12222"));
		ContactShortNumberManager.GetInstance().replaceShortNumber("86" + LI, "12");
		assertEquals("12", ContactShortNumberManager.GetInstance().getShortNumber(LI));
		assertEquals("", ContactShortNumberManager.GetInstance().getShortNumber(ZHANG));

		// The recent-call suggestion leaves out callers that have a show or are blocked, whatever
		// prefix the call log gives their numbers; a block list fetched on a sign-in change keeps
		// it unless it holds it, and then no blocked caller takes its place.
		makeShow(LI, "李四", "/media/img1.jpg");
		CALL_LOG.add(new String[] {"李四", "+86" + LI});
		CALL_LOG.add(new String[] {"张三", "86" + ZHANG});
		CALL_LOG.add(new String[] {"王五", "+86-" + number("7778888")});
		CALL_LOG.add(new String[] {"赵六", number("8889999")});
		ContactListAdapter adapter = mainAdapter(startMain());
		waitFor(() -> find(adapter, 0, LI));
		String first = find(adapter, 2, null).getOwner().getName();
		assertTrue(first, first.equals("王五") || first.equals("赵六"));
		FileService service = ShowTestRunner.fileService();
		service.onStartCommand(new Intent(FileService.ACTION_LOGIN_STATUS_CHANGED), 0, 1);
		settle();
		assertFalse(blocks.checkIsBlock(ZHANG));
		assertEquals(first, find(adapter, 2, null).getOwner().getName());

		post(RequestUrl.GRAPH_BLOCK, new JSONObject().put("mobile", number("7778888")));
		post(RequestUrl.GRAPH_BLOCK, new JSONObject().put("mobile", "+86" + number("8889999")));
		service.onStartCommand(new Intent(FileService.ACTION_LOGIN_STATUS_CHANGED), 0, 1);
		settle();
		assertNull(find(adapter, 2, null));
	}

	// ---------------------------------------------------------------- helpers

	private void signIn(String mobile) throws Exception {
		JSONObject apply = new JSONObject().put("mobile", mobile).put("consumer_key", OAuthHelper.getConsumerKey());
		post(RequestUrl.APPLY_VERIFYCODE, apply);
		String answer = post(RequestUrl.CHECK_VERIFYCODE, apply.put("verifycode", mServer.verifyCode(mobile)));
		GlobalManager.parseLoginInfo(answer, mobile);
		ContactManager.GetInstance().uploadContactList(true); // as the app does once signed in
	}

	/** The signed-in user makes a show for the contact; returns its image's address. */
	private String makeShow(String phone, String name, String image) throws Exception {
		String url = mServer.baseUrl() + image;
		post(RequestUrl.SERVER + "/callshow/create", new JSONObject()
				.put("contact", new JSONObject().put("name", name).put("phone", new JSONArray().put(phone)))
				.put("image", new JSONObject().put("url", url).put("mime", "image/jpeg")));
		return url;
	}

	private static String post(String url, JSONObject body) {
		HttpToolkit http = new HttpToolkit(url);
		assertEquals(http.GetResponse(), 200, http.DoPost(body));
		return http.GetResponse();
	}

	private MainActivity startMain() {
		Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		return (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
	}

	private static ContactListAdapter mainAdapter(MainActivity main) {
		return (ContactListAdapter) ((android.widget.AdapterView<?>) main.findViewById(R.id.grid_list)).getAdapter();
	}

	/** The first cell of the type whose number ends like phone (any number when null). */
	private static Show find(ContactListAdapter adapter, int type, String phone) {
		for (Show s : adapter.getData()) {
			String mobile = s.getMobile() != null ? s.getMobile() : s.getOwner() == null ? null : s.getOwner().getPhone();
			if (s.getType() == type && (phone == null || mobile != null && mobile.endsWith(phone.substring(2)))) {
				return s;
			}
		}
		return null;
	}

	private static Activity clickCell(MainActivity main, ContactListAdapter adapter, Show cell) throws Exception {
		android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) main.findViewById(R.id.grid_list);
		int position = adapter.getData().indexOf(cell);
		grid.performItemClick(null, position, position);
		return start(waitFor(() -> shadowOf(main).getNextStartedActivity()));
	}

	private static Activity menu(Activity activity, int item) throws Exception {
		shadowOf(activity).clickMenuItem(item);
		return start(shadowOf(activity).getNextStartedActivity());
	}

	private static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().visible().get();
	}

	/** Types the text into the open dialog's edit box and presses OK. */
	private static void answer(String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(text.matches("\\d+") ? R.id.edit_set_short_number : R.id.edit_nickname))
				.setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Contact && name.equals(((Contact) item).getFormatName())) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Contact) {
				names.add(((Contact) item).getFormatName());
			}
		}
		return names;
	}

	/** Waits until the AsyncTasks started so far (they run one after another) have finished. */
	private static void settle() throws Exception {
		boolean[] done = new boolean[1];
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				done[0] = true;
			}
		}.execute();
		waitFor(() -> done[0] ? true : null);
	}

	/** Runs the main looper until the value is there, for up to 10 s. */
	private static <T> T waitFor(Callable<T> value) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = value.call();
			if (v != null) {
				return v;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** The phone book: Phone.CONTENT_URI rows and PhoneLookup by the number's last nine digits. */
	public static class FakeContacts extends Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			boolean lookup = uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString());
			String wanted = lookup ? digits(uri.getLastPathSegment()) : null;
			MatrixCursor c = new MatrixCursor(projection);
			for (int i = 0; i < PHONE_BOOK.size(); i++) {
				String[] row = PHONE_BOOK.get(i);
				String d = digits(row[1]);
				if (wanted == null || d.length() >= 9 && wanted.endsWith(d.substring(d.length() - 9))) {
					Object[] values = new Object[projection.length];
					for (int k = 0; k < projection.length; k++) {
						String col = projection[k];
						values[k] = col.equals("display_name") ? row[0] : col.equals("data1") ? row[1]
								: col.equals("_id") || col.equals("contact_id") ? (Object) (long) (i + 1) : null;
					}
					c.addRow(values);
				}
			}
			return c;
		}
	}

	/** The call log, newest first. */
	public static class FakeCallLog extends Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {"_id", "name", "number"});
			for (int i = 0; i < CALL_LOG.size(); i++) {
				c.addRow(new Object[] {i + 1, CALL_LOG.get(i)[0], CALL_LOG.get(i)[1]});
			}
			return c;
		}
	}

	abstract static class Provider extends QueryProvider {
		static String digits(String s) {
			return s == null ? "" : s.replaceAll("[^0-9]", "");
		}
	}
}
