/*
 * Lets the user build a list of text chips by searching. Each edit of the search field goes to the
 * view model, a tapped suggestion is added through it and a tapped chip is removed through it. The
 * view model can redraw the chips and the suggestions through the view methods here. The starting
 * chips and the search type come in through getStartingIntent, and the list as it stands is handed
 * back when the screen closes.
 */
package prilatia.net.optixapp.teams.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.material.chip.ChipGroup
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.OptixViewUtils

/**
 * Picks chips (the user's skills, or a team's specialties) from suggestions that follow the text
 * typed; the chips chosen go back as "current_chips" when the screen is left.
 */
class FlexSearchActivity : GenericActivity(), FlexSearchLifecycle.View {

    private lateinit var viewModel: FlexSearchViewModel
    private lateinit var suggestionsLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flex_search)
        viewModel = FlexSearchViewModel(PrilatiaApplication.instance(this), appComponent.teamRepository(), appComponent.userRepository())
        viewModel.onViewAttached(this)
        viewModel.initState(intent)
        // searchType is read after initState(intent), and any value other than TYPE_USER_SKILLS
        // gets the specialties title.
        setupDefaultToolbar(if (viewModel.searchType == TYPE_USER_SKILLS) R.string.Teams_skills_title else R.string.Teams_specialties_title)
        suggestionsLayout = findViewById(R.id.suggestionsLayout)
        findViewById<EditText>(R.id.searchEditText).addTextChangedListener(object : OptixViewUtils.TextWatcherAdapter() {
            override fun afterTextChanged(s: android.text.Editable) {
                viewModel.search(s.toString())
            }
        })
        buildFlexLayout(viewModel.givenChips)
    }

    override fun finish() {
        // The result is always RESULT_OK, so the caller gets the current list however the screen
        // is closed, back included.
        setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra("current_chips", viewModel.givenChips))
        super.finish()
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun buildFlexLayout(chips: ArrayList<String>) {
        findViewById<ChipGroup>(R.id.chipGroup).showChips(chips) { viewModel.removeFromList(it) }
    }

    override fun showSuggestions(suggestions: ArrayList<String>) {
        // The tap callback indexes the list passed in this call, so a tap picks from the
        // suggestions those rows were built from.
        suggestionsLayout.showRows(suggestions) { viewModel.addToList(suggestions[it]) }
    }

    override fun showError(code: Int, message: String, detail: String) {
        ApiErrorDialogUtil(this, code, message, detail)
    }

    companion object {
        const val TYPE_USER_SKILLS = 1
        const val TYPE_TEAM_SPECIALTIES = 2

        /**
         * The chips go under "current_chips", the same key the result uses, so a caller can pass
         * back exactly what it received.
         */
        @JvmStatic
        fun getStartingIntent(context: Context, chips: ArrayList<String>, type: Int): Intent =
                Intent(context, FlexSearchActivity::class.java)
                        .putStringArrayListExtra("current_chips", chips).putExtra("flex_search_type", type)
    }
}
