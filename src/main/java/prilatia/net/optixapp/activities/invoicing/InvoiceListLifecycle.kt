package prilatia.net.optixapp.activities.invoicing

import prilatia.net.optixapp.AccountInvoicesQuery
import prilatia.net.optixapp.utilities.Lifecycle

/** The invoice list: one page of the account's unpaid or paid invoices at a time. */
interface InvoiceListLifecycle {

    interface View : Lifecycle.View {
        /** The first page, in place of what the list showed. */
        fun showInvoice(invoices: List<AccountInvoicesQuery.Data1>)

        /** A further page, added to the list. */
        fun showExtraInvoice(invoices: List<AccountInvoicesQuery.Data1>)
    }

    interface ViewModel : Lifecycle.ViewModel {
        /** Pages start at 1. */
        fun loadInvoices(paidInvoices: Boolean, page: Int)
    }
}
