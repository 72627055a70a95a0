/*
 * start builds AudioCacheService with an AudioCache START intent, runs onCreate and then
 * onStartCommand, and returns the instance. send gives an intent straight to a service. await
 * repeats a cycle of routing the started-service intents that Robolectric recorded, idling the
 * main looper and polling a condition, sleeping 10 ms between rounds. broadcasts and
 * awaitBroadcast read the application's recorded broadcasts by AudioCache event name.
 */
package mana.telugu.sad.love.songs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: Robolectric only records startService, so each recorded
 * intent goes to the one running instance of its service, and the main looper is run while the
 * services' threads work.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One counter for start, send and routed intents, so every start command gets a fresh id.
     */
    private int startId;

    AudioCacheService start(String action) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                new Intent("mana.telugu.sad.love.songs.AudioCache.action." + action)).create();
        controller.startCommand(0, ++startId);
        return controller.get();
    }

    void send(Service service, Intent intent) {
        // Skips Robolectric's started-service record, so the intent is handled now, on the calling
        // thread.
        service.onStartCommand(intent, 0, ++startId);
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            // Controllers are cached by class name, so later intents reuse the instance and its
            // state, such as FileDownloader's cancel flags.
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs started services and the main looper until done holds, for ten seconds at most. */
    void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            runStartedServices();
            // Runs the work queued on the main looper, such as broadcast delivery and AsyncTask
            // results.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // fail throws AssertionError, which ends the test.
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    List<Intent> broadcasts(String event) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Matches only the AudioCache.broadcast actions; FileDownloader's own broadcasts are
            // left out.
            if (("mana.telugu.sad.love.songs.AudioCache.broadcast." + event).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    Intent awaitBroadcast(String event) throws Exception {
        await(() -> !broadcasts(event).isEmpty());
        // Returns the earliest matching broadcast, in the order they were sent.
        return broadcasts(event).get(0);
    }
}
