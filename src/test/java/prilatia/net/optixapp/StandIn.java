package prilatia.net.optixapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import io.reactivex.Flowable;

import stub.server.StandInServer;

/** Starts the stand-in server with the seed and points the app at it, before the app starts. */
public final class StandIn {
    private StandIn() {
    }

    public static StandInServer start() {
        try {
            StandInServer server = StandInServer.start(0, StandInServer.DEFAULT_SEED);
            System.setProperty("optix.server.url", server.url());
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores a token for the seed user with that e-mail, as signing in does. */
    public static void signIn(StandInServer server, Context context, String email) {
        long userId = ((Number) server.store().find("users", "email", email).get("user_id")).longValue();
        context.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE).edit()
                .putString("auth_accessToken", server.store().issueToken(userId)).commit();
    }

    /** Lets the main thread run until the value is there (not null, not false); the server answers on other threads. */
    public static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first value of the app's call, letting the main thread run meanwhile. */
    public static <T> T await(Flowable<T> flowable) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        flowable.firstElement().subscribe(result::set, error::set);
        await(() -> result.get() != null || error.get() != null);
        if (error.get() != null) throw new AssertionError(error.get());
        return result.get();
    }
}
