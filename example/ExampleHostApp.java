/*
 * Example host app: the embedding app's part, run under Robolectric against the ad-service
 * stand-in on 127.0.0.1. Run it with: mvn -q test -Dtest=ExampleHostApp
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.selnetia.publishersdk.AyetSdk;
import com.selnetia.publishersdk.interfaces.DeductUserBalanceCallback;
import com.selnetia.publishersdk.interfaces.UserBalanceCallback;
import com.selnetia.publishersdk.messages.SdkUserBalance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import adservice.AdServiceStub;
import unnamed.ApiClient;

/**
 * Runs under Robolectric, which supplies an Application and a main looper without a device;
 * AdServiceStub answers on the local machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {
    /**
     * Set by either init callback and polled by runMainLooperUntil.
     */
    private volatile boolean initDone;
    /**
     * Set by either deduct callback, so the wait ends on failure as well as on success.
     */
    private volatile boolean deducted;

    @Test
    public void run() throws Exception {
        AdServiceStub service = new AdServiceStub("demo-app-key");
        // The user starts at 250. As CoreTest checks for 100 and 30, a deduction of 100 should
        // leave 150 available and 100 spent.
        service.startBalance = 250;
        service.start();
        // Every request path is appended to baseUrl when the request is made, so this must be set
        // before init.
        ApiClient.baseUrl = service.url();
        Application app = RuntimeEnvironment.getApplication();

        AyetSdk.init(app, "player-42", new UserBalanceCallback() {
            @Override
            public void userBalanceInitialized(SdkUserBalance balance) {
                System.out.println("Balance: available " + balance.getAvailableBalance() + ", pending " + balance.getPendingBalance() + ", spent " + balance.getSpentBalance());
                initDone = true;
            }

            @Override
            public void userBalanceChanged(SdkUserBalance balance) {
                System.out.println("Balance changed: available " + balance.getAvailableBalance());
            }

            @Override
            public void initializationFailed() {
                System.out.println("Initialization failed");
                initDone = true;
            }
        }, "demo-app-key");
        // initializationFailed also sets the flag, so a failed init ends the wait instead of
        // running to the timeout.
        runMainLooperUntil(() -> initDone);
        System.out.println("isInitialized: " + AyetSdk.isInitialized());
        System.out.println("getAvailableBalance: " + AyetSdk.getAvailableBalance(app));

        AyetSdk.deductUserBalance(app, 100, new DeductUserBalanceCallback() {
            @Override
            public void success() {
                System.out.println("deductUserBalance(100): success");
                deducted = true;
            }

            @Override
            public void failed() {
                System.out.println("deductUserBalance(100): failed");
                deducted = true;
            }
        });
        runMainLooperUntil(() -> deducted);
        System.out.println("getAvailableBalance: " + AyetSdk.getAvailableBalance(app) + ", getSpentBalance: " + AyetSdk.getSpentBalance(app));

        AyetSdk.trackEvent(app, "tutorial_complete", 1);
        // trackEvent has no callback, so the test polls the stub's recorded requests instead.
        runMainLooperUntil(() -> !service.requests("S2s/sdk_neo/event").isEmpty());
        AdServiceStub.Request event = service.requests("S2s/sdk_neo/event").get(0);
        // Prints "tutorial_complete x1" when both parameters arrived.
        System.out.println("trackEvent reached the service: " + event.param("event_name") + " x" + event.param("event_quantity"));
        service.stop();
    }

    private static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        // Waits at most 10,000 ms; on timeout the loop just ends and the caller carries on.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Runs the tasks queued on the main looper, where the SDK delivers its callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            // The pause gives background threads time to finish their HTTP requests before the
            // next idle.
            Thread.sleep(20);
        }
    }
}
