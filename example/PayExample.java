/*
 * Runs the game-side flow once under Robolectric and prints each answer without checking it. It
 * starts the SDK on a background thread and asks for the item list and two single items before
 * that start is done. It then waits for the start, advances the main looper's clock so the waiting
 * queries are answered, and pays for one item twice. Callbacks arrive only while the main looper
 * runs, so each phase ends with an idle call.
 */
import android.app.Activity;

import com.flyplay.a.GamePayApi;
import com.flyplay.a.GamePayItem;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.pay.PayManager;
import app.sdk.loader.SdkLoader;

/**
 * The game's part, under Robolectric as the Android host: start the SDK, list and get the pay
 * items, and pay twice. Run with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Returns at once; the SDK is loaded through the activity's class loader on a thread of
        // its own.
        SdkLoader.getInstance().init(activity);

        PayManager.getInstance().queryPayItems(new GamePayApi.ListPayItemsCallback() {
            @Override
            public void onResult(List<GamePayItem> items) {
                System.out.println("pay items: " + items);
            }
        });
        GamePayApi.GetPayItemCallback itemCallback = new GamePayApi.GetPayItemCallback() {
            @Override
            public void onResult(GamePayItem item) {
                System.out.println("pay item: " + item);
            }
        };
        // One callback object serves both single-item queries; the tests expect a code that
        // matches no item to be answered with null.
        PayManager.getInstance().queryPayItem("coins_100", itemCallback);
        PayManager.getInstance().queryPayItem("gold_bar", itemCallback);
        // The queries wait for the SDK's start, checking every 2 s
        while (!SdkLoader.getInstance().isInitialized()) {
            Thread.sleep(10);
        }
        // Moves the paused main looper's clock ahead 2 s and runs what falls due, which lets a
        // waiting query's next check run.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(2));

        GamePayApi.PayCallbackEx payCallback = new GamePayApi.PayCallbackEx() {
            @Override
            public void onPaymentBegan() {
                System.out.println("payment began");
            }

            @Override
            public void onPaymentTRX(String trx) {
                System.out.println("transaction id: " + trx);
            }

            @Override
            public void onResult(int result, String resultText) {
                System.out.println("pay result: " + result + " " + resultText);
            }
        };
        PayManager.getInstance().pay(activity, "no_ads", payCallback);
        // The tests expect a second pay within 10 s of the first to be answered with -1001.
        PayManager.getInstance().pay(activity, "no_ads", payCallback);
        ShadowLooper.shadowMainLooper().idle();
    }
}
