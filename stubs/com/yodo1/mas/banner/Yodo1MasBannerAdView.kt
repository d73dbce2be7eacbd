// Stand-in for the Yodo1 MAS banner view and its sizes: an empty view that takes the banner's size
// once loaded.
package com.yodo1.mas.banner

import android.content.Context
import android.util.AttributeSet
import android.view.View

enum class Yodo1MasBannerAdSize(val width: Int, val height: Int) { Banner(320, 50) }

class Yodo1MasBannerAdView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private var adSize = Yodo1MasBannerAdSize.Banner
    private var loaded = false

    fun setAdSize(size: Yodo1MasBannerAdSize) {
        adSize = size
    }

    fun loadAd() {
        loaded = true
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize(if (loaded) (adSize.width * density).toInt() else 0, widthMeasureSpec),
            resolveSize(if (loaded) (adSize.height * density).toInt() else 0, heightMeasureSpec)
        )
    }
}
