package prilatia.net.optixapp.di;

import android.content.Context;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.persistence.DiskCache;
import prilatia.net.optixapp.persistence.MemoryCache;
import prilatia.net.optixapp.utilities.TimeSource;

/** The application-wide objects: context, caches, storage, managers and repositories. */
@Module
public class AppModule {

    @Provides
    static Context context(PrilatiaApplication application) {
        return application;
    }

    @Provides
    @Singleton
    static TimeSource timeSource() {
        return new TimeSource();
    }

    /** One cache for the whole app: the in-memory caches of each part keep their entries in it. */
    @Provides
    @Singleton
    static MemoryCache memoryCache() {
        return new MemoryCache();
    }

    @Provides
    @Singleton
    static DiskCache diskCache(PrilatiaApplication application) {
        return new DiskCache(application.getCacheDir());
    }
}
