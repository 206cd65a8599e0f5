/*
 * Offers a button that opens the system picker for image content. onActivityResult decodes the
 * picked image and uploads it through the user repository. Success only sends an
 * ImageUploadedEvent on RxBus; the page does not advance by itself, and onResume starts the view
 * model's subscribeOnDataChanges. Failure clears the spinner and shows an error. Save simply moves
 * on, so the photo is optional.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.ViewGroup
import com.google.android.material.button.MaterialButton
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.R
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.utilities.Events
import prilatia.net.optixapp.utilities.rx.RxBus

/** The member's profile photo: a picked image is uploaded, and the wizard moves on once it is; without one, "next" skips. */
class ProfileImageOnboardingFragment : UserDetailsPageFragment() {

    /**
     * Holds the upload subscription; onDestroy clears it, which disposes an upload still running.
     */
    private val disposable = CompositeDisposable()

    override fun title(): String = getString(R.string.onboarding_image_title)

    override fun buildContent(content: ViewGroup) {
        content.addView(MaterialButton(requireContext()).apply {
            setText(R.string.onboarding_image_choose)
            setOnClickListener {
                startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        viewModel.subscribeOnDataChanges()
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    override fun save() = nextFragment()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Ignores other request codes, cancelled picks and results without a URI.
        if (requestCode != PICK_IMAGE || resultCode != Activity.RESULT_OK || uri == null) return
        // Returns without feedback if the stream cannot be opened or does not decode to a bitmap,
        // since decodeStream then yields null.
        val bitmap = requireContext().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
        showRefreshing(true, false)
        disposable.add(container.userRepository.setProfilePic(bitmap).subscribe({
            RxBus.instance().send(Events.ImageUploadedEvent())
        }, {
            showRefreshing(false, false)
            showError(-999, getString(R.string.onboarding_image_failed), "")
        }))
    }

    companion object {
        private const val PICK_IMAGE = 41

        @JvmStatic
        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = ProfileImageOnboardingFragment().withPage(assets, pageData)
    }
}
