/*
 * Shows a list of accounts as radio rows, checks the row whose account id matches
 * selectedAccountId, and passes tapped accounts to the listener. Each row comes from
 * list_item_w_radio_title, and its title depends on the account type.
 */
package prilatia.net.optixapp.products.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.Account
import prilatia.net.optixapp.dataModels.AccountContract

class ProductBuyAccountSelectionAdapter(
        val context: Context,
        val accounts: ArrayList<AccountContract>,
        private var selectedAccountId: String?,
        val listener: ProductBuyAccountSelectionAdapterActionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    // =================
    // Item Counts
    // =================
    override fun getItemCount(): Int {
        return accounts.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = inflater.inflate(R.layout.list_item_w_radio_title, parent, false)
        return ViewHolderAccount(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder comes from onCreateViewHolder, which only creates ViewHolderAccount.
        val viewHolder = holder as ViewHolderAccount

        val item = accounts[position]

        // Member accounts get a fixed title, team accounts "<name> team account", and all other
        // types "<name> account".
        if( item.account.type == Account.AccountType.MEMBER ){
            viewHolder.titleTextView.setText("Personal account")
        }else if( item.account.type == Account.AccountType.TEAM ){
            viewHolder.titleTextView.setText(String.format("%s team account", item.account.name))
        }else{
            viewHolder.titleTextView.setText(String.format("%s account", item.account.name))
        }

        // Set on every bind because recycled rows keep their previous checked state.
        viewHolder.radioButton.isChecked = item.account.accountId == selectedAccountId

        viewHolder.itemView.setOnClickListener {
            // Storing the tapped id means rows bound later show this account as checked.
            selectedAccountId = item.account.accountId

            listener.onAccountSelect(item);
        }
    }

    /**
     * Looks up the title and radio views once per inflated row so binding skips findViewById.
     */
    private class ViewHolderAccount(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val radioButton: RadioButton = itemView.findViewById(R.id.radioButton)
    }

    interface ProductBuyAccountSelectionAdapterActionListener {

        fun onAccountSelect(account: AccountContract)
    }
}
