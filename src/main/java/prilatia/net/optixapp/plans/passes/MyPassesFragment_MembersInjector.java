/*
 * Sets MyPassesFragment's venueRepository, productsRepository and app fields from three providers.
 * The providers are stored at construction. Each injectMembers call asks every provider for one
 * value and writes it straight into the fragment through the matching static setter.
 */
package prilatia.net.optixapp.plans.passes;

import dagger.MembersInjector;

import javax.inject.Provider;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.products.ProductsRepository;
import prilatia.net.optixapp.venue.VenueRepository;

public final class MyPassesFragment_MembersInjector
    implements MembersInjector<MyPassesFragment> {
  /**
   * Final and read only by injectMembers, so the injector always draws from the providers it was
   * built with.
   */
  private final Provider<VenueRepository> venueRepositoryProvider;

  private final Provider<ProductsRepository> productsRepositoryProvider;

  private final Provider<PrilatiaApplication> appProvider;

  public MyPassesFragment_MembersInjector(Provider<VenueRepository> venueRepositoryProvider,
      Provider<ProductsRepository> productsRepositoryProvider,
      Provider<PrilatiaApplication> appProvider) {
    this.venueRepositoryProvider = venueRepositoryProvider;
    this.productsRepositoryProvider = productsRepositoryProvider;
    this.appProvider = appProvider;
  }

  public static MembersInjector<MyPassesFragment> create(
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<ProductsRepository> productsRepositoryProvider,
      Provider<PrilatiaApplication> appProvider) {
    return new MyPassesFragment_MembersInjector(venueRepositoryProvider, productsRepositoryProvider, appProvider);
  }

  @Override
  public void injectMembers(MyPassesFragment instance) {
    // get() runs on each call, so injecting the same fragment twice replaces all three fields with
    // what the providers return the second time.
    injectVenueRepository(instance, venueRepositoryProvider.get());
    injectProductsRepository(instance, productsRepositoryProvider.get());
    injectApp(instance, appProvider.get());
  }

  public static void injectVenueRepository(MyPassesFragment instance,
      VenueRepository venueRepository) {
    // Direct write with no null check, so a null repository is stored unchanged.
    instance.venueRepository = venueRepository;
  }

  public static void injectProductsRepository(MyPassesFragment instance,
      ProductsRepository productsRepository) {
    instance.productsRepository = productsRepository;
  }

  public static void injectApp(MyPassesFragment instance, PrilatiaApplication app) {
    instance.app = app;
  }
}
