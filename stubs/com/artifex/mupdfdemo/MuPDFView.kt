/*
 * Stand-in for MuPDF's page view (see MuPDFCore.kt). No page is rendered: a plain white sheet with
 * the page number stands in for it, fitted to the view from its top-left corner, with the page's
 * annotations, the selected text and the strokes drawn as coloured boxes and lines over it.
 * The text under a drag comes from pdfbox text positions; markups, ink and erasing change the
 * page's annotations in the document that MuPDFCore.save() writes.
 */
package com.artifex.mupdfdemo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary
import com.tom_roush.pdfbox.text.TextPosition
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Touch points arrive from MuPDFReaderView in view pixels; selectText and addStrokePoint divide
 * them by scale() into page units measured down from the crop box's top-left corner, and pdfX and
 * pdfY then move them into PDF space, where y grows upward from the crop box's top edge
 * (upperRightY 792, a point 100 units down, gives 692). markupSelection and saveDraw build an
 * annotation from that state, and addAnnotation appends it to page.annotations. The selection
 * stays until markupSelection, copySelection or deselectText clears it, and the strokes stay until
 * saveDraw or cancelDraw. hitAnnotation keeps the last annotation whose rectangle holds the tap,
 * and deleteSelectedAnnotation removes whichever annotation shares its COS object.
 */
class MuPDFView(context: Context, private val core: MuPDFCore, private val pageIndex: Int) : View(context) {

    private val page = core.page(pageIndex)
    private val box = page.cropBox
    private val text = core.textPositions(pageIndex)
    private var selection = emptyList<TextPosition>()
    private val strokes = ArrayList<ArrayList<Float>>()
    private var selectedAnnotation: PDAnnotation? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Page space here runs from the crop box's top-left corner downwards, as text positions do.
    private fun scale() = min(width / box.width, height / box.height)

    private fun pdfX(x: Float) = box.lowerLeftX + x

    private fun pdfY(y: Float) = box.upperRightY - y

    internal fun selectText(x0: Float, y0: Float, x1: Float, y1: Float) {
        val s = scale()
        val left = min(x0, x1) / s
        val right = max(x0, x1) / s
        val top = min(y0, y1) / s
        val bottom = max(y0, y1) / s
        selection = text.filter {
            it.xDirAdj <= right && it.xDirAdj + it.widthDirAdj >= left &&
                it.yDirAdj - it.heightDir <= bottom && it.yDirAdj >= top
        }
        invalidate()
    }

    /** The selection split into lines, where the baseline moves. */
    private fun lines(): List<List<TextPosition>> {
        val lines = ArrayList<ArrayList<TextPosition>>()
        for (glyph in selection) {
            val last = lines.lastOrNull()?.last()
            if (last == null || abs(glyph.yDirAdj - last.yDirAdj) > last.heightDir / 2) lines.add(ArrayList())
            lines.last().add(glyph)
        }
        return lines
    }

    /** left, top, right, bottom of the glyphs, in page space. */
    private fun bounds(glyphs: List<TextPosition>) = floatArrayOf(
        glyphs.minOf { it.xDirAdj }, glyphs.minOf { it.yDirAdj - it.heightDir },
        glyphs.maxOf { it.xDirAdj + it.widthDirAdj }, glyphs.maxOf { it.yDirAdj }
    )

    fun markupSelection(type: Type) {
        if (selection.isEmpty()) return
        val (subtype, rgb) = when (type) {
            Type.HIGHLIGHT -> PDAnnotationTextMarkup.SUB_TYPE_HIGHLIGHT to floatArrayOf(1f, 1f, 0f)
            Type.UNDERLINE -> PDAnnotationTextMarkup.SUB_TYPE_UNDERLINE to floatArrayOf(0f, 0f, 1f)
            Type.STRIKEOUT -> PDAnnotationTextMarkup.SUB_TYPE_STRIKEOUT to floatArrayOf(1f, 0f, 0f)
        }
        val quads = ArrayList<Float>()
        for (line in lines()) {
            val (l, t, r, b) = bounds(line)
            quads += listOf(pdfX(l), pdfY(t), pdfX(r), pdfY(t), pdfX(l), pdfY(b), pdfX(r), pdfY(b))
        }
        val (l, t, r, b) = bounds(selection)
        val annotation = PDAnnotationTextMarkup(subtype)
        annotation.rectangle = PDRectangle(pdfX(l), pdfY(b), r - l, b - t)
        annotation.quadPoints = quads.toFloatArray()
        addAnnotation(annotation, rgb)
        deselectText()
    }

