/*
 * Dagger builds an object graph from AppModule and NetworkModule and checks at compile time that
 * each type listed here can be built. The graph is made through Factory.create with the
 * PrilatiaApplication, which then fills every PrilatiaApplication parameter in the modules.
 * Provision methods hand objects to code that can't have fields injected. Inject methods fill the
 * @Inject fields of Android classes that the system creates itself. Types scoped @Singleton are
 * made once per component, so every screen, service and repository that asks for one gets the same
 * instance.
 */
package prilatia.net.optixapp.di;

import javax.inject.Singleton;

import com.apollographql.apollo.ApolloClient;

import dagger.BindsInstance;
import dagger.Component;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.activities.more.CustomTermsActivity;
import prilatia.net.optixapp.activities.more.TermsUpdateActivity;
import prilatia.net.optixapp.api.APIAuthService;
import prilatia.net.optixapp.api.APIUserService;
import prilatia.net.optixapp.bookings.BookingsRepository;
import prilatia.net.optixapp.homepage.ui.HomepageFragment;
import prilatia.net.optixapp.canvas.ui.CanvasTabFragment;
import prilatia.net.optixapp.canvas.ui.CanvasWebViewActivity;
import prilatia.net.optixapp.bookings.activity.BookingDetailActivity;
import prilatia.net.optixapp.bookings.activity.BookingEditActivity;
import prilatia.net.optixapp.bookings.activity.RecurrenceCustomActivity;
import prilatia.net.optixapp.bookings.activity.RecurrenceSelectionActivity;
import prilatia.net.optixapp.bookings.activity.ResourceDetailsActivity;
import prilatia.net.optixapp.bookings.activity.comfirmation.ResourceBookingConfirmationActivity;
import prilatia.net.optixapp.bookings.activity.comfirmation.SearchInviteesActivity;
import prilatia.net.optixapp.login.LoginEmailActivity;
import prilatia.net.optixapp.login.LoginOnboardingActivity;
import prilatia.net.optixapp.login.LoginPasswordActivity;
import prilatia.net.optixapp.login.RequestAccessActivity;
import prilatia.net.optixapp.login.VenueListActivity;
import prilatia.net.optixapp.persistence.MemoryCache;
import prilatia.net.optixapp.utilities.PersistenceUtil;
import prilatia.net.optixapp.venue.VenueManager;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.geolocation.monitoring.MeasurementsStorage;
import prilatia.net.optixapp.venue.VenueRepository;
import prilatia.net.optixapp.api.APITeamService;
import prilatia.net.optixapp.teams.TeamRepository;
import prilatia.net.optixapp.payments.PaymentRepository;
import prilatia.net.optixapp.plans.PlansRepository;
import prilatia.net.optixapp.services.AgreeToCustomTermsService;
import prilatia.net.optixapp.services.MemberStatusCheckService;
import prilatia.net.optixapp.services.DeepLinkService;
import prilatia.net.optixapp.activities.MainActivity;
import prilatia.net.optixapp.products.ProductsRepository;
import prilatia.net.optixapp.onboarding.OnboardingActivatingAccountActivity;
import prilatia.net.optixapp.onboarding.OnboardingContainerActivity;
import prilatia.net.optixapp.onboarding.OnboardingLocationActivity;
import prilatia.net.optixapp.onboarding.OnboardingNotificationActivity;
import prilatia.net.optixapp.onboarding.OnboardingSectionsOverviewActivity;
import prilatia.net.optixapp.onboarding.onBoardingPayment.PaymentConfirmationActivity;
import prilatia.net.optixapp.activities.plans.PlanDetailV2Activity;
import prilatia.net.optixapp.products.ui.ProductBuyActivity;
import prilatia.net.optixapp.activities.invoicing.InvoiceDetailActivity;
import prilatia.net.optixapp.activities.invoicing.InvoiceListFragment;
import prilatia.net.optixapp.payments.ui.InvoicePaymentActivity;
import prilatia.net.optixapp.teams.ui.TeamDirectoryActivity;
import prilatia.net.optixapp.user.ui.MyProfileActivity;
import prilatia.net.optixapp.venue.feedback.ReportFeedbackSummaryActivity;
import prilatia.net.optixapp.feed.FeedRepository;
import prilatia.net.optixapp.feed.ui.CreatePostActivity;
import prilatia.net.optixapp.feed.ui.FeedFragment;
import prilatia.net.optixapp.feed.ui.LocationSelectionActivity;
import prilatia.net.optixapp.venue.venueLocation.VenueLocationProfileActivity;
import prilatia.net.optixapp.activities.more.SettingsActivity;
import prilatia.net.optixapp.activities.plans.PlanActivity;
import prilatia.net.optixapp.activities.plans.PlanListV2Activity;
import prilatia.net.optixapp.resourceAssignments.ui.ResourceAssignmentDetailActivity;
import prilatia.net.optixapp.products.ui.ProductsCollectionActivity;
import prilatia.net.optixapp.plans.PlanSaleSelectionActivity;
import prilatia.net.optixapp.plans.PlanSaleSelectionV2Activity;
import prilatia.net.optixapp.plans.passes.MyPassesFragment;
import prilatia.net.optixapp.plans.allowance.AllowanceWalletsActivity;
import prilatia.net.optixapp.products.ui.ProductsHomeActivity;
import prilatia.net.optixapp.resourceAssignments.ui.ResourceAssignmentsActivity;
import prilatia.net.optixapp.connect.chat.ChatActivity;
import prilatia.net.optixapp.connect.chat.ConversationsActivity;
import prilatia.net.optixapp.connect.directory.SkillsFilterActivity;
import prilatia.net.optixapp.venue.venueLocation.VenueLocationSelectionActivity;
import prilatia.net.optixapp.connect.data.ConnectRepository;
import prilatia.net.optixapp.user.survey.NPSActivityDelegate;

