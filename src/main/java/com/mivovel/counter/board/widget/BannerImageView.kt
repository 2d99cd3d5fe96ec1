/*
 * Keeps an image view at 16:9 by deriving its height from the measured width, for example 1280
 * gives 720, and passing both as exact specs to ImageView's own measuring.
 */
package com.mivovel.counter.board.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class BannerImageView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ImageView(context, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = (width * 9f / 16f).toInt()
        setMeasuredDimension(width, height)
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }
}
