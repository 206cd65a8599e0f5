/*
 * Holds one chat conversation's identity and sender names, with an optional ConversationSummary
 * attached. It maps to and from database rows through toPairs and the Cursor constructor, and to
 * and from a Parcel for passing between Android components. The cursor path also builds the
 * summary from the same row. toPairs and the parcel carry only the four core strings, so a
 * parceled copy comes back with attachedSummary null.
 */
package prilatia.net.optixapp.connect.chat

import android.content.ContentValues
import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable

class Conversation : Parcelable {
    val conversationId: String
    val name: String
    val surname: String
    val sequenceId: String
    var attachedSummary: ConversationSummary? = null

    constructor(conversationId: String, name: String, surname: String, sequenceId: String) {
        this.conversationId = conversationId
        this.name = name
        this.surname = surname
        this.sequenceId = sequenceId
    }

    constructor(c: Cursor) {
        conversationId = c.getString(c.getColumnIndex("conversation_id"))
        name = c.getString(c.getColumnIndex("user_name"))
        surname = c.getString(c.getColumnIndex("user_surname"))
        sequenceId = c.getString(c.getColumnIndex("message_sequence_id"))
        // Reads the same row, so the cursor must also hold the summary columns such as user_id and
        // last_message.
        attachedSummary = ConversationSummary(c)
    }

    fun toPairs(): ContentValues {
        val values = ContentValues()
        values.put("conversation_id", conversationId)
        values.put("user_name", name)
        values.put("user_surname", surname)
        values.put("message_sequence_id", sequenceId)
        return values
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(conversationId)
        dest.writeString(name)
        dest.writeString(surname)
        dest.writeString(sequenceId)
    }

    /**
     * Reads in the order writeToParcel writes; the elvis defaults only satisfy the non-null types,
     * since all four fields are written from non-null values.
     */
    protected constructor(`in`: Parcel) {
        conversationId = `in`.readString() ?: ""
        name = `in`.readString() ?: ""
        surname = `in`.readString() ?: ""
        sequenceId = `in`.readString() ?: ""
    }

    fun attachSummary(conversationSummary: ConversationSummary) {
        attachedSummary = conversationSummary
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Conversation?> = object : Parcelable.Creator<Conversation?> {
            override fun createFromParcel(`in`: Parcel): Conversation? {
                return Conversation(`in`)
            }

            override fun newArray(size: Int): Array<Conversation?> {
                return arrayOfNulls(size)
            }
        }
    }
}
