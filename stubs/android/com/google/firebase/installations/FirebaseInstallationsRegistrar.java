// Stand-in for Firebase Installations, Google's service that registers an app installation with
// Google's servers, which can't be reached here: the installation id is made and kept on the
// device, and so is the installation's auth token; nothing is sent anywhere.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.firebase.installations.internal.FidListener;
import com.google.firebase.installations.internal.FidListenerHandle;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class FirebaseInstallationsRegistrar implements ComponentRegistrar {
    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.builder(FirebaseInstallationsApi.class)
                .add(Dependency.required(FirebaseApp.class))
                .factory(c -> new LocalInstallations(c.get(FirebaseApp.class).getApplicationContext()))
                .build());
    }

    static class LocalInstallations implements FirebaseInstallationsApi {
        private final SharedPreferences prefs;

        LocalInstallations(Context context) {
            prefs = context.getSharedPreferences("firebase_installation", Context.MODE_PRIVATE);
        }

        @Override
        public synchronized Task<String> getId() {
            String id = prefs.getString("fid", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("fid", id).apply();
            }
            return Tasks.forResult(id);
        }

        @Override
        public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
            long now = System.currentTimeMillis();
            return Tasks.forResult(InstallationTokenResult.builder().setToken(getId().getResult())
                    .setTokenCreationTimestamp(now).setTokenExpirationTimestamp(now + TimeUnit.DAYS.toMillis(7)).build());
        }

        @Override
        public Task<Void> delete() {
            prefs.edit().clear().apply();
            return Tasks.forResult(null);
        }

        @Override
        public FidListenerHandle registerFidListener(FidListener listener) {
            // The listener is never called here, unlike Firebase, which calls it when the id
            // changes.
            return () -> { };
        }
    }
}
