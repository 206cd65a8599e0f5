package prilatia.net.optixapp.activities

import android.os.Bundle
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService

/** The app's home: the screen that login ends on, titled with the organisation's name. */
class HomeActivity : GenericActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setupDefaultToolbar(APIVenueService.venue?.name ?: getString(R.string.app_name))
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }
}
