/*
 * Holds one property row's display data and its choice options, with selections stored as indexes
 * into propertyOptions. The helper methods turn the options and selections into strings for
 * display.
 */
package prilatia.net.optixapp.adapters

import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.PropertyOption

open class PropertyItem(val id:Int,
                   val title:String,
                   val subtitle:String,
                   val iconRes: Int,
                   val clickable:Boolean,
                   val isRequired: Boolean,
                   val highlightRequiredField:Boolean,
                   val usingPlaceHolder:Boolean,
                   val inputType: Property.Companion.PropertyInputType,
                   var propertyOptions: List<PropertyOption>,
                   var selectedOptions: ArrayList<Int>,
                   val orderNumber:Int){

    fun getOptionsAsStringArray():ArrayList<String>{
        val list = ArrayList<String>()
        for (option in propertyOptions){
            list.add(option.value)
        }
        return list
    }

    fun getSelectedValuesAsString():String{
        return getSelectedValuesAsArray().joinToString(", ")
    }

    /**
     * Each stored index is looked up in propertyOptions, so an index out of range throws. The
     * order follows selectedOptions. For example, options A, B, C with selection [2, 0] give ["C",
     * "A"], and getSelectedValuesAsString returns "C, A".
     */
    fun getSelectedValuesAsArray():ArrayList<String>{
        val list = ArrayList<String>()
        for (option in selectedOptions){
            list.add(propertyOptions[option].value)
        }
        return list
    }


}
