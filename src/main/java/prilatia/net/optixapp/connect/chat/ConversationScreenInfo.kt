/*
 * Carries the counters for the conversation list screen plus the conversation sequence used as the
 * paging position; the view model reads only the first row's sequence. Like the other chat models,
 * it maps to database columns through toPairs and the Cursor constructor and round-trips through a
 * Parcel.
 */
package prilatia.net.optixapp.connect.chat

import android.content.ContentValues
import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable

class ConversationScreenInfo : Parcelable {
    val conversationSequence: String
    val unreadConversations: Int
    val unreadMessages: Int
    val total: Int

    constructor(conversationSequence: String, unreadConversations: Int, unreadMessages: Int, total: Int) {
        this.conversationSequence = conversationSequence
        this.unreadConversations = unreadConversations
        this.unreadMessages = unreadMessages
        this.total = total
    }

    constructor(c: Cursor) {
        // The column name differs from the property, conversation_sequence_id, matching the key
        // used in toPairs.
        conversationSequence = c.getString(c.getColumnIndex("conversation_sequence_id"))
        unreadConversations = c.getInt(c.getColumnIndex("unread_conversations"))
        unreadMessages = c.getInt(c.getColumnIndex("unread_messages"))
        total = c.getInt(c.getColumnIndex("total"))
    }

    fun toPairs(): ContentValues {
        val values = ContentValues()
        values.put("conversation_sequence_id", conversationSequence)
        values.put("unread_conversations", unreadConversations)
        values.put("unread_messages", unreadMessages)
        values.put("total", total)
        return values
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here is the wire format: one string, then three ints; the Parcel constructor
     * must read in the same order or the values shift.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(conversationSequence)
        dest.writeInt(unreadConversations)
        dest.writeInt(unreadMessages)
        dest.writeInt(total)
    }

    protected constructor(`in`: Parcel) {
        conversationSequence = `in`.readString() ?: ""
        unreadConversations = `in`.readInt()
        unreadMessages = `in`.readInt()
        total = `in`.readInt()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ConversationScreenInfo?> = object : Parcelable.Creator<ConversationScreenInfo?> {
            override fun createFromParcel(`in`: Parcel): ConversationScreenInfo? {
                return ConversationScreenInfo(`in`)
            }

            override fun newArray(size: Int): Array<ConversationScreenInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
