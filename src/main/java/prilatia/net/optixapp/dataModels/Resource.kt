/*
 * Builds a bookable workspace model either from a server ResourceFragment or from a Parcel, and
 * writes it back to a Parcel so it can travel between Android components. Both constructors fill
 * the same fields. Missing server values are replaced with defaults such as "", 0, false, "UTC" or
 * TimeUnit.$UNKNOWN. The Parcel constructor and writeToParcel must read and write the fields in
 * the same order and with the same types. Identity rests only on wsId, which both equals and
 * getWorkspace match on.
 */
package prilatia.net.optixapp.dataModels

import android.os.Parcel
import android.os.Parcelable

import prilatia.net.optixapp.fragment.ResourceFragment
import prilatia.net.optixapp.type.TimeUnit
import prilatia.net.optixapp.utilities.AppUtil

class Resource:Parcelable {

    /**
     * Identity of the resource, compared by equals and getWorkspace; parsed from resource_id
     * through AppUtil.parseStringToInt.
     */
    @JvmField val wsId: Int
    @JvmField var locationId: Int
    @JvmField var locationName: String
    @JvmField var locationTimezone: String

    @JvmField val title: String
    @JvmField val bookable: Boolean
    val capacity: Int
    val prices: List<Price>

    @JvmField val available24_7: Boolean
    val minimumBooking: Int//in sec
    val maximumBooking: Int// in sec
    /**
     * Advance-booking limits are counts paired with minAdvanceBookingUnit and
     * maxAdvanceBookingUnit; they default to 0 when the policy leaves them out.
     */
    val minAdvanceBooking: Int
    val maxAdvanceBooking: Int
    val minAdvanceBookingUnit: TimeUnit
    val maxAdvanceBookingUnit: TimeUnit
    val editableBeforeStart: Int //sec
    val allowInvitee: Boolean

    val imgLarge: String
    @JvmField val imgThumb: String
    /**
     * The reference is final but the list is filled after creation, by readTypedList or by the
     * amenities loop.
     */
    val amenities = arrayListOf<Amenity>()
    val resDescription: String
    val resDirection:String
    val resSize:Float
    val fromNonSpecificBookingResourceType: Boolean

    /**
     * Mutable, unlike most fields, so the favourite state can change on an existing instance.
     */
    @JvmField var isFavorite:Boolean

    /**
     * Holds every image URL in fragment order, with "" for images without a URL.
     */
    val images=arrayListOf<String>()

