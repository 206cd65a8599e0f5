/*
 * Shows a bottom sheet in which the user picks a plan sort order from a wheel and reports the
 * choice to a PlanOrderFragmentListener. The current order lives in the fragment arguments and is
 * read back through the `order` getter. The listener falls back to the host activity when none was
 * set. onCreateView fills the wheel with the order's labels and preselects the current one.
 * Pressing done dismisses the sheet and passes on the order chosen from the wheel position.
 */
package prilatia.net.optixapp.plans

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf

import kotlin.jvm.JvmStatic

import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.widgets.ScrollableBottomFragment

class PlanOrderSortFragment() : ScrollableBottomFragment()
{
    // The order is kept in the arguments, which a sheet that the system recreates gets back; such a
    // sheet reports to its host screen.
    constructor(order: PlanSaleSelectionV2Activity.PlanOrderType, listener: PlanOrderFragmentListener) : this() {
        arguments = bundleOf("order" to order)
        this.listener = listener
    }

    /**
     * The value is read from the arguments on every access. requireArguments() throws if the sheet
     * was built with the no-argument constructor and no arguments were set.
     */
    val order get() = requireArguments().getSerializable("order") as PlanSaleSelectionV2Activity.PlanOrderType
    /**
     * After the system recreates the sheet only the no-argument constructor runs, so the field is
     * null. The getter then returns the activity if it implements the interface, and otherwise
     * null.
     */
    var listener: PlanOrderFragmentListener? = null
        get() = field ?: activity as? PlanOrderFragmentListener

    private lateinit var numberPicker: NumberPicker
    private lateinit var doneButton: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        val view = inflater.inflate(R.layout.fragment_number_filter, container, false)


        // The picker's values are indexes into order.getTypesString(), from 0 to 5, each showing
        // the matching label.
        view.findViewById<TextView>(R.id.titleTextView).text = "Sort by"


        numberPicker = view.findViewById(R.id.numberPicker)
        numberPicker.wrapSelectorWheel = false

        numberPicker.minValue = 0
        // The range ends at the last label index, so each label gets exactly one picker value.
        numberPicker.maxValue = order.getTypesString().size - 1
        numberPicker.displayedValues = order.getTypesString()
        // Preselecting by ordinal, and mapping back with getType(value), relies on the labels
        // being listed in the enum's declaration order.
        numberPicker.value = order.ordinal

        numberPicker.layoutParams.width = AppUtil.dpToPixel(160F)

        AppUtil.setNumberPickerTextColor(numberPicker, R.color.black_secondary)
        // ResourcesCompat returns a ColorDrawable for a plain colour resource; the cast would
        // throw for any other drawable type.
        AppUtil.setDividerColor(
            numberPicker,
            ResourcesCompat.getDrawable(
                resources,
                R.color.colorPrimary,
                null
            ) as ColorDrawable
        )

        doneButton = view.findViewById(R.id.doneButton)
        doneButton.text = "Sort plans"
        doneButton.setOnClickListener { doneButtonPressed() }

        view.findViewById<Button>(R.id.closeButton).setOnClickListener { dismiss() }

        return view
    }

    interface PlanOrderFragmentListener
    {
        fun planOrderFragmentOnDoneButtonPressed(selectedOrder: PlanSaleSelectionV2Activity.PlanOrderType)
    }

    private fun doneButtonPressed()
    {
        // The sheet is dismissed before the listener is called. order and numberPicker still hold
        // their values, because the arguments and fields outlive the dismissal.
        dismiss()
        listener?.planOrderFragmentOnDoneButtonPressed(order.getType(numberPicker.value))
    }


    companion object
    {
        // Goes through the secondary constructor, so the order is stored in the arguments and the
        // listener is kept in the field.
        @JvmStatic
        fun newInstance(order: PlanSaleSelectionV2Activity.PlanOrderType, listener: PlanOrderFragmentListener) =
            PlanOrderSortFragment(order, listener)
    }
}
