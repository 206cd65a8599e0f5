/*
 * Lets the user narrow the member directory by skills, shown as removable chips. Each edit in the
 * search field goes to SkillsFilterViewModel.search, which answers through showSuggestions.
 * Tapping a suggestion calls addToList, and a chip's close icon calls removeFromList.
 * buildFlexLayout redraws the chips and loads members for them, answered by showListOfMembers or
 * showErrorMessage. The view model is attached on resume and detached on pause.
 */
package prilatia.net.optixapp.connect.directory

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.connect.data.ConnectRepository
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication

/** The member directory filtered by skills: pick skills from the suggestions, see who has them. */
class SkillsFilterActivity : GenericActivity(), SkillsFilterLifecycle.View {

    /**
     * Filled by the inject call in onCreate; reading it before that throws, as it is lateinit.
     */
    @Inject
    lateinit var connectRepository: ConnectRepository

    private lateinit var viewModel: SkillsFilterViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come before the view model is built, since the view model takes
        // connectRepository.
        PrilatiaApplication.appComponent(this).inject(this)
        setContentView(R.layout.activity_skills_filter)
        setupDefaultToolbar(R.string.Connect_skills_title)
        viewModel = SkillsFilterViewModel(intent.extras, appComponent.userRepository(), connectRepository)
        findViewById<EditText>(R.id.searchEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Fires after every edit, including clearing the field, so an empty string also
            // reaches search.
            override fun afterTextChanged(s: Editable) = viewModel.search(s.toString())
        })
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
        // Redraws the chips the view model holds now, so the selection shows again after a pause.
        buildFlexLayout(viewModel.getGivenChips())
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun buildFlexLayout(chips: ArrayList<String>) {
        val chipGroup = findViewById<ChipGroup>(R.id.chipGroup)
        chipGroup.removeAllViews()
        chips.forEach { skill ->
            chipGroup.addView(Chip(this).apply {
                text = skill
                isCloseIconVisible = true
                // Only tells the view model; this listener changes no view itself.
                setOnCloseIconClickListener { viewModel.removeFromList(skill) }
            })
        }
        // Each redraw also loads members for exactly the chips just drawn.
        viewModel.loadMembers(chips)
    }

    override fun showSuggestions(suggestions: List<String>) {
        val layout = findViewById<LinearLayout>(R.id.suggestionsLayout)
        layout.removeAllViews()
        suggestions.forEach { skill ->
            layout.addView(TextView(this).apply {
                text = skill
                // These padding values are in pixels, not dp.
                setPadding(0, 8, 0, 8)
                setOnClickListener { viewModel.addToList(skill) }
            })
        }
    }

    override fun showErrorMessage(throwable: Throwable) {
        showErrorMessage(throwable, getString(R.string.Connect_directory_error))
    }

    override fun showListOfMembers(members: List<Member>) {
        findViewById<LinearLayout>(R.id.membersLayout).showMembers(members)
    }
}