    companion object {

        // 24*60 gives 1440 minutes, one full day.
        var MAX_AVAILABLE_TIME =  (24*60)  // minutes

        // Linear scan that returns the first resource whose wsId matches; returns null for an
        // empty list or when no id matches.
        fun getWorkspace(resourceList: List<Resource>, workspaceId: Int): Resource? {
            resourceList.forEach {
                if (it.wsId == workspaceId) return it
            }
            return null
        }

        // Android looks up this static CREATOR field to rebuild Resource instances from a Parcel.
        @JvmField val CREATOR: Parcelable.Creator<Resource> = object : Parcelable.Creator<Resource> {
            override fun createFromParcel(parcel: Parcel): Resource {
                return Resource(parcel)
            }

            override fun newArray(size: Int): Array<Resource?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A null string falls back to "",
     * except the timezone, which falls back to "UTC".
     */
    constructor(parcel: Parcel) {
        wsId = parcel.readInt()
        locationId = parcel.readInt()
        locationName = parcel.readString() ?: ""
        locationTimezone = parcel.readString() ?: "UTC"

        title = parcel.readString() ?: ""

        // Booleans travel as one byte: 1 means true and any other value means false.
        bookable = parcel.readByte()==1.toByte()
        capacity = parcel.readInt()
        // Prices arrive wrapped in a PriceWrapper; the !! throws if the parcel held null at this
        // point.
        prices = (parcel.readParcelable<PriceWrapper>(PriceWrapper::class.java.classLoader))!!.getList()

        available24_7 =parcel.readByte()==1.toByte()
        minimumBooking = parcel.readInt()
        maximumBooking = parcel.readInt()
        minAdvanceBooking = parcel.readInt()
        maxAdvanceBooking = parcel.readInt()
        // The unit is restored from the enum name written by writeToParcel; a name that matches no
        // constant makes valueOf throw.
        minAdvanceBookingUnit = TimeUnit.valueOf(parcel.readString() ?: "")
        maxAdvanceBookingUnit = TimeUnit.valueOf(parcel.readString() ?: "")
        editableBeforeStart = parcel.readInt()
        allowInvitee = parcel.readByte()==1.toByte()


        imgLarge = parcel.readString() ?: ""
        imgThumb = parcel.readString() ?: ""

        // Fills the existing amenities list instead of assigning a new one.
        parcel.readTypedList(amenities, Amenity.CREATOR)
        resDescription = parcel.readString() ?: ""
        resDirection = parcel.readString() ?: ""
        resSize = parcel.readFloat()
        fromNonSpecificBookingResourceType = parcel.readByte()==1.toByte()
        isFavorite = parcel.readByte()==1.toByte()
        // Appends into the already created images list.
        parcel.readStringList(images)
    }

    // write object to parcel to transmit
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(wsId)
        dest.writeInt(locationId)
        dest.writeString(locationName)
        dest.writeString(locationTimezone)

        dest.writeString(title)
        dest.writeByte((if (bookable) 1 else 0).toByte())
        dest.writeInt(capacity)
        // The price list is wrapped so it can be written as a single Parcelable; the Parcel
        // constructor unwraps it with getList.
        dest.writeParcelable(PriceWrapper(prices),flags)

        dest.writeByte((if (available24_7) 1 else 0).toByte())
        dest.writeInt(minimumBooking)
        dest.writeInt(maximumBooking)
        dest.writeInt(minAdvanceBooking)
        dest.writeInt(maxAdvanceBooking)
        // Units are stored by enum name so that TimeUnit.valueOf can read them back.
        dest.writeString(minAdvanceBookingUnit.name)
        dest.writeString(maxAdvanceBookingUnit.name)
        dest.writeInt(editableBeforeStart)
        dest.writeByte((if (allowInvitee) 1 else 0).toByte())

        dest.writeString(imgLarge)
        dest.writeString(imgThumb)
        dest.writeTypedList(amenities)
        dest.writeString(resDescription)
        dest.writeString(resDirection)
        dest.writeFloat(resSize)
        dest.writeByte((if (fromNonSpecificBookingResourceType) 1 else 0).toByte())
        dest.writeByte((if (isFavorite) 1 else 0).toByte())
        dest.writeStringList(images)


    }

    override fun describeContents(): Int {
        return 0     //Parcelable content
    }

    /**
     * Equality ignores every field but wsId, so two copies that differ only in isFavorite compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        return (other is Resource && other.wsId == wsId)
    }


    /**
     * Maps the server fragment field by field, substituting defaults wherever the fragment returns
     * null.
     */
    constructor(resource: ResourceFragment) {
        this.wsId = AppUtil.parseStringToInt(resource.resource_id())
        this.locationId = AppUtil.parseStringToInt(resource.location().location_id())
        this.locationName = resource.location().name() ?: ""
        this.locationTimezone = resource.location().timezone() ?: "UTC"

        this.title = resource.name() ?: ""
        // Requires the resource to be bookable and not limited to admins; for example, is_bookable
        // true with admins-only true gives false, and a null for either flag counts as false.
        this.bookable = (resource.booking_policy().is_bookable() ?: false) && !(resource.booking_policy().is_bookable_by_admins_only() ?: false)
        this.capacity = resource.capacity() ?: 0


        this.prices = resource.prices().map { Price(it.fragments().priceFragment()) }.toList()
        // The first image serves as both the large image and the thumbnail; with no images, both
        // are "".
        if(resource.images().count() > 0) {
            this.imgLarge = resource.images().get(0).fragments().imageFragment().url() ?: ""
            this.imgThumb = resource.images().get(0).fragments().imageFragment().url() ?: ""
        }
        else
        {
            this.imgLarge = ""
            this.imgThumb = ""
        }

        for(item in resource.images().toList()) {
            this.images.add(item.fragments().imageFragment().url() ?: "")
        }
        this.available24_7 = resource.booking_policy().is_bookable_outside_service_hours() ?: false
        this.minimumBooking = resource.booking_policy().min_booking_duration_sec() ?: 0
        this.maximumBooking = resource.booking_policy().max_booking_duration_sec() ?: 0
        this.minAdvanceBooking = resource.booking_policy().min_advance_booking_time() ?: 0
        this.maxAdvanceBooking = resource.booking_policy().max_advance_booking_time()?: 0
        // A missing unit becomes $UNKNOWN, whose name is then written to and read back from the
        // parcel like any other unit.
        this.minAdvanceBookingUnit = resource.booking_policy().min_advance_booking_unit() ?: TimeUnit.`$UNKNOWN`
        this.maxAdvanceBookingUnit = resource.booking_policy().max_advance_booking_unit() ?: TimeUnit.`$UNKNOWN`
        this.editableBeforeStart = resource.booking_policy().editable_before_start_sec() ?: 0
        this.allowInvitee =  resource.booking_policy().can_have_invitees()?: false


        // A null amenities list leaves amenities empty.
        resource.amenities()?.forEach {
            val amenity = Amenity(
                    id = AppUtil.parseStringToInt(it.amenity_id()),
                    name = it.name(),
                    description = it.description(),
                    image = it.image() ?: ""
            )

            this.amenities.add(amenity)

        }

        this.resDescription = resource.description() ?: ""
        this.resDirection = resource.directions() ?: ""
        // A null size becomes 0f.
        this.resSize = resource.size_sq_meters()?.toFloat() ?: 0f
        this.fromNonSpecificBookingResourceType = resource.type().fragments().resourceTypeFragment().has_nonspecific_bookings()
        this.isFavorite = resource.is_favorite() ?: false

    }
}
