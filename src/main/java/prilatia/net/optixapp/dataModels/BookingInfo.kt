/*
 * Holds one booking as a flat Parcelable model built from any of four query or mutation result
 * types. Each of the four API constructors reads the same fields from its source, derives
 * duration, images, invitation status and plan usage, and leaves field defaults when the source
 * has no resource. Instances move between Android components through writeToParcel and the Parcel
 * constructor, which must write and read fields in the same order. addChildrenBooking groups
 * further bookings under this one: on first use it clones the current state into a child through a
 * parcel, then sums costs and credits into the parent. getBookingTimeString and durationAs turn
 * the stored timestamps into display text and unit-converted lengths.
 */
package prilatia.net.optixapp.dataModels

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.BookingQuery
import prilatia.net.optixapp.BookingSetInviteeStatusMutation
import prilatia.net.optixapp.BookingsQuery
import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.HomeScreenQuery
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.parseRecurrence
import prilatia.net.optixapp.homepage.data.sections.getInvitationStatus
import prilatia.net.optixapp.homepage.data.sections.toMemberPlan
import prilatia.net.optixapp.homepage.data.sections.toParticipants
import prilatia.net.optixapp.type.TimeSelectionType
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.orZero
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * No primary constructor: the property initializers below run first, then whichever secondary
 * constructor is called. So a constructor that returns early still leaves every field at the
 * default shown here.
 */
class BookingInfo : Parcelable {

    var bookingId: Int = 0
    /**
     * Set to end timestamp minus start timestamp. durationAs divides it by 60 or 3600, so it is
     * read as seconds.
     */
    private var durationInSeconds: Int = 0
    var organizationId: String = ""
    var userId: Int = 0
    var wsId: Int = 0
    var wsName: String? = null
    /**
     * Start timestamp of the booking; checkoutTime holds the end and endedTime holds
     * ended_timestamp, or 0 when the source has none.
     */
    var checkinTime: Int = 0
    var checkoutTime: Int = 0
    var endedTime: Int = 0
    /**
     * Both totals come from the same cost total_amount in the API constructors. addChildrenBooking
     * adds each child's value to both independently.
     */
    var costTotal: Float = 0.0f
    var costTotalLocal: Float = 0.0f
    var participants: ArrayList<Participant> = ArrayList()
    var wsImages: ArrayList<String> = ArrayList()
    var freeHand: Boolean = true
    var allowInvitee: Boolean = true
    /**
     * Stays -1 when the source has no resource. getBookingTimeString passes it to VenueLocation to
     * find the timezone.
     */
    var locationId: Int = -1
    var planUsedDescription: String = ""
    var bookingTitle: String? = null
    var notes: String? = null
    var wsImageUrl: String? = null
    /**
     * Copied from the resource policy's max_booking_duration_sec.
     */
    var maximumBooking: Int = 0
    var ownerStatus: Int = 0
    /**
     * Null after unparcelling when hasChildrenBookings is false. Otherwise it holds the parent's
     * own clone first, followed by each added booking.
     */
    var childrenBookings: ArrayList<BookingInfo>? = null
    var recurringBookingEnabled: Boolean = false
    var recurrence: BookingRecurrence? = null
    var available24_7: Boolean = false
    var planName: String? = null
    /**
     * -1 when no plan could be built from the source, and 0 when the constructor returned early.
     */
    var planId: Int = 0
    var planCreditUsed: Float = 0.0f
    var usedPlan: MemberPlan? = null
    var skypeUrl: String? = null
    var skypeTollNumber: String? = null
    var skypeTollFreeNumber: String? = null
    var skypePassCode: String? = null
    var isNotPendingOwner: Boolean = false
    /**
     * Guards the one-time self-clone in addChildrenBooking. It is also written to the parcel so
     * the reader knows whether to keep or drop the children list.
     */
    private var hasChildrenBookings: Boolean = false

