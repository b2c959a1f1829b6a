/*
 * Lists PDF files in a RecyclerView with the same name filter as the selectable list, but reuses
 * the saved-files row layout. Filtering reads fullPdfList and publishes the matches as the visible
 * pdfList, leaving the full list in place. showOptions, set at construction, decides for every row
 * whether the options icon and its divider are shown. Row taps go to openPdfListener to open the
 * file, and options taps go to chooseOptionListener with the row position.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import androidx.recyclerview.widget.RecyclerView
import databinding.SavedFilesItemBinding
import app.dialogs.formatTime
import interfaces.DialogCancelListener
import interfaces.OpenChooseOptionDialogueInterface
import com.b01t.pdfeditor.datalayers.model.ShowAllPdfModel
import java.io.File

class ShowAllPdfListAdapter(
    private val context: Context,
    lstShowPdfList: ArrayList<ShowAllPdfModel>,
    private var showOptions: Boolean,
    private val openPdfListener: DialogCancelListener,
    private val chooseOptionListener: OpenChooseOptionDialogueInterface,
) : RecyclerView.Adapter<ShowAllPdfListAdapter.ShowAllPdfViewHolder>() {

    /**
     * pdfList holds the rows on screen; fullPdfList keeps the unfiltered list that the filter
     * searches.
     */
    private var pdfList = lstShowPdfList
    var fullPdfList = lstShowPdfList
        private set

    val filter: Filter = object : Filter() {
        // Runs on a worker thread under Android's Filter; it only builds a fresh list and leaves
        // the adapter's fields to publishResults.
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
            // Called on the main thread; fullPdfList is handed back as is, so the next search
            // still covers every file.
            updateLists(results?.values as ArrayList<ShowAllPdfModel>, fullPdfList)
        }
    }

    private fun updateLists(filteredList: ArrayList<ShowAllPdfModel>, fullList: ArrayList<ShowAllPdfModel>) {
        this@ShowAllPdfListAdapter.pdfList = filteredList
        this@ShowAllPdfListAdapter.fullPdfList = fullList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShowAllPdfViewHolder {
        val binding = SavedFilesItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ShowAllPdfViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ShowAllPdfViewHolder, position: Int) {
        val model = pdfList[position]
        holder.binding.tvFileName.text = model.name
        holder.binding.tvDate.text = formatTime(model.dateModified, "dd/MM/yyyy")
        holder.binding.tvTime.text = formatTime(model.dateModified, "hh:mm a").uppercase()
        // Set in both branches because recycled holders keep whatever visibility the last row
        // left.
        if(showOptions){
            holder.binding.ivOptions.visibility = View.VISIBLE
            holder.binding.optionsDivider.visibility = View.VISIBLE
        }else{
            holder.binding.ivOptions.visibility = View.GONE
            holder.binding.optionsDivider.visibility = View.GONE
        }
        val file = File(model.filePath)
        // Only the containing folder is shown, e.g. "/sdcard/Download" for
        // "/sdcard/Download/x.pdf".
        holder.binding.tvFilePath.text = file.parent
        holder.itemView.setOnClickListener { onPdfClick(this@ShowAllPdfListAdapter, model, it) }
        // The position passed is the one this row had when it was bound, and the options listener
        // receives it alongside the model.
        holder.binding.ivOptions.setOnClickListener { onOptionClick(this@ShowAllPdfListAdapter, model, position, it) }
    }


    companion object {
        private fun onPdfClick(adapter: ShowAllPdfListAdapter, model: ShowAllPdfModel, it: View) {
            adapter.openPdfListener.openPdf(model)
        }

        private fun onOptionClick(adapter: ShowAllPdfListAdapter, model: ShowAllPdfModel, position: Int, it: View) {
            adapter.chooseOptionListener.openChooseOptionDialogue(model, position)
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

    inner class ShowAllPdfViewHolder(val binding: SavedFilesItemBinding) : RecyclerView.ViewHolder(binding.root)
}
