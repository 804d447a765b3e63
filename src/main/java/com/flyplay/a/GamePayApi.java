package com.flyplay.a;

import java.util.List;

/**
 * The callbacks that the game implements and hands to PayManager.
 */
public interface GamePayApi {

    interface PayCallback {
        void onResult(int result, String resultText);
    }

    interface PayCallbackEx extends PayCallback {
        void onPaymentBegan();

        void onPaymentTRX(String trx);
    }

    interface GetPayItemCallback {
        void onResult(GamePayItem item);
    }

    interface ListPayItemsCallback {
        void onResult(List<GamePayItem> items);
    }
}
