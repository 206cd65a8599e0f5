package prilatia.net.optixapp.dataModels

/** One block of a day's time line in the scheduler, in minutes of the day (end 1440 is midnight): free, or booked by someone. */
data class SchedulerItemInfo(
    val startMinute: Int,
    val endMinute: Int,
    val isAvailable: Boolean,
    val title: String?
)
