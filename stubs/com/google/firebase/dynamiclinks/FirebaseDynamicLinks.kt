// Stand-in for Firebase Dynamic Links: a link carries the given deep link as its "link" parameter.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks private constructor() {

    fun createDynamicLink() = DynamicLink.Builder()

    /** The deep link of the intent's data: its "link" parameter, else the data itself; null without data. */
    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData?> =
        Tasks.forResult(intent.data?.let { PendingDynamicLinkData(it.getQueryParameter("link")?.let(Uri::parse) ?: it) })

    companion object {
        private val instance = FirebaseDynamicLinks()

        fun getInstance() = instance
    }
}

class PendingDynamicLinkData internal constructor(val link: Uri?)

class ShortDynamicLink internal constructor(val shortLink: Uri?)

class DynamicLink private constructor() {

    class Builder internal constructor() {
        private var link: Uri? = null
        private var domain = ""

        fun setLink(link: Uri) = apply { this.link = link }

        fun setDomainUriPrefix(prefix: String) = apply { domain = prefix }

        fun setIosParameters(parameters: IosParameters) = this

        fun setAndroidParameters(parameters: AndroidParameters) = this

        fun setSocialMetaTagParameters(parameters: SocialMetaTagParameters) = this

        /** The domain prefix with the deep link as its "link" parameter. */
        fun buildShortDynamicLink(): Task<ShortDynamicLink> = Tasks.forResult(
            ShortDynamicLink(Uri.parse(domain).buildUpon().appendQueryParameter("link", link.toString()).build())
        )
    }

    class IosParameters private constructor() {
        class Builder(bundleId: String) {
            fun setAppStoreId(appStoreId: String) = this

            fun build() = IosParameters()
        }
    }

    class AndroidParameters private constructor() {
        class Builder(packageName: String) {
            fun build() = AndroidParameters()
        }
    }

    class SocialMetaTagParameters private constructor() {
        class Builder {
            fun setDescription(description: String) = this

            fun setImageUrl(imageUrl: Uri) = this

            fun build() = SocialMetaTagParameters()
        }
    }
}