    constructor(
        context: Context,
        booking: BookingQuery.Booking,
        userId: Int
    ) {
        // Without a resource, the constructor stops before setting anything, so bookingId 0,
        // locationId -1, freeHand true and the other defaults remain.
        val resource = booking.resource() ?: return

        val participants = booking.toParticipants()
        val onlineMeeting = booking.online_meeting()?.getOrNull(0)

        // The userId argument is used only here, to work out this user's invitation state. The
        // userId field is taken from the booking's own user further down.
        val (isNotPendingOwner, ownerStatus) = getInvitationStatus(booking, userId, participants)

        this.bookingId = AppUtil.parseStringToInt(booking.booking_id())
        this.organizationId = booking.organization_id()
        this.bookingTitle = booking.title()
        this.notes = booking.notes()
        // A missing user falls back to an empty string before parsing, and wsId below does the
        // same for a missing resource id.
        this.userId = AppUtil.parseStringToInt(booking.user()?.fragments()?.userFragment()?.user_id() ?: "")
        this.wsId = AppUtil.parseStringToInt(booking.resource()?.fragments()?.resourceFragment()?.resource_id() ?: "")
        this.wsName = booking.resource()?.fragments()?.resourceFragment()?.name() ?: ""
        // Worked example: a start of 1000 and an end of 4600 give 3600, which durationAs(HOURS)
        // reports as 1.0.
        this.durationInSeconds = booking.end_timestamp() - booking.start_timestamp()
        this.checkinTime = booking.start_timestamp()
        this.checkoutTime = booking.end_timestamp()
        this.endedTime = booking.ended_timestamp() ?: 0
        this.costTotal = booking.cost()?.total_amount()?.toFloat() ?: 0f
        this.costTotalLocal = booking.cost()?.total_amount()?.toFloat() ?: 0f
        // Only the first online meeting entry is read; further entries are ignored and a missing
        // list leaves all four meeting fields null.
        this.skypeUrl = onlineMeeting?.join_url()
        this.skypeTollNumber = onlineMeeting?.toll_number()
        this.skypeTollFreeNumber = onlineMeeting?.toll_free_number()
        this.skypePassCode = onlineMeeting?.pass_code()
        this.participants = ArrayList(participants)
        // wsImageUrl keeps only the first image's URL, which may be null. The loop below copies
        // every image into wsImages, substituting "" for a null URL, so list positions match the
        // source.
        this.wsImageUrl = resource.fragments().resourceFragment().images().firstOrNull()?.fragments()?.imageFragment()?.url()
        resource.fragments().resourceFragment().images()?.forEach {
            val imageUrl = it.fragments().imageFragment().url() ?: ""
            this.wsImages.add(imageUrl)
        }
        this.maximumBooking = resource.fragments().resourceFragment().booking_policy().max_booking_duration_sec()
        this.isNotPendingOwner = isNotPendingOwner
        this.ownerStatus = ownerStatus
        this.hasChildrenBookings = false
        // A freshly built booking starts with no children but a non-null empty list.
        this.childrenBookings = ArrayList()
        this.recurringBookingEnabled = resource.fragments().resourceFragment().booking_policy().can_have_repeat_bookings()
        this.recurrence = booking.recurrence()?.parseRecurrence()
        // The two comparisons together make freeHand true for every time selection type except
        // TIME_SLOTS, including when the chain yields null. For example, FREE_SELECT gives true
        // and TIME_SLOTS gives false.
        this.freeHand = booking.resource()?.fragments()?.resourceFragment()?.type()?.fragments()?.resourceTypeFragment()?.time_selection_type() == TimeSelectionType.FREE_SELECT
                || booking.resource()?.fragments()?.resourceFragment()?.type()?.fragments()?.resourceTypeFragment()?.time_selection_type() != TimeSelectionType.TIME_SLOTS
        this.allowInvitee = resource.fragments().resourceFragment().booking_policy().can_have_invitees()
        this.locationId = AppUtil.parseStringToInt(booking.location()?.location_id())
        this.available24_7 = resource.fragments().resourceFragment().booking_policy().is_bookable_outside_service_hours()
        // Plan data comes from one of two sources, chosen by the plan_version feature value. For
        // any value other than "1", it comes from the payment fragment and its allowance fields.
        if (FeaturesVersion.with(context).getFeatureVersion("features_version.plan_version") != "1") {
            val plan = booking.payment()?.fragments()?.paymentFragment()?.toMemberPlan()
            this.planUsedDescription = booking.payment()?.fragments()?.paymentFragment()?.allowance_used_description() ?: ""
            this.planCreditUsed = booking.payment()?.fragments()?.paymentFragment()?.allowance_used()?.toFloat().orZero()
            // A missing plan gives planId -1 and planName "", while usedPlan stays null.
            this.planId = plan?.getPlanId() ?: -1
            this.planName = plan?.getPlanName() ?: ""
            this.usedPlan = plan
        } else {
            // With plan_version "1", only the first plan_usage entry is used. planUsedDescription
            // is not set on this path and keeps "".
            val plan = booking.plan_usage()?.getOrNull(0)?.toMemberPlan()
            this.planCreditUsed = booking.plan_usage()?.getOrNull(0)?.credit_used()?.toFloat().orZero()
            this.planId = plan?.getPlanId() ?: -1
            this.planName = plan?.getPlanName() ?: ""
            this.usedPlan = plan
        }
    }

