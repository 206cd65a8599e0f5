/*
 * Supplies a DeepLinkService with its venue, bookings and user repositories. The providers are
 * captured by the constructor or create, and nothing is resolved until injectMembers receives a
 * service. It then draws one value from each provider and assigns it through a static setter.
 * Those setters can also be used alone on an existing service.
 */
package prilatia.net.optixapp.services;

import dagger.MembersInjector;

import javax.inject.Provider;

import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.venue.VenueRepository;

public final class DeepLinkService_MembersInjector implements MembersInjector<DeepLinkService> {
  private final Provider<VenueRepository> venueRepositoryProvider;

  private final Provider<BookingsRepository> bookingsRepositoryProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  public DeepLinkService_MembersInjector(Provider<VenueRepository> venueRepositoryProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider) {
    this.venueRepositoryProvider = venueRepositoryProvider;
    this.bookingsRepositoryProvider = bookingsRepositoryProvider;
    this.userRepositoryProvider = userRepositoryProvider;
  }

  public static MembersInjector<DeepLinkService> create(
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider,
      Provider<UserRepository> userRepositoryProvider) {
    return new DeepLinkService_MembersInjector(venueRepositoryProvider, bookingsRepositoryProvider, userRepositoryProvider);
  }

  @Override
  public void injectMembers(DeepLinkService instance) {
    // Calling this again reassigns all three fields with fresh get() results, in the order venue,
    // bookings, user.
    injectVenueRepository(instance, venueRepositoryProvider.get());
    injectBookingsRepository(instance, bookingsRepositoryProvider.get());
    injectUserRepository(instance, userRepositoryProvider.get());
  }

  /**
   * Writes the field directly, so DeepLinkService must expose venueRepository to this package;
   * null is stored unchanged.
   */
  public static void injectVenueRepository(DeepLinkService instance, VenueRepository venueRepository) {
    instance.venueRepository = venueRepository;
  }

  public static void injectBookingsRepository(DeepLinkService instance,
      BookingsRepository bookingsRepository) {
    instance.bookingsRepository = bookingsRepository;
  }

  /**
   * Same direct write as the other setters; in injectMembers the user repository is set last.
   */
  public static void injectUserRepository(DeepLinkService instance, UserRepository userRepository) {
    instance.userRepository = userRepository;
  }
}
