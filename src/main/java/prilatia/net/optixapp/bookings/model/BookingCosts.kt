package prilatia.net.optixapp.bookings.model

import prilatia.net.optixapp.dataModels.Allowance
import prilatia.net.optixapp.dataModels.BookingCost

/**
 * What a drafted booking set costs: one cost per booking, the allowance the server picked as best
 * and the allowances it could be paid from, with the recurrence as the server read it and the
 * occurrences that conflict.
 */
class BookingCosts(
    val data: List<BookingCost>,
    costPlannerOptimized: Allowance?,
    warnings: List<Allowance>,
    val recurrence: BookingRecurrence? = null,
    val recurrenceError: List<RecurrenceConflictItem>? = null
) {
    val bestMemberPlan: Allowance? = costPlannerOptimized
    val availablePlanList: List<Allowance> = warnings

    fun first(): BookingCost? = data.firstOrNull()

    /** The costs of several resources booked together, as one: the first's plan and time, the sums of the amounts. */
    fun aggregated(): BookingCost? {
        val first = first() ?: return null
        return BookingCost().apply {
            workspaceIds = data.flatMap { it.workspaceIds }
            checkinTimestamp = first.checkinTimestamp
            durationInSeconds = first.durationInSeconds
            bookingId = first.bookingId
            locationId = first.locationId
            planName = first.planName
            allowanceId = first.allowanceId
            planTimeUnit = first.planTimeUnit
            uniqueUnitName = first.uniqueUnitName
            uniqueUnitNamePlural = first.uniqueUnitNamePlural
            uniqueUnitSymbol = first.uniqueUnitSymbol
            uniqueUnitType = first.uniqueUnitType
            planRemainingBefore = first.planRemainingBefore
            planPackageTotal = first.planPackageTotal
            planUsed = data.sumOf { it.planUsed.toDouble() }.toFloat()
            planRemaining = planRemainingBefore - planUsed
            costUnitCount = data.sumOf { it.costUnitCount.toDouble() }.toFloat()
            costUnitPrice = first.costUnitPrice
            taxPercent = first.taxPercent
            planDiscount = data.sumOf { it.planDiscount.toDouble() }.toFloat()
            taxTotal = data.sumOf { it.taxTotal.toDouble() }.toFloat()
            subTotal = data.sumOf { it.subTotal.toDouble() }.toFloat()
            total = data.sumOf { it.total.toDouble() }.toFloat()
            planOverusage = data.sumOf { it.planOverusage.toDouble() }.toFloat()
            usage = data.sumOf { it.usage.toDouble() }.toFloat()
        }
    }
}
