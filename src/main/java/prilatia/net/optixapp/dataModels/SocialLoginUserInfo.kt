package prilatia.net.optixapp.dataModels

/**
 * What a social sign-in (e.g. Facebook) tells about the person: the provider, its token and the
 * e-mail and names it holds.
 */
class SocialLoginUserInfo(
    val provider: String,
    val token: String,
    val email: String,
    val firstname: String,
    val lastname: String
)