    /**
     * Maps a BookingsQuery.Data1 with exactly the same steps as the BookingQuery constructor,
     * including the early return when there is no resource.
     */
    constructor(
        context: Context,
        booking: BookingsQuery.Data1,
        userId: Int
    ) {
        val resource = booking.resource() ?: return

        val participants = booking.toParticipants()
        val onlineMeeting = booking.online_meeting()?.getOrNull(0)

        // The userId argument serves only this invitation lookup here as well.
        val (isNotPendingOwner, ownerStatus) = getInvitationStatus(booking, userId, participants)

        this.bookingId = AppUtil.parseStringToInt(booking.booking_id())
        this.organizationId = booking.organization_id()
        this.bookingTitle = booking.title()
        this.notes = booking.notes()
        this.userId = AppUtil.parseStringToInt(booking.user()?.fragments()?.userFragment()?.user_id() ?: "")
        this.wsId = AppUtil.parseStringToInt(booking.resource()?.fragments()?.resourceFragment()?.resource_id() ?: "")
        this.wsName = booking.resource()?.fragments()?.resourceFragment()?.name() ?: ""
        // Here too, the duration is the end minus the start, before the raw timestamps are stored.
        this.durationInSeconds = booking.end_timestamp() - booking.start_timestamp()
        this.checkinTime = booking.start_timestamp()
        this.checkoutTime = booking.end_timestamp()
        this.endedTime = booking.ended_timestamp() ?: 0
        this.costTotal = booking.cost()?.total_amount()?.toFloat() ?: 0f
        this.costTotalLocal = booking.cost()?.total_amount()?.toFloat() ?: 0f
        this.skypeUrl = onlineMeeting?.join_url()
        this.skypeTollNumber = onlineMeeting?.toll_number()
        this.skypeTollFreeNumber = onlineMeeting?.toll_free_number()
        this.skypePassCode = onlineMeeting?.pass_code()
        this.participants = ArrayList(participants)
        this.wsImageUrl = resource.fragments().resourceFragment().images().firstOrNull()?.fragments()?.imageFragment()?.url()
        resource.fragments().resourceFragment().images()?.forEach {
            val imageUrl = it.fragments().imageFragment().url() ?: ""
            this.wsImages.add(imageUrl)
        }
        this.maximumBooking = resource.fragments().resourceFragment().booking_policy().max_booking_duration_sec()
        this.isNotPendingOwner = isNotPendingOwner
        this.ownerStatus = ownerStatus
        this.hasChildrenBookings = false
        this.childrenBookings = ArrayList()
        this.recurringBookingEnabled = resource.fragments().resourceFragment().booking_policy().can_have_repeat_bookings()
        this.recurrence = booking.recurrence()?.parseRecurrence()
        // Here too, freeHand is false only for TIME_SLOTS.
        this.freeHand = booking.resource()?.fragments()?.resourceFragment()?.type()?.fragments()?.resourceTypeFragment()?.time_selection_type() == TimeSelectionType.FREE_SELECT
                || booking.resource()?.fragments()?.resourceFragment()?.type()?.fragments()?.resourceTypeFragment()?.time_selection_type() != TimeSelectionType.TIME_SLOTS
        this.allowInvitee = resource.fragments().resourceFragment().booking_policy().can_have_invitees()
        this.locationId = AppUtil.parseStringToInt(booking.location()?.location_id())
        this.available24_7 = resource.fragments().resourceFragment().booking_policy().is_bookable_outside_service_hours()
        // The same plan_version switch decides whether plan data comes from payment or from the
        // first plan_usage entry.
        if (FeaturesVersion.with(context).getFeatureVersion("features_version.plan_version") != "1") {
            val plan = booking.payment()?.fragments()?.paymentFragment()?.toMemberPlan()
            this.planUsedDescription = booking.payment()?.fragments()?.paymentFragment()?.allowance_used_description() ?: ""
            this.planCreditUsed = booking.payment()?.fragments()?.paymentFragment()?.allowance_used()?.toFloat().orZero()
            this.planId = plan?.getPlanId() ?: -1
            this.planName = plan?.getPlanName() ?: ""
            this.usedPlan = plan
        } else {
            val plan = booking.plan_usage()?.getOrNull(0)?.toMemberPlan()
            this.planCreditUsed = booking.plan_usage()?.getOrNull(0)?.credit_used()?.toFloat().orZero()
            this.planId = plan?.getPlanId() ?: -1
            this.planName = plan?.getPlanName() ?: ""
            this.usedPlan = plan
        }
    }

