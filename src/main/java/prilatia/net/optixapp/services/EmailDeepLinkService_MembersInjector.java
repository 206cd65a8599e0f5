/*
 * Gives an EmailDeepLinkService its venue and bookings repositories. The stored providers are
 * queried once per injectMembers call, venue first. The static setters then write the results into
 * the service's fields.
 */
package prilatia.net.optixapp.services;

import dagger.MembersInjector;

import javax.inject.Provider;

import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.venue.VenueRepository;

public final class EmailDeepLinkService_MembersInjector
    implements MembersInjector<EmailDeepLinkService> {
  private final Provider<VenueRepository> venueRepositoryProvider;

  private final Provider<BookingsRepository> bookingsRepositoryProvider;

  public EmailDeepLinkService_MembersInjector(Provider<VenueRepository> venueRepositoryProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider) {
    this.venueRepositoryProvider = venueRepositoryProvider;
    this.bookingsRepositoryProvider = bookingsRepositoryProvider;
  }

  public static MembersInjector<EmailDeepLinkService> create(
      Provider<VenueRepository> venueRepositoryProvider,
      Provider<BookingsRepository> bookingsRepositoryProvider) {
    // Returns the injector typed as MembersInjector, with the providers in the same order as the
    // constructor takes them.
    return new EmailDeepLinkService_MembersInjector(venueRepositoryProvider, bookingsRepositoryProvider);
  }

  @Override
  public void injectMembers(EmailDeepLinkService instance) {
    injectVenueRepository(instance, venueRepositoryProvider.get());
    injectBookingsRepository(instance, bookingsRepositoryProvider.get());
  }

  public static void injectVenueRepository(EmailDeepLinkService instance,
      VenueRepository venueRepository) {
    // The same repository reference is stored, not a copy, and null is accepted without a check.
    instance.venueRepository = venueRepository;
  }

  public static void injectBookingsRepository(EmailDeepLinkService instance,
      BookingsRepository bookingsRepository) {
    instance.bookingsRepository = bookingsRepository;
  }
}
