/*
 * Shows PDF files in a RecyclerView where each row carries a selected or deselected icon, and
 * narrows the rows by name through a Filter. Filtering reads fullPdfList, builds the matches, and
 * on publish makes them the visible pdfList. A row tap only reports the model to
 * selectFileInterface; this adapter never changes isSelected itself, so the icon follows whatever
 * the model holds at the next bind.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import androidx.recyclerview.widget.RecyclerView
import databinding.ShowAllPdfItemBinding
import app.dialogs.formatTime
import interfaces.PdfItemListener
import com.b01t.pdfeditor.R
import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel
import java.io.File

class ShowAllPdfAdapter(
    private val context: Context,
    lstShowPdfList: ArrayList<ShowAllPdfModel>,
    private val selectFileInterface: PdfItemListener
) : RecyclerView.Adapter<ShowAllPdfAdapter.SelectFileViewHolder>() {

    /**
     * pdfList holds the rows on screen, while fullPdfList keeps the unfiltered list that
     * filtering searches.
     */
    private var pdfList = lstShowPdfList
    var fullPdfList = lstShowPdfList
        private set

    val filter: Filter = object : Filter() {
        // Android's Filter calls this on a worker thread, so it only builds a new list and leaves
        // the adapter's fields for publishResults on the main thread.
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            val filteredArray = ArrayList<ShowAllPdfModel>()
            // Matches are always taken from the complete source list.
            fullPdfList.forEach { item ->
                if (item.name.contains(constraint.toString(), true)) {
                    filteredArray.add(item)
                }
            }
            results.values = filteredArray
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // The full list is passed back unchanged, so only the visible rows change.
            updateLists(results?.values as ArrayList<ShowAllPdfModel>, fullPdfList)
        }
    }

    private fun updateLists(filteredList: ArrayList<ShowAllPdfModel>, fullList: ArrayList<ShowAllPdfModel>) {
        this@ShowAllPdfAdapter.pdfList = filteredList
        this@ShowAllPdfAdapter.fullPdfList = fullList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectFileViewHolder {
        val binding = ShowAllPdfItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SelectFileViewHolder(binding)
    }

    override fun onBindViewHolder(holder: SelectFileViewHolder, position: Int) {
        val model = pdfList[position]
        holder.binding.tvFileName.text = model.name
        holder.binding.tvDate.text = formatTime(model.dateModified, "dd/MM/yyyy")
        holder.binding.tvTime.text = formatTime(model.dateModified, "hh:mm a").uppercase()
        val file = File(model.filePath)
        holder.binding.tvFilePath.text = file.parent
        // Both icon branches are needed because a recycled holder may still carry another row's
        // icon.
        if (model.isSelected) {
            holder.binding.ivSelect.setImageResource(R.drawable.ic_file_selected)
        } else {
            holder.binding.ivSelect.setImageResource(R.drawable.ic_file_deselected)
        }
        // The listener receives the model object itself, so the caller can update its fields.
        holder.itemView.setOnClickListener {
            selectFileInterface.onFileSelected(model)
        }
    }

    override fun getItemCount(): Int {
        return pdfList.size
    }

    /**
     * Replaces only the rows on screen; the next filter still searches fullPdfList.
     */
    fun setPdfList(lstPdf: ArrayList<ShowAllPdfModel>) {
        this.pdfList = lstPdf
        notifyDataSetChanged()
    }

    inner class SelectFileViewHolder(val binding: ShowAllPdfItemBinding) : RecyclerView.ViewHolder(binding.root)
}
