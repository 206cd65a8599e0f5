/*
 * Shows the whole member directory, with two buttons that open the presence and skills filter
 * screens. The member list is fetched again from the connect repository each time the screen
 * resumes. A progress bar shows until the fetch succeeds or fails. The subscription is cleared on
 * pause, so no result reaches a paused screen.
 */
package prilatia.net.optixapp.connect.directory

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity

/** The organisation's member directory, with its two filters: who is here, and skills. */
class MemberDirectoryActivity : GenericActivity() {

    /**
     * Holds the list subscription. onPause clears it rather than disposing it, so the next resume
     * can still add a new one.
     */
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_directory)
        setupDefaultToolbar(R.string.Connect_directory_title)
        val filters = findViewById<LinearLayout>(R.id.filtersLayout)
        // Each entry maps a title string resource to the filter screen its button starts.
        mapOf(R.string.Connect_presence_title to PresenceFilterActivity::class.java,
                R.string.Connect_skills_title to SkillsFilterActivity::class.java).forEach { (title, screen) ->
            filters.addView(Button(this).apply {
                setText(title)
                setOnClickListener { startActivity(Intent(context, screen)) }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        val progressBar = findViewById<View>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        disposable.add(appComponent.connectRepository().listMembers().subscribe({
            progressBar.visibility = View.GONE
            // Replaces whatever list was shown before with the latest members.
            findViewById<LinearLayout>(R.id.membersLayout).showMembers(it)
        }, {
            progressBar.visibility = View.GONE
            showErrorMessage(it, getString(R.string.Connect_directory_error))
        }))
    }

    override fun onPause() {
        super.onPause()
        disposable.clear()
    }

    companion object {
        fun getStartingIntent(context: Context): Intent = Intent(context, MemberDirectoryActivity::class.java)
    }
}
