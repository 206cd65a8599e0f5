/*
 * Shows the account's invoices in two tabs. Each tab selection replaces the container's fragment
 * with a new InvoiceListFragment whose arguments carry the Unpaid or Paid filter.
 */
package prilatia.net.optixapp.activities.invoicing

import android.os.Bundle
import androidx.core.os.bundleOf
import com.google.android.material.tabs.TabLayout
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity

/** The account's invoices: a tab of the unpaid ones and a tab of the paid ones. */
class InvoiceListActivity : GenericActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_list)
        setupDefaultToolbar(R.string.invoices_title)
        val tabs = findViewById<TabLayout>(R.id.invoiceTabs)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Reselecting the open tab does nothing; only a change of tab builds a new list.
            override fun onTabSelected(tab: TabLayout.Tab) = show(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // A restored activity keeps the fragment that the fragment manager brings back; a fresh
        // start shows the unpaid tab directly.
        if (savedInstanceState == null) show(0)
    }

    private fun show(tab: Int) {
        // Position 0 is Unpaid, and every other position maps to Paid.
        val mode = if (tab == 0) InvoiceListFragment.InvoiceFilterMode.Unpaid else InvoiceListFragment.InvoiceFilterMode.Paid
        val fragment = InvoiceListFragment.newInstance()
        // The enum mode travels in the arguments as a Serializable value under INVOICE_TYPE.
        fragment.arguments = bundleOf(InvoiceListFragment.INVOICE_TYPE to mode)
        supportFragmentManager.beginTransaction().replace(R.id.invoiceListContainer, fragment).commit()
    }
}
