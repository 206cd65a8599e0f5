// Stand-in for Google Play services' SafetyNetClient (reCAPTCHA): no challenge is shown; the token
// comes from the stand-in server (POST api/recaptcha/token/ with the site key), on a background
// thread, and the task's listeners hear of it on the main thread.
package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import prilatia.net.optixapp.di.NetworkModule;

public class SafetyNetClient {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    SafetyNetClient() {
    }

    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        return Tasks.call(EXECUTOR, () -> {
            Request request = new Request.Builder()
                    .url(NetworkModule.serverUrl().resolve("api/recaptcha/token/"))
                    .post(new FormBody.Builder().add("site_key", siteKey).build())
                    .build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                JSONObject body = new JSONObject(response.body().string());
                if (!response.isSuccessful()) {
                    throw new IOException(body.optString("message", "reCAPTCHA failed."));
                }
                return new SafetyNetApi.RecaptchaTokenResponse(body.getJSONObject("data").getString("token"));
            }
        });
    }
}
