package prilatia.net.optixapp;

import android.content.Context;

import java.io.IOException;
import java.io.UncheckedIOException;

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
}
