/*
 * Turns the booking data from several generated GraphQL response types (home screen, bookings
 * list, single booking and the invitee-status mutation) into the app's own BookingItem, MemberPlan
 * and Participant models. Each response type has its own near-identical copy of each mapping, so a
 * change to one copy usually has to be repeated in the others. For participants, toParticipants
 * maps each invitee's InviteeStatus through invitationStatus. getInvitationStatus then finds the
 * current user in that list and combines isPending, the owner check and statusOr into one result.
 * Plan usages become MemberPlan objects, with fallback values for missing fields.
 */
package prilatia.net.optixapp.homepage.data.sections

import android.content.Context
import prilatia.net.optixapp.BookingQuery
import prilatia.net.optixapp.BookingSetInviteeStatusMutation
import prilatia.net.optixapp.BookingsQuery
import prilatia.net.optixapp.HomeScreenQuery
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.fragment.PaymentFragment
import prilatia.net.optixapp.homepage.model.BookingItem
import prilatia.net.optixapp.type.BookingPlanUsageType
import prilatia.net.optixapp.type.InviteeStatus
import prilatia.net.optixapp.utilities.AppUtil

/**
 * Items whose booking() is null are dropped, not mapped, so the result can be shorter than the
 * input. A missing current user id is passed on as an empty string, so that case gets whatever
 * AppUtil.parseStringToInt returns for it.
 */
fun List<HomeScreenQuery.Item3>.toBookingList(
    context: Context,
    currentUser: HomeScreenQuery.Me
): List<BookingItem> = mapNotNull { item ->
    val booking = item.booking() ?: return@mapNotNull null

    val bookingInfo = BookingInfo(
        context = context,
        booking = booking,
        userId = AppUtil.parseStringToInt(currentUser.user()?.user_id() ?: "")
    )

    BookingItem(bookingInfo)
}

/**
 * A null receiver still yields a MemberPlan, with planId -1, an empty name and unitToEnum("").
 * credit() is text parsed with toFloatOrNull, so "12.5" gives 12.5f, while null or text such as
 * "abc" leaves the credit MemberPlan already had.
 */
fun HomeScreenQuery.Plan_usage?.toMemberPlan(): MemberPlan = MemberPlan().apply {
    planId = this@toMemberPlan?.plan()?.plan_id()?.toInt() ?: -1
    planName = this@toMemberPlan?.plan_name() ?: ""
    creditUnit = unitToEnum(this@toMemberPlan?.plan()?.unit() ?: "")
    credit = this@toMemberPlan?.plan()?.credit()?.toFloatOrNull() ?: credit
}

/**
 * Same mapping and fallbacks as the HomeScreenQuery plan usage version.
 */
fun BookingsQuery.Plan_usage?.toMemberPlan(): MemberPlan = MemberPlan().apply {
    planId = this@toMemberPlan?.plan()?.plan_id()?.toInt() ?: -1
    planName = this@toMemberPlan?.plan_name() ?: ""
    creditUnit = unitToEnum(this@toMemberPlan?.plan()?.unit() ?: "")
    credit = this@toMemberPlan?.plan()?.credit()?.toFloatOrNull() ?: credit
}

/**
 * Same mapping and fallbacks as the HomeScreenQuery plan usage version.
 */
fun BookingQuery.Plan_usage?.toMemberPlan(): MemberPlan = MemberPlan().apply {
    planId = this@toMemberPlan?.plan()?.plan_id()?.toInt() ?: -1
    planName = this@toMemberPlan?.plan_name() ?: ""
    creditUnit = unitToEnum(this@toMemberPlan?.plan()?.unit() ?: "")
    credit = this@toMemberPlan?.plan()?.credit()?.toFloatOrNull() ?: credit
}

/**
 * Only the id and name come from the payment's account, so creditUnit and credit keep MemberPlan's
 * own values. Unlike the plan usage versions, planName can be set to null here.
 */
fun PaymentFragment?.toMemberPlan(): MemberPlan = MemberPlan().apply {
    planId = AppUtil.parseStringToInt(
        this@toMemberPlan?.account()?.fragments()?.accountFragment()?.account_id()
    )
    planName = this@toMemberPlan?.account()?.fragments()?.accountFragment()?.name()
}

/**
 * Same mapping and fallbacks as the HomeScreenQuery plan usage version.
 */
fun BookingSetInviteeStatusMutation.Plan_usage?.toMemberPlan(): MemberPlan = MemberPlan().apply {
    planId = this@toMemberPlan?.plan()?.plan_id()?.toInt() ?: -1
    planName = this@toMemberPlan?.plan_name() ?: ""
    creditUnit = unitToEnum(this@toMemberPlan?.plan()?.unit() ?: "")
    credit = this@toMemberPlan?.plan()?.credit()?.toFloatOrNull() ?: credit
}
/**
 * Result is in whatever unit the timestamps use; start 1000 and end 4600 give 3600.
 */
fun HomeScreenQuery.Booking.duration(): Int = end_timestamp() - start_timestamp()

