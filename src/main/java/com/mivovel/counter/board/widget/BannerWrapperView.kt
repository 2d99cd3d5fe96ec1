/*
 * Auto-scrolling image banner built on the Flyco BaseIndicatorBanner. setUpData hands it a list of
 * image sources as strings, and each item view loads its entry with Glide. The widget is always
 * sized to 16:9 from its width.
 */
package com.mivovel.counter.board.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.bumptech.glide.Glide
import com.flyco.banner.anim.select.ZoomInEnter
import com.flyco.banner.transform.FadeSlideTransformer
import com.flyco.banner.widget.Banner.BaseIndicatorBanner
import com.mivovel.counter.board.R

class BannerWrapperView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    BaseIndicatorBanner<String, BannerWrapperView>(context, attrs, defStyleAttr) {
    // Invoked from onCreateItemView, so it fires whenever an item view is built, with that item's
    // position and the list size.
    var onChaneBannerListener: ((index: Int, size: Int) -> Unit)? = null
    override fun onCreateItemView(position: Int): View {
        val view = View.inflate(context, R.layout.view_banner_wrapper, null)
        val bannerView = view.findViewById<BannerImageView>(R.id.ivBannerView)
        val item = mDatas[position]
        onChaneBannerListener?.invoke(position, mDatas.size)
        // Glide Loading
        Glide.with(bannerView)
            .load(item)
            .placeholder(android.R.color.black)
            .centerInside()
            .into(bannerView)
        return view
    }
    fun setUpData(data: List<String>) {
        // Delay and period both use BANNER_TIME_DELAY, so the first switch waits as long as each
        // later one.
        setSelectAnimClass(ZoomInEnter::class.java)
            .setTransformerClass(FadeSlideTransformer::class.java)
            .setDelay(BANNER_TIME_DELAY)
            .setPeriod(BANNER_TIME_DELAY)
            .setSource(data)
            .startScroll()
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Same 16:9 rule as BannerImageView: width 1080 gives 607.5, truncated to 607 by toInt.
        val height = (width * 9f / 16f).toInt()
        setMeasuredDimension(width, height)
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    companion object {
        private const val BANNER_TIME_DELAY: Long = 10
    }
}