    /**
     * Maps a HomeScreenQuery.Booking with the same field-by-field steps. Changes to one
     * constructor must be repeated in all four to keep the models consistent.
     */
    constructor(
        context: Context,
        booking: HomeScreenQuery.Booking,
        userId: Int
    ) {
        val resource = booking.resource() ?: return

        val participants = booking.toParticipants()
        val onlineMeeting = booking.online_meeting()?.getOrNull(0)

        // The invitation status is derived from the participants computed just above, for the
        // passed-in userId.
        val (isNotPendingOwner, ownerStatus) = getInvitationStatus(booking, userId, participants)

        this.bookingId = AppUtil.parseStringToInt(booking.booking_id())
        this.organizationId = booking.organization_id()
        this.bookingTitle = booking.title()
        this.notes = booking.notes()
        this.userId = AppUtil.parseStringToInt(booking.user()?.fragments()?.userFragment()?.user_id() ?: "")
        this.wsId = AppUtil.parseStringToInt(booking.resource()?.fragments()?.resourceFragment()?.resource_id() ?: "")
        this.wsName = booking.resource()?.fragments()?.resourceFragment()?.name() ?: ""
        this.durationInSeconds = booking.end_timestamp() - booking.start_timestamp()
        this.checkinTime = booking.start_timestamp()
        this.checkoutTime = booking.end_timestamp()
        this.endedTime = booking.ended_timestamp() ?: 0
        this.costTotal = booking.cost()?.total_amount()?.toFloat() ?: 0f
        this.costTotalLocal = booking.cost()?.total_amount()?.toFloat() ?: 0f
        this.skypeUrl = onlineMeeting?.join_url()
        this.skypeTollNumber = onlineMeeting?.toll_number()
        this.skypeTollFreeNumber = onlineMeeting?.toll_free_number()
        this.skypePassCode = onlineMeeting?.pass_code()
        this.participants = ArrayList(participants)
        // The first image URL and the full image list are both read from the same resource images.
        this.wsImageUrl = resource.fragments().resourceFragment().images().firstOrNull()?.fragments()?.imageFragment()?.url()
        resource.fragments().resourceFragment().images()?.forEach {
            val imageUrl = it.fragments().imageFragment().url() ?: ""
            this.wsImages.add(imageUrl)
        }
        this.maximumBooking = resource.fragments().resourceFragment().booking_policy().max_booking_duration_sec()
        this.isNotPendingOwner = isNotPendingOwner
        this.ownerStatus = ownerStatus
        this.hasChildrenBookings = false
        this.childrenBookings = ArrayList()
        this.recurringBookingEnabled = resource.fragments().resourceFragment().booking_policy().can_have_repeat_bookings()
        this.recurrence = booking.recurrence()?.parseRecurrence()
        this.freeHand = booking.resource()?.fragments()?.resourceFragment()?.type()?.fragments()?.resourceTypeFragment()?.time_selection_type() == TimeSelectionType.FREE_SELECT
                || booking.resource()?.fragments()?.resourceFragment()?.type()?.fragments()?.resourceTypeFragment()?.time_selection_type() != TimeSelectionType.TIME_SLOTS
        this.allowInvitee = resource.fragments().resourceFragment().booking_policy().can_have_invitees()
        this.locationId = AppUtil.parseStringToInt(booking.location()?.location_id())
        this.available24_7 = resource.fragments().resourceFragment().booking_policy().is_bookable_outside_service_hours()
        // Plan data again branches on plan_version, so a feature change can alter planId and
        // planCreditUsed for the same booking.
        if (FeaturesVersion.with(context).getFeatureVersion("features_version.plan_version") != "1") {
            val plan = booking.payment()?.fragments()?.paymentFragment()?.toMemberPlan()
            this.planUsedDescription = booking.payment()?.fragments()?.paymentFragment()?.allowance_used_description() ?: ""
            this.planCreditUsed = booking.payment()?.fragments()?.paymentFragment()?.allowance_used()?.toFloat().orZero()
            this.planId = plan?.getPlanId() ?: -1
            this.planName = plan?.getPlanName() ?: ""
            this.usedPlan = plan
        } else {
            val plan = booking.plan_usage()?.getOrNull(0)?.toMemberPlan()
            this.planCreditUsed = booking.plan_usage()?.getOrNull(0)?.credit_used()?.toFloat().orZero()
            this.planId = plan?.getPlanId() ?: -1
            this.planName = plan?.getPlanName() ?: ""
            this.usedPlan = plan
        }
    }