    fun copySelection(): Boolean {
        if (selection.isEmpty()) return false
        val copied = lines().joinToString("\n") { line -> line.joinToString("") { it.unicode } }
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", copied))
        deselectText()
        return true
    }

    fun deselectText() {
        selection = emptyList()
        invalidate()
    }

    internal fun addStrokePoint(x: Float, y: Float, newStroke: Boolean) {
        if (newStroke) strokes.add(ArrayList())
        strokes.lastOrNull()?.apply { add(x / scale()); add(y / scale()) }
        invalidate()
    }

    fun saveDraw() {
        if (strokes.isEmpty()) return
        val xs = strokes.flatMap { it.filterIndexed { i, _ -> i % 2 == 0 } }
        val ys = strokes.flatMap { it.filterIndexed { i, _ -> i % 2 == 1 } }
        val width = 2f
        val annotation = PDAnnotationMarkup()
        annotation.cosObject.setName(COSName.SUBTYPE, PDAnnotationMarkup.SUB_TYPE_INK)
        annotation.inkList = strokes.map { stroke ->
            FloatArray(stroke.size) { i -> if (i % 2 == 0) pdfX(stroke[i]) else pdfY(stroke[i]) }
        }.toTypedArray()
        annotation.rectangle = PDRectangle(
            pdfX(xs.min()) - width, pdfY(ys.max()) - width,
            xs.max() - xs.min() + 2 * width, ys.max() - ys.min() + 2 * width
        )
        annotation.borderStyle = PDBorderStyleDictionary().apply { this.width = width }
        addAnnotation(annotation, floatArrayOf(1f, 0f, 0f))
        cancelDraw()
    }

    fun cancelDraw() {
        strokes.clear()
        invalidate()
    }

    private fun addAnnotation(annotation: PDAnnotation, rgb: FloatArray) {
        annotation.color = PDColor(rgb, PDDeviceRGB.INSTANCE)
        annotation.constructAppearances(core.document)
        page.annotations = page.annotations + annotation
    }

    /** Selects the topmost annotation under a tap. */
    internal fun hitAnnotation(x: Float, y: Float): Hit {
        val px = pdfX(x / scale())
        val py = pdfY(y / scale())
        selectedAnnotation = page.annotations.lastOrNull { it.rectangle?.contains(px, py) == true }
        invalidate()
        return if (selectedAnnotation == null) Hit.Nothing else Hit.Annotation
    }

    fun deleteSelectedAnnotation() {
        val selected = selectedAnnotation ?: return
        page.annotations = page.annotations.filter { it.cosObject !== selected.cosObject }
        selectedAnnotation = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val s = scale()
        canvas.save()
        canvas.scale(s, s)
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        canvas.drawRect(0f, 0f, box.width, box.height, paint)
        paint.color = Color.GRAY
        paint.textSize = 24f
        canvas.drawText("${pageIndex + 1}", box.width / 2, box.height / 2, paint)
        for (annotation in page.annotations) {
            val r = annotation.rectangle ?: continue
            val rgb = annotation.color?.components
            paint.color = if (rgb != null && rgb.size == 3) Color.rgb((rgb[0] * 255).toInt(), (rgb[1] * 255).toInt(), (rgb[2] * 255).toInt()) else Color.GRAY
            paint.style = if (annotation.cosObject === selectedAnnotation?.cosObject) Paint.Style.STROKE else Paint.Style.FILL
            paint.alpha = if (paint.style == Paint.Style.FILL) 90 else 255
            canvas.drawRect(r.lowerLeftX - box.lowerLeftX, box.upperRightY - r.upperRightY,
                r.upperRightX - box.lowerLeftX, box.upperRightY - r.lowerLeftY, paint)
        }
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(90, 21, 101, 192)
        for (line in lines()) {
            val (l, t, r, b) = bounds(line)
            canvas.drawRect(l, t, r, b, paint)
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.color = Color.RED
        for (stroke in strokes) {
            for (i in 2 until stroke.size step 2) canvas.drawLine(stroke[i - 2], stroke[i - 1], stroke[i], stroke[i + 1], paint)
        }
        canvas.restore()
    }
}
