package prilatia.net.optixapp.homepage.model

import com.google.gson.annotations.SerializedName

/** An article card of a group: title, summary, picture and the page it opens. */
class ArticleItem(
        @SerializedName("title") val title: String?,
        @SerializedName("description") val description: String?,
        @SerializedName("image") val imageUrl: String?,
        @SerializedName("url") val url: String?
) : GroupItem()

/** A group of article cards. */
class ArticlesGroup(@SerializedName("items") val items: List<ArticleItem>) : Group()