    /**
     * Builds the model from the result of setting an invitee status. The mapping is identical to
     * the other three API constructors.
     */
    constructor(
        context: Context,
        booking: BookingSetInviteeStatusMutation.BookingSetInviteeStatus,
        userId: Int
    ) {
        val resource = booking.resource() ?: return

        val participants = booking.toParticipants()
        val onlineMeeting = booking.online_meeting()?.getOrNull(0)

        // Recomputed for the passed-in userId from this response's participants, so the caller
        // sees the status after the mutation.
        val (isNotPendingOwner, ownerStatus) = getInvitationStatus(booking, userId, participants)

        this.bookingId = AppUtil.parseStringToInt(booking.booking_id())
        this.organizationId = booking.organization_id()
        this.bookingTitle = booking.title()
        this.notes = booking.notes()
        this.userId = AppUtil.parseStringToInt(booking.user()?.fragments()?.userFragment()?.user_id() ?: "")
        this.wsId = AppUtil.parseStringToInt(booking.resource()?.fragments()?.resourceFragment()?.resource_id() ?: "")
        this.wsName = booking.resource()?.fragments()?.resourceFragment()?.name() ?: ""
        this.durationInSeconds = booking.end_timestamp() - booking.start_timestamp()
        this.checkinTime = booking.start_timestamp()
        this.checkoutTime = booking.end_timestamp()
        this.endedTime = booking.ended_timestamp() ?: 0
        this.costTotal = booking.cost()?.total_amount()?.toFloat() ?: 0f
        this.costTotalLocal = booking.cost()?.total_amount()?.toFloat() ?: 0f
        this.skypeUrl = onlineMeeting?.join_url()
        this.skypeTollNumber = onlineMeeting?.toll_number()
        this.skypeTollFreeNumber = onlineMeeting?.toll_free_number()
        this.skypePassCode = onlineMeeting?.pass_code()
        this.participants = ArrayList(participants)
        this.wsImageUrl = resource.fragments().resourceFragment().images().firstOrNull()?.fragments()?.imageFragment()?.url()
        resource.fragments().resourceFragment().images()?.forEach {
            val imageUrl = it.fragments().imageFragment().url() ?: ""
            this.wsImages.add(imageUrl)
        }
        this.maximumBooking = resource.fragments().resourceFragment().booking_policy().max_booking_duration_sec()
        this.isNotPendingOwner = isNotPendingOwner
        this.ownerStatus = ownerStatus
        this.hasChildrenBookings = false
        this.childrenBookings = ArrayList()
        this.recurringBookingEnabled = resource.fragments().resourceFragment().booking_policy().can_have_repeat_bookings()
        this.recurrence = booking.recurrence()?.parseRecurrence()
        // Here too, freeHand is true unless the type is TIME_SLOTS.
        this.freeHand = booking.resource()?.fragments()?.resourceFragment()?.type()?.fragments()?.resourceTypeFragment()?.time_selection_type() == TimeSelectionType.FREE_SELECT
                || booking.resource()?.fragments()?.resourceFragment()?.type()?.fragments()?.resourceTypeFragment()?.time_selection_type() != TimeSelectionType.TIME_SLOTS
        this.allowInvitee = resource.fragments().resourceFragment().booking_policy().can_have_invitees()
        this.locationId = AppUtil.parseStringToInt(booking.location()?.location_id())
        this.available24_7 = resource.fragments().resourceFragment().booking_policy().is_bookable_outside_service_hours()
        // The plan_version branch here matches the other constructors; only the non-"1" path fills
        // planUsedDescription.
        if (FeaturesVersion.with(context).getFeatureVersion("features_version.plan_version") != "1") {
            val plan = booking.payment()?.fragments()?.paymentFragment()?.toMemberPlan()
            this.planUsedDescription = booking.payment()?.fragments()?.paymentFragment()?.allowance_used_description() ?: ""
            this.planCreditUsed = booking.payment()?.fragments()?.paymentFragment()?.allowance_used()?.toFloat().orZero()
            this.planId = plan?.getPlanId() ?: -1
            this.planName = plan?.getPlanName() ?: ""
            this.usedPlan = plan
        } else {
            val plan = booking.plan_usage()?.getOrNull(0)?.toMemberPlan()
            this.planCreditUsed = booking.plan_usage()?.getOrNull(0)?.credit_used()?.toFloat().orZero()
            this.planId = plan?.getPlanId() ?: -1
            this.planName = plan?.getPlanName() ?: ""
            this.usedPlan = plan
        }
    }

