/*
 * Sends game payment requests and pay-item queries to a loaded SDK through SdkLoader.invoke. Each
 * call passes an Object[] whose first element is a numeric command, together with a Handler bound
 * to the main looper. Handler callbacks turn the SDK's reply messages into results for the
 * caller's GamePayApi callbacks, and every callback is posted to the main thread. Item queries run
 * as RetryTask subclasses, which wait for SDK initialization before invoking. The only mutable
 * shared state is lastPayTime, which throttles payments and is guarded by the synchronized pay
 * method.
 */
package app.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.flyplay.a.GamePayApi;
import com.flyplay.a.GamePayItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.error.SdkException;
import app.sdk.loader.SdkLoader;
import app.bridge.ApiBridge;

public class PayManager {

    /**
     * The instance is created eagerly, so the null check in getInstance only matters if this field
     * is ever cleared.
     */
    private static PayManager instance = new PayManager();
    /**
     * Starting at zero means the first payment always passes the throttle, because the current
     * time is far more than 10000 ms after the epoch.
     */
    private long lastPayTime = 0L;

    private PayManager() {
    }

    public synchronized static PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }

    /**
     * The initialization check comes before the throttle, so a call made before initialization
     * fails with -2001 and does not use up the 10 second window. A call rejected by the throttle
     * also leaves lastPayTime unchanged. Example: after a successful pay at 50000 ms, a call at
     * 55000 gives 5000 < 10000 and is rejected, while a call at 60000 gives exactly 10000 and is
     * allowed.
     */
    public synchronized void pay(Activity activity, String payCode, String extJson, final GamePayApi.PayCallback apiCallBack) {
        if (!SdkLoader.getInstance().isInitialized()) {
            dispatchResult(apiCallBack, -2001, ApiBridge.getString(11));
            return;
        }
        long now = System.currentTimeMillis();
        // Rejects a new payment within 10 seconds of the previous one
        if (now - lastPayTime < 10000L) {
            dispatchResult(apiCallBack, -1001, ApiBridge.getString(10));
            return;
        }
        // The time is recorded before invoke runs, so a payment whose invoke throws still starts a
        // new 10 second window.
        lastPayTime = now;

        final String params = buildPayParams(payCode, extJson);

        try {
            // Replies from the SDK arrive as Messages on the main looper and are handled by
            // PayHandler. A Throwable thrown by invoke itself is reported to the caller as result
            // -1.
            SdkLoader.getInstance().invoke(new Object[]{200010, activity, params, new Handler(Looper.getMainLooper(), new PayHandler(apiCallBack))});
        } catch (Throwable t) {
            dispatchResult(apiCallBack, -1, ApiBridge.getString(15));
        }
    }

    /**
     * A null extJson makes buildPayParams start from an empty JSON object.
     */
    public void pay(Activity activity, String payCode, GamePayApi.PayCallback apiCallBack) {
        pay(activity,payCode,null,apiCallBack);
    }

    /**
     * Builds the parameter string from extJson, or from an empty object when extJson is null,
     * empty or not valid JSON. The pay code is then stored under the key from
     * ApiBridge.getString(13), replacing any value extJson already held under that key. Parse and
     * put failures are swallowed, so this method always returns a JSON object string.
     */
    private String buildPayParams(String payCode, String extJson) {
        JSONObject jsonObject = null;
        try {
            if (extJson != null && !"".equals(extJson)) {
                jsonObject = new JSONObject(extJson);
            }
        } catch (Throwable ignored) {
        }
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        try {
            jsonObject.put(ApiBridge.getString(13), payCode);
        } catch (Throwable ignored) {
        }
        return jsonObject.toString();
    }

    /**
     * The task's first attempt runs synchronously on the calling thread. Only the retries are
     * posted to the main looper.
     */
    public void queryPayItems(final GamePayApi.ListPayItemsCallback callback) {
        new ListQueryTask(callback).run();
    }

    public void queryPayItem(String code, final GamePayApi.GetPayItemCallback callback) {
        new ItemQueryTask(code, callback).run();
    }

    /**
     * The result is posted even when this is already called on the main thread, so the callback
     * runs after the current message finishes rather than inside it. A null callback drops the
     * result.
     */
    private void dispatchResult(final GamePayApi.PayCallback callback,final int result,final String resultText){
        if(callback==null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result,resultText);
            }
        });
    }


    /**
     * Only callbacks that implement PayCallbackEx receive this event; a plain PayCallback skips it
     * without error.
     */
    private void notifyPaymentBegan(final GamePayApi.PayCallback callback){
        if(callback == null || !(callback instanceof GamePayApi.PayCallbackEx)){
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((GamePayApi.PayCallbackEx)callback).onPaymentBegan();
            }
        });
    }

    private void notifyPaymentTrx(final GamePayApi.PayCallback callback,final String trx){
        if(callback == null || !(callback instanceof GamePayApi.PayCallbackEx)){
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((GamePayApi.PayCallbackEx)callback).onPaymentTRX(trx);
            }
        });
    }

    /**
     * Holds the caller's callback for one payment and maps each reply code to a toast, a result or
     * an extended event.
     */
    private class PayHandler implements Handler.Callback{
        private GamePayApi.PayCallback callback;

        public PayHandler(GamePayApi.PayCallback callback){
            this.callback = callback;
        }
        @Override
        public boolean handleMessage(Message message) {
            // The toast cases cast obj to Context, so for those codes the SDK must send a Context
            // in obj.
            switch (message.what){
                case 200006:{
                    Toast.makeText((Context)message.obj,ApiBridge.getString(12),Toast.LENGTH_SHORT).show();
                    break;
                }
                case 200007:{
                    Toast.makeText((Context)message.obj,ApiBridge.getString(14),Toast.LENGTH_SHORT).show();
                    break;
                }
                case 200008:{
                    Toast.makeText((Context)message.obj,ApiBridge.getString(12),Toast.LENGTH_SHORT).show();
                    break;
                }
                case 200009:{
                    Toast.makeText((Context)message.obj,ApiBridge.getString(14),Toast.LENGTH_SHORT).show();
                    break;
                }
                // arg1 carries the result code. A non-String obj makes the cast throw, and the
                // text from ApiBridge.getString(16) is used instead. A null obj passes the cast
                // and delivers null text.
                case 200010:{
                    int ret = message.arg1;
                    String text;
                    try{
                        text = (String) message.obj;
                    }catch (Throwable t){
                        text =ApiBridge.getString(16);
                    }
                    dispatchResult(callback,ret,text);
                    return false;
                }
                case 200011:{
                    notifyPaymentBegan(callback);
                    break;
                }
                case 200012:{
                    notifyPaymentTrx(callback,(String)message.obj);
                    break;
                }
                default:{
                }
            }
            // Every case returns false, so Handler also calls its own handleMessage, which a plain
            // Handler leaves empty.
            return false;
        }
    }


    /**
     * A null item is posted to the callback as the failure result, both when retries give up and
     * when a reply can't be parsed.
     */
    private void dispatchItem(final GamePayApi.GetPayItemCallback callback,final  GamePayItem item){
        if(callback==null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(item);
            }
        });
    }

    // Waits for the SDK to be initialized, retrying every RETRY_DELAY_MS up to MAX_ATTEMPTS times
    private abstract class RetryTask implements Runnable {

        private static final long RETRY_DELAY_MS = 2_000;
        private static final int MAX_ATTEMPTS = 30;

        /**
         * The counter lives on the task instance, and the same instance reposts itself, so the
         * count survives between attempts. With a 2000 ms delay and 30 attempts, the 30th run
         * gives up about 58 seconds after the first, following 29 delays.
         */
        private int attempts = 0;

        /**
         * run is final, so every subclass goes through the initialization check before execute.
         */
        @Override
        public final void run() {
            attempts++;
            if (!SdkLoader.getInstance().isInitialized()) {
                if (attempts >= MAX_ATTEMPTS) {
                    onGiveUp();
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(this, RETRY_DELAY_MS);
                }
                return;
            }
            execute();
        }

        protected abstract void execute();

        protected abstract void onGiveUp();
    }


    /**
     * Queries one pay item by id, and reports null if the SDK never becomes initialized.
     */
    private class ItemQueryTask extends RetryTask {

        private String itemId;

        private GamePayApi.GetPayItemCallback callback;
        public ItemQueryTask(String itemId, final GamePayApi.GetPayItemCallback callback){
            this.itemId = itemId;
            this.callback = callback;

        }
        @Override
        protected void execute() {
            // The array holds the command code, the item id and a main-looper Handler whose
            // replies go to ItemHandler.
            SdkLoader.getInstance().invoke(new Object[]{200020,itemId,new Handler(Looper.getMainLooper(),new ItemHandler(callback))});
        }

        @Override
        protected void onGiveUp() {
            dispatchItem(callback,null);
        }
    }

    /**
     * Both reply codes are handled the same way. A missing or non-String obj yields a null item,
     * and returning true stops Handler from passing the message on.
     */
    private class ItemHandler implements Handler.Callback{
        GamePayApi.GetPayItemCallback callback;
        public ItemHandler(GamePayApi.GetPayItemCallback callback){
            this.callback = callback;
        }
        @Override
        public boolean handleMessage(Message message) {
            boolean handled = false;
            switch (message.what){
                case 200019:{
                    if (message.obj == null || !(message.obj instanceof String)) {
                        dispatchItem(callback,null);
                    } else {
                        String json = (String) message.obj;
                        dispatchItem(callback,parseItem(json));
                    }
                    handled = true;
                    break;
                }
                case 200020:{
                    if (message.obj == null || !(message.obj instanceof String)) {
                        dispatchItem(callback,null);
                    } else {
                        String json = (String) message.obj;
                        dispatchItem(callback,parseItem(json));
                    }
                    handled = true;
                    break;
                }
                default:{
                }
            }
            return handled;
        }
    }


    /**
     * Malformed JSON, or a failure in toPayItem, makes this method return null.
     */
    private GamePayItem parseItem(String json){
        GamePayItem payItem = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            payItem = toPayItem(jsonObject);
        } catch (Throwable ignored) {
        }
        return payItem;
    }
    /**
     * Copies every top-level key into the item as a string through optString, so numbers and
     * nested values arrive as text. Example: {"price":6,"name":"x"} becomes put("price","6") and
     * put("name","x"). A failure on one key skips only that key.
     */
    private GamePayItem toPayItem(JSONObject jsonObject){
        GamePayItem payItem = null;
        try {
            payItem = new GamePayItem();

            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                try {
                    String key = iter.next();
                    String value = jsonObject.optString(key);
                    payItem.put(key, value);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable e) {
            payItem = null;
        }
        return payItem;
    }

    /**
     * Lists all pay items, and reports an empty list if the SDK never becomes initialized.
     */
    private class ListQueryTask extends RetryTask {

        private GamePayApi.ListPayItemsCallback callback;

        public ListQueryTask(GamePayApi.ListPayItemsCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void execute() {
            // Unlike the item query, this sends no id: only the command code and the reply
            // Handler.
            SdkLoader.getInstance().invoke(new Object[]{200030,new Handler(Looper.getMainLooper(),new ItemListHandler(callback))});
        }

        @Override
        protected void onGiveUp() {
            dispatchItems(callback,null);
        }
    }

    /**
     * The three reply codes share the same logic. A missing or non-String obj, or any parse
     * failure, is caught and delivered as an empty list through dispatchItems.
     */
    private class ItemListHandler implements Handler.Callback{

        private GamePayApi.ListPayItemsCallback callback;
        public ItemListHandler(GamePayApi.ListPayItemsCallback callback){
            this.callback = callback;
        }


        @Override
        public boolean handleMessage(Message message) {
            boolean handled = false;
            switch (message.what){
                case 200029:{
                    try {
                        if (message.obj == null || !(message.obj instanceof String)) {
                            throw new SdkException(ApiBridge.getString(8));
                        }
                        String json = (String) message.obj;
                        dispatchItems(callback,parseItems(json));
                    } catch (Throwable ignored) {
                        dispatchItems(callback,null);
                    }
                    handled = true;
                    break;
                }
                case 200030:{
                    try {
                        if (message.obj == null || !(message.obj instanceof String)) {
                            throw new SdkException(ApiBridge.getString(8));
                        }
                        String json = (String) message.obj;
                        dispatchItems(callback,parseItems(json));
                    } catch (Throwable ignored) {
                        dispatchItems(callback,null);
                    }
                    handled = true;
                    break;
                }
                case 200031:{
                    try {
                        if (message.obj == null || !(message.obj instanceof String)) {
                            throw new SdkException(ApiBridge.getString(8));
                        }
                        String json = (String) message.obj;
                        dispatchItems(callback,parseItems(json));
                    } catch (Throwable ignored) {
                        dispatchItems(callback,null);
                    }
                    handled = true;
                    break;
                }
                default:{
                }
            }
            return handled;
        }
    }

    /**
     * Null is replaced by a new empty ArrayList inside the posted Runnable, so list callbacks
     * never receive null.
     */
    private void dispatchItems(final GamePayApi.ListPayItemsCallback callback,final List<GamePayItem> items){
        if(callback==null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<GamePayItem> ret = items;
                if (ret == null) {
                    ret = new ArrayList<>();
                }
                callback.onResult(ret);
            }
        });
    }

    /**
     * Expects a root JSON object holding an array under the key from ApiBridge.getString(7). If
     * either step fails, the method returns null, which dispatchItems turns into an empty list.
     * Elements that are not objects, or that toPayItem rejects, are skipped one by one. Example:
     * an array of three entries whose second is a number yields a list of two items.
     */
    private List<GamePayItem> parseItems(String json){
        List<GamePayItem> items = null;
        try {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(json);
            } catch (Throwable t) {
                // The message built here goes nowhere, because the outer catch discards the
                // exception and only sets items to null.
                throw new SdkException(ApiBridge.getString(9) + t);
            }
            JSONArray jsonArray = null;
            try {
                jsonArray = jsonObject.getJSONArray(ApiBridge.getString(7));
            } catch (Throwable t) {
                throw new SdkException(ApiBridge.getString(17) + t);
            }
            items = new ArrayList<>();
            int len = jsonArray.length();

            for (int i = 0; i < len; i++) {
                try {
                    JSONObject itemJson = jsonArray.getJSONObject(i);
                    GamePayItem payItem = toPayItem(itemJson);
                    if (payItem != null) {
                        items.add(payItem);
                    }

                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
            items = null;
        }
        return items;
    }


}
