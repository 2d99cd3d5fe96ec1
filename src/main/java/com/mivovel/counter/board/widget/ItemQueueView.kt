/*
 * Builds one tile of a queue board that shows a queue number beside a counter number and changes
 * its look while that entry is being called. The constructor picks the tile width and layout from
 * the saved login's monitor type and channel count, inflates the layout into itself and paints the
 * idle look at once. Callers then fill the text with setQueue and switch between idle and calling
 * with callingQueue. Each switch repaints the colors, text sizes, spacers and queue background
 * from the saved board config, falling back to resource colors, while setBackgroundParentQueue
 * recolors only the card until the next repaint.
 */
package com.mivovel.counter.board.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Space
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.mivovel.counter.board.R
import com.mivovel.counter.board.util.DISPLAY_SHOW_ITEM_COUNT14
import com.mivovel.counter.board.util.LocalPreferences
import com.mivovel.counter.board.util.parseColor

/**
 * Every lookup of pref.login uses !!, so a saved login must exist before the view is constructed,
 * or construction throws.
 */
class ItemQueueView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Lazy, so the preferences object is first created during init, where the first login lookup
     * happens.
     */
    private val pref by lazy { LocalPreferences() }
    /**
     * Starts false, so the repaint at the end of init always shows the idle look.
     */
    private var isCalling = false

    init {
        val width: Int
        val height: Int
        // Width comes from the whole default display rather than from the parent, so the tile size
        // does not depend on the container it is added to.
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        // Height is read but not used by any layout decision below.
        width = display.width
        height= wm.defaultDisplay.height

        // Channel monitors show two items per row; 14 channels use the compact layout
        when(pref.login!!.monitorType){
            "channel" ->{
                if (pref.login!!.amountChannel == DISPLAY_SHOW_ITEM_COUNT14){
                    // Half the screen minus 16 px gives two tiles per row with room for margins,
                    // e.g. a 1920 px wide display gives 1920/2 - 16 = 944 px per tile.
                    // LayoutParams here resolves to FrameLayout.LayoutParams because the class
                    // extends FrameLayout.
                    layoutParams = LayoutParams(width/2 - 16, LayoutParams.WRAP_CONTENT)
                    // The inflate attaches to this view, so all the ids looked up later are
                    // children of this tile. updateUi must run after it, since findViewById would
                    // find nothing before.
                    LayoutInflater.from(context).inflate(R.layout.view_item_queq_small, this, true)
                    updateUi()
                }else{
                    layoutParams = LayoutParams(width/2 - 16, LayoutParams.WRAP_CONTENT)
                    LayoutInflater.from(context).inflate(R.layout.view_item_queq, this, true)
                    updateUi()
                }
            }
            "channel_curve" ->{
                if (pref.login!!.amountChannel == DISPLAY_SHOW_ITEM_COUNT14){
                    layoutParams = LayoutParams(width/2 - 16, LayoutParams.WRAP_CONTENT)
                    LayoutInflater.from(context).inflate(R.layout.view_item_queq_small, this, true)
                    updateUi()
                }else{
                    layoutParams = LayoutParams(width/2 - 16, LayoutParams.WRAP_CONTENT)
                    LayoutInflater.from(context).inflate(R.layout.view_item_queq, this, true)
                    updateUi()
                }
            }
            else -> {
                // Non-channel monitor types use one full-width tile per row and always the regular
                // layout, whatever the channel count.
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                LayoutInflater.from(context).inflate(R.layout.view_item_queq, this, true)
                updateUi()
            }
        }

    }

    /**
     * Stores the flag before repainting because updateUi reads the field, not the argument, to
     * choose the active or idle branch. Calling it twice with the same value just repaints the
     * same state.
     */
    fun callingQueue(isCalling: Boolean) {
        this.isCalling = isCalling
        updateUi()
    }

    /**
     * Only the two text fields change here, so the colors and sizes set by the last repaint stay.
     * The queue text is trimmed, the counter text is set as given.
     */
    fun setQueue(queue: String, counterNo: String, anim: Boolean = false) {
        findViewById<TextView>(R.id.tvQueueNumber).text = queue.trim()
        findViewById<TextView>(R.id.tvCounterNo).text = counterNo
    }

    /**
     * Repaints the whole tile from isCalling, the saved board config and the login. Every branch
     * sets the card color, text colors, text sizes and spacer visibility, so the result does not
     * depend on the state before the call.
     */
    private fun updateUi() {
        // Resource colors are the defaults; each is overwritten only when a config response is
        // stored.
        var colorActiveCounterBackground = ContextCompat.getColor(context, R.color.color_red)
        var colorActiveQueueBackground = ContextCompat.getColor(context, R.color.color_white)
        var colorActiveCounterLabel = ContextCompat.getColor(context, R.color.color_text)
        var colorActiveQueueLabel = ContextCompat.getColor(context, R.color.color_white)
        var colorCounterBackground = ContextCompat.getColor(context, R.color.color_white)
        var colorQueueBackground = ContextCompat.getColor(context, R.color.color_gray_200)
        var colorCounterLabel = ContextCompat.getColor(context, R.color.color_text)
        var colorQueueLabel =
            ContextCompat.getColor(context, R.color.color_text)

        // Both boardConfig and its configResponse must be non-null for any override to apply.
        // Otherwise all eight resource colors stay, e.g. a red card with dark counter text in the
        // calling state.
        pref.boardConfig?.let { boardConfig ->
            boardConfig.configResponse?.also {
                colorActiveCounterBackground = it.backgroundActiveCounterColor.parseColor()
                colorActiveQueueBackground = it.backgroundActiveQueueColor.parseColor()
                colorActiveCounterLabel = it.labelActiveCounterColor.parseColor()
                colorActiveQueueLabel = it.labelActiveQueueColor.parseColor()
                colorCounterBackground = it.backgroundCounterColor.parseColor()
                colorQueueBackground = it.backgroundQueueColor.parseColor()
                colorCounterLabel = it.labelCounterColor.parseColor()
                colorQueueLabel = it.labelQueueColor.parseColor()
            }
        }

        // The calling state uses the four active colors and the idle state uses the four plain
        // ones. The same two TextViews and card are restyled in both.
        if (isCalling) {
            findViewById<CardView>(R.id.mcItemQueueParent).setCardBackgroundColor(colorActiveCounterBackground)

            setBackgroundQueue(colorActiveQueueBackground)

            findViewById<TextView>(R.id.tvCounterNo).setTextColor(colorActiveCounterLabel)
            findViewById<TextView>(R.id.tvQueueNumber).setTextColor(colorActiveQueueLabel)
            // Text size follows the same monitor type and channel count split as the constructor,
            // so the size matches the layout that was inflated.
            when(pref.login!!.monitorType){
                "channel" ->{
                    if (pref.login!!.amountChannel == DISPLAY_SHOW_ITEM_COUNT14){
                        // getDimension returns pixels, which is why the unit passed is
                        // COMPLEX_UNIT_PX rather than SP. The compact 14-channel layout uses the
                        // _15sdp dimension in both states.
                        findViewById<TextView>(R.id.tvQueueNumber).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._15sdp))
                        findViewById<TextView>(R.id.tvCounterNo).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._15sdp))
                    }else{
                        findViewById<TextView>(R.id.tvQueueNumber).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._22sdp))
                        findViewById<TextView>(R.id.tvCounterNo).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._22sdp))
                    }
                }
                "channel_curve" ->{
                    if (pref.login!!.amountChannel == DISPLAY_SHOW_ITEM_COUNT14){
                        findViewById<TextView>(R.id.tvQueueNumber).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._15sdp))
                        findViewById<TextView>(R.id.tvCounterNo).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._15sdp))
                    }else{
                        findViewById<TextView>(R.id.tvQueueNumber).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._22sdp))
                        findViewById<TextView>(R.id.tvCounterNo).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._22sdp))
                    }
                }
                else ->{
                    findViewById<TextView>(R.id.tvQueueNumber).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._22sdp))
                    findViewById<TextView>(R.id.tvCounterNo).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._22sdp))
                }
            }

            // Hiding the spacers lets the content take the space they held while the entry is
            // being called; the idle branch makes them visible again.
            findViewById<Space>(R.id.spaceLeft).visibility = View.GONE
            findViewById<Space>(R.id.spaceRight).visibility = View.GONE

        } else {
            // Idle card color; this also replaces any color set earlier by
            // setBackgroundParentQueue.
            findViewById<CardView>(R.id.mcItemQueueParent).setCardBackgroundColor(colorCounterBackground)

            setBackgroundQueue(colorQueueBackground)

            findViewById<TextView>(R.id.tvCounterNo).setTextColor(colorCounterLabel)
            findViewById<TextView>(R.id.tvQueueNumber).setTextColor(colorQueueLabel)

            // The idle state uses the _20sdp dimension where the calling state uses _22sdp, so a
            // called entry shows larger text, except in the 14-channel layout where both use
            // _15sdp.
            when(pref.login!!.monitorType){
                "channel" ->{
                    if (pref.login!!.amountChannel == DISPLAY_SHOW_ITEM_COUNT14){
                        findViewById<TextView>(R.id.tvQueueNumber).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._15sdp))
                        findViewById<TextView>(R.id.tvCounterNo).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._15sdp))
                    }else{
                        findViewById<TextView>(R.id.tvQueueNumber).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._20sdp))
                        findViewById<TextView>(R.id.tvCounterNo).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._20sdp))
                    }
                }
                "channel_curve" ->{
                    if (pref.login!!.amountChannel == DISPLAY_SHOW_ITEM_COUNT14){
                        findViewById<TextView>(R.id.tvQueueNumber).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._15sdp))
                        findViewById<TextView>(R.id.tvCounterNo).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._15sdp))
                    }else{
                        findViewById<TextView>(R.id.tvQueueNumber).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._20sdp))
                        findViewById<TextView>(R.id.tvCounterNo).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._20sdp))
                    }
                }
                else ->{
                    findViewById<TextView>(R.id.tvQueueNumber).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._20sdp))
                    findViewById<TextView>(R.id.tvCounterNo).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._20sdp))
                }
            }
            // Restored here so a tile that leaves the calling state gets its spacing back.
            findViewById<Space>(R.id.spaceLeft).visibility = View.VISIBLE
            findViewById<Space>(R.id.spaceRight).visibility = View.VISIBLE
        }
    }

    /**
     * Curve types and unknown types hide the divider view and use the rounded gray shape; the
     * other types show the divider with the white rectangle shape. setBackgroundResource must come
     * before the cast so setColor reaches the newly set drawable. Each shape, and the divider
     * background where it is recolored, must be a GradientDrawable, or the cast throws. Each is
     * mutated first, as drawables from one resource share their colour.
     */
    private fun setBackgroundQueue(color: Int) {
        // monitorType is matched as an exact, case-sensitive string, so an unlisted value falls to
        // the else branch and gets the curved gray shape.
        when(pref.login!!.monitorType){
            "channel" ->{
                if (pref.login!!.amountChannel == DISPLAY_SHOW_ITEM_COUNT14){
                    findViewById<View>(R.id.view).visibility = View.VISIBLE
                    (findViewById<View>(R.id.view).background.mutate() as GradientDrawable).setColor(color)
                    // Setting a new background resource on each repaint means the shape, not just
                    // its color, follows the current monitor type.
                    findViewById<FrameLayout>(R.id.parentQueue).setBackgroundResource(R.drawable.shape_queq_rectangle_white)
                    (findViewById<FrameLayout>(R.id.parentQueue).background.mutate() as GradientDrawable).setColor(color)
                }else{
                    findViewById<View>(R.id.view).visibility = View.VISIBLE
                    (findViewById<View>(R.id.view).background.mutate() as GradientDrawable).setColor(color)
                    findViewById<FrameLayout>(R.id.parentQueue).setBackgroundResource(R.drawable.shape_queq_rectangle_white)
                    (findViewById<FrameLayout>(R.id.parentQueue).background.mutate() as GradientDrawable).setColor(color)
                }
            }
            "channel_curve" ->{
                if (pref.login!!.amountChannel == DISPLAY_SHOW_ITEM_COUNT14){
                    findViewById<View>(R.id.view).visibility = View.GONE
                    (findViewById<View>(R.id.view).background.mutate() as GradientDrawable).setColor(color)
                    findViewById<FrameLayout>(R.id.parentQueue).setBackgroundResource(R.drawable.shape_rectangle_gray200_corner10)
                    (findViewById<FrameLayout>(R.id.parentQueue).background.mutate() as GradientDrawable).setColor(color)
                }else{
                    findViewById<View>(R.id.view).visibility = View.GONE
                    (findViewById<View>(R.id.view).background.mutate() as GradientDrawable).setColor(color)
                    findViewById<FrameLayout>(R.id.parentQueue).setBackgroundResource(R.drawable.shape_rectangle_gray200_corner10)
                    (findViewById<FrameLayout>(R.id.parentQueue).background.mutate() as GradientDrawable).setColor(color)
                }
            }
            "normal" ->{
                findViewById<View>(R.id.view).visibility = View.VISIBLE
                (findViewById<View>(R.id.view).background.mutate() as GradientDrawable).setColor(color)
                findViewById<FrameLayout>(R.id.parentQueue).setBackgroundResource(R.drawable.shape_queq_rectangle_white)
                (findViewById<FrameLayout>(R.id.parentQueue).background.mutate() as GradientDrawable).setColor(color)
            }
            "normal_curve" ->{
                findViewById<View>(R.id.view).visibility = View.GONE
                findViewById<FrameLayout>(R.id.parentQueue).setBackgroundResource(R.drawable.shape_rectangle_gray200_corner10)
                (findViewById<FrameLayout>(R.id.parentQueue).background.mutate() as GradientDrawable).setColor(color)
            }
            "stock" ->{
                findViewById<View>(R.id.view).visibility = View.VISIBLE
                (findViewById<View>(R.id.view).background.mutate() as GradientDrawable).setColor(color)
                findViewById<FrameLayout>(R.id.parentQueue).setBackgroundResource(R.drawable.shape_queq_rectangle_white)
                (findViewById<FrameLayout>(R.id.parentQueue).background.mutate() as GradientDrawable).setColor(color)
            }
            "stock_curve" ->{
                findViewById<View>(R.id.view).visibility = View.GONE
                findViewById<FrameLayout>(R.id.parentQueue).setBackgroundResource(R.drawable.shape_rectangle_gray200_corner10)
                (findViewById<FrameLayout>(R.id.parentQueue).background.mutate() as GradientDrawable).setColor(color)
            }
            "Ads" ->{
                findViewById<View>(R.id.view).visibility = View.GONE
                findViewById<FrameLayout>(R.id.parentQueue).setBackgroundResource(R.drawable.shape_rectangle_gray200_corner10)
                (findViewById<FrameLayout>(R.id.parentQueue).background.mutate() as GradientDrawable).setColor(color)
            }
            else ->{
                findViewById<View>(R.id.view).visibility = View.GONE
                findViewById<FrameLayout>(R.id.parentQueue).setBackgroundResource(R.drawable.shape_rectangle_gray200_corner10)
                (findViewById<FrameLayout>(R.id.parentQueue).background.mutate() as GradientDrawable).setColor(color)
            }
        }

    }

    /**
     * Sets only the card color from a color string, without touching isCalling, so the next
     * updateUi, e.g. through callingQueue, paints over it with the configured or default card
     * color.
     */
    fun setBackgroundParentQueue(codeColor: String) {
        findViewById<CardView>(R.id.mcItemQueueParent).setCardBackgroundColor(codeColor.parseColor())
    }
}
