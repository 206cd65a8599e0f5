package prilatia.net.optixapp.di;

import android.content.Context;

import com.apollographql.apollo.ApolloClient;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.persistence.DiskCache;
import prilatia.net.optixapp.persistence.MemoryCache;
import prilatia.net.optixapp.plans.PlansApi;
import prilatia.net.optixapp.plans.PlansRemoteDataStore;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.products.ProductsRepository;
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
    static PlansRemoteDataStore plansRemoteDataStore(Retrofit retrofit, AuthManager authManager, VenueManager venueManager) {
        return new PlansApi(retrofit, authManager, venueManager);
    }

    @Provides
    @Singleton
    static PlansRepository plansRepository(PrilatiaApplication application, PlansRemoteDataStore remoteDataStore,
                                           AuthManager authManager, VenueManager venueManager, ApolloClient apollo) {
        return new PlansRepository(application, remoteDataStore, authManager, venueManager, apollo);
    }

    @Provides
    @Singleton
    static PaymentRepository paymentRepository(PrilatiaApplication application, Retrofit retrofit, AuthManager authManager,
                                               VenueManager venueManager, ApolloClient apollo) {
        return new PaymentRepository(application, retrofit, authManager, venueManager, apollo);
    }

    @Provides
    @Singleton
    static ProductsRepository productsRepository(PrilatiaApplication application, Retrofit retrofit, VenueManager venueManager,
                                                 ApolloClient apollo) {
        return new ProductsRepository(application, retrofit, venueManager, apollo);
    }
}
