/*
 * A RecyclerView with a fixed vertical LinearLayoutManager that switches between itself and a
 * separate empty view. The adapter observer and both setters call updateEmptyView, so which view
 * shows follows the adapter's item count. The empty view is a LinearLayout from the caller, whose
 * children setEmptyData and setEmptyViewTextColor fill in.
 */
package app.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical list that swaps itself for its empty view (an image and a text) while its adapter has
 * no rows.
 */
class EmptyRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    private var emptyView: LinearLayout? = null

    /**
     * Only full changes, inserts and removals are observed; moves and item updates do not change
     * the count.
     */
    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = updateEmptyView()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = updateEmptyView()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = updateEmptyView()
    }

    init {
        layoutManager = LinearLayoutManager(context)
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // The old adapter is unregistered first, so its changes no longer drive visibility once it
        // has been replaced.
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        updateEmptyView()
    }

    fun setEmptyView(view: LinearLayout) {
        emptyView = view
        updateEmptyView()
    }

    /** hideImage leaves only the message in the empty view. */
    fun setEmptyData(message: String, imageRes: Int, hideImage: Boolean) {
        emptyView?.let { view ->
            for (i in 0 until view.childCount) {
                // Only direct children are scanned. Every ImageView among them gets the same image
                // and every TextView the same text.
                when (val child = view.getChildAt(i)) {
                    is ImageView -> {
                        child.setImageResource(imageRes)
                        child.visibility = if (hideImage) View.GONE else View.VISIBLE
                    }
                    is TextView -> child.text = message
                }
            }
        }
    }

    fun setEmptyViewTextColor(colorRes: Int) {
        emptyView?.let { view ->
            for (i in 0 until view.childCount) {
                (view.getChildAt(i) as? TextView)?.setTextColor(ContextCompat.getColor(context, colorRes))
            }
        }
    }

    private fun updateEmptyView() {
        // A null adapter counts as empty. So before setAdapter the list hides itself, even when no
        // empty view is set.
        val isEmpty = (adapter?.itemCount ?: 0) == 0
        emptyView?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        visibility = if (isEmpty) View.GONE else View.VISIBLE
    }
}
