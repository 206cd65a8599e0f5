package prilatia.net.optixapp.user.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.venue.VenueRepository

/** The signed-in member's own profile: name, phone, company, title and city, edited and saved. */
class MyProfileActivity : GenericActivity(), MyProfileLifeCycle.View {

    companion object {
        @JvmStatic
        fun getStartingIntent(context: Context): Intent = Intent(context, MyProfileActivity::class.java)
    }

    @Inject
    lateinit var userRepository: UserRepository
    @Inject
    lateinit var venueRepository: VenueRepository

    private lateinit var viewModel: MyProfileLifeCycle.ViewModel
    private lateinit var fields: List<EditText>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PrilatiaApplication.appComponent(this).inject(this)
        setContentView(R.layout.activity_my_profile)
        setupDefaultToolbar(getString(R.string.my_profile_title))
        fields = listOf(R.id.firstNameEditText, R.id.lastNameEditText, R.id.cityEditText, R.id.phoneEditText,
            R.id.companyEditText, R.id.titleEditText).map { findViewById<EditText>(it) }
        viewModel = MyProfileViewModel(PrilatiaApplication.instance(this), APIAuthService.getMemberId(this), false,
            userRepository, venueRepository)
        viewModel.onViewAttached(this)
        findViewById<Button>(R.id.saveButton).setOnClickListener {
            val values = fields.map { it.text.toString() }
            viewModel.updateUserInfo(values[0], values[1], values[2], values[3], values[4], values[5])
        }
        viewModel.getProfileInfo()
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun finishWithError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
    }

    override fun showRefreshing(refreshing: Boolean, instant: Boolean) {
        if (refreshing) showLoadingScreen(instant) else hideLoadingScreen(instant)
    }

    override fun updateUserDetailListView(profileInfo: MyProfileViewModel.ProfileInfo) {
        val detail = profileInfo.userDetail
        listOf(detail.name, detail.surname, detail.city, detail.phone, detail.company, detail.title)
            .forEachIndexed { index, value -> fields[index].setText(value) }
    }

    override fun updatedUserInfo(profileInfo: MyProfileViewModel.ProfileInfo) {
        updateUserDetailListView(profileInfo)
        Toast.makeText(this, R.string.my_profile_saved, Toast.LENGTH_SHORT).show()
    }

    override fun dismissDialog(dialog: DialogFragment?) {
        dialog?.dismiss()
    }

    override fun showError(code: Int, message: String, detail: String) {
        Toast.makeText(this, "$message $detail", Toast.LENGTH_LONG).show()
    }
}
