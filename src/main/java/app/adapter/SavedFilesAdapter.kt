/*
 * Lists saved files in a RecyclerView and hands user actions back to the screen through two
 * listeners. Each row shows the file name, the date and time formatted from model.date, and the
 * folder holding the file. Tapping the row goes to openPdfListener to open it, while tapping the
 * options icon goes to chooseOptionListener together with the row's position, so the caller can
 * act on that entry.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import databinding.SavedFilesItemBinding
import app.dialogs.formatTime
import interfaces.FileActionListener
import interfaces.OpenChooseOptionForMyPdfsInterface
import com.b01t.pdfeditor.datalayers.model.SavedAllFilesModel
import java.io.File

class SavedFilesAdapter(
    private val context: Context,
    lstShowPdfList: ArrayList<SavedAllFilesModel>,
    private val chooseOptionListener: OpenChooseOptionForMyPdfsInterface,
    private val openPdfListener: FileActionListener
) : RecyclerView.Adapter<SavedFilesAdapter.SavedFilesViewHolder>() {

    private var fileList = lstShowPdfList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SavedFilesViewHolder {
        val binding = SavedFilesItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SavedFilesViewHolder(binding)
    }

    override fun onBindViewHolder(holder: SavedFilesViewHolder, position: Int) {
        val model = fileList[position]
        holder.binding.tvFileName.text = model.fileName
        holder.binding.tvDate.text = formatTime(model.date, "dd/MM/yyyy")
        // Uppercasing makes the am/pm marker read the same whichever case the locale gives, e.g.
        // "03:07 PM".
        holder.binding.tvTime.text = formatTime(model.date, "hh:mm a").uppercase()
        val file = File(model.filePath)
        // Only the parent folder is shown, e.g. "/storage/Docs" for "/storage/Docs/a.pdf"; a bare
        // file name with no folder gives null and an empty label.
        holder.binding.tvFilePath.text = file.parent
        holder.binding.optionsDivider.visibility = View.GONE
        holder.binding.ivOptions.setOnClickListener { onOptionClick(this@SavedFilesAdapter, model, position, it) }
        holder.itemView.setOnClickListener { onPdfClick(this@SavedFilesAdapter, model, it) }
    }

    companion object {
        private fun onOptionClick(adapter: SavedFilesAdapter, model: SavedAllFilesModel, position: Int, it: View) {
            adapter.chooseOptionListener.openChooseOptionDialogue(model, position)
        }

        private fun onPdfClick(adapter: SavedFilesAdapter, model: SavedAllFilesModel, it: View) {
            adapter.openPdfListener.openPdf(model)
        }
    }

    fun setFileList(lstPdf: ArrayList<SavedAllFilesModel>) {
        this.fileList = lstPdf
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return fileList.size
    }

    inner class SavedFilesViewHolder(val binding: SavedFilesItemBinding) : RecyclerView.ViewHolder(binding.root)
}
