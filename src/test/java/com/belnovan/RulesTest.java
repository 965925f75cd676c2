/*
 * Each test calls one rule directly under AppRunner, using the Robolectric application as the
 * context, with no screen involved. The time and HTML tests compare fixed inputs with fixed texts.
 * The event tests use a latch or a stub facade that records what it is sent, so order and counts
 * can be asserted. The id and credential tests check values only: that ids rise strictly, and that
 * expiry follows a stored date.
 */
package com.belnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.aws.tvmclient.AmazonSharedPreferencesWrapper;
import com.belnovan.event.EventProcessor;
import com.belnovan.event.IAwsEvent;
import com.belnovan.event.IDBEvent;
import com.belnovan.host.AppRunner;
import com.belnovan.service.IBBFacade;
import com.belnovan.ui.expression.Expression;
import com.belnovan.util.AwsEventUtil;
import com.belnovan.util.GidUtil;
import com.belnovan.util.UtilFuncs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's rules: time texts, expression codes, the event queues, ids and credentials.
 */
@RunWith(AppRunner.class)
public class RulesTest {

	@Test
	public void timeTextsTakeTheLargestWholeUnit() {
		Context context = RuntimeEnvironment.getApplication();
		// Each gap in seconds maps to the text at the same index, and the largest whole unit wins:
		// 3599 is 59 minutes, 3600 is one hour, 30 days is a month, 365 days is a year, and a
		// negative gap gives 0 seconds.
		long[] gaps = { -5, 59, 60, 3599, 3600, 86400, 30L * 86400, 365L * 86400 };
		String[] texts = { "0秒前", "59秒前", "1分钟前", "59分钟前", "1小时前", "1天前", "1个月前", "1年前" };
		for (int i = 0; i < gaps.length; i++) {
			assertEquals(texts[i], UtilFuncs.computeFromNowStr(context, gaps[i]));
		}
	}

	@Test
	public void onlyKnownExpressionCodesBecomeImagesAndTextIsEscaped() {
		// Only [玫瑰] is known, so it becomes an img tag with its resource while [不存在] stays as
		// text; < and > are escaped and the newline becomes <br/>.
		String rose = Expression.ExpressionRes.getInstance().getExpressionImg("[玫瑰]");
		assertEquals("a&lt;b&gt;<img src=\"" + rose + "\"/>[不存在]<br/>c",
				UtilFuncs.convertToHtml("a<b>[玫瑰][不存在]\nc"));
	}

	@Test
	public void aFailingEventDoesNotStopTheOnesAfterIt() throws Exception {
		// The three events run in the order they were added, and the latch in the last one marks
		// that all three have run.
		EventProcessor processor = new EventProcessor("test");
		List<Integer> ran = new ArrayList<Integer>();
		CountDownLatch done = new CountDownLatch(1);
		processor.addEvent(() -> ran.add(1));
		processor.addEvent(() -> {
			throw new IllegalStateException("broken");
		});
		processor.addEvent(() -> {
			ran.add(3);
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The second event threw, yet the third still ran after the first.
		assertEquals(List.of(1, 3), ran);
		processor.destroy();
	}

	@Test
	public void httpEventsGoOnThreeAtATimeAndOncePerKey() throws Exception {
		List<IAwsEvent> sent = new ArrayList<IAwsEvent>();
		// The stub facade records events in the order they are sent and does not run them.
		IBBFacade facade = new IBBFacade.Stub() {
			@Override
			public void addAwsEvent(IAwsEvent event) {
				sent.add(event);
			}

			@Override
			public void addDBEvent(IDBEvent event) {
			}
		};
		AwsEventUtil util = new AwsEventUtil();
		List<IAwsEvent> events = new ArrayList<IAwsEvent>();
		for (int i = 0; i < 5; i++) {
			events.add(new IAwsEvent.Stub() {
				@Override
				public void onExecute(com.belnovan.service.aws.IAmazonClientManager manager) {
				}
			});
			// Five events, none urgent: only the first three are sent at once, while k3 and k4
			// wait.
			util.addEvent("k" + i, facade, events.get(i), false);
		}
		// A second add under k4, even with a different event, is not queued again.
		util.addEvent("k4", facade, events.get(0), false);
		// Added while three are running, so the urgent event waits, but ahead of k3 and k4.
		util.addEvent("urgent", facade, events.get(1), true);
		assertEquals(events.subList(0, 3), sent);
		// Each completion frees one slot and sends the next waiting event: urgent, then k3, then
		// k4.
		util.completeHttpEvent(facade);
		util.completeHttpEvent(facade);
		util.completeHttpEvent(facade);
		// the urgent one first; k4 only once
		assertEquals(List.of(events.get(1), events.get(3), events.get(4)), sent.subList(3, 6));
		// Nothing is left waiting, so a fourth completion sends nothing.
		util.completeHttpEvent(facade);
		assertEquals(6, sent.size());
	}

	@Test
	public void idsRiseEvenWithinOneMillisecond() {
		long last = 0;
		for (int i = 0; i < 1000; i++) {
			// 1000 calls in a tight loop, many of them within the same millisecond, must each give
			// a larger id than the one before.
			long id = Long.parseLong(GidUtil.genDynamicGid("1", 0));
			assertTrue(id > last);
			last = id;
		}
	}

	@Test
	public void credentialsExpireAtTheirDate() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences("test", Context.MODE_PRIVATE);
		// An empty preference file counts as expired.
		assertTrue(AmazonSharedPreferencesWrapper.areCredentialsExpired(prefs));
		// Expiry is stored as epoch milliseconds in a string: a minute ahead is still valid, while
		// one millisecond past is expired.
		AmazonSharedPreferencesWrapper.storeCredentialsInSharedPreferences(prefs, "a", "s", "t",
				String.valueOf(System.currentTimeMillis() + 60000));
		assertFalse(AmazonSharedPreferencesWrapper.areCredentialsExpired(prefs));
		AmazonSharedPreferencesWrapper.storeCredentialsInSharedPreferences(prefs, "a", "s", "t",
				String.valueOf(System.currentTimeMillis() - 1));
		assertTrue(AmazonSharedPreferencesWrapper.areCredentialsExpired(prefs));
	}
}
