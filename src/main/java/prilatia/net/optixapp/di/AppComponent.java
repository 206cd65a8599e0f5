package prilatia.net.optixapp.di;

import javax.inject.Singleton;

import com.apollographql.apollo.ApolloClient;

import dagger.BindsInstance;
import dagger.Component;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.api.APIUserService;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.venue.VenueRepository;
import prilatia.net.optixapp.api.APITeamService;
import prilatia.net.optixapp.teams.TeamRepository;
import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.products.ProductsRepository;
import prilatia.net.optixapp.onboarding.OnboardingActivatingAccountActivity;
import prilatia.net.optixapp.onboarding.OnboardingContainerActivity;
import prilatia.net.optixapp.onboarding.OnboardingLocationActivity;
import prilatia.net.optixapp.onboarding.OnboardingNotificationActivity;
import prilatia.net.optixapp.onboarding.OnboardingSectionsOverviewActivity;
import prilatia.net.optixapp.onboarding.onBoardingPayment.PaymentConfirmationActivity;

/**
 * The app's object graph. Each class that calls PrilatiaApplication.appComponent(...).inject(this)
 * has its inject method here.
 */
@Singleton
@Component(modules = {AppModule.class, NetworkModule.class})
public interface AppComponent {

    ApolloClient apolloClient();

    UserRepository userRepository();

    VenueRepository venueRepository();

    void inject(APIAuthService service);

    void inject(APIUserService service);

    TeamRepository teamRepository();

    void inject(APITeamService service);

    PlansRepository plansRepository();

    PaymentRepository paymentRepository();

    ProductsRepository productsRepository();

    void inject(OnboardingLocationActivity activity);

    void inject(OnboardingNotificationActivity activity);

    void inject(OnboardingSectionsOverviewActivity activity);

    void inject(OnboardingActivatingAccountActivity activity);

    void inject(OnboardingContainerActivity activity);

    void inject(PaymentConfirmationActivity activity);

    @Component.Factory
    interface Factory {
        AppComponent create(@BindsInstance PrilatiaApplication application);
    }
}
