/*
 * Holds the per-conversation details shown in a list row: a user's id, name and image, the unread
 * count, and the last message with its time. It maps to database columns through toPairs and the
 * Cursor constructor and round-trips through a Parcel. Conversation's Cursor constructor builds
 * one of these from the same row. So the shared columns conversation_id, user_name and
 * user_surname must mean the same thing in both classes.
 */
package prilatia.net.optixapp.connect.chat

import android.content.ContentValues
import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable

class ConversationSummary : Parcelable {
    val conversationId: String
    val userId: Int
    val name: String
    val surname: String
    val userImage: String
    val unreadMessageCount: Int
    val lastMessageTime: Int
    val lastMessage: String

    constructor(conversationId: String, userId: Int, name: String, surname: String, userImage: String, unreadMessageCount: Int, lastMessageTime: Int, lastMessage: String) {
        this.conversationId = conversationId
        this.userId = userId
        this.name = name
        this.surname = surname
        this.userImage = userImage
        this.unreadMessageCount = unreadMessageCount
        this.lastMessageTime = lastMessageTime
        this.lastMessage = lastMessage
    }

    /**
     * getColumnIndex returns -1 when a column is absent from the cursor, so the query must select
     * all eight columns.
     */
    constructor(c: Cursor) {
        conversationId = c.getString(c.getColumnIndex("conversation_id"))
        userId = c.getInt(c.getColumnIndex("user_id"))
        name = c.getString(c.getColumnIndex("user_name"))
        surname = c.getString(c.getColumnIndex("user_surname"))
        userImage = c.getString(c.getColumnIndex("user_image"))
        unreadMessageCount = c.getInt(c.getColumnIndex("unread_message_count"))
        lastMessageTime = c.getInt(c.getColumnIndex("last_message_time"))
        lastMessage = c.getString(c.getColumnIndex("last_message"))
    }

    fun toPairs(): ContentValues {
        val values = ContentValues()
        values.put("conversation_id", conversationId)
        values.put("user_id", userId)
        values.put("user_name", name)
        values.put("user_surname", surname)
        values.put("user_image", userImage)
        values.put("unread_message_count", unreadMessageCount)
        values.put("last_message_time", lastMessageTime)
        values.put("last_message", lastMessage)
        return values
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Wire order is a string, an int, three strings, two ints, then a string; the Parcel
     * constructor mirrors it exactly.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(conversationId)
        dest.writeInt(userId)
        dest.writeString(name)
        dest.writeString(surname)
        dest.writeString(userImage)
        dest.writeInt(unreadMessageCount)
        dest.writeInt(lastMessageTime)
        dest.writeString(lastMessage)
    }

    /**
     * The empty-string fallbacks exist only for Kotlin's nullability, because writeToParcel writes
     * the non-null String properties.
     */
    protected constructor(`in`: Parcel) {
        conversationId = `in`.readString() ?: ""
        userId = `in`.readInt()
        name = `in`.readString() ?: ""
        surname = `in`.readString() ?: ""
        userImage = `in`.readString() ?: ""
        unreadMessageCount = `in`.readInt()
        lastMessageTime = `in`.readInt()
        lastMessage = `in`.readString() ?: ""
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ConversationSummary?> = object : Parcelable.Creator<ConversationSummary?> {
            // Returns a non-null instance despite the nullable Creator type; newArray only
            // allocates a null-filled array for the framework to fill.
            override fun createFromParcel(`in`: Parcel): ConversationSummary? {
                return ConversationSummary(`in`)
            }

            override fun newArray(size: Int): Array<ConversationSummary?> {
                return arrayOfNulls(size)
            }
        }
    }
}
