package prilatia.net.optixapp.bookings.activity.comfirmation.contacts

/** Where an invitee comes from: a member of the organization, the phone's contacts or a typed-in suggestion. */
enum class ContactItemType { PRILATIA_CONTACTS, PHONE_CONTACTS, SUGGESTION_CONTACTS }
