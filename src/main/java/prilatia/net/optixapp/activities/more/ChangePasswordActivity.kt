/*
 * Enables the save button's request only when the new password and its repetition match, then
 * sends the current and new text through APIAuthService.changePassword. A loading screen covers
 * the request. Success shows a message and closes the screen. Failure shows the error detail and
 * keeps the fields for another try. The one pending request is held in a CompositeDisposable that
 * onDestroy clears.
 */
package prilatia.net.optixapp.activities.more

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

/** Changes the signed-in user's password: the current one, then the new one twice. */
class ChangePasswordActivity : GenericActivity() {

    /**
     * Holds the change request so that onDestroy can drop it; clear disposes what it holds but
     * leaves the container usable.
     */
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        setupDefaultToolbar(getString(R.string.change_password_title))

        val current = findViewById<EditText>(R.id.currentPasswordEditText)
        val new = findViewById<EditText>(R.id.newPasswordEditText)
        val repeated = findViewById<EditText>(R.id.confirmPasswordEditText)
        findViewById<Button>(R.id.saveButton).setOnClickListener {
            // Compared as plain strings, so "abc" and "abc " count as a mismatch; nothing is sent
            // then and no loading screen appears.
            if (new.text.toString() != repeated.text.toString()) {
                Toast.makeText(this, R.string.change_password_mismatch, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            showLoadingScreen(false)
            disposable.add(APIAuthService(this).changePassword(current.text.toString(), new.text.toString())
                .withDefaultThreading()
                .subscribe({
                    hideLoadingScreen(false)
                    Toast.makeText(this, R.string.change_password_done, Toast.LENGTH_LONG).show()
                    finish()
                }, {
                    hideLoadingScreen(false)
                    Toast.makeText(this, ApiRequestException.genericErrorMessage(it).detail, Toast.LENGTH_LONG).show()
                }))
        }
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }
}
