package prilatia.net.optixapp.di;

import android.content.Context;

import javax.inject.Singleton;

import com.apollographql.apollo.ApolloClient;

import dagger.Module;
import dagger.Provides;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.persistence.DiskCache;
import prilatia.net.optixapp.persistence.MemoryCache;
import prilatia.net.optixapp.user.AuthManager;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.utilities.PersistenceUtil;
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
    static UserRepository userRepository(PrilatiaApplication application, Retrofit retrofit, PersistenceUtil preferences,
                                         AuthManager auth, VenueManager venueManager, ApolloClient apollo) {
        return new UserRepository(application, retrofit, preferences, auth, venueManager, apollo);
    }
}
