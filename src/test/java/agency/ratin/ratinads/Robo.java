package agency.ratin.ratinads;

import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: run the main looper until background work has delivered its result.
 */
public final class Robo {
    private Robo() {
    }

    /**
     * What a device gives the app at its start: Retrofit delivers callbacks on the main looper
     * only on Android's VM, which it tells by name, and the manifest's PicassoProvider is created.
     */
    public static void asDevice() {
        System.setProperty("java.vm.name", "Dalvik");
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            pause(20);
        }
    }

    public static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // moves the looper clock too, which background loopers' delayed messages wait for
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
