/*
 * Fills an AllowanceWalletsActivity's dependency fields from five providers. The providers are
 * kept at construction or through create, and injectMembers later pulls one value from each. The
 * inherited fields are set through GenericActivity_MembersInjector, and the activity's own fields
 * through the static setters below. Each setter can also be called alone to set a single field.
 */
package prilatia.net.optixapp.plans.allowance;

import dagger.MembersInjector;

import javax.inject.Provider;

import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.activities.GenericActivity_MembersInjector;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.utilities.OptixDb;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.VenueRepository;

public final class AllowanceWalletsActivity_MembersInjector
    implements MembersInjector<AllowanceWalletsActivity> {
  /**
   * Each provider is only read when injectMembers calls get() on it, so values are produced per
   * injection rather than at construction.
   */
  private final Provider<OptixDb> optixDbProvider;

  private final Provider<PersistenceUtil> persistenceUtilProvider;

  private final Provider<VenueRepository> venueRepositoryProvider;

  private final Provider<PlansRepository> plansRepositoryProvider;

  private final Provider<PrilatiaApplication> appProvider;

  public AllowanceWalletsActivity_MembersInjector(Provider<OptixDb> optixDbProvider,
      Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<PlansRepository> plansRepositoryProvider,
      Provider<PrilatiaApplication> appProvider) {
    this.optixDbProvider = optixDbProvider;
    this.persistenceUtilProvider = persistenceUtilProvider;
    this.venueRepositoryProvider = venueRepositoryProvider;
    this.plansRepositoryProvider = plansRepositoryProvider;
    this.appProvider = appProvider;
  }

  public static MembersInjector<AllowanceWalletsActivity> create(
      Provider<OptixDb> optixDbProvider, Provider<PersistenceUtil> persistenceUtilProvider,
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<PlansRepository> plansRepositoryProvider,
      Provider<PrilatiaApplication> appProvider) {
    return new AllowanceWalletsActivity_MembersInjector(optixDbProvider, persistenceUtilProvider, venueRepositoryProvider, plansRepositoryProvider, appProvider);
  }

  @Override
  public void injectMembers(AllowanceWalletsActivity instance) {
    // Inherited GenericActivity fields are assigned before the activity's own fields.
    GenericActivity_MembersInjector.injectOptixDb(instance, optixDbProvider.get());
    GenericActivity_MembersInjector.injectPersistenceUtil(instance, persistenceUtilProvider.get());
    GenericActivity_MembersInjector.injectVenueRepository(instance, venueRepositoryProvider.get());
    // venueRepositoryProvider.get() is called a second time here, so the inherited field and this
    // activity's own venueRepository each get the value returned by a separate call.
    injectVenueRepository(instance, venueRepositoryProvider.get());
    injectPlansRepository(instance, plansRepositoryProvider.get());
    injectApp(instance, appProvider.get());
  }

  public static void injectVenueRepository(AllowanceWalletsActivity instance,
      VenueRepository venueRepository) {
    // Plain field assignment with no null check, so a null argument is stored as is; the field
    // must be visible to this package for the direct write.
    instance.venueRepository = venueRepository;
  }

  public static void injectPlansRepository(AllowanceWalletsActivity instance,
      PlansRepository plansRepository) {
    instance.plansRepository = plansRepository;
  }

  public static void injectApp(AllowanceWalletsActivity instance, PrilatiaApplication app) {
    instance.app = app;
  }
}