/**
 * A null invitees list gives an empty list. Missing name, surname, email or thumbnail become empty
 * strings, and the status goes through invitationStatus.
 */
fun HomeScreenQuery.Booking.toParticipants(): List<Participant> = invitees()?.map { invitee ->
    val userId = invitee.user().fragments().userFragment().user_id().toInt()
    val name = invitee.user().fragments().userFragment().name() ?: ""
    val surname = invitee.user().fragments().userFragment().surname() ?: ""
    val email = invitee.user().fragments().userFragment().email() ?: ""
    val user = User(userId, name, surname, email, invitee.user().fragments().userFragment().image()?.fragments()?.imageSetFragment()?.thumb_2x() ?: "")
    Participant(user).apply {
        this.invitationStatus = invitee.invitationStatus()
    }
} ?: emptyList()

/**
 * Same invitee mapping as the HomeScreenQuery booking version.
 */
fun BookingsQuery.Data1.toParticipants(): List<Participant> = invitees()?.map { invitee ->
    val userId = invitee.user().fragments().userFragment().user_id().toInt()
    val name = invitee.user().fragments().userFragment().name() ?: ""
    val surname = invitee.user().fragments().userFragment().surname() ?: ""
    val email = invitee.user().fragments().userFragment().email() ?: ""
    val user = User(userId, name, surname, email, invitee.user().fragments().userFragment().image()?.fragments()?.imageSetFragment()?.thumb_2x() ?: "")
    Participant(user).apply {
        this.invitationStatus = invitee.invitationStatus()
    }
} ?: emptyList()

/**
 * Same invitee mapping as the HomeScreenQuery booking version.
 */
fun BookingQuery.Booking.toParticipants(): List<Participant> = invitees()?.map { invitee ->
    val userId = invitee.user().fragments().userFragment().user_id().toInt()
    val name = invitee.user().fragments().userFragment().name() ?: ""
    val surname = invitee.user().fragments().userFragment().surname() ?: ""
    val email = invitee.user().fragments().userFragment().email() ?: ""
    val user = User(userId, name, surname, email, invitee.user().fragments().userFragment().image()?.fragments()?.imageSetFragment()?.thumb_2x() ?: "")
    Participant(user).apply {
        this.invitationStatus = invitee.invitationStatus()
    }
} ?: emptyList()

/**
 * Same invitee mapping as the HomeScreenQuery booking version.
 */
fun BookingSetInviteeStatusMutation.BookingSetInviteeStatus.toParticipants(): List<Participant> = invitees()?.map { invitee ->
    val userId = invitee.user().fragments().userFragment().user_id().toInt()
    val name = invitee.user().fragments().userFragment().name() ?: ""
    val surname = invitee.user().fragments().userFragment().surname() ?: ""
    val email = invitee.user().fragments().userFragment().email() ?: ""
    val user = User(userId, name, surname, email, invitee.user().fragments().userFragment().image()?.fragments()?.imageSetFragment()?.thumb_2x() ?: "")
    Participant(user).apply {
        this.invitationStatus = invitee.invitationStatus()
    }
} ?: emptyList()

/**
 * The server's PENDING is stored as NEW, which isPending and statusOr test for. `$UNKNOWN` is the
 * generated catch-all for values the client enum lacks, and it becomes UNKNOWN.
 */
private fun HomeScreenQuery.Invitee.invitationStatus(): Participant.InvitationStatus = when (
    status()
) {
    InviteeStatus.PENDING -> Participant.InvitationStatus.NEW
    InviteeStatus.ATTENDING -> Participant.InvitationStatus.ATTENDING
    InviteeStatus.NOT_ATTENDING -> Participant.InvitationStatus.NOT_ATTENDING
    InviteeStatus.MAYBE -> Participant.InvitationStatus.MAYBE
    InviteeStatus.`$UNKNOWN` -> Participant.InvitationStatus.UNKNOWN
}

private fun BookingsQuery.Invitee.invitationStatus(): Participant.InvitationStatus = when (
    status()
) {
    InviteeStatus.PENDING -> Participant.InvitationStatus.NEW
    InviteeStatus.ATTENDING -> Participant.InvitationStatus.ATTENDING
    InviteeStatus.NOT_ATTENDING -> Participant.InvitationStatus.NOT_ATTENDING
    InviteeStatus.MAYBE -> Participant.InvitationStatus.MAYBE
    InviteeStatus.`$UNKNOWN` -> Participant.InvitationStatus.UNKNOWN
}

fun BookingQuery.Invitee.invitationStatus(): Participant.InvitationStatus = when (
    status()
) {
    InviteeStatus.PENDING -> Participant.InvitationStatus.NEW
    InviteeStatus.ATTENDING -> Participant.InvitationStatus.ATTENDING
    InviteeStatus.NOT_ATTENDING -> Participant.InvitationStatus.NOT_ATTENDING
    InviteeStatus.MAYBE -> Participant.InvitationStatus.MAYBE
    InviteeStatus.`$UNKNOWN` -> Participant.InvitationStatus.UNKNOWN
}

