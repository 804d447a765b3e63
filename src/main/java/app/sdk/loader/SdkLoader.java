package app.sdk.loader;

import android.content.Context;
import android.util.Log;

/**
 * Loads the payment SDK, outside code shipped beside the library, and hands it PayManager's
 * commands. The SDK is not compiled in: its entry class is loaded by name.
 */
public class SdkLoader {

    private static final String TAG = "SdkLoader";
    private static final String ENTRY_CLASS = "app.sdk.PaySdk";

    private static SdkLoader instance = new SdkLoader();
    // The started SDK entry; null until init has finished
    private volatile Object sdk;

    private SdkLoader() {
    }

    public synchronized static SdkLoader getInstance() {
        if (instance == null) {
            instance = new SdkLoader();
        }
        return instance;
    }

    /**
     * Called by the game. Loads the SDK's entry class through the context's class loader and
     * starts it with the context, off the caller's thread; isInitialized() is true once that is
     * done.
     */
    public void init(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> entry = context.getClassLoader().loadClass(ENTRY_CLASS);
                    sdk = entry.getConstructor(Context.class).newInstance(context);
                } catch (Throwable t) {
                    Log.e(TAG, "the payment SDK did not start", t);
                }
            }
        }).start();
    }

    public boolean isInitialized() {
        return sdk != null;
    }

    /**
     * Hands the command unchanged to the SDK; whatever the SDK throws is thrown on.
     */
    public void invoke(Object[] command) {
        try {
            sdk.getClass().getMethod("invoke", Object[].class).invoke(sdk, (Object) command);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
