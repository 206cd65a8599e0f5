/*
 * Declares the contract between the homepage screen and its view model, built on Lifecycle's View
 * and ViewModel. The view model takes user actions, such as loading groups, check-in, booking and
 * opening passes or plan templates. The view renders groups, the canvas, check-in state and
 * errors, and opens the next screen. Only signatures are declared here.
 */
package prilatia.net.optixapp.homepage.ui

import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.dataModels.AccountContract
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.homepage.model.WorkspaceItem
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.user.model.CheckIn
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

interface HomepageLifecycle {

    interface View: Lifecycle.View {

        fun showError(e: Throwable)

        fun showHomepageGroups(groups: List<Group>)

        fun showCanvas(canvas: CanvasInfoQuery.AppCanvase)

        fun showFullScreenRefresh(refreshing: Boolean)

        /**
         * Kotlin evaluates the default on each call, so every caller that omits resourceTypeList
         * gets a new empty list.
         */
        fun openSpacesListing(bookingSpecId: Int, resourceTypeList: ArrayList<String> = ArrayList())

        fun openProductsHome()

        /**
         * Takes the accounts to choose from together with the plan template they are chosen for,
         * unlike requireAccountSelectionForPlanTemplates, which takes no template.
         */
        fun requireAccountSelectionForPlanTemplate(accounts: ArrayList<AccountContract>, planTemplate: MemberPlanV2)

        fun requireAccountSelectionForPlanTemplates(accounts: ArrayList<AccountContract>)

        fun showCheckInStatus(status: CheckIn, animate: Boolean)

        /**
         * The error is nullable, so an implementation must handle a call that carries no
         * Throwable.
         */
        fun showCheckInError(e: Throwable?)

        fun showCheckInValidation(status: CheckIn)

        fun openResourceList(bookingSpecId: Int, resourceTypeId: Int, title: String)

        fun openBookingScheduler(bookingSpecId: Int)

        fun openVenueProfile(venueLocation: VenueLocation)

        fun openProductCollection(collectionId: String, collectionType: ProductType, collectionName: String, collectionDetail: String, collectionImageUrl: String?)

    }

    interface ViewModel: Lifecycle.ViewModel {

        fun getHomepageGroups(forceLoading: Boolean)

        fun getUserHasPlansOrAccesses(): Boolean

        fun openPlanTemplates()

        fun openPlanTemplate(planTemplate: MemberPlanV2)

        fun openProductsHome()

        fun openPass(pass: ProductItem)

        fun openPasses()

        fun proceedCheckIn(accountId: String)

        fun toggleCheckIn()

        fun bookResource(resourceTypeString: String)

        fun prepareBookingScheduler(workspaceItem: WorkspaceItem)

        fun openCanvasLink(linkUrl: String)

        fun showSelectedVenueLocation()

        fun showLocationDirection()

        fun messageHost()

    }
}