    /**
     * Returns "start - end" in the venue location's timezone. The start uses getDayMinutes and the
     * end uses getDayMinutesWithHour0As24 before both are formatted by timeString.
     */
    fun getBookingTimeString(context: Context): String {
        val timezone = AppUtil.getVenueLocationTimezone(context, VenueLocation.getVenueLocation(locationId))
        val time1 = AppUtil.timeString(
            context,
            AppUtil.getDayMinutes(context, checkinTime, timezone)
        )
        val time2 = AppUtil.timeString(
            context,
            AppUtil.getDayMinutesWithHour0As24(context, checkoutTime, timezone)
        )
        return "$time1 - $time2"
    }

    /**
     * Converts the stored seconds by plain division. For example, 5400 seconds gives 90.0 minutes
     * or 1.5 hours. Any other TimeUnit, such as MILLISECONDS, throws IllegalArgumentException.
     */
    fun durationAs(timeUnit: TimeUnit): Float {
        return when {
            TimeUnit.SECONDS == timeUnit -> durationInSeconds.toFloat()
            TimeUnit.MINUTES == timeUnit -> durationInSeconds.toFloat() / 60f
            TimeUnit.HOURS == timeUnit -> durationInSeconds.toFloat() / 3600f
            else -> throw IllegalArgumentException("Only supports seconds, minutes and hours")
        }
    }

