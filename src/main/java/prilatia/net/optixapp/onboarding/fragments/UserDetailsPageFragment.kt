package prilatia.net.optixapp.onboarding.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.onboarding.OnboardingContainerActivity
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.utilities.findTextView

/**
 * A page of the wizard that fills in the member's profile or custom properties through
 * UserDetailsOnboardingViewModel: "next" saves the page, and the wizard moves on (or, after "save
 * for later", closes) once the server has it.
 */
abstract class UserDetailsPageFragment : OnboardingNavigationFragment(), UserDetailsOnboardingLifeCycle.View {

    protected lateinit var viewModel: UserDetailsOnboardingLifeCycle.ViewModel
    private var closeAfterSaving = false

    protected val container: OnboardingContainerActivity
        get() = activity as OnboardingContainerActivity

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        viewModel = UserDetailsOnboardingViewModel(arguments, PrilatiaApplication.instance(requireContext()),
                container.userRepository, container.venueRepository)
        val view = inflater.inflate(R.layout.fragment_onboarding_page, parent, false)
        view.findTextView(R.id.titleTextView).text = title()
        buildContent(view.findViewById(R.id.contentLayout))
        view.findViewById<View>(R.id.nextButton).setOnClickListener { saveInfo(false) }
        return view
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
    }

    override fun onPause() {
        viewModel.onViewDetached()
        super.onPause()
    }

    protected abstract fun title(): String

    protected abstract fun buildContent(content: ViewGroup)

    /** Sends the page's values; the view model calls nextFragment once they are stored. */
    protected abstract fun save()

    override fun saveInfo(closeAfter: Boolean) {
        closeAfterSaving = closeAfter
        save()
    }

    override fun nextFragment() {
        if (closeAfterSaving) container.finish() else container.nextFragment()
    }

    override fun showRefreshing(refreshing: Boolean, instant: Boolean) {
        container.showRefreshing(refreshing, instant)
    }

    override fun showError(code: Int, message: String?, detail: String) {
        Toast.makeText(context, "$message $detail", Toast.LENGTH_LONG).show()
    }

    protected fun showRequired() {
        Toast.makeText(context, R.string.onboarding_required_missing, Toast.LENGTH_LONG).show()
    }
}

/** The arguments that the wizard's pages read: the assets and the page's data. */
internal fun <T : Fragment> T.withPage(assets: OnBoardingAssets, pageData: OnBoardingPageData): T = apply {
    arguments = bundleOf(OnboardingContainerActivity.ON_BOARDING_ASSETS to assets,
            OnboardingContainerActivity.ON_BOARDING_CURRENT_PAGE_DATA to pageData)
}
