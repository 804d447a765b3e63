/*
 * Checks PayManager against the PaySdk class on the test class path, with Robolectric supplying
 * the Activity, the main looper and toasts. Each test resets both singletons, then either starts
 * the SDK through SdkLoader or plants an SDK object in its field. It makes its calls with one
 * Answers object as every callback, then runs the main looper with idle before asserting on what
 * Answers recorded. The start is awaited by polling in real time, while waits inside PayManager
 * are driven by the looper's virtual clock.
 */
package app.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.flyplay.a.GamePayApi;
import com.flyplay.a.GamePayItem;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.bridge.ApiBridge;
import app.sdk.PaySdk;
import app.sdk.loader.SdkLoader;

@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {

    private Activity activity;
    private final Answers answers = new Answers();

    @Before
    public void setUp() throws Exception {
        // Both singletons outlive a test in Robolectric's sandbox
        newPayManager();
        // With the field null, getInstance builds a fresh SdkLoader whose sdk is null, so no test
        // sees an SDK started by an earlier one.
        field(SdkLoader.class, "instance").set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void queryMadeBeforeStartWaitsForIt() throws Exception {
        SdkLoader.getInstance().init(activity);
        PayManager.getInstance().queryPayItem("no_ads", answers);
        awaitStart();
        // Two seconds of virtual time let the query, made while sdk was still null, check again
        // and reach the SDK.
        idle(2);
        assertEquals("1.99", answers.item.get("price"));
    }

    @Test
    public void payAnswersUnpaidAndTellsPaymentBeganItsTransactionAndNotice() throws Exception {
        start();
        PayManager.getInstance().pay(activity, "coins_100", answers);
        // A zero advance runs only messages already due, which is enough once the SDK has answered
        // through the handler.
        idle(0);
        assertEquals(PaySdk.RESULT_NOT_PAID, answers.result);
        assertTrue(answers.text.startsWith("not paid"));
        assertTrue(answers.began);
        assertNotNull(answers.trx);
        // The toast's text is expected to be the string at index 12.
        assertEquals(ApiBridge.getString(12), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void queryPayItemsListsTheCatalog() throws Exception {
        start();
        PayManager.getInstance().queryPayItems(answers);
        idle(0);
        assertEquals(3, answers.items.size());
        assertEquals("coins_100", answers.items.get(0).get("code"));
    }

    @Test
    public void queryPayItemGivesTheItemOrNull() throws Exception {
        start();
        PayManager.getInstance().queryPayItem("coins_500", answers);
        idle(0);
        assertEquals("500 coins", answers.item.get("name"));
        // Clearing the flag makes the next assertTrue speak for the second query alone.
        answers.gotItem = false;
        PayManager.getInstance().queryPayItem("missing", answers);
        idle(0);
        assertTrue(answers.gotItem);
        assertNull(answers.item);
    }

    @Test
    public void payIsRejectedBeforeStartAndWithinTenSeconds() throws Exception {
        // No init has run yet, so the loader's sdk is null here.
        PayManager.getInstance().pay(activity, "coins_100", answers);
        start();
        PayManager.getInstance().pay(activity, "coins_100", answers);
        // This pay comes straight after the previous one, well inside 10 s.
        PayManager.getInstance().pay(activity, "coins_100", answers);
        idle(0);
        // The rejection is posted at once, the SDK's result only once its message is handled
        assertEquals(Arrays.asList(-2001, -1001, PaySdk.RESULT_NOT_PAID), answers.results);
    }

    @Test
    public void payCodeReplacesExtJsonKeyAndBadExtJsonIsDropped() throws Exception {
        start();
        String key = ApiBridge.getString(13);
        // PaySdk reads the pay code from the key at index 13, so "missing" there would give
        // RESULT_NO_SUCH_ITEM; the expected RESULT_NOT_PAID shows that coins_100 was used instead.
        PayManager.getInstance().pay(activity, "coins_100", "{\"" + key + "\":\"missing\"}", answers);
        // A fresh manager per pay keeps the next one from being rejected with -1001.
        newPayManager();
        PayManager.getInstance().pay(activity, "coins_100", "{not json", answers);
        newPayManager();
        PayManager.getInstance().pay(activity, "missing", answers);
        idle(0);
        assertEquals(Arrays.asList(PaySdk.RESULT_NOT_PAID, PaySdk.RESULT_NOT_PAID, PaySdk.RESULT_NO_SUCH_ITEM),
                answers.results);
    }

    @Test
    public void listSkipsNonObjectsAndAThrowingSdkGivesMinusOne() throws Exception {
        // Planting OddSdk skips init; isInitialized turns true because sdk is non-null, and invoke
        // reaches OddSdk.invoke by reflection.
        field(SdkLoader.class, "sdk").set(SdkLoader.getInstance(), new OddSdk());
        PayManager.getInstance().queryPayItems(answers);
        PayManager.getInstance().pay(activity, "coins_100", answers);
        idle(0);
        // Of the three entries, the number 5 is expected to be dropped and the empty object kept.
        assertEquals(2, answers.items.size());
        // OddSdk's exception is wrapped by SdkLoader.invoke, and pay is expected to report it as
        // -1.
        assertEquals(-1, answers.result);
    }

    @Test
    public void queriesGiveUpWhenTheSdkNeverStarts() throws Exception {
        PayManager.getInstance().queryPayItem("coins_100", answers);
        PayManager.getInstance().queryPayItems(answers);
        // Sixty seconds of virtual time with sdk null; both queries are expected to give up,
        // answering null and an empty list.
        idle(60);
        assertTrue(answers.gotItem);
        assertNull(answers.item);
        assertEquals(0, answers.items.size());
    }

    /** An SDK whose list holds a number between two objects, and whose pay throws. */
    public static class OddSdk {
        public void invoke(Object[] command) throws Exception {
            // Any command whose first element is 200010 throws; each other command gets the same
            // list answer.
            if ((Integer) command[0] == 200010) {
                throw new IllegalStateException("pay failed");
            }
            JSONArray items = new JSONArray().put(new JSONObject().put("code", "a")).put(5).put(new JSONObject());
            Handler handler = (Handler) command[1];
            // sendToTarget only queues the message, so it reaches the handler when the test runs
            // the looper.
            handler.obtainMessage(200030, new JSONObject().put(ApiBridge.getString(7), items).toString()).sendToTarget();
        }
    }

    private void start() throws Exception {
        SdkLoader.getInstance().init(activity);
        awaitStart();
    }

    private static void awaitStart() throws InterruptedException {
        // At most 500 polls of 10 ms, about 5 s; the start runs on SdkLoader's own thread, which
        // idling the looper does not drive.
        for (int i = 0; i < 500 && !SdkLoader.getInstance().isInitialized(); i++) {
            Thread.sleep(10);
        }
        // Fails when init logged an error and left sdk null, for example when the entry class or
        // its resource is not found.
        assertTrue(SdkLoader.getInstance().isInitialized());
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The 10 s since the last payment are counted in real time, which a test can't wait for. */
    private static void newPayManager() throws Exception {
        // The field is static, so the target object is null.
        field(PayManager.class, "instance").set(null, null);
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Each callback overload records into its own fields; results keeps every pay result in
     * arrival order, for tests that pay several times.
     */
    private static class Answers implements GamePayApi.PayCallbackEx, GamePayApi.GetPayItemCallback,
            GamePayApi.ListPayItemsCallback {
        final List<Integer> results = new ArrayList<>();
        int result;
        String text;
        boolean began;
        String trx;
        boolean gotItem;
        GamePayItem item;
        List<GamePayItem> items;

        @Override
        public void onResult(int result, String resultText) {
            results.add(result);
            this.result = result;
            this.text = resultText;
        }

        @Override
        public void onPaymentBegan() {
            began = true;
        }

        @Override
        public void onPaymentTRX(String trx) {
            this.trx = trx;
        }

        @Override
        public void onResult(GamePayItem item) {
            gotItem = true;
            this.item = item;
        }

        @Override
        public void onResult(List<GamePayItem> items) {
            this.items = items;
        }
    }
}
