/*
 * Stacks a collapsible text header above a ListView and turns a downward drag at the top of the
 * list into a refresh request. handleTouch watches the list's touches, grows the header while
 * pulling, and on release either locks it at triggerHeight and calls onRefresh or collapses it.
 * isRefreshing blocks pulls until finishRefresh runs. All height changes pass through
 * setHeaderHeight, which keeps currentHeight in step with the layout.
 */
package com.kj.gun.ui.widget

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

class PullRefreshListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    private val header = FrameLayout(context)
    private val headerText = TextView(context)
    val listView: ListView = ListView(context)
    var onRefresh: (() -> Unit)? = null
    /**
     * While true, handleTouch ignores every event, so the header stays locked.
     */
    var isRefreshing: Boolean = false
        private set

    private var currentHeight = 0
    private var startY = 0f
    /**
     * Decided once per gesture on ACTION_DOWN, so a drag that starts mid-list never pulls even
     * after reaching the top.
     */
    private var pulling = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * The header never exceeds maxPullHeight, and reaching triggerHeight arms a refresh.
     */
    private val maxPullHeight = 70.dp
    private val triggerHeight = 46.dp

    init {
        orientation = VERTICAL

        header.addView(
            headerText.apply {
                text = PULL_HINT
                textSize = 13f
                gravity = Gravity.CENTER
                setTextColor(TEXT_COLOR)
            },
            FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            ),
        )
        header.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            0,
        )
        addView(header)

        listView.apply {
            divider = ColorDrawable(0xffeeeeee.toInt())
            dividerHeight = 1.dp
            isVerticalScrollBarEnabled = true
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
        }
        addView(listView)

        listView.setOnTouchListener { _, event ->
            handleTouch(event)
            // Returning false leaves the event to the ListView, so scrolling continues while the
            // pull is tracked.
            false
        }
    }

    /**
     * The owner calls this when its refresh work ends; it collapses the header and re-enables
     * pulling.
     */
    fun finishRefresh() {
        isRefreshing = false
        setHeaderHeight(0)
        headerText.text = PULL_HINT
    }

    fun showRefreshing() {
        isRefreshing = true
        setHeaderHeight(triggerHeight)
        headerText.text = REFRESHING_HINT
    }

    private fun handleTouch(event: MotionEvent) {
        if (isRefreshing) return
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startY = event.rawY
                pulling = canPull()
            }

            MotionEvent.ACTION_MOVE -> {
                if (!pulling) return
                val delta = event.rawY - startY
                // Dragging up or within the slop collapses the header instead of leaving a partial
                // height.
                if (delta <= touchSlop) {
                    setHeaderHeight(0)
                    return
                }
                // The header grows at half the finger distance past the touch slop.
                val eased = ((delta - touchSlop) * 0.5f).toInt()
                // At density 1 with an 8 px slop, a 100 px drag gives (100 - 8) * 0.5 = 46, which
                // meets triggerHeight and shows the release hint.
                val next = eased.coerceAtMost(maxPullHeight)
                setHeaderHeight(next)
                headerText.text = if (next >= triggerHeight) RELEASE_HINT else PULL_HINT
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> {
                // CANCEL also triggers the refresh when the header reached trigger height.
                if (pulling && currentHeight >= triggerHeight) {
                    isRefreshing = true
                    setHeaderHeight(triggerHeight)
                    headerText.text = REFRESHING_HINT
                    onRefresh?.invoke()
                } else {
                    setHeaderHeight(0)
                    headerText.text = PULL_HINT
                }
                pulling = false
            }
        }
    }

    private fun canPull(): Boolean {
        // An empty list always allows a pull; otherwise item 0 must be visible and not scrolled
        // above the top padding.
        if (listView.firstVisiblePosition != 0) return false
        if (listView.childCount == 0) return true
        val first = listView.getChildAt(0) ?: return true
        return first.top >= listView.paddingTop
    }

    private fun setHeaderHeight(height: Int) {
        // Equal heights skip the relayout.
        val next = height.coerceIn(0, maxPullHeight)
        if (next == currentHeight) return
        currentHeight = next
        val params = header.layoutParams as LayoutParams
        params.height = next
        header.layoutParams = params
        header.visibility = if (next > 0) View.VISIBLE else View.GONE
    }

    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        private const val PULL_HINT = "下拉刷新"
        private const val RELEASE_HINT = "松开刷新"
        private const val REFRESHING_HINT = "正在刷新…"
        private const val TEXT_COLOR = 0xff666666.toInt()
    }
}
