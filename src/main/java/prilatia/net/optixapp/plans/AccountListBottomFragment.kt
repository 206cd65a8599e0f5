/*
 * Shows a bottom sheet listing admin account contracts and starts the next screen of a plan or
 * payment flow when a row is tapped. newInstance packs the accounts and flow options into the
 * arguments, and onActivityCreated reads them back and builds ListAdapter. The adapter's
 * AccountClickedListener then routes each click. Closing the sheet without a click tells the host
 * PaymentFlowActivity to cancel its flow.
 */
package prilatia.net.optixapp.plans

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.PaymentFlowActivity
import prilatia.net.optixapp.activities.plans.PlanDetailV2Activity
import prilatia.net.optixapp.dataModels.Account
import prilatia.net.optixapp.dataModels.AccountContract
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.widgets.ScrollableBottomFragment

class AccountListBottomFragment: ScrollableBottomFragment(){

    /**
     * This is set true before dismiss() in the click handler, so onDismiss and onCancel can tell a
     * chosen account from the sheet being closed; while false, closing the sheet calls
     * onCancelFunction on the host.
     */
    private var accountClicked = false
    private lateinit var recyclerView:RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_account_list, container, false)
        recyclerView = rootView.findViewById(R.id.listView)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        // Absent arguments fall back to an empty list, showPasses false and null strings, so the
        // sheet opens with no rows.
        val accounts = arguments?.getParcelableArrayList<AccountContract>("accountList") ?: arrayListOf()
        val showPasses = arguments?.getBoolean("showPasses") ?: false
        val loadClassWhenFlowCompleted = arguments?.getString("load_class_when_flow_completed", null) // null by default
        // Only the template newInstance puts this; when it is set, it decides the click path
        // before the account type does.
        val selectedPlanTemplate = arguments?.getParcelable<MemberPlanV2>("selectedPlanTemplate")

        //each item in this list represents a contract for one location
        val adapter = ListAdapter(context!!, accounts, object: ListAdapter.AccountClickedListener{
            override fun onAccountClicked(account: AccountContract) {
                this@AccountListBottomFragment.accountClicked = true
                // On the template path, a team account writes its id into selectedAccountId and
                // any other type writes the empty string; then the plan detail screen opens with
                // the flow continued.
                if(selectedPlanTemplate != null){
                    if(account.account.type == Account.AccountType.TEAM){
                        selectedPlanTemplate.selectedAccountId = account.account.accountId
                    } else{
                        selectedPlanTemplate.selectedAccountId = ""
                    }
                    startActivity(PlanDetailV2Activity.getStartingIntent(context!!,selectedPlanTemplate, false, continueFlow = true, selectedUserId = null))
                } else if(account.account.type == Account.AccountType.MEMBER){
                    startActivity(PlanSaleSelectionV2Activity.getStartingIntent(context!!, null, null, showPasses, loadClassWhenFlowCompleted))
                } else{
                    startActivity(PlanSaleSelectionV2Activity.getStartingIntent(context!!, null, account.account.accountId, showPasses, loadClassWhenFlowCompleted))
                }
                // accountClicked is already true here, so the onDismiss this triggers does not
                // cancel the payment flow.
                dismiss()
            }

        })
        recyclerView.apply {
            layoutManager = LinearLayoutManager(recyclerView.context)
            this.adapter = adapter
            setHasFixedSize(true)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The host activity must be a PaymentFlowActivity, because the cast throws otherwise.
        if(! this.accountClicked) (activity as PaymentFlowActivity).onCancelFunction()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if(! this.accountClicked) (activity as PaymentFlowActivity).onCancelFunction()
    }

    companion object {

        @JvmStatic
        fun newInstance(accounts: ArrayList<AccountContract>, showPasses: Boolean, loadClassWhenFlowCompleted: String?): AccountListBottomFragment {
            val bundle = Bundle().apply {
                putParcelableArrayList("accountList",accounts)
                putBoolean("showPasses",showPasses)
                putString("load_class_when_flow_completed", loadClassWhenFlowCompleted)
            }
            return AccountListBottomFragment().apply { arguments = bundle }
        }

        /**
         * No showPasses or load class entry is put, so onActivityCreated reads them as false and
         * null.
         */
        fun newInstance(accounts: ArrayList<AccountContract>, forPlanTemplate: MemberPlanV2): AccountListBottomFragment {
            val bundle = Bundle().apply {
                putParcelableArrayList("accountList",accounts)
                putParcelable("selectedPlanTemplate",forPlanTemplate)
            }
            return AccountListBottomFragment().apply { arguments = bundle }
        }
    }

    /**
     * Lists only the contracts whose isAdmin is true, copied once into filteredAccounts in init,
     * so later changes to accounts do not show until a new adapter is made.
     */
    class ListAdapter(val context: Context, var accounts: ArrayList<AccountContract>, val listener: AccountClickedListener): RecyclerView.Adapter<ListAdapter.Holder>() {

        val filteredAccounts: ArrayList<AccountContract> = arrayListOf()
        private val inflater: LayoutInflater

        interface AccountClickedListener{
            fun onAccountClicked(account: AccountContract)
        }

        init{
            accounts.forEach {
                if(it.isAdmin){
                    filteredAccounts.add(it)
                }
            }
            inflater = LayoutInflater.from(context)
        }

        override fun getItemCount(): Int {
            return filteredAccounts.size
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            onBindViewHolder(holder, position, arrayListOf())
        }

        /**
         * Payloads are ignored, and every bind sets the title, border and click listener in full.
         */
        override fun onBindViewHolder(holder: Holder, position: Int, payloads: MutableList<Any>) {
            val contract = filteredAccounts[position]
            if(contract.account.type == Account.AccountType.MEMBER){
                holder.titleTextView.text = context.getString(R.string.PaymentMethods_personal_payment_method)
            } else{
                holder.titleTextView.text = "${contract.account.name} Team"
            }

            // itemCount counts filtered rows, so with 3 rows, positions 0 and 1 show the border
            // and position 2 hides it.
            holder.sectionBottomBorder.visibility = if (position != itemCount-1) View.VISIBLE else View.GONE

            holder.itemView.setOnClickListener {
                listener.onAccountClicked(contract)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = inflater.inflate(R.layout.list_item_w_titleoption,parent,false)
            return Holder(view)
        }

        class Holder(itemView: View): RecyclerView.ViewHolder(itemView){
            val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
            val sectionBottomBorder: View = itemView.findViewById(R.id.sectionBottomBorder)
        }
    }
}
