/*
 * Drives the product purchase screen. It loads the user's account contracts and picks a default
 * contract. It then asks the products repository for a sale draft priced for the current contract,
 * quantity and usage user, and rebuilds the adapter cell list from that draft. The view attaches
 * first and gets header cells only; loadData then fetches contracts and chains into
 * buyProductDraft, whose success handler calls dataFetched to choose selectedPayment and publish
 * the full list with price and tax rows. Each setter for quantity, contract or usage user clears
 * the draft and requests a new one, and buyProduct sends the final purchase from the same state.
 */
package prilatia.net.optixapp.products.ui

import android.content.Context
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.ProductSaleDraftQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.Account
import prilatia.net.optixapp.dataModels.AccountContract
import prilatia.net.optixapp.dataModels.Allowance
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.fragment.PaymentFragment
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.CellAllowanceDetailItem
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.CellAllowanceImageItem
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.CellGridLineItem
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.CellProductDescriptionItem
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.CellProductImageItem
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.CellProductTitleItem
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.CellTitleDetailItem
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.ProductBuyAdapterItemType.CELL_ACCOUNT
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.ProductBuyAdapterItemType.CELL_NOTES
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.ProductBuyAdapterItemType.CELL_QUANTITY
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.ProductBuyAdapterItemType.CELL_SUB_TOTAL
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.ProductBuyAdapterItemType.CELL_TAX
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.ProductBuyAdapterItemType.CELL_TERMS
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.ProductBuyAdapterItemType.CELL_USABLE_USER
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter.ProductBuyAdapterItemType.CELL_WALLET
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

/**
 * View model behind ProductBuyActivityLifecycle. The view reference lives only between
 * onViewAttached and onViewDetached, and every view call goes through the nullable reference.
 * canSelectAccount matters only when plan_version is not "1": it decides whether the default
 * contract is picked from the list or fixed from the product's selectedAccountId.
 */
