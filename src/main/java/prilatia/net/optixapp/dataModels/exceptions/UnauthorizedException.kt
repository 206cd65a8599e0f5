package prilatia.net.optixapp.dataModels.exceptions

/** The call needs a signed-in user and there is none. */
class UnauthorizedException : Exception("You need to log in again.")
