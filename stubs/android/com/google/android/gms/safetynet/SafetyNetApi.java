// Stand-in for Google Play services' SafetyNetApi (reCAPTCHA): the answer of a passed reCAPTCHA.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class RecaptchaTokenResponse {
        private final String tokenResult;

        RecaptchaTokenResponse(String tokenResult) {
            this.tokenResult = tokenResult;
        }

        /** The token that the app's server checks. */
        public String getTokenResult() {
            return tokenResult;
        }
    }
}
