/*
 * Provider methods tell Dagger how to build the app-wide objects. Their parameters come from this
 * module, from NetworkModule's Retrofit and ApolloClient, or from the PrilatiaApplication bound in
 * the component's factory. Methods marked @Singleton run once per component and their result is
 * reused; the unmarked ones run on every request, so each caller gets a fresh object. Several
 * providers return an implementation under an interface type (PlansApi, TeamsMemoryCache,
 * ConnectAPI, ConnectLocalStore, VenueManagerImpl). Each *MemoryCache built here wraps the one
 * shared MemoryCache.
 */
package prilatia.net.optixapp.di;

import android.content.Context;

import com.apollographql.apollo.ApolloClient;

import javax.inject.Singleton;


import dagger.Module;
import dagger.Provides;
import prilatia.net.optixapp.feed.FeedMemoryCache;
import prilatia.net.optixapp.feed.FeedRepository;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.canvas.data.CanvasMemoryCache;
import prilatia.net.optixapp.persistence.DiskCache;
import prilatia.net.optixapp.persistence.MemoryCache;
import prilatia.net.optixapp.user.AuthManager;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.utilities.TimeSource;
import prilatia.net.optixapp.venue.VenueManager;
import prilatia.net.optixapp.venue.VenueManagerImpl;
import prilatia.net.optixapp.venue.VenueRepository;
import prilatia.net.optixapp.teams.TeamRepository;
import prilatia.net.optixapp.teams.TeamsLocalDataStore;
import prilatia.net.optixapp.teams.TeamsMemoryCache;
import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.plans.PlansApi;
import prilatia.net.optixapp.plans.PlansRemoteDataStore;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.products.ProductsRepository;
import prilatia.net.optixapp.resourceAssignments.ResourceAssignmentsRepository;
import prilatia.net.optixapp.connect.data.ConnectAPI;
import prilatia.net.optixapp.connect.data.ConnectLocalStore;
import prilatia.net.optixapp.connect.data.ConnectMemoryCache;
import prilatia.net.optixapp.connect.data.LocalDataStore;
import prilatia.net.optixapp.connect.data.RemoteDataStore;
import retrofit2.Retrofit;

/** The application-wide objects: context, caches, storage, managers and repositories. */
@Module
public class AppModule {

    /**
     * Anything that asks for a Context receives the application, never an Activity, so objects
     * kept for the app's lifetime don't hold on to a screen.
     */
    @Provides
    static Context context(PrilatiaApplication application) {
        return application;
    }

