package prilatia.net.optixapp.social;

import prilatia.net.optixapp.dataModels.SocialLoginUserInfo;

/** Hears of a social sign-in that succeeded: who the provider says the person is, with its token. */
public interface SocialCallback {
    void onSocialLogin(SocialLoginUserInfo userInfo);
}
