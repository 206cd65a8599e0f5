/*
 * Collects everything the onboarding flow needs into one OnBoardingAssets: the member record,
 * venue plans or pass products, the member's and team's payment cards, user details and public and
 * private custom property groups. Each public entry point resets the instance fields, checks for
 * an authenticated user and fetches the member. If onboarding still has to run, it chains the
 * remaining requests one after another with flatMap. Each stage stores its result in a field, and
 * initiateOnBoardingAssets reads those fields at the end. The class also passes plan pricing and
 * signup calls straight through to the repositories.
 */
package prilatia.net.optixapp.onboarding

import io.reactivex.Flowable
import io.reactivex.functions.BiFunction
import prilatia.net.optixapp.GetMeQuery
import prilatia.net.optixapp.ProductSalesQuery
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.UserSignupCommitQueryMutation
import prilatia.net.optixapp.UserSignupDraftQuery
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.Invoice
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.PropertyGroup
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.createPlanInput
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.payments.model.PaymentMethodInfo
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.products.model.createPlanInput
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

/**
 * Holds its results in mutable fields, so the assets built at the end of a run come from whatever
 * the earlier stages of that same run wrote into this instance.
 */
class OnBoardingRequestManager(
        private val app: PrilatiaApplication,
        private val venueRepository: VenueRepository,
        private val userRepository: UserRepository,
        private val paymentRepository: PaymentRepository,
        private val plansRepository: PlansRepository,
        private val productsRepository: ProductsRepository) {

    /**
     * Starts as PENDING_MEMBER and takes the fetched member's status. It decides how property
     * groups are filtered and which argument getVenuePlansV2 receives.
     */
    var memberStatus: Member.MemberStatus
    var plansV2: ArrayList<MemberPlanV2>
    /**
     * Filled as a side effect of getVenuePlansV2 with every PASS product returned, before the
     * plans request runs.
     */
    var allowances: ArrayList<ProductItem>
    /**
     * Keeps only organizations whose membershipStatus is "1"; set from the member record on each
     * run.
     */
    var organizations: ArrayList<Organization>
    /**
     * A value of 0 is enough on its own to make payment required, as long as the app setting asks
     * for payment.
     */
    var memberPaymentMethodExempt: Int = 0
    /**
     * Cards fetched with orgId -1 for the authenticated member id.
     */
    var memberPaymentMethods: PaymentMethodInfo
    /**
     * Cards fetched with memberId -1 for the first organization the member administers; stays
     * empty when the member administers none.
     */
    var teamPaymentMethods: PaymentMethodInfo
    /**
     * Plans taken directly from the member record on the first-version path; the V2 path leaves
     * this empty.
     */
    var memberPlans: ArrayList<MemberPlan>
    var memberPlansV2: ArrayList<MemberPlanV2>
    /**
     * Products taken from the member's purchases on the V2 path.
     */
    var memberAllowances: ArrayList<ProductItem>
    var publicCustomPropertyGroups: ArrayList<PropertyGroup>
    var privateCustomPropertyGroups: ArrayList<PropertyGroup>

    /**
     * Venue plans on the first-version path, keeping only those with privatePlan equal to 0.
     */
    var plans: ArrayList<MemberPlan>
    /**
     * Stays null unless the member record carries a positive home location id.
     */
    var homeLocationId: Int? = null

    /**
     * Set from the user detail request. clearOnBoardingCache does not reset it, so it keeps the
     * previous run's value until the next fetch replaces it.
     */
    var userDetails: UserDetail? = null

    /**
     * Uses the same defaults that clearOnBoardingCache writes, so a fresh instance and a cleared
     * one begin from the same state.
     */
    init {
        memberStatus = Member.MemberStatus.PENDING_MEMBER
        memberPaymentMethodExempt = 0
        plans = ArrayList()
        plansV2 = ArrayList()
        organizations = ArrayList()
        memberPaymentMethods = PaymentMethodInfo(emptyList(), false)
        teamPaymentMethods = PaymentMethodInfo(emptyList(), false)
        memberPlans = ArrayList()
        memberPlansV2 = ArrayList()
        memberAllowances = ArrayList()
        allowances = ArrayList()
        publicCustomPropertyGroups = ArrayList()
        privateCustomPropertyGroups = ArrayList()
    }

    /**
     * Runs the first-version path with activeOnBoarding false. By default it also drops properties
     * that already have a value.
     */
    fun getOnBoardingAssets(filterUserDetail: Boolean = true): Flowable<OnBoardingAssets> {
        return getMemberInfo(false, filterUserDetail)
    }

    fun getActiveOnBoardingAssets(filterUserDetail: Boolean = true): Flowable<OnBoardingAssets> {
        return getMemberInfo(true, filterUserDetail)
    }

    fun getOnBoardingAssetsV2(filterUserDetail: Boolean = true): Flowable<OnBoardingAssets> {
        return getMemberInfoV2(false, filterUserDetail)
    }

    fun getActiveOnBoardingAssetsV2(filterUserDetail: Boolean = true): Flowable<OnBoardingAssets> {
        return getMemberInfoV2(true, filterUserDetail)
    }

    /**
     * On this path a member whose onboarding is done always gets the skip result, whatever
     * activeOnBoarding is.
     */
    private fun getMemberInfo(activeOnBoarding: Boolean, filterUserDetail: Boolean = true): Flowable<OnBoardingAssets> {
        // Resets status, exemption, lists, payment methods and homeLocationId so a new run does
        // not reuse a previous run's results; userDetails is not reset here.
        clearOnBoardingCache()
        // Without an authenticated user, the returned Flowable errors right away and no request is
        // made.
        val user = APIAuthService.getAuthenticatedUser(app)
                ?: return Flowable.error(IllegalArgumentException("No user found."))

        return getMember(user.memberId)
                .flatMap {
                    if (it.onBoardingDone()) {
                        initiateSkipOnBoardingAssets()
                    } else {
                        getOnBoardingAssets(user, it, activeOnBoarding, filterUserDetail)
                    }
                }
                .withDefaultThreading()
    }

    /**
     * Pairs the member with the getMe response and marks the member as missing a plan when the
     * account status says so. A null or absent status counts as false.
     */
    private fun getMemberInfoV2(activeOnBoarding: Boolean, filterUserDetail: Boolean = true): Flowable<OnBoardingAssets> {
        clearOnBoardingCache()
        val user = APIAuthService.getAuthenticatedUser(app)
                ?: return Flowable.error(IllegalArgumentException("No user found."))

        return getMember(user.memberId)
                .zipWith(userRepository.getMe().toFlowable(),
                        BiFunction { t1: Member, t2: GetMeQuery.Me ->
                            t1.missingPlan = t2?.account_status()?.missing_plan_and_allowance()
                                    ?: false
                            return@BiFunction t1
                        }
                ).flatMap {
                    // The skip result is used only when onboarding is done and this is an active
                    // onboarding run. A finished member on the non-active path still gets the full
                    // assets.
                    if (it.onBoardingDone() && activeOnBoarding) {
                        initiateSkipOnBoardingAssets()
                    } else {
                        getOnBoardingAssetsV2(user, it, activeOnBoarding, filterUserDetail)
                    }
                }.withDefaultThreading()
    }

    private fun getVenuePlans(): Flowable<List<MemberPlan>> {
        return plansRepository.getVenuePlans(venueRepository.getVenueId()).withDefaultThreading()
    }

    /**
     * Requests PASS products with arguments (null, "", PASS, 1000, 1, memberActive), stores them
     * as allowances and then switches to the venue plans request with the negated flag. For
     * example, an active member produces getProducts(..., true) and getVenuePlans(false).
     */
    private fun getVenuePlansV2(memberActive: Boolean): Flowable<List<MemberPlanV2>> {
        return productsRepository.getProducts(null, "", ProductType.PASS.toString(), 1000, 1, memberActive).toFlowable()
                .flatMap { t ->
                    val items = ArrayList<ProductItem>()
                    // Each returned product is converted through its product fragment, in the
                    // order the response gives them.
                    t.data().forEach {
                        items.add(ProductItem.fromQueryProductFragment(it.fragments().productFragment()))
                    }
                    allowances = items
                    plansRepository.getVenuePlans(!memberActive)
                }.withDefaultThreading()
    }

    private fun getMember(memberId: Int): Flowable<Member> {
        return userRepository.getMember(memberId, true)
                .withDefaultThreading()
    }

    private fun getMemberPlan(): Flowable<List<MemberPlanV2>> {
        return plansRepository.getAccountPlans(true).withDefaultThreading()
    }

    /**
     * Purchases are requested with the arguments 1 and 100.
     */
    private fun getMemberAllowances(): Flowable<ProductSalesQuery.ProductSales> {
        return productsRepository.getPurchases(1, 100).toFlowable()
                .withDefaultThreading()
    }

    /**
     * Within this class, -1 fills the unused argument: orgId is -1 for member cards and memberId
     * is -1 for team cards.
     */
    fun getCards(orgId: Int, memberId: Int): Flowable<PaymentMethodInfo> {
        return paymentRepository.getCard(orgId, memberId).withDefaultThreading()
    }

    /**
     * Sends the status's raw value, with -1 for the two remaining arguments.
     */
    private fun updateMemberStatus(memberId: Int, memberStatus: Member.MemberStatus): Flowable<Member> {
        return userRepository.updateMember(memberId, memberStatus.rawValue(), -1, -1).withDefaultThreading()
    }

    /**
     * The repository result gets the default threading first and is then turned into a Flowable.
     */
    fun getMemberPlanPrice(memberId: Int, planId: Int, startDate: String, endDate: String?): Flowable<Invoice> {
        return plansRepository.getMemberPlanPrice(memberId, planId, startDate, endDate).withDefaultThreading().toFlowable()
    }

    /**
     * Builds the signup input from the plan and sends it in the first slot of the draft request
     * with no allowance. The Flowable emits a UserSignupDraft.
     */
    fun getMemberPlanPriceV2(memberPlan: MemberPlanV2): Flowable<UserSignupDraftQuery.UserSignupDraft> {
        val createPlanInput = memberPlan.createPlanInput(app).build()
        return plansRepository.userSignupDraft(createPlanInput, null).withDefaultThreading()
    }

    /**
     * Uses the same input as getMemberPlanPriceV2 but calls userSignup, which emits a
     * UserSignupCommit.
     */
    fun subscribeToPlanV2(memberPlan: MemberPlanV2): Flowable<UserSignupCommitQueryMutation.UserSignupCommit> {
        val createPlanInput = memberPlan.createPlanInput(app).build()
        return plansRepository.userSignup(createPlanInput, null).withDefaultThreading()
    }

    /**
     * The allowance input goes in the second slot and the plan slot is null, the mirror image of
     * getMemberPlanPriceV2.
     */
    fun getAllowancePlanPriceV2(allowance: ProductItem): Flowable<UserSignupDraftQuery.UserSignupDraft> {
        val createPlan = allowance.createPlanInput(app).build()
        return plansRepository.userSignupDraft(null, createPlan).withDefaultThreading()
    }

    fun subscribeToAllowanceV2(allowance: ProductItem): Flowable<UserSignupCommitQueryMutation.UserSignupCommit> {
        val createPlan = allowance.createPlanInput(app).build()
        return plansRepository.userSignup(null, createPlan).withDefaultThreading()
    }

    fun subscribeToPlan(memberId: Int, planId: Int?, startDate: String?, endDate: String?): Flowable<Optional<Invoice>> {
        return plansRepository.subscribeToPlan(memberId, planId, startDate, endDate).withDefaultThreading().toFlowable()
    }

    /**
     * Commits a signup with both the plan slot and the allowance slot null.
     */
    fun subscribeToPlanV2WithoutPlan(): Flowable<UserSignupCommitQueryMutation.UserSignupCommit> {
        return plansRepository.userSignup(null, null).withDefaultThreading()
    }

    /**
     * Requests groups for the current venue under the "venues_members" key for the given member.
     * The isPublic flag chooses between public and private groups.
     */
    private fun getCustomPropertyGroups(memberId: Int, isPublic: Boolean): Flowable<List<PropertyGroup>> {
        return userRepository.getCustomPropertyGroups(venueRepository.getVenueId(), "venues_members", memberId, isPublic, null).withDefaultThreading()
    }

    private fun getUserProperty(userId: Int): Flowable<UserDetail> {
        return userRepository.getUserDetail(userId).withDefaultThreading()
    }

    /**
     * Called at the start of every run, so an error part-way through a previous run does not leave
     * its results in place for the next one.
     */
    private fun clearOnBoardingCache() {
        memberStatus = Member.MemberStatus.PENDING_MEMBER
        memberPaymentMethodExempt = 0
        plans = ArrayList()
        plansV2 = ArrayList()
        organizations = ArrayList()
        memberPaymentMethods = PaymentMethodInfo(ArrayList(), false)
        teamPaymentMethods = PaymentMethodInfo(ArrayList(), false)
        memberPlans = ArrayList()
        memberPlansV2 = ArrayList()
        memberAllowances = ArrayList()
        allowances = ArrayList()
        publicCustomPropertyGroups = ArrayList()
        privateCustomPropertyGroups = ArrayList()
        homeLocationId = null
    }

    /**
     * Copies the member's exemption, active organizations, plans, home location and status into
     * fields before the request chain starts. initiateOnBoardingAssets reads all of these at the
     * end.
     */
    private fun getOnBoardingAssets(
            user: User,
            member: Member,
            activeOnBoarding: Boolean,
            filterUserDetail: Boolean
    ): Flowable<OnBoardingAssets> {
        memberPaymentMethodExempt = member.paymentMethodExempt
        organizations = ArrayList(member.organizationArrayList.filter { it.membershipStatus == "1" })
        memberPlans = member.memberPlanArrayList
        // A home location id of 0 or less leaves homeLocationId null, so it does not overwrite the
        // value in the user details later.
        if (member.homeLocationId > 0) {
            this.homeLocationId = member.homeLocationId
        }
        memberStatus = member.status

        return getExtraOnBoardingInfo(user, activeOnBoarding, filterUserDetail)
    }

    /**
     * Same copy as the first version except the member's plans. Account plans and purchased
     * products are fetched first, in that order, and then the shared request chain runs.
     */
    private fun getOnBoardingAssetsV2(
            user: User,
            member: Member,
            activeOnBoarding: Boolean,
            filterUserDetail: Boolean
    ): Flowable<OnBoardingAssets> {
        memberPaymentMethodExempt = member.paymentMethodExempt
        organizations = ArrayList(member.organizationArrayList.filter { it.membershipStatus == "1" })
        if (member.homeLocationId > 0) {
            this.homeLocationId = member.homeLocationId
        }
        memberStatus = member.status

        return getMemberPlan().flatMap {
            memberPlansV2 = ArrayList(it)
            getMemberAllowances()
        }.flatMap {
            // This local list shadows the allowances field; its contents go to memberAllowances,
            // not to allowances.
            val allowances = ArrayList<ProductItem>()
            it.data().forEach {
                // Each purchase is unwrapped through its sale fragment to the product fragment it
                // was sold from.
                allowances.add(ProductItem.fromQueryProductFragment(it.fragments().productSaleFragment().product().fragments().productFragment()))
            }
            memberAllowances = allowances
            getExtraOnBoardingInfoV2(user, activeOnBoarding, filterUserDetail)
        }
    }

    /**
     * Runs these stages in order: venue plans, member cards, user details, public groups, private
     * groups, optional team cards, then assembly. Each stage writes a field that later stages
     * read, and an error at any stage fails the whole Flowable.
     */
    private fun getExtraOnBoardingInfo(
            user: User,
            activeOnBoarding: Boolean,
            filterUserDetail: Boolean
    ): Flowable<OnBoardingAssets> {
        return getVenuePlans().flatMap {
            plans = ArrayList(it.filter { it.privatePlan == 0 })
            // Member cards use orgId -1 and the member id from the stored authentication.
            getCards(-1, APIAuthService.getMemberId(app.applicationContext))
        }.flatMap { it ->
            memberPaymentMethods = it
            getUserProperty(user.userId)
        }.flatMap {
            userDetails = it
            // the member's home location overrides the one in the user details
            if (homeLocationId != null) {
                userDetails?.homeLocationId = homeLocationId.toString()
            }
            getCustomPropertyGroups(user.memberId, true)
        }.flatMap {
            // The list is reused for every group and cleared before each one. Each group then gets
            // its own copy, because handing over the shared list would make every group end up
            // with the last group's properties.
            val list = ArrayList<Property>()
            for (group in it) {
                list.clear()
                group.properties?.let {
                    for (property in it) {
                        // only keep properties shown during onboarding
                        if (property.displayOnboarding()) {
                            list.add(property)
                        }
                    }
                }
                group.properties = ArrayList(list)
            }
            // A second pass drops properties whose first value is non-empty. For an ACTIVE_MEMBER
            // it also drops those that are not required. For example, with A answered, B
            // unanswered and optional, and C unanswered and required, an active member keeps only
            // C, while a pending member keeps B and C.
            if (filterUserDetail) {
                for (group in it) {
                    list.clear()
                    group.properties?.let {
                        for (property in it) {
                            if (!property.values.isNullOrEmpty() && property.values[0].getValue().isNotEmpty()) {
                                continue
                            }
                            if (memberStatus == Member.MemberStatus.ACTIVE_MEMBER) {
                                if (property.isRequired()) {
                                    list.add(property)
                                }
                            } else {
                                list.add(property)
                            }
                        }
                    }
                    group.properties = ArrayList(list)
                }
            }
            // The group objects from the response are changed in place; only the outer list is
            // copied.
            publicCustomPropertyGroups = ArrayList(it)

            // Private groups go through the same two filtering passes.
            return@flatMap getCustomPropertyGroups(user.memberId, false)
        }.flatMap {
            val list = ArrayList<Property>()
            for (group in it) {
                list.clear()
                group.properties?.let {
                    for (property in it) {
                        // only keep properties shown during onboarding
                        if (property.displayOnboarding()) {
                            list.add(property)
                        }
                    }
                }
                group.properties = ArrayList(list)
            }
            if (filterUserDetail) {
                for (group in it) {
                    list.clear()
                    group.properties?.let {
                        for (property in it) {
                            if (!property.values.isNullOrEmpty() && property.values[0].getValue().isNotEmpty()) {
                                continue
                            }
                            if (memberStatus == Member.MemberStatus.ACTIVE_MEMBER) {
                                if (property.isRequired()) {
                                    list.add(property)
                                }
                            } else {
                                list.add(property)
                            }
                        }
                    }
                    group.properties = ArrayList(list)
                }
            }
            privateCustomPropertyGroups = ArrayList(it)

            // Passes the stored organizations on, so the last stage can look for an administered
            // one.
            return@flatMap Flowable.just(organizations)
        }.flatMap {
            // Only the first organization whose admin is "1" is used. The team cards must be
            // stored before assembly reads teamPaymentMethods.
            val filteredOrg = it.filter { it.admin == "1" }.firstOrNull()

            // Team cards are only fetched for an organization the member administers
            filteredOrg?.let {
                return@flatMap getCards(it.organizationId, -1).flatMap {
                    teamPaymentMethods = it
                    initiateOnBoardingAssets(activeOnBoarding)
                }
            }

            return@flatMap initiateOnBoardingAssets(activeOnBoarding)
        }
    }

    /**
     * Same chain as the first version, but plans and allowances come from getVenuePlansV2 and
     * venue plans are not filtered by privacy.
     */
    private fun getExtraOnBoardingInfoV2(
            user: User,
            activeOnBoarding: Boolean,
            filterUserDetail: Boolean
    ): Flowable<OnBoardingAssets> {
        // The ACTIVE_MEMBER check chooses the products flag and the negated plans flag.
        return getVenuePlansV2(memberStatus == Member.MemberStatus.ACTIVE_MEMBER).flatMap {
            // Copies every plan, including private ones.
            plansV2 = ArrayList(it.filter { true })
            getCards(-1, APIAuthService.getMemberId(app.applicationContext))
        }.flatMap { it ->
            memberPaymentMethods = it
            getUserProperty(user.userId)
        }.flatMap {
            userDetails = it
            // the member's home location overrides the one in the user details
            if (homeLocationId != null) {
                userDetails?.homeLocationId = homeLocationId.toString()
            }
            getCustomPropertyGroups(user.memberId, true)
        }.flatMap {
            val list = ArrayList<Property>()
            for (group in it) {
                list.clear()
                group.properties?.let {
                    for (property in it) {
                        // only keep properties shown during onboarding
                        if (property.displayOnboarding()) {
                            list.add(property)
                        }
                    }
                }
                group.properties = ArrayList(list)
            }
            if (filterUserDetail) {
                for (group in it) {
                    list.clear()
                    group.properties?.let {
                        for (property in it) {
                            if (!property.values.isNullOrEmpty() && property.values[0].getValue().isNotEmpty()) {
                                continue
                            }
                            if (memberStatus == Member.MemberStatus.ACTIVE_MEMBER) {
                                if (property.isRequired()) {
                                    list.add(property)
                                }
                            } else {
                                list.add(property)
                            }
                        }
                    }
                    group.properties = ArrayList(list)
                }
            }
            publicCustomPropertyGroups = ArrayList(it)

            return@flatMap getCustomPropertyGroups(user.memberId, false)
        }.flatMap {
            val list = ArrayList<Property>()
            for (group in it) {
                list.clear()
                group.properties?.let {
                    for (property in it) {
                        // only keep properties shown during onboarding
                        if (property.displayOnboarding()) {
                            list.add(property)
                        }
                    }
                }
                group.properties = ArrayList(list)
            }
            if (filterUserDetail) {
                for (group in it) {
                    list.clear()
                    group.properties?.let {
                        for (property in it) {
                            if (!property.values.isNullOrEmpty() && property.values[0].getValue().isNotEmpty()) {
                                continue
                            }
                            if (memberStatus == Member.MemberStatus.ACTIVE_MEMBER) {
                                if (property.isRequired()) {
                                    list.add(property)
                                }
                            } else {
                                list.add(property)
                            }
                        }
                    }
                    group.properties = ArrayList(list)
                }
            }
            privateCustomPropertyGroups = ArrayList(it)

            return@flatMap Flowable.just(organizations)
        }.flatMap {
            val filteredOrg = it.filter { it.admin == "1" }.firstOrNull()

            // Team cards are only fetched for an organization the member administers
            filteredOrg?.let {
                return@flatMap getCards(it.organizationId, -1).flatMap {
                    teamPaymentMethods = it
                    initiateOnBoardingAssets(activeOnBoarding)
                }
            }

            return@flatMap initiateOnBoardingAssets(activeOnBoarding)
        }
    }

    // user has already done,not needed to do on boarding
    private fun initiateSkipOnBoardingAssets(): Flowable<OnBoardingAssets> {
        // Nothing else is gathered, so all the fields stay at the defaults written by
        // clearOnBoardingCache.
        val assets = OnBoardingAssets(false)
        return Flowable.just(assets)
    }

    /**
     * Turns the stored fields into roles, payment and plan requirements, and a combined card list.
     */
    private fun initiateOnBoardingAssets(activeOnBoarding: Boolean): Flowable<OnBoardingAssets> {

        var admin = false
        var primaryAdmin = false
        var paymentMethodExempt = false
        var onboardingState: Int = OnBoardingAssets.ON_BOARDING_NORMAL_USER
        val availableMethods: ArrayList<PaymentMethod> = java.util.ArrayList()
        var defaultMethod: PaymentMethod? = null
        val user = APIAuthService.getAuthenticatedUser(app.applicationContext)
        // Without an authenticated user, the assets carry -1 as the member id.
        val memberId = user?.memberId ?: -1

        var primaryOrganization: Organization? = null
        if (organizations.size > 0) {
            // With no organizations, the state stays ON_BOARDING_NORMAL_USER, both admin flags
            // stay false and primaryOrganization stays null.
            onboardingState = OnBoardingAssets.ON_BOARDING_TEAM_USER
            // get the org that is admin, then follow this on
            // if multiple org is admin, pick the first one that is admin
            //if no org is admin, pick the first one

            primaryOrganization = organizations.find { it.admin == "1" }
            primaryOrganization?.let {
                admin = true
            } ?: run {
                // No administered organization was found, so the first active organization is used
                // and admin stays false.
                primaryOrganization = organizations[0]
            }

            // The primary organization is always set here, because the list is non-empty and the
            // fallback above picks its first entry.
            paymentMethodExempt = primaryOrganization!!.paymentMethodExempt == "1"
            if (admin) {
                onboardingState = OnBoardingAssets.ON_BOARDING_TEAM_ADMIN
                // Team cards are added only for admins and come before the member's cards. The
                // default method is the last card marked as default.
                if (teamPaymentMethods.cards.isNotEmpty()) {
                    teamPaymentMethods.cards.forEach {
                        if (it.defaultCard) {
                            defaultMethod = it
                        }
                    }
                    availableMethods.addAll(teamPaymentMethods.cards)
                }
            } else {
                // Every team member who is not an admin gets primaryAdmin true, so with any
                // organization exactly one of admin or primaryAdmin is true.
                primaryAdmin = true
            }
        }

        if (memberPaymentMethods.cards.isNotEmpty()) {
            // This loop runs after the team loop, so a default member card replaces a default team
            // card.
            memberPaymentMethods.cards.forEach {
                if (it.defaultCard) {
                    defaultMethod = it
                }
            }
            availableMethods.addAll(memberPaymentMethods.cards)
        }

        // Requires the payment setting, plus either an admin whose organization is not exempt or a
        // member exemption of 0. For example, an admin of an exempt organization with member
        // exemption 1 gives false, and a non-admin team member with exemption 0 gives true.
        val paymentRequired = OnBoardingCheckUtil.isPaymentRequired(app) &&
                (admin && !paymentMethodExempt || memberPaymentMethodExempt == 0)
        // Because admin or primaryAdmin is true for every team member, a plan can be required only
        // for members without organizations, and only when the setting is on and the venue has at
        // least one plan.
        val planRequired = OnBoardingCheckUtil.isPlanRequired(app) && (plans.size > 0 || plansV2.size > 0) &&
                !admin && !primaryAdmin

        val assets = OnBoardingAssets(
                memberId,
                primaryOrganization,
                onboardingState,
                memberStatus,
                memberPaymentMethodExempt,
                admin,
                primaryAdmin,
                planRequired,
                paymentRequired,
                plans,
                memberPlans,
                plansV2,
                memberPlansV2,
                memberAllowances,
                allowances,
                defaultMethod,
                availableMethods,
                publicCustomPropertyGroups,
                privateCustomPropertyGroups,
                userDetails,
                activeOnBoarding
        )

        // Logged before the two originally-set flags below are filled in.
        OnBoardingCheckUtil.logOnBoardingDetails(app, assets)
        // Records whether the public details and public groups are already complete when the
        // assets are first built. The private flag below is computed the same way.
        assets.publicUserDetailsOriginallySet = OnBoardingAssets.isUserDetailSet(
                app, assets, true,
                false, assets.memberStatus
        ) && OnBoardingAssets.arePublicCustomPropertyGroupsReady(assets, false)
        assets.privateUserDetailsOriginallySet = OnBoardingAssets.isUserDetailSet(
                app, assets, false,
                false, assets.memberStatus
        ) && OnBoardingAssets.arePrivateCustomPropertyGroupsReady(assets, false)
        return Flowable.just(assets)
    }
}
