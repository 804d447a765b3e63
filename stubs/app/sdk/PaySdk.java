package app.sdk;

import android.content.Context;
import android.os.Handler;

import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.ApiBridge;

/**
 * Stand-in for the payment SDK, outside code (a billing service) that is not rebuilt here. It
 * serves the pay items of pay_catalog.json beside it and answers every payment unpaid: no path
 * of it reports a paid result.
 */
public class PaySdk {

    public static final int RESULT_NOT_PAID = 1;
    public static final int RESULT_NO_SUCH_ITEM = 2;

    private final JSONArray catalog;

    public PaySdk(Context context) throws JSONException {
        Scanner scanner = new Scanner(context.getClassLoader().getResourceAsStream("pay_catalog.json"), "UTF-8");
        catalog = new JSONArray(scanner.useDelimiter("\\A").next());
        scanner.close();
    }

    public void invoke(Object[] command) throws JSONException {
        Handler handler = (Handler) command[command.length - 1];
        switch ((Integer) command[0]) {
            case 200030: {
                send(handler, 200030, 0, new JSONObject().put(ApiBridge.getString(7), catalog).toString());
                break;
            }
            case 200020: {
                JSONObject item = find((String) command[1]);
                send(handler, 200020, 0, item == null ? null : item.toString());
                break;
            }
            case 200010: {
                String payCode = new JSONObject((String) command[2]).optString(ApiBridge.getString(13));
                if (find(payCode) == null) {
                    send(handler, 200010, RESULT_NO_SUCH_ITEM, "no pay item " + payCode);
                    break;
                }
                send(handler, 200011, 0, null);
                send(handler, 200012, 0, UUID.randomUUID().toString());
                send(handler, 200006, 0, command[1]);
                send(handler, 200010, RESULT_NOT_PAID, "not paid: this stand-in takes no payment");
                break;
            }
            default: {
            }
        }
    }

    private JSONObject find(String code) {
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject item = catalog.optJSONObject(i);
            if (item != null && item.optString("code").equals(code)) {
                return item;
            }
        }
        return null;
    }

    private void send(Handler handler, int what, int arg1, Object obj) {
        handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
    }
}
