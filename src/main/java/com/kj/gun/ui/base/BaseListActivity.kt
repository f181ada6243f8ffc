package com.kj.gun.ui.base

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.kj.gun.R
import com.kj.gun.net.ApiCode
import com.kj.gun.ui.widget.PullRefreshListView

/**
 * 分页列表页公共基类：PullRefreshListView（下拉刷新）+ 滚到底自动加载下一页 + 空态文案。
 *
 * 子类 setContentView 后调用 [setupList]，实现 [fetchPage] 取数、[bindRow] 绑定行视图。
 * 页码从 1 开始；第 1 页替换数据，后续页追加。
 */
abstract class BaseListActivity<T> : ScanActivity() {

    /** 一页数据的回调（主线程）。 */
    interface PageCallback<T> {
        fun onSuccess(rows: List<T>, total: Int)
        fun onFailure(code: Int, msg: String)
    }

    private lateinit var listView: PullRefreshListView
    private lateinit var tvEmpty: TextView
    private var itemLayout = 0
    private val items = ArrayList<T>()
    private var total = 0
    private var page = 0
    private var pageSize = 20
    private var loading = false
    /** 请求序号：只接收最近一次请求的结果，丢弃过期回调。 */
    private var requestSeq = 0

    private val adapter = object : BaseAdapter() {
        override fun getCount(): Int = items.size
        override fun getItem(position: Int): Any? = items[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: layoutInflater.inflate(itemLayout, parent, false)
            bindRow(view, items[position], position)
            return view
        }
    }

    /** 取第 [page] 页（每页 [size] 条），结果交给 [callback]。 */
    protected abstract fun fetchPage(page: Int, size: Int, callback: PageCallback<T>)

    /** 把一行数据绑定到 itemLayout 视图上。 */
    protected abstract fun bindRow(view: View, item: T, position: Int)

    /** 空列表时的提示文案。 */
    protected open fun emptyText(): String = "暂无数据"

    /** 登录失效：清理会话与字典，跳转登录页。 */
    protected open fun onSessionExpired() {
        expireSession()
    }

    protected fun setPageSize(size: Int) {
        pageSize = size
    }

    /** 在 [container] 里铺列表与空态文案；行视图由 [itemLayout] 生成。 */
    protected fun setupList(container: FrameLayout, itemLayout: Int) {
        this.itemLayout = itemLayout
        listView = PullRefreshListView(this)
        container.addView(listView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        tvEmpty = TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(this@BaseListActivity, R.color.gun_empty_text))
            visibility = View.GONE
        }
        container.addView(tvEmpty, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        listView.listView.adapter = adapter
        listView.onRefresh = { reload() }
        listView.listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(view: AbsListView, first: Int, visible: Int, count: Int) {
                // 最后一行露出且还有未取的数据 → 取下一页
                if (count > 0 && first + visible >= count && !loading && items.size < total) load(page + 1)
            }
        })
    }

    protected fun setOnItemClick(listener: (Int) -> Unit) {
        listView.listView.setOnItemClickListener { _, _, position, _ -> listener(position) }
    }

    protected fun itemAt(position: Int): T? = items.getOrNull(position)

    /** 从第 1 页重新拉取。 */
    protected fun reload() {
        listView.showRefreshing()
        load(1)
    }

    private fun load(target: Int) {
        loading = true
        val seq = ++requestSeq
        fetchPage(target, pageSize, object : PageCallback<T> {
            override fun onSuccess(rows: List<T>, total: Int) {
                if (seq != requestSeq || isFinishing) return
                loading = false
                if (target == 1) items.clear()
                items.addAll(rows)
                page = target
                this@BaseListActivity.total = total
                adapter.notifyDataSetChanged()
                listView.finishRefresh()
                showEmpty(if (items.isEmpty()) emptyText() else "")
            }

            override fun onFailure(code: Int, msg: String) {
                if (seq != requestSeq || isFinishing) return
                loading = false
                listView.finishRefresh()
                if (ApiCode.isSessionExpired(code)) {
                    onSessionExpired()
                    return
                }
                toast(msg)
                if (items.isEmpty()) showEmpty(msg)
            }
        })
    }

    private fun showEmpty(text: String) {
        tvEmpty.text = text
        tvEmpty.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }
}