    /**
     * Adds a booking under this one and sums its costTotal, costTotalLocal and planCreditUsed into
     * this object. On the first call, this object's current state is first saved as child zero, so
     * the list holds every booking including the parent.
     */
    fun addChildrenBooking(booking: BookingInfo) {
        if (!hasChildrenBookings) {
            // The current booking becomes the first child, copied through a parcel
            val parcel = Parcel.obtain()
            // The clone is taken before any totals are added, so it keeps this booking's own cost.
            // For example, with a parent cost of 10 and a child cost of 5, the list holds 10 and
            // 5, and the parent's costTotal becomes 15.
            this@BookingInfo.writeToParcel(parcel, 0)

            parcel.setDataPosition(0)
            // At this point hasChildrenBookings is still false, so the clone is written with the
            // false flag and comes back with childrenBookings set to null.
            val parentBookingInfo = CREATOR.createFromParcel(parcel)
            parcel.recycle()

            hasChildrenBookings = true
            // A new list replaces the old one, so the clone is always at index 0.
            childrenBookings = ArrayList()
            childrenBookings?.add(parentBookingInfo)
        }
        // Only the added booking's totals are summed; its own children are not walked.
        childrenBookings!!.add(booking)
        costTotal += booking.costTotal
        costTotalLocal += booking.costTotalLocal
        planCreditUsed += booking.planCreditUsed
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here is the wire format and must stay identical to the Parcel constructor.
     * Inserting, removing or reordering a write without the matching read shifts every later
     * field.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(bookingId)
        out.writeString(organizationId)
        out.writeString(bookingTitle)
        out.writeString(notes)
        out.writeInt(maximumBooking)
        // Booleans are written as a byte, 1 or 0, and read back by comparing with 1.
        out.writeByte((if (hasChildrenBookings) 1 else 0).toByte())
        // Children are written recursively through each child's writeToParcel.
        out.writeTypedList(childrenBookings)
        out.writeInt(userId)
        out.writeInt(wsId)
        out.writeString(wsName)
        out.writeInt(durationInSeconds)
        out.writeInt(checkinTime)
        out.writeInt(checkoutTime)
        out.writeInt(endedTime)
        out.writeFloat(costTotal)
        out.writeFloat(costTotalLocal)
        out.writeString(planName)
        out.writeInt(planId)
        out.writeFloat(planCreditUsed)
        out.writeTypedList(participants)
        out.writeString(wsImageUrl)
        out.writeStringList(wsImages)
        // The nullable usedPlan and recurrence are written with writeParcelable, which records
        // their class so readParcelable can rebuild them.
        out.writeParcelable(usedPlan, flags)
        out.writeString(skypeUrl)
        out.writeString(skypeTollNumber)
        out.writeString(skypeTollFreeNumber)
        out.writeString(skypePassCode)
        out.writeByte((if (isNotPendingOwner) 1 else 0).toByte())
        out.writeInt(ownerStatus)
        out.writeByte((if (recurringBookingEnabled) 1 else 0).toByte())
        out.writeParcelable(recurrence, flags)
        out.writeByte((if (freeHand) 1 else 0).toByte())
        out.writeByte((if (allowInvitee) 1 else 0).toByte())
        out.writeInt(locationId)
        out.writeByte((if (available24_7) 1 else 0).toByte())
        out.writeString(planUsedDescription)
    }