fun BookingSetInviteeStatusMutation.Invitee.invitationStatus(): Participant.InvitationStatus = when (
    status()
) {
    InviteeStatus.PENDING -> Participant.InvitationStatus.NEW
    InviteeStatus.ATTENDING -> Participant.InvitationStatus.ATTENDING
    InviteeStatus.NOT_ATTENDING -> Participant.InvitationStatus.NOT_ATTENDING
    InviteeStatus.MAYBE -> Participant.InvitationStatus.MAYBE
    InviteeStatus.`$UNKNOWN` -> Participant.InvitationStatus.UNKNOWN
}

/**
 * Uses the first participant whose userId matches. The first value is true only when that
 * participant exists, is NEW, and is not the booking's owner. The second value comes from
 * statusOr, and it defaults to pending when the user is absent or UNKNOWN. Example: user 7
 * ATTENDING gives (false, INVITATION_STATUS_GOING). User 7 NEW and not the owner gives (true,
 * INVITATION_STATUS_PENDING). User 7 missing from the list gives (false,
 * INVITATION_STATUS_PENDING).
 */
fun getInvitationStatus(
    booking: HomeScreenQuery.Booking,
    userId: Int,
    participants: List<Participant>?
): Pair<Boolean, Int> {
    val participant = participants?.firstOrNull { it.userId == userId }
    return (participant.isPending() && !userId.isOwner(booking)) to participant.statusOr(Participant.INVITATION_STATUS_PENDING)
}

/**
 * Same lookup as the HomeScreenQuery overload.
 */
fun getInvitationStatus(
    booking: BookingsQuery.Data1,
    userId: Int,
    participants: List<Participant>?
): Pair<Boolean, Int> {
    val participant = participants?.firstOrNull { it.userId == userId }
    return (participant.isPending() && !userId.isOwner(booking)) to participant.statusOr(Participant.INVITATION_STATUS_PENDING)
}

/**
 * Same lookup as the HomeScreenQuery overload.
 */
fun getInvitationStatus(
    booking: BookingQuery.Booking,
    userId: Int,
    participants: List<Participant>?
): Pair<Boolean, Int> {
    val participant = participants?.firstOrNull { it.userId == userId }
    return (participant.isPending() && !userId.isOwner(booking)) to participant.statusOr(Participant.INVITATION_STATUS_PENDING)
}

/**
 * Same lookup as the HomeScreenQuery overload.
 */
fun getInvitationStatus(
    booking: BookingSetInviteeStatusMutation.BookingSetInviteeStatus,
    userId: Int,
    participants: List<Participant>?
): Pair<Boolean, Int> {
    val participant = participants?.firstOrNull { it.userId == userId }
    return (participant.isPending() && !userId.isOwner(booking)) to participant.statusOr(Participant.INVITATION_STATUS_PENDING)
}

/**
 * A null participant counts as not pending.
 */
fun Participant?.isPending(): Boolean = this?.invitationStatus == Participant.InvitationStatus.NEW

/**
 * A missing or non-numeric id gives null here, whereas toBookingList parses through
 * AppUtil.parseStringToInt.
 */
fun HomeScreenQuery.Me.userIdOrNull(): Int? = user()?.user_id()?.toIntOrNull()

/**
 * UNKNOWN and a null participant both fall through to the caller's default.
 */
fun Participant?.statusOr(default: Int): Int = when (this?.invitationStatus) {
    Participant.InvitationStatus.NEW -> Participant.INVITATION_STATUS_PENDING
    Participant.InvitationStatus.ATTENDING -> Participant.INVITATION_STATUS_GOING
    Participant.InvitationStatus.NOT_ATTENDING -> Participant.INVITATION_STATUS_NOT_GOING
    Participant.InvitationStatus.MAYBE -> Participant.INVITATION_STATUS_MAYBE
    else -> default
}

/**
 * A missing or non-numeric owner id becomes null, which never equals an Int, so the check is false
 * in that case.
 */
private fun Int.isOwner(booking: HomeScreenQuery.Booking) = this == booking.user()?.fragments()?.userFragment()?.user_id()?.toIntOrNull()
private fun Int.isOwner(booking: BookingsQuery.Data1) = this == booking.user()?.fragments()?.userFragment()?.user_id()?.toIntOrNull()
private fun Int.isOwner(booking: BookingQuery.Booking) = this == booking.user()?.fragments()?.userFragment()?.user_id()?.toIntOrNull()
private fun Int.isOwner(booking: BookingSetInviteeStatusMutation.BookingSetInviteeStatus) = this == booking.user()?.fragments()?.userFragment()?.user_id()?.toIntOrNull()

/**
 * A null or any other usage type becomes NO_PLAN.
 */
fun BookingPlanUsageType?.toMemberPlanType() = when (this) {
    BookingPlanUsageType.TEAM -> MemberPlan.Type.ORGANIZATION
    BookingPlanUsageType.MEMBER -> MemberPlan.Type.MEMBER
    else -> MemberPlan.Type.NO_PLAN
}
