package prilatia.net.optixapp.di;

import android.content.Context;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.persistence.DiskCache;
import prilatia.net.optixapp.persistence.MemoryCache;
import prilatia.net.optixapp.teams.TeamRepository;
import prilatia.net.optixapp.teams.TeamsLocalDataStore;
import prilatia.net.optixapp.teams.TeamsMemoryCache;
import prilatia.net.optixapp.user.AuthManager;
import prilatia.net.optixapp.utilities.TimeSource;
import prilatia.net.optixapp.venue.VenueManager;
import retrofit2.Retrofit;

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

    @Provides
    @Singleton
    static TeamsLocalDataStore teamsLocalDataStore(MemoryCache memoryCache, TimeSource timeSource) {
        return new TeamsMemoryCache(memoryCache, timeSource);
    }

    @Provides
    @Singleton
    static TeamRepository teamRepository(PrilatiaApplication application, Retrofit retrofit, AuthManager auth,
                                         VenueManager venueManager, TeamsLocalDataStore localStore) {
        return new TeamRepository(application, retrofit, auth, venueManager, localStore);
    }
}
