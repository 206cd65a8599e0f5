package prilatia.net.optixapp.di;

import android.content.Context;

import dagger.Module;
import dagger.Provides;
import prilatia.net.optixapp.PrilatiaApplication;

/** The application-wide objects: context, caches, storage and managers. */
@Module
public class AppModule {

    @Provides
    static Context context(PrilatiaApplication application) {
        return application;
    }
}
