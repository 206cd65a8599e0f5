package prilatia.net.optixapp.teams.ui

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import prilatia.net.optixapp.R

/** Shows one chip per title; with onRemove, each chip has a close icon that calls it. */
internal fun ChipGroup.showChips(titles: List<String>?, onRemove: ((String) -> Unit)? = null) {
    removeAllViews()
    titles?.forEach { title ->
        addView(Chip(context).apply {
            text = title
            isCloseIconVisible = onRemove != null
            setOnCloseIconClickListener { onRemove?.invoke(title) }
        })
    }
}

/** Shows one row per text; with onClick, a tapped row calls it with its index. */
internal fun LinearLayout.showRows(texts: List<String>, onClick: ((Int) -> Unit)? = null) {
    removeAllViews()
    texts.forEachIndexed { index, text ->
        val row = LayoutInflater.from(context).inflate(R.layout.list_item_team_member, this, false) as TextView
        row.text = text
        onClick?.let { row.setOnClickListener { it(index) } }
        addView(row)
    }
}

/** A member's line: the name (or, without one, the e-mail), marked when an admin. */
internal fun Context.memberText(firstname: String?, lastname: String?, email: String?, admin: Boolean): String {
    val name = listOfNotNull(firstname, lastname).joinToString(" ").trim().ifEmpty { email ?: "" }
    return if (admin) getString(R.string.Teams_member_admin, name) else name
}