    /**
     * This is a singleton, so TeamsMemoryCache, CanvasMemoryCache and FeedMemoryCache are all
     * handed the same TimeSource object.
     */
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
        // Files go under the app's cache directory, which Android may clear when storage runs low,
        // so disk entries can be gone between launches.
        return new DiskCache(application.getCacheDir());
    }

    @Provides
    @Singleton
    static UserRepository userRepository(PrilatiaApplication application, Retrofit retrofit, PersistenceUtil preferences,
                                         AuthManager auth, VenueManager venueManager, ApolloClient apollo) {
        return new UserRepository(application, retrofit, preferences, auth, venueManager, apollo);
    }

    @Provides
    @Singleton
    static PlansRemoteDataStore plansRemoteDataStore(Retrofit retrofit, AuthManager authManager, VenueManager venueManager) {
        // Callers ask for the PlansRemoteDataStore interface, and PlansRepository below receives
        // this PlansApi as its remoteDataStore.
        return new PlansApi(retrofit, authManager, venueManager);
    }

    @Provides
    @Singleton
    static TeamsLocalDataStore teamsLocalDataStore(MemoryCache memoryCache, TimeSource timeSource) {
        // TeamRepository receives this store as its localStore, so team entries are kept in the
        // shared MemoryCache.
        return new TeamsMemoryCache(memoryCache, timeSource);
    }

    @Provides
    @Singleton
    static PlansRepository plansRepository(PrilatiaApplication application, PlansRemoteDataStore remoteDataStore,
                                           AuthManager authManager, VenueManager venueManager, ApolloClient apollo) {
        return new PlansRepository(application, remoteDataStore, authManager, venueManager, apollo);
    }

    @Provides
    @Singleton
    static CanvasMemoryCache canvasMemoryCache(MemoryCache memoryCache, TimeSource timeSource) {
        return new CanvasMemoryCache(memoryCache, timeSource);
    }

    /** The venue state lives in the app's preferences, where the rest of the app reads it too. */
    @Provides
    static VenueManager venueManager(PrilatiaApplication application) {
        // This has no @Singleton, so every injection builds a new VenueManagerImpl. Each is built
        // over the same preferences file that NetworkModule's GraphQL client reads the access
        // token from.
        return new VenueManagerImpl(application.getSharedPreferences("prilatia.net.optixapp.loftoffice", Context.MODE_PRIVATE));
    }

    @Provides
    @Singleton
    static PaymentRepository paymentRepository(PrilatiaApplication application, Retrofit retrofit, AuthManager authManager,
                                               VenueManager venueManager, ApolloClient apollo) {
        return new PaymentRepository(application, retrofit, authManager, venueManager, apollo);
    }

    @Provides
    @Singleton
    static VenueRepository venueRepository(PrilatiaApplication application, VenueManager venueManager, AuthManager authManager,
            Retrofit retrofit, ApolloClient apollo, MemoryCache memoryCache, DiskCache diskCache, CanvasMemoryCache canvasMemoryCache) {
        // VenueRepository takes the memory cache, the disk cache and the singleton
        // CanvasMemoryCache provided above.
        return new VenueRepository(application, venueManager, authManager, retrofit, apollo, memoryCache, diskCache, canvasMemoryCache);
    }

    @Provides
    @Singleton
    static TeamRepository teamRepository(PrilatiaApplication application, Retrofit retrofit, AuthManager auth,
                                         VenueManager venueManager, TeamsLocalDataStore localStore) {
        return new TeamRepository(application, retrofit, auth, venueManager, localStore);
    }

    @Provides
    @Singleton
    static ProductsRepository productsRepository(PrilatiaApplication application, Retrofit retrofit, VenueManager venueManager,
                                                 ApolloClient apollo) {
        return new ProductsRepository(application, retrofit, venueManager, apollo);
    }

    @Provides
    @Singleton
    static ResourceAssignmentsRepository resourceAssignmentsRepository(PrilatiaApplication application, Retrofit retrofit,
                                                                       VenueManager venueManager, ApolloClient apollo) {
        // AppComponent has no provision method for this repository, so classes reach it only
        // through injection.
        return new ResourceAssignmentsRepository(application, retrofit, venueManager, apollo);
    }

    /** One for the app: the bookings being planned and the booking caches live in it. */
    @Provides
    @Singleton
    static BookingsRepository bookingsRepository(PrilatiaApplication application, Retrofit retrofit, MemoryCache memoryCache,
                                                 AuthManager authManager, VenueManager venueManager, ApolloClient apollo) {
        return new BookingsRepository(application, retrofit, memoryCache, authManager, venueManager, apollo);
    }

    @Provides
    static RemoteDataStore connectRemoteDataStore(Retrofit retrofit) {
        // This is unscoped: each request builds a new ConnectAPI, and all of them use the shared
        // Retrofit.
        return new ConnectAPI(retrofit);
    }

    /** One for the app: the conversations and messages kept on the device. */
    @Provides
    @Singleton
    static LocalDataStore connectLocalDataStore() {
        return new ConnectLocalStore();
    }

    @Provides
    static ConnectMemoryCache connectMemoryCache(MemoryCache memoryCache) {
        // This is unscoped: each request gets a new ConnectMemoryCache, but every one of them is
        // built on the one MemoryCache.
        return new ConnectMemoryCache(memoryCache);
    }

    /** One for the app: the feed cache lives in it. */
    @Provides
    @Singleton
    static FeedRepository feedRepository(Retrofit retrofit, AuthManager authManager, VenueManager venueManager,
                                         MemoryCache memoryCache, TimeSource timeSource) {
        // The FeedMemoryCache is created here rather than bound, so no other class is injected
        // with it; it still wraps the shared MemoryCache and TimeSource.
        return new FeedRepository(retrofit, authManager, venueManager, new FeedMemoryCache(memoryCache, timeSource));
    }

    @Provides
    static prilatia.net.optixapp.utilities.rx.RxLocationProvider rxLocationProvider(Context context) {
        // This is unscoped and uses the application Context from the provider above, so each
        // injection gets its own RxLocationProvider.
        return new prilatia.net.optixapp.utilities.rx.RxLocationProvider(context);
    }
}
