/*
 * Bottom sheet that offers to move the user to a given venue location. newInstance stores the
 * location in the fragment arguments, and onCreateView reads it back and wires the buttons. Cancel
 * records the check time through PersistenceUtil and closes; done asks the hosting HomeActivity to
 * switch to that venue and location.
 */
package prilatia.net.optixapp.venue.venueLocation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.airbnb.lottie.LottieAnimationView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.HomeActivity
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.widgets.ScrollableBottomFragment

class WrongLocationBottomFragment : ScrollableBottomFragment() {

    // UI Elements
    private lateinit var animatedImageView: LottieAnimationView
    private lateinit var cancelButton: Button
    private lateinit var doneButton: Button

    private var venueLocation: VenueLocation? = null


    companion object {
        private const val VENUE_LOCATION_KEY = "venue_location"

        @JvmStatic
        fun newInstance(venueLocation: VenueLocation): WrongLocationBottomFragment {
            val bundle = Bundle()
            bundle.putParcelable(VENUE_LOCATION_KEY, venueLocation)

            return WrongLocationBottomFragment().apply {
                // Passing the location through arguments keeps it available when the system
                // recreates the fragment.
                arguments = bundle
            }

        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no arguments this stays null and the done button does nothing.
        venueLocation = arguments?.getParcelable(VENUE_LOCATION_KEY)
        
        val view = inflater.inflate(R.layout.fragment_wrong_location, container, false)
        
        // UI Elements
        animatedImageView = view.findViewById(R.id.animatedImageView)
        animatedImageView.setMaxProgress(0.5f) // 0.5f is midpoint of animation
        
        // Interactable elements. e.g. Buttons
        cancelButton = view.findViewById(R.id.cancelButton)
        cancelButton.setOnClickListener { 
            // The check time is stored before the sheet closes, so cancelling always leaves a
            // record.
            PersistenceUtil.setWrongLocationSwitcherCheckTime(context)
            dismiss()
        }
        doneButton = view.findViewById(R.id.doneButton)
        doneButton.setOnClickListener { doneButtonPressed() }
        
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
    
    // Actions
    
    private fun doneButtonPressed() {
        var activity = activity
        // Only a HomeActivity host can perform the switch; under any other host the tap is ignored
        // and the sheet stays open.
        if (activity != null && activity is HomeActivity) {
            venueLocation?.let { venueLocation ->
                dismiss()
                activity.switchVenueLocation(venueLocation.venueId, venueLocation.locationId, true)
            }
        }
    }
    
}