/**
 * The app's object graph. Each class that calls PrilatiaApplication.appComponent(...).inject(this)
 * has its inject method here.
 */
@Singleton
@Component(modules = {AppModule.class, NetworkModule.class})
public interface AppComponent {

    // This is NetworkModule's singleton Apollo client. Its OkHttp interceptor reads the stored
    // access token on each request, so a token saved after the graph was built is still sent,
    // unless the request already carries an access_token header.
    ApolloClient apolloClient();

    // The repositories exposed here are @Singleton in AppModule, so each call returns the same
    // object that is injected into the screens.
    UserRepository userRepository();

    VenueRepository venueRepository();

    MeasurementsStorage measurementsStorage();

    // Members injection fills only the @Inject members of the declared parameter type and its
    // superclasses. A subclass therefore needs its own method; calling one that takes a parent
    // type leaves the subclass's own fields unset.
    void inject(APIAuthService service);

    void inject(APIUserService service);

    TeamRepository teamRepository();

    void inject(APITeamService service);

    void inject(AgreeToCustomTermsService service);

    void inject(MemberStatusCheckService service);

    PlansRepository plansRepository();

    PaymentRepository paymentRepository();

    BookingsRepository bookingsRepository();
    void inject(TermsUpdateActivity activity);

    void inject(CustomTermsActivity activity);

    // Fragments are injected the same way as activities. Their @Inject fields stay unset until
    // inject runs, so the call has to come before the fields are read.
    void inject(HomepageFragment fragment);

    // Returns the singleton FeedRepository that FeedFragment and CreatePostActivity also get.
    // FeedListDownloaderService saves downloaded pages through this object, so those pages land in
    // the cache of the same repository the screens hold.
    FeedRepository feedRepository();

    void inject(FeedFragment fragment);

    void inject(CreatePostActivity activity);

    void inject(LocationSelectionActivity activity);

    // VenueManager has no scope in AppModule, so each call and each injection site gets a new
    // VenueManagerImpl, each built over the same preferences file.
    VenueManager venueManager();

    PersistenceUtil persistenceUtil();

    // Exposes the one MemoryCache that the teams, canvas, connect and feed caches and the bookings
    // and venue repositories wrap, so code outside injection reaches that same store.
    MemoryCache memoryCache();

    void inject(LoginEmailActivity activity);

    void inject(LoginPasswordActivity activity);

    void inject(LoginOnboardingActivity activity);

    void inject(VenueListActivity activity);

    void inject(RequestAccessActivity activity);
    ProductsRepository productsRepository();

    void inject(OnboardingLocationActivity activity);

    void inject(OnboardingNotificationActivity activity);

    void inject(OnboardingSectionsOverviewActivity activity);

    void inject(OnboardingActivatingAccountActivity activity);

    void inject(OnboardingContainerActivity activity);

    void inject(PaymentConfirmationActivity activity);

    void inject(PlanDetailV2Activity activity);

    void inject(ProductBuyActivity activity);

    void inject(TeamDirectoryActivity activity);
    void inject(PlanActivity activity);

    void inject(PlanSaleSelectionActivity activity);

    void inject(PlanSaleSelectionV2Activity activity);

    void inject(MyPassesFragment fragment);

    void inject(AllowanceWalletsActivity activity);

    void inject(ProductsHomeActivity activity);

    void inject(ResourceAssignmentsActivity activity);

    void inject(PlanListV2Activity activity);

    void inject(ResourceAssignmentDetailActivity activity);

    void inject(ProductsCollectionActivity activity);

    void inject(MainActivity activity);

    void inject(DeepLinkService service);

    void inject(ResourceBookingConfirmationActivity activity);
    void inject(InvoiceListFragment fragment);

    void inject(InvoiceDetailActivity activity);

    void inject(InvoicePaymentActivity activity);
    void inject(SettingsActivity activity);

    void inject(VenueLocationProfileActivity activity);

    void inject(ReportFeedbackSummaryActivity activity);

    void inject(MyProfileActivity activity);

    void inject(SearchInviteesActivity activity);

    void inject(RecurrenceSelectionActivity activity);

    void inject(RecurrenceCustomActivity activity);

    void inject(ResourceDetailsActivity activity);

    void inject(BookingDetailActivity activity);

    void inject(BookingEditActivity activity);
    void inject(ChatActivity activity);

    void inject(ConversationsActivity activity);

    void inject(SkillsFilterActivity activity);

    ConnectRepository connectRepository();

    void inject(CanvasTabFragment fragment);

    void inject(CanvasWebViewActivity activity);

    void inject(VenueLocationSelectionActivity activity);

    // NPSActivityDelegate is not an Activity: any object with @Inject fields can be filled this
    // way.
    void inject(NPSActivityDelegate delegate);

    // Factory is the only way to build this graph. create takes the application as a bound
    // instance, so the graph can't exist before the Application object does.
    @Component.Factory
    interface Factory {
        AppComponent create(@BindsInstance PrilatiaApplication application);
    }

    // These services are named in full. Each gets its @Inject fields filled only when it calls
    // inject(this), and they are unset before then.
    void inject(prilatia.net.optixapp.notifications.NotificationHandlerService service);

    void inject(prilatia.net.optixapp.notifications.NotificationCheckInService service);

    void inject(prilatia.net.optixapp.services.EmailDeepLinkService service);

    void inject(prilatia.net.optixapp.geolocation.service.ReportingService service);

    void inject(prilatia.net.optixapp.geolocation.geofence.GPSService service);
}
