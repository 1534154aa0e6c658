/*
 * Runs the KY_NEWSONGS screen under Robolectric against an in-process HTTP server, which every
 * request reaches through the JVM's proxy properties, so the app's own URL is used unchanged. Each
 * test sets the canned answer, status and delay, then triggers a load by starting the screen,
 * tapping a month button or scrolling. It then calls await, which waits for the expected request
 * count and runs the main looper until no dialog is showing. The posted list keeps every form body
 * in order, so tests can check the page and month parameters; favourites are checked in the "JJM"
 * preferences.
 */
package products.biglove.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KY_NEWSONGSTest
{
	// The song server, reached as the app reaches it: through the proxy setting.
	HttpServer server;
	/**
	 * The server's handling thread appends to this list while the test thread reads it, hence a
	 * concurrent list.
	 */
	List<String> posted = new CopyOnWriteArrayList<>();
	/**
	 * These three are written by the test thread and read by the handling thread; volatile makes
	 * each change visible there.
	 */
	volatile int status = 200;
	volatile String answer;
	volatile int delay;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which is then read back for the proxy setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context matches every path, so whatever URL the app requests through the proxy
		// is answered here.
		server.createContext("/", exchange ->
		{
			// The body is recorded before the delay, so await sees the request counted while its
			// answer is still pending.
			posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			try
			{
				// The delay is 0 by default, which returns at once; the overlap test raises it to
				// 300 ms.
				Thread.sleep(delay);
			}
			catch(InterruptedException e)
			{
			}
			// The answer is read when the request arrives, so a test must set it before triggering
			// the load.
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		// Routing plain HTTP through this server lets the app's hard-coded URL reach it; the port
		// is known only after create.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer()
	{
		// A delay of 0 stops at once, without waiting for exchanges still in progress.
		server.stop(0);
	}

	/** An answer holding rows from..to-1 of a month, each with five fields. */
	static String page(String month, int from, int to)
	{
		// For example, page("p2", 10, 13) gives three rows, from ["p2 title 10","singer
		// 10","1010","a","b"] to "p2 title 12", each numbered 1000 + i.
		StringBuilder rows = new StringBuilder();
		for(int i = from; i < to; i++)
			rows.append(rows.length() > 0 ? "," : "").append(String.format("[\"%s title %d\",\"singer %d\",\"%d\",\"a\",\"b\"]", month, i, i, 1000 + i));
		return "{\"status\":\"success\",\"data\":[" + rows + "]}";
	}

	/** Waits (bounded) until the server has had that many requests and the last one's answer is handled. */
	void await(KY_NEWSONGS activity, int requests) throws Exception
	{
		// One 10-second deadline bounds both loops together.
		long deadline = System.currentTimeMillis() + 10000;
		while(posted.size() < requests && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		// Each request shows its dialog before it is sent and dismisses it after its answer is handled.
		do
		{
			// Idling runs the queued main-thread work, such as handling the answer and dismissing
			// its dialog.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		while(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing) && System.currentTimeMillis() < deadline);
		// An exact match fails on extra requests as well as on missing ones.
		assertEquals(requests, posted.size());
	}

	KY_NEWSONGS start(String firstPage) throws Exception
	{
		answer = firstPage;
		// The posted list grows across a test, so the expected count builds on what earlier starts
		// have already sent.
		int requests = posted.size() + 1;
		// setup() takes the activity through creation and resume, which sends the first page
		// request.
		KY_NEWSONGS activity = Robolectric.buildActivity(KY_NEWSONGS.class).setup().get();
		await(activity, requests);
		return activity;
	}

	String title(KY_NEWSONGS activity, int position)
	{
		return activity.adapter.getItem(position).getTitle();
	}

	@Test
	public void startShowsThisMonthsFirstPage() throws Exception
	{
		// The month is formatted the same way as the expected s_value parameter.
		String month = new SimpleDateFormat("yyyyMM").format(new Date());
		// The middle row has only four fields; the count of 2 below shows that it is dropped.
		KY_NEWSONGS activity = start("{\"status\":\"success\",\"data\":[[\"Title A\",\"Singer A\",\"111\",\"x\",\"y\"],[\"short\",\"row\",\"1\",\"x\"],[\"Title B\",\"Singer B\",\"222\",\"x\",\"y\"]]}");

		assertEquals("page=1&s_value=" + month, posted.get(0));
		assertEquals(activity.getString(R.string.ky_newsong), activity.getTitle());
		assertEquals(new SimpleDateFormat("yyyy년 M월").format(new Date()), activity.dateLabel.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.loading6).getVisibility());
		// Starting this screen stores 1 under ACTIVITY in the "JJM" preferences.
		assertEquals(1, activity.getSharedPreferences("JJM", 0).getInt("ACTIVITY", 0));
		assertEquals(2, activity.adapter.getCount());
		assertEquals("Title A", title(activity, 0));
		assertEquals("Singer B", activity.adapter.getItem(1).getSinger());
		assertEquals("222", activity.adapter.getItem(1).getNumber());
	}

	@Test
	public void monthButtonsWrapAcrossYears() throws Exception
	{
		KY_NEWSONGS activity = start(page("now", 0, 10));

		// Setting January 2027 directly makes the left button wrap to December of the year before.
		activity.year = 2027;
		activity.month = 1;
		answer = page("202612", 0, 2);
		activity.findViewById(R.id.btn_left1).performClick();
		// The old rows are cleared as soon as the button is tapped, before the answer comes back.
		assertEquals(0, activity.adapter.getCount());
		// The list is scrolled before the new month's page arrives.
		activity.listView.scrollListBy(200);
		// Requiring exactly two requests shows that scrolling during the load did not ask for
		// another page.
		await(activity, 2);
		assertEquals("page=1&s_value=202612", posted.get(1));
		assertEquals("2026년 12월", activity.dateLabel.getText().toString());
		assertEquals(2, activity.adapter.getCount());
		assertEquals("202612 title 0", title(activity, 0));

		answer = page("202701", 0, 1);
		activity.findViewById(R.id.btn_right1).performClick();
		await(activity, 3);
		assertEquals("page=1&s_value=202701", posted.get(2));
		assertEquals("2027년 1월", activity.dateLabel.getText().toString());
		assertEquals(1, activity.adapter.getCount());

		// Tapped twice quickly, the two requests overlap; each closes its own dialog.
		delay = 300;
		activity.findViewById(R.id.btn_right1).performClick();
		activity.findViewById(R.id.btn_right1).performClick();
		await(activity, 5);
		assertEquals("2027년 3월", activity.dateLabel.getText().toString());
		for(Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
	}

	void scrollToEnd(KY_NEWSONGS activity)
	{
		// Selecting the last row and idling lets the list's scroll handling ask for the next page.
		activity.listView.setSelection(activity.adapter.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageUntilAShortOne() throws Exception
	{
		KY_NEWSONGS activity = start(page("p1", 0, 10));
		// This keeps "&s_value=yyyyMM", so the next request's body can be built from it.
		String month = posted.get(0).substring("page=1".length());

		// Three rows, fewer than the 10 of a full page, make this the last page.
		answer = page("p2", 10, 13);
		scrollToEnd(activity);
		await(activity, 2);
		assertEquals("page=2" + month, posted.get(1));
		assertEquals(13, activity.adapter.getCount());
		assertEquals("p1 title 0", title(activity, 0));
		assertEquals("p2 title 12", title(activity, 12));

		scrollToEnd(activity);
		// After the short page, a further scroll to the end must not send any request.
		Thread.sleep(500);
		assertEquals(2, posted.size());
	}

	@Test
	public void failedPageToastsErrorAndKeepsRows() throws Exception
	{
		KY_NEWSONGS activity = start(page("p1", 0, 10));

		status = 500;
		// A 500 status with a body that is not JSON must show the "ERROR" toast and leave the ten
		// rows in place.
		answer = "server error";
		scrollToEnd(activity);
		await(activity, 2);
		assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
		assertEquals(10, activity.adapter.getCount());
	}

	@Test
	public void checkingARowSavesItAsAFavourite() throws Exception
	{
		KY_NEWSONGS activity = start(page("fav", 0, 2));
		// A null convertView makes the adapter build a fresh row view whose checkbox is bound to
		// row 1.
		CheckBox box = activity.adapter.getView(1, null, activity.listView).findViewById(R.id.checkBox);

		box.performClick();
		SharedPreferences prefs = activity.getSharedPreferences("JJM", 0);
		assertEquals("즐겨찾기 추가 : singer 1", ShadowToast.getTextOfLatestToast());
		assertEquals(1, prefs.getInt("Status_size_ky", 0));
		// A favourite is stored as title, singer and number joined by the separator, under an
		// index key, with the count kept beside it.
		assertEquals("fav title 1" + KY_NEWSONGS.separator + "singer 1" + KY_NEWSONGS.separator + "1001", prefs.getString("Status_ky_0", null));

		// A new activity must read the saved favourite and check only the matching row.
		KY_NEWSONGS reopened = start(page("fav", 0, 2));
		assertFalse(((CheckBox)reopened.adapter.getView(0, null, reopened.listView).findViewById(R.id.checkBox)).isChecked());
		box = reopened.adapter.getView(1, null, reopened.listView).findViewById(R.id.checkBox);
		assertTrue(box.isChecked());

		box.performClick();
		assertEquals("즐겨찾기 삭제 : singer 1", ShadowToast.getTextOfLatestToast());
		// The default of -1 shows that the count was rewritten as 0, not removed.
		assertEquals(0, prefs.getInt("Status_size_ky", -1));
	}

	@Test
	public void menuStartsOtherScreensOnly() throws Exception
	{
		KY_NEWSONGS activity = start(page("menu", 0, 1));

		// Choosing the item of the screen already shown is handled but neither starts anything nor
		// finishes the screen.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.ky_newsong));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());

		shadowOf(activity).clickMenuItem(R.id.tj_newsong);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TJ_NEWSONGS.class.getName(), started.getComponent().getClassName());
		// The default of true means a missing extra would fail this check, so ADOPEND must be sent
		// as false.
		assertFalse(started.getBooleanExtra("ADOPEND", true));
		assertTrue(activity.isFinishing());
	}
}
