/*
 * Builds a wizard page from one shared layout. onCreateView sets the subclass title, keeps the
 * content container and then calls addChoices, so subclasses fill the page through addChoice rows,
 * each with its own click handler. The next button calls saveInfo(false), which advances the
 * container; saveInfo(true) finishes it.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import prilatia.net.optixapp.R
import prilatia.net.optixapp.onboarding.OnboardingContainerActivity
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.findTextView

/** A page of the wizard that lists choices (plans, passes, payment methods); "next" goes on without choosing. */
abstract class ChoicePageFragment : OnboardingNavigationFragment() {

    /**
     * Assigned in onCreateView just before addChoices, so addChoice fails on this lateinit if it
     * is called any earlier.
     */
    protected lateinit var contentLayout: ViewGroup

    /**
     * Re-read on each access; the cast throws if the hosting activity is of another type or is
     * null.
     */
    protected val container: OnboardingContainerActivity
        get() = activity as OnboardingContainerActivity

    /**
     * Unparcelled on every access; throws when arguments are missing or hold nothing under this
     * key.
     */
    protected val assets: OnBoardingAssets
        get() = requireArguments().getParcelable(OnboardingContainerActivity.ON_BOARDING_ASSETS)!!

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_onboarding_page, parent, false)
        view.findTextView(R.id.titleTextView).setText(title())
        contentLayout = view.findViewById(R.id.contentLayout)
        addChoices()
        view.findViewById<View>(R.id.nextButton).setOnClickListener { saveInfo(false) }
        return view
    }

    protected abstract fun title(): Int

    protected abstract fun addChoices()

    /**
     * Rows are appended in call order, so the order of addChoice calls is the order on screen.
     */
    protected fun addChoice(title: String, detail: String, onClick: () -> Unit) {
        val row = layoutInflater.inflate(R.layout.onboarding_list_item_section, contentLayout, false)
        row.findTextView(R.id.titleTextView).text = title
        row.findTextView(R.id.statusTextView).text = detail
        row.setOnClickListener { onClick() }
        contentLayout.addView(row)
    }

    override fun saveInfo(closeAfter: Boolean) {
        if (closeAfter) container.finish() else container.nextFragment()
    }
}
