package prilatia.net.optixapp.dataModels

/** The user's push message settings, one item per kind of message. */
class NotificationSettings(val items: List<NotificationSettingItem>)
