/*
 * Shows the property's options in a RecyclerView, preselecting those already saved, and keeps the
 * picked option titles in an insertion-ordered set that adapter clicks update. Save refuses an
 * empty set for a required property and otherwise passes the set as a list to
 * saveCustomProperties.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.onboarding.Adapter.OnBoardingOptionItem
import prilatia.net.optixapp.onboarding.Adapter.OnboardingSelectionOptionsAdapter

/** A custom property answered by picking one (single) or several of its options. */
abstract class SelectionOnboardingFragment(private val multiple: Boolean) : UserDetailsPageFragment(),
        OnboardingSelectionOptionsAdapter.ProfileOptionEvents {

    private val selected = LinkedHashSet<String>()

    private val property
        get() = viewModel.getOnBoardingPageData().property!!

    override fun title(): String = property.name

    override fun buildContent(content: ViewGroup) {
        // Adds rather than replaces, so a rebuilt view keeps earlier picks alongside the saved
        // values.
        selected.addAll(property.values.map { it.value })
        val items = property.options.map { OnBoardingOptionItem(it.value, it.value in selected) }
        content.addView(RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = OnboardingSelectionOptionsAdapter(this@SelectionOnboardingFragment, items,
                    if (multiple) OnboardingSelectionOptionsAdapter.MULTI_SELECTION_ITEM else OnboardingSelectionOptionsAdapter.SINGLE_SELECTION_ITEM)
        })
    }

    override fun onOptionItemClicked(item: OnBoardingOptionItem, selected: Boolean) {
        // In single mode each click empties the set first: picking B after A leaves only B, and
        // deselecting B leaves nothing.
        if (!multiple) this.selected.clear()
        if (selected) this.selected.add(item.title) else this.selected.remove(item.title)
    }

    override fun save() {
        if (selected.isEmpty() && property.isRequired()) return showRequired()
        viewModel.saveCustomProperties(property, ArrayList(selected), true, true)
    }
}
