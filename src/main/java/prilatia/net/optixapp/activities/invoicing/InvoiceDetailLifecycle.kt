package prilatia.net.optixapp.activities.invoicing

import android.content.Intent
import android.os.Bundle
import prilatia.net.optixapp.fragment.InvoiceFragment
import prilatia.net.optixapp.utilities.Lifecycle

/** One invoice, issued or draft: its lines and totals, sending it by e-mail and reporting an issue with it. */
interface InvoiceDetailLifecycle {

    interface View : Lifecycle.View {
        fun close()

        fun showRefreshing(refreshing: Boolean)

        fun showInvoice(detailInvoice: InvoiceFragment)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun initState(intent: Intent)

        fun saveState(outState: Bundle)

        /** One of InvoiceDetailActivity's INVOICE_TYPE_ values. */
        fun getInvoiceType(): Int

        fun loadInvoice()

        fun sendEmail(email: String)

        fun reportIssue(notes: String)
    }
}
