package prilatia.net.optixapp.onboarding.fragments

import androidx.fragment.app.Fragment

/** A page of the onboarding wizard; "save for later" asks it to save what it holds and, with closeAfter, to close the wizard. */
abstract class OnboardingNavigationFragment : Fragment() {
    abstract fun saveInfo(closeAfter: Boolean)
}