    /**
     * Reads fields back in the same order as writeToParcel. It is also the path CREATOR uses,
     * including for every nested child.
     */
    constructor(parcel: Parcel) {
        this.bookingId = parcel.readInt()
        // A null organizationId string is read back as "". planUsedDescription at the end is
        // treated the same way.
        this.organizationId = parcel.readString() ?: ""
        this.bookingTitle = parcel.readString()
        this.notes = parcel.readString()
        this.maximumBooking = parcel.readInt()
        this.hasChildrenBookings = parcel.readByte().toInt() == 1
        // The children list is always read, even when empty, to consume its bytes. It is then
        // discarded below if the flag says there are none.
        val children = ArrayList<BookingInfo>()
        this.childrenBookings = children
        parcel.readTypedList(children, CREATOR)
        if (!hasChildrenBookings) {
            this.childrenBookings = null
        }
        this.userId = parcel.readInt()
        this.wsId = parcel.readInt()
        this.wsName = parcel.readString()
        this.durationInSeconds = parcel.readInt()
        this.checkinTime = parcel.readInt()
        this.checkoutTime = parcel.readInt()
        this.endedTime = parcel.readInt()
        this.costTotal = parcel.readFloat()
        this.costTotalLocal = parcel.readFloat()
        this.planName = parcel.readString()
        this.planId = parcel.readInt()
        this.planCreditUsed = parcel.readFloat()
        this.participants = ArrayList()
        parcel.readTypedList(participants, Participant.CREATOR)
        this.wsImageUrl = parcel.readString()
        // Reads into the wsImages list created by its property initializer, which runs before this
        // constructor body.
        parcel.readStringList(wsImages)
        // The class loader of each expected type is passed so the nested Parcelable can be found
        // and created.
        this.usedPlan = parcel.readParcelable(MemberPlan::class.java.classLoader)
        this.skypeUrl = parcel.readString()
        this.skypeTollNumber = parcel.readString()
        this.skypeTollFreeNumber = parcel.readString()
        this.skypePassCode = parcel.readString()
        this.isNotPendingOwner = parcel.readByte() == 1.toByte()
        this.ownerStatus = parcel.readInt()
        this.recurringBookingEnabled = parcel.readByte() == 1.toByte()
        this.recurrence = parcel.readParcelable(BookingRecurrence::class.java.classLoader)
        this.freeHand = parcel.readByte().toInt() == 1
        this.allowInvitee = parcel.readByte().toInt() == 1
        this.locationId = parcel.readInt()
        this.available24_7 = parcel.readByte() == 1.toByte()
        this.planUsedDescription = parcel.readString() ?: ""
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<BookingInfo> = object : Parcelable.Creator<BookingInfo> {

            override fun createFromParcel(parcel: Parcel): BookingInfo {
                return BookingInfo(parcel)
            }

            override fun newArray(size: Int): Array<BookingInfo?> {
                return arrayOfNulls(size)
            }

        }

        /**
         * Truncates the Double to Int before converting, so fractions of a second are dropped. For
         * example, 90.9 gives 90, which becomes 1.5 minutes. Values beyond the Int range clamp to
         * its limits, and unsupported units throw, as in the instance method.
         */
        fun durationAs(durationInSeconds: Double, timeUnit: TimeUnit): Float {
            return when {
                TimeUnit.SECONDS == timeUnit -> durationInSeconds.toInt().toFloat()
                TimeUnit.MINUTES == timeUnit -> durationInSeconds.toInt().toFloat() / 60f
                TimeUnit.HOURS == timeUnit -> durationInSeconds.toInt().toFloat() / 3600f
                else -> throw IllegalArgumentException("Only supports seconds, minutes and hours")
            }
        }

    }
}
