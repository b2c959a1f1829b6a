/*
 * Shows page thumbnails in a RecyclerView and lets the user mark pages by tapping them. Each row
 * binds one PageModel: its bitmap, a "Page N" label, and an overlay plus mark that appear only
 * while isSelected is true. A tap flips isSelected on the model itself and asks for only that row
 * to be rebound, so the selection state lives in the shared list, not in the views.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import databinding.PageItemBinding
import com.b01t.pdfeditor.datalayers.model.PageModel

class PageAdapter(private val context: Context, lstPages: ArrayList<PageModel>) :
    RecyclerView.Adapter<PageAdapter.PageViewHolder>() {
    /**
     * Holds the caller's list object itself, so flags set here are visible to whoever passed it
     * in.
     */
    private var pageList = lstPages

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val binding = PageItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return PageViewHolder(binding)
    }

    fun setPageList(lstNumberOfPages: ArrayList<PageModel>) {
        this.pageList = lstNumberOfPages
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        val model = pageList[position]
        // Both views are set in each branch because a recycled holder may still show the previous
        // row's state.
        if(model.isSelected){
            holder.binding.selectedOverlay.visibility = View.VISIBLE
            holder.binding.selectedMark.visibility = View.VISIBLE
        }else{
            holder.binding.selectedOverlay.visibility = View.GONE
            holder.binding.selectedMark.visibility = View.GONE
        }
        holder.binding.ivPage.setImageBitmap(model.page)
        holder.binding.tvPageNumber.text = "Page ${model.pageNumber}"

        holder.binding.ivPage.setOnClickListener {
            toggleSelection(model, this@PageAdapter, position)
        }
    }

    companion object {
        private fun toggleSelection(
            model: PageModel,
            adapter: PageAdapter,
            position: Int
        ) {
            if (model.isSelected) {
                model.isSelected = false
            } else {
                model.isSelected = true
            }
            adapter.notifyItemChanged(position)
        }
    }

    override fun getItemCount(): Int {
        return pageList.size
    }

    inner class PageViewHolder(val binding: PageItemBinding) : RecyclerView.ViewHolder(binding.root)
}