class ProductBuyActivityViewModel(
    private val context: Context,
    private val product: ProductItem,
    private val productsRepository: ProductsRepository,
    private val userRepository: UserRepository,
    private val venueRepository: VenueRepository,
    private val canSelectAccount: Boolean
) : ProductBuyActivityLifecycle.ViewModel {

    /**
     * Last complete cell list given to the view. onViewAttached fills it with header cells while
     * it is empty, and dataFetched replaces it only when a draft exists.
     */
    override var displayList = ArrayList<ProductBuyAdapter.CellItem>()
        private set
    /**
     * Contracts from the user repository, limited to admin contracts for PASS products.
     * dataFetched reads them to map a payment back to a contract and to choose the team wording.
     */
    override var accountContracts = ArrayList<AccountContract>()
        private set
    /**
     * Payment option that dataFetched chooses from the draft's available payments. buyProduct
     * reads its accesses to build the module flag.
     */
    override var selectedPayment: PaymentFragment? = null
    /**
     * Setting a quantity clamps it, so 0 becomes 1 and 1500 becomes 1000. It then drops the
     * current draft, so dataFetched only shows the refresh state until buyProductDraft returns a
     * new draft.
     */
    override var quantity: Int
        get() = _quantity
        set(value) {
            // Quantity is kept between 1 and 1000
            _quantity = when {
                value < 1 -> 1
                value > 1000 -> 1000
                else -> value
            }
            draft = null
            view?.showRefreshing(true, true)
            dataFetched()
            buyProductDraft()
        }
    override val productType
        get() = product.type
    /**
     * Notes only affect the notes cell, so this setter rebuilds the list without dropping the
     * draft or requesting a new one. Only buyProduct sends the notes.
     */
    override var notes: String
        get() = _notes
        set(value) {
            this._notes = value
            dataFetched()
        }
    override var selectedContract: AccountContract?
        get() = _selectedContract
        set(value) {
            // Moving to a different contract clears the usage user, because dataFetched looks that
            // id up among the selected contract's members. Setting the same contract keeps the
            // user, but the draft is still discarded and refetched.
            if (value != _selectedContract) {
                _accessUsageUserId = null
            }

            this._selectedContract = value
            draft = null
            view?.showRefreshing(true, true)
            dataFetched()
            buyProductDraft()
        }
    /**
     * The usage user is one of the draft parameters, so setting it invalidates the draft and
     * requests a new one.
     */
    override var accessUsageUserId: String?
        get () = _accessUsageUserId
        set (value) {
            _accessUsageUserId = value
            view?.showRefreshing(true, true)
            draft = null
            dataFetched()
            buyProductDraft()
        }
    override var quantityPosition = 0
        private set
    /**
     * Index of the title cell, set by populateHeader. It is 1 when a REGULAR product has an image
     * cell before the title, otherwise 0.
     */
    override var titlePosition = 0
        private set
    /**
     * When set, dataFetched (for non-PASS products, outside plan_version "1") picks the payment
     * whose account id and accesses count both match this allowance.
     */
    override var userSelectedAllowance: Allowance? = null

    /**
     * Set only when the account is fixed to the member contract. dataFetched then leaves out the
     * PASS account and usable-by cells.
     */
    var hideAccountSelection = false

    /**
     * Latest sale draft. It is null while a new one is pending, which makes dataFetched show the
     * refresh indicator instead of publishing the list.
     */
    override var draft: ProductSaleDraftQuery.ProductSaleDraft? = null

    private var view: ProductBuyActivityLifecycle.View? = null
    /**
     * Holds every subscription. clear() on detach disposes them and still accepts later additions.
     */
    private val disposable = CompositeDisposable()

    private var _quantity = 1
    private var _notes = ""
    private var _selectedContract: AccountContract? = null
    private var _accessUsageUserId: String? = null
    /**
     * The in-flight draft subscription. Before each new draft request it is removed from
     * disposable, which also disposes it, so only the newest response updates draft.
     */
    private var draftDisposable: Disposable? = null

    /**
     * The callback is cast to the screen's View, so any other Lifecycle.View type throws
     * ClassCastException. The header is built only while the list is empty; a later attach with a
     * filled list sends nothing.
     */
    override fun onViewAttached(callback: Lifecycle.View) {
        view = callback as ProductBuyActivityLifecycle.View

        if (displayList.size == 0) {
            populateHeader(displayList)
            // Header-only list sent with updateMode true and no price texts.
            view?.dataLoaded(displayList, true, null, null)
        }
    }

    /**
     * Disposes pending contract, draft and purchase calls so their handlers do not reach a
     * released view.
     */
    override fun onViewDetached() {
        disposable.clear()
        view = null
    }

    /**
     * Fetches account contracts, filters them and picks the default selected contract, then calls
     * buyProductDraft. On failure it reports ApiRequestException details to analytics, shows the
     * error and stops the refresh indicator.
     */
    override fun loadData() {
        view?.showRefreshing(true, false)
        disposable.addAll(
            userRepository.getAccountContracts()
                .withDefaultThreading()
                .subscribe({ accountContracts ->
                    // Passes only list the contracts the user is admin of
                    if (product.type == ProductType.PASS) {
                        this.accountContracts = ArrayList(accountContracts.filter { it.isAdmin })
                    } else {
                        // Non-PASS products keep every contract.
                        this.accountContracts = accountContracts
                    }

                    if (this.accountContracts.size > 0) {
                        // The plan_version feature value decides how the default is chosen. Only
                        // "1" skips the canSelectAccount rules and goes straight to the TEAM-first
                        // choice.
                        val featureWithPlanV2Enabled = FeaturesVersion.with(context)
                            .getFeatureVersion("features_version.plan_version") == "1"
                        if (!featureWithPlanV2Enabled) {
                            if (canSelectAccount) {
                                // Default to the first contract, prefer a team one
                                this._selectedContract = this.accountContracts[0]
                                for (contract in this.accountContracts) {
                                    if (contract.account.type == Account.AccountType.TEAM) {
                                        this._selectedContract = contract
                                        break
                                    }
                                }
                            } else {
                                // The !! throws a NullPointerException when the product has no
                                // selectedAccountId. An empty id means the member contract; if no
                                // contract is MEMBER, the selection stays null.
                                if (product.selectedAccountId!!.isEmpty()) {
                                    // Use the personal (member) account
                                    hideAccountSelection = true
                                    for (contract in this.accountContracts) {
                                        if (contract.account.type == Account.AccountType.MEMBER) {
                                            this._selectedContract = contract
                                            break
                                        }
                                    }
                                } else {
                                    //Make account selected be the one you launched from
                                    for (contract in this.accountContracts) {
                                        // If no contract matches the launching account id, nothing
                                        // is selected and the no-account error follows.
                                        if (contract.account.accountId == product.selectedAccountId) {
                                            this._selectedContract = contract
                                            break
                                        }
                                    }
                                }
                            }
                        } else {
                            // Same TEAM-first choice as the canSelectAccount path, falling back to
                            // the first contract.
                            this._selectedContract = this.accountContracts[0]
                            for (contract in this.accountContracts) {
                                if (contract.account.type == Account.AccountType.TEAM) {
                                    this._selectedContract = contract
                                    break
                                }
                            }
                        }
                    }

                    // With no contract chosen, buyProductDraft shows an error and asks for no
                    // draft.
                    buyProductDraft()
                }, {
                    if (it is ApiRequestException) {
                        AmplitudeAnalytics.trackError(
                            this.context,
                            "Product Buy - Account not available",
                            it.code,
                            it.errorMessage,
                            it.detail
                        )
                    }
                    view?.showError(it)
                    view?.showRefreshing(false, false)
                })
        )
    }

    /**
     * Sends the purchase for the selected contract, location, quantity, notes and usage user.
     * Success tells the view the purchase finished; failure shows the error and stops the spinner.
     */
    override fun buyProduct() {
        if (selectedContract == null) {
            view?.showError(IllegalStateException("No account specified"))
            return
        }

        view?.showLoadingSpinner()
        // blockingFirst waits on the calling thread for the first location id emitted.
        val selectedLocationId = venueRepository.selectedLocationId.blockingFirst()
        // True when a payment is chosen and its accesses list is non-empty or accesses() returns
        // null. False with no payment or an empty list, which is the case dataFetched shows with
        // invoice wording.
        val module = selectedPayment != null && selectedPayment?.accesses()?.isNotEmpty() != false
        // Analytics parameters mirror the purchase arguments.
        val params = mapOf<String?, String?>(
            "productId" to product.id,
            "selectedLocationId" to selectedLocationId.toString(),
            "accountId" to selectedContract!!.account.accountId,
            "accessUsageUserId" to accessUsageUserId.toString(),
            "quantity" to quantity.toString(),
            "notes" to notes
        )

        AmplitudeAnalytics.trackEvent(context, "Product Buy - Buy Product", params)
        disposable.add(
            productsRepository.buyProduct(
                selectedLocationId!!,
                product.id!!,
                selectedContract!!.account.accountId,
                accessUsageUserId,
                quantity,
                notes,
                module
            )
                .withDefaultThreading()
                .subscribe({
                    view?.purchaseCompleted()
                }, {
                    if (it is ApiRequestException) {
                        AmplitudeAnalytics.trackError(
                            this.context,
                            "Product Buy - Buy Product Failed",
                            it.code,
                            it.errorMessage,
                            it.detail
                        )
                    }
                    view?.showError(it)
                    view?.stopLoadingSpinner()
                })
        )

    }

    /**
     * Requests the sale draft for the current contract, location, usage user and quantity; notes
     * are not part of it. The result is stored in draft, and dataFetched(false) rebuilds the list.
     */
    private fun buyProductDraft() {
        // A draft needs an account: with no contract picked, the error shows instead.
        if (selectedContract == null) {
            view?.showError(IllegalStateException("No account specified"))
            view?.showRefreshing(false, false)
            return
        }
        val selectedLocationId = venueRepository.selectedLocationId.blockingFirst()
        val params = mapOf<String?, String?>(
            "productId" to product.id,
            "selectedLocationId" to selectedLocationId.toString(),
            "accessUsageUserId" to accessUsageUserId.toString(),
            "quantity" to quantity.toString(),
        )
        AmplitudeAnalytics.trackEvent(context, "Product Buy - Buy Product Draft", params)

        // Drops the previous draft request so an earlier response cannot overwrite a newer one.
        // For example, changing quantity to 2 and then 3 quickly leaves only the request for 3
        // alive.
        draftDisposable?.let { disposable.remove(it) }
        disposable.add(
            productsRepository.buyProductDraft(
                selectedLocationId!!,
                product.id!!, selectedContract!!.account.accountId,
                accessUsageUserId,
                quantity
            )
                .withDefaultThreading()
                .subscribe({
                    this.draft = it
                    // Draft results pass updateMode false to dataLoaded, while setter-driven
                    // rebuilds use the default true.
                    dataFetched(false)
                },
                    {
                        if (it is ApiRequestException) {
                            AmplitudeAnalytics.trackError(
                                this.context,
                                "Product Buy - Buy Product Draft Failed",
                                it.code,
                                it.errorMessage,
                                it.detail
                            )
                        }
                        // Failure clears both the spinner and the refresh indicator so the screen
                        // does not stay busy.
                        view?.showError(it)
                        view?.stopLoadingSpinner()
                        view?.showRefreshing(false, false)
                    }
                ).also { draftDisposable = it }
        )
    }

    /**
     * Appends header cells to the list passed in, not to this.displayList, so dataFetched can
     * build a fresh list. REGULAR products get an optional image, a title and a description. PASS
     * products get an allowance image cell and a details cell. Other types add nothing and leave
     * titlePosition as it was.
     */
    private fun populateHeader(displayList: ArrayList<ProductBuyAdapter.CellItem>) {
        if (product.type == ProductType.REGULAR) {
            if (product.imageUrl.isNullOrBlank()) {
                titlePosition = 0
            } else {
                displayList.add(CellProductImageItem(product.imageUrl))
                titlePosition = 1
            }

            displayList.add(CellProductTitleItem(product.name))
            displayList.add(CellProductDescriptionItem(product.description))
        } else if (product.type == ProductType.PASS) {
            titlePosition = 0
            displayList.add(
                CellAllowanceImageItem(
                    product.imageUrl,
                    product.backgroundColor,
                    product.name,
                    product.cost
                )
            )

            // Example: null or 0 days reads as never expiring, 1 uses the singular string, and 30
            // is formatted into the n-day string.
            val expiresIn = when {
                product.allowanceExpireDays == null || product.allowanceExpireDays == 0 -> context.getString(
                    R.string.allowance_never_expire
                )
                product.allowanceExpireDays == 1 -> context.getString(R.string.allowance_expire_after_1day)
                else -> {
                    context.getString(R.string.allowance_expire_after_nday, product.allowanceExpireDays)
                }
            }

            // Only each access's description is shown.
            val accesses = ArrayList<String>()
            product.accesses.forEach {
                accesses.add(it.description)
            }

            displayList.add(
                CellAllowanceDetailItem(
                    product.description,
                    accesses,
                    expiresIn
                )
            )
        }
    }

    /**
     * Chooses selectedPayment from the draft, sometimes back-filling the selected contract from
     * it, then builds a new cell list. Only when a draft exists does it replace displayList and
     * send it with price texts; while draft is null the view gets the refresh indicator instead.
     * updateMode is forwarded to dataLoaded.
     */
    private fun dataFetched(updateMode: Boolean = true) {
        // True when any contract is TEAM and either the user is its admin or the product is not a
        // PASS. It only chooses between personal and generic invoice or payment wording further
        // down.
        var hasPaidForTeamAllowances = false
        this.accountContracts.forEach {
            if (it.account.type == Account.AccountType.TEAM && (it.isAdmin || this.product.type != ProductType.PASS)) {
                hasPaidForTeamAllowances = true
            }
        }

        // Payment choice has three modes: plan_version "1", PASS products, and all other products.
        // The first two take the draft payment whose account id equals the selected contract's
        // account id.
        if (FeaturesVersion.with(context)
                .getFeatureVersion("features_version.plan_version") == "1"
        ) {
            if (this._selectedContract != null) {
                // If no payment matches, selectedPayment keeps its previous value.
                for (availablePayment in draft?.available_payments() ?: emptyList()) {
                    if (this.selectedContract?.account?.accountId ==
                        availablePayment.fragments().paymentFragment().account()
                            .fragments().accountFragment().account_id()
                    ) {
                        selectedPayment = availablePayment.fragments().paymentFragment()
                        break
                    }
                }
            } else {
                // With no contract selected, the first payment is used and the contract with that
                // payment's account id is written to the backing field, so no new draft request
                // starts.
                selectedPayment = draft?.available_payments()?.get(0)?.fragments()?.paymentFragment()
                for (contract in this.accountContracts) {
                    if (contract.account.accountId == selectedPayment?.account()?.fragments()
                            ?.accountFragment()?.account_id()
                    ) {
                        this._selectedContract = contract
                    }
                }
            }
        } else if (product.type == ProductType.PASS) {
            if (this._selectedContract != null) {
                for (availablePayment in draft?.available_payments() ?: emptyList()) {
                    if (this.selectedContract?.account?.accountId ==
                        availablePayment.fragments().paymentFragment().account()
                            .fragments().accountFragment().account_id()
                    ) {
                        selectedPayment = availablePayment.fragments().paymentFragment()
                        break
                    }
                }
            } else {
                selectedPayment = draft?.available_payments()?.get(0)?.fragments()?.paymentFragment()
                for (contract in this.accountContracts) {
                    if (contract.account.accountId == selectedPayment?.account()?.fragments()
                            ?.accountFragment()?.account_id()
                    ) {
                        this._selectedContract = contract
                    }
                }
            }
        } else {
            // Other products match on the user's chosen allowance: the account id, compared as
            // text, and the number of accesses must both be equal. Example: an allowance for
            // account 12 with 2 accesses picks the payment for account "12" whose accesses list
            // has size 2.
            if (userSelectedAllowance != null) {
                for (availablePayment in draft?.available_payments() ?: emptyList()) {
                    if (userSelectedAllowance?.accountId?.toString() ==
                        availablePayment.fragments().paymentFragment().account()
                            .fragments().accountFragment().account_id() &&
                        userSelectedAllowance?.accessSize == availablePayment.fragments()
                            .paymentFragment().accesses().size
                    ) {
                        selectedPayment = availablePayment.fragments().paymentFragment()
                        break
                    }
                }
            } else {
                // Without a chosen allowance, the first payment is used and its account's contract
                // becomes selected.
                selectedPayment = draft?.available_payments()?.get(0)?.fragments()?.paymentFragment()
                for (contract in this.accountContracts) {
                    if (contract.account.accountId == selectedPayment?.account()?.fragments()
                            ?.accountFragment()?.account_id()
                    ) {
                        this._selectedContract = contract
                    }
                }
            }
        }

        // A new local list; it replaces this.displayList only when a draft is present.
        val displayList = ArrayList<ProductBuyAdapter.CellItem>()
        populateHeader(displayList)

        if (product.type == ProductType.REGULAR) {
            displayList.add(
                CellTitleDetailItem(
                    CELL_NOTES,
                    "Add a note", _notes
                )
            )
        }

        // plan_version "1" shows an Account row worded by the selected contract's type. PASS
        // products show account and usable-by rows. Other products show a Payment row worded by
        // the chosen payment.
        if (FeaturesVersion.with(context)
                .getFeatureVersion("features_version.plan_version") == "1"
        ) {
            if (this.selectedContract?.account?.type == Account.AccountType.TEAM) {
                val paymentText = context.getString(
                    R.string.planSelection_add_to_team_name_invoice,
                    this.selectedContract?.account?.name
                )
                displayList.add(CellTitleDetailItem(CELL_ACCOUNT, "Account", paymentText))
            } else if (hasPaidForTeamAllowances) {
                val paymentText = context.getString(R.string.planSelection_add_to_personal_invoice)
                displayList.add(CellTitleDetailItem(CELL_ACCOUNT, "Account", paymentText))
            } else {
                val paymentText = context.getString(R.string.planSelection_add_to_invoice)
                displayList.add(CellTitleDetailItem(CELL_ACCOUNT, "Account", paymentText))
            }
        } else if (product.type == ProductType.PASS) {
            // PASS account rows need more than one contract and an account not fixed to the member
            // contract. The Account row itself also needs canSelectAccount.
            if (this.accountContracts.size > 1 && !hideAccountSelection) {
                val accountName =
                    if (selectedContract?.account?.name == null) "" else selectedContract?.account?.name
                if (canSelectAccount) {
                    displayList.add(CellTitleDetailItem(CELL_ACCOUNT, "Account", accountName!!))
                }

                // Usable-by applies only to TEAM contracts: a null user shows the whole team, and
                // otherwise the member's formatted name is shown.
                if (selectedContract != null && selectedContract!!.account.type == Account.AccountType.TEAM) {
                    var users: String
                    if (accessUsageUserId == null) {
                        users = "Whole team"
                        displayList.add(CellTitleDetailItem(CELL_USABLE_USER, "Usable by", users))
                    } else {
                        val mem =
                            selectedContract!!.members?.find { it.userId == accessUsageUserId!!.toString() }
                        if (mem == null) {
                            // A user id not found among the contract's members is reset through
                            // the setter. The setter also drops the draft and requests a new one.
                            accessUsageUserId = null
                            users = "Whole team"
                            displayList.add(CellTitleDetailItem(CELL_USABLE_USER, "Usable by", users))
                        } else {
                            users = AppUtil.formatUserName(mem.name, mem.surname)
                            displayList.add(CellTitleDetailItem(CELL_USABLE_USER, "Usable by", users))
                        }
                    }
                }
            }
        } else {
            // A payment with an empty accesses list gets the invoice wordings, otherwise the
            // pay-with wordings. In both cases a TEAM payment account type, compared ignoring
            // case, puts the selected contract's account name into the text.
            if (selectedPayment?.accesses()?.isEmpty() == true) {
                if (selectedPayment?.account()?.fragments()?.accountFragment()?.type()
                        .equals(Account.AccountType.TEAM.name, true)
                ) {
                    val paymentText = context.getString(
                        R.string.planSelection_add_to_team_name_invoice,
                        this.selectedContract?.account?.name
                    )
                    displayList.add(CellTitleDetailItem(CELL_WALLET, "Payment", paymentText))
                } else if (hasPaidForTeamAllowances) {
                    val paymentText = context.getString(R.string.planSelection_add_to_personal_invoice)
                    displayList.add(CellTitleDetailItem(CELL_WALLET, "Payment", paymentText))
                } else {
                    val paymentText = context.getString(R.string.planSelection_add_to_invoice)
                    displayList.add(CellTitleDetailItem(CELL_WALLET, "Payment", paymentText))
                }
            } else {
                if (selectedPayment?.account()?.fragments()?.accountFragment()?.type()
                        .equals(Account.AccountType.TEAM.name, true)
                ) {
                    val paymentText = context.getString(
                        R.string.planSelection_plan_pay_with_team_title_v2,
                        this.selectedContract?.account?.name
                    )
                    displayList.add(CellTitleDetailItem(CELL_WALLET, "Payment", paymentText))
                } else if (hasPaidForTeamAllowances) {
                    val paymentText = context.getString(R.string.planSelection_plan_pay_with_personal_title_v2)
                    displayList.add(CellTitleDetailItem(CELL_WALLET, "Payment", paymentText))
                } else {
                    val paymentText = context.getString(R.string.planSelection_plan_pay_title_v2)
                    displayList.add(CellTitleDetailItem(CELL_WALLET, "Payment", paymentText))
                }
            }
        }

        displayList.add(CellGridLineItem())
        displayList.add(CellTitleDetailItem(CELL_QUANTITY, "Quantity", quantity.toString()))

        // The terms row, with its separator, appears only when the product terms are non-empty.
        if (!product.terms.isNullOrEmpty() && product.terms!!.isNotEmpty()) {
            displayList.add(CellGridLineItem())

            displayList.add(CellTitleDetailItem(CELL_TERMS, "View terms", ""))
        }

        // While draft is null the list built above is discarded and only the refresh indicator
        // shows.
        if (draft == null) {
            view?.showRefreshing(true, true)
        } else {
            this.displayList = displayList

            view?.showRefreshing(false, false)
            // Missing numbers default to 0, so the branches below fall through to the no-price
            // case.
            val cost = selectedPayment?.total()?.toFloat() ?: 0f
            val numberOfAllowance = selectedPayment?.allowance_used()?.toFloat() ?: 0f
            val unit = selectedPayment?.allowance_unit()?.fragments()?.priceUnitFragment()?.currency_symbol() ?: ""
            // The singular unit name is used only for exactly 1 allowance; values such as 0.5 or 2
            // use the plural name.
            val pluralWording = when (numberOfAllowance) {
                1f -> selectedPayment?.allowance_unit()?.fragments()?.priceUnitFragment()?.name() ?: ""
                else -> selectedPayment?.allowance_unit()?.fragments()?.priceUnitFragment()?.name_plural() ?: ""
            }

            //Tax
            val tax = selectedPayment?.tax()?.toFloat() ?: 0f
            val includedTax = selectedPayment?.included_tax()?.toFloat() ?: 0f

            val taxRate = selectedPayment?.tax_rate()?.toString() ?: "0"
            val taxRateIncluded = selectedPayment?.inclusive_tax_rate()?.toString() ?: "0"
            val venue = APIVenueService.venue
            // The tax rows fall back to "$" when the venue has no currency symbol, while
            // priceStatus passes the venue symbol as it is.
            val currencySymbol = venue?.currencySymbol ?: "$"
            // A money cost takes precedence over allowance usage. The label reads as overuse when
            // allowance was also used.
            if (cost != 0f) {
                val priceStatusWording = if (selectedPayment?.allowance_used()?.toFloat()
                        ?.let { it > 0f } == true) {
                    context.getString(R.string.Products_overuse_cost) + " "
                } else {
                    context.getString(R.string.Products_total_cost) + " "
                }

                val priceStatus = AppUtil.formatCurrencyTwoDecimal(venue?.currencySymbol, cost)
                // Exclusive tax: the total includes tax, so the subtotal is cost minus tax.
                // Example: cost 110 and tax 10 show Subtotal 100 and Tax 10.
                if (tax != 0f) {
                    val subTotalWithTax = cost - tax
                    val formattedPriceSubTotal = AppUtil.formatCurrency(currencySymbol, subTotalWithTax)
                    val taxString = String.format(
                        context.getString(R.string.planSelection_tax),
                        AppUtil.removeAllTrailingZeros(taxRate),
                        formattedPriceSubTotal
                    )
                    displayList.add(CellTitleDetailItem(CELL_SUB_TOTAL, "Subtotal", AppUtil.formatCurrencyTwoDecimal(currencySymbol, subTotalWithTax)))
                    displayList.add(CellTitleDetailItem(CELL_TAX, taxString, AppUtil.formatCurrencyTwoDecimal(currencySymbol, tax)))
                } else if (includedTax != 0f) {
                    val priceSubTotal = cost - includedTax
                    val formattedPriceSubTotal = AppUtil.formatCurrency(currencySymbol, priceSubTotal)
                    val taxString = String.format(
                        context.getString(R.string.planSelection_inclusive_tax),
                        AppUtil.removeAllTrailingZeros(taxRateIncluded),
                        formattedPriceSubTotal
                    )
                    displayList.add(CellTitleDetailItem(CELL_SUB_TOTAL, "Subtotal", AppUtil.formatCurrencyTwoDecimal(currencySymbol, cost)))
                    displayList.add(CellTitleDetailItem(CELL_TAX, taxString, AppUtil.formatCurrencyTwoDecimal(currencySymbol, includedTax)))
                }

                this.view?.dataLoaded(displayList, updateMode, priceStatusWording, priceStatus)
            } else if (numberOfAllowance != 0f) {
                val priceStatusWording = if (FeaturesVersion.with(context)
                        .getFeatureVersion("features_version.plan_version") != "1"
                ) {
                    context.getString(R.string.Products_allowance_cost) + " "
                } else {
                    context.getString(R.string.Products_plan_cost) + " "
                }

                // A unit with a currency symbol gets the same tax rows as the cost branch, in that
                // unit. Without a symbol, the number is shown with trailing zeros removed,
                // followed by the unit name.
                val priceStatus = if (unit.isNotEmpty()) {
                    if (tax != 0f) {
                        val subTotalWithTax = numberOfAllowance - tax
                        val formattedPriceSubTotal = AppUtil.formatCurrency(unit, subTotalWithTax)
                        val taxString = String.format(
                            context.getString(R.string.planSelection_tax),
                            AppUtil.removeAllTrailingZeros(taxRate),
                            formattedPriceSubTotal
                        )
                        displayList.add(CellTitleDetailItem(CELL_SUB_TOTAL, "Subtotal", AppUtil.formatCurrencyTwoDecimal(unit, subTotalWithTax)))
                        displayList.add(CellTitleDetailItem(CELL_TAX, taxString, AppUtil.formatCurrencyTwoDecimal(unit, tax)))
                    } else if (includedTax != 0f) {
                        val priceSubTotal = numberOfAllowance - includedTax
                        val formattedPriceSubTotal = AppUtil.formatCurrency(unit, priceSubTotal)
                        val taxString = String.format(
                            context.getString(R.string.planSelection_inclusive_tax),
                            AppUtil.removeAllTrailingZeros(taxRateIncluded),
                            formattedPriceSubTotal
                        )
                        displayList.add(CellTitleDetailItem(CELL_SUB_TOTAL, "Subtotal", AppUtil.formatCurrencyTwoDecimal(unit, numberOfAllowance)))
                        displayList.add(CellTitleDetailItem(CELL_TAX, taxString, AppUtil.formatCurrencyTwoDecimal(unit, includedTax)))
                    }
                    // The headline amount is the whole allowance used, before any tax split.
                    AppUtil.formatCurrencyTwoDecimal(unit, numberOfAllowance)
                } else {
                    AppUtil.removeAllTrailingZeros(numberOfAllowance.toString()) + " " + pluralWording
                }

                this.view?.dataLoaded(displayList, updateMode, priceStatusWording, priceStatus)
            } else {
                // With neither a cost nor any allowance used, the list is shown without a price
                // line.
                this.view?.dataLoaded(displayList, updateMode, null, null)
            }
        }
    }
}
