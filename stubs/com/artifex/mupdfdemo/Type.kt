/*
 * Stand-in for MuPDF's annotation kinds (see MuPDFCore.kt): the text markups that
 * MuPDFView.markupSelection adds.
 */
package com.artifex.mupdfdemo

enum class Type { HIGHLIGHT, UNDERLINE, STRIKEOUT }
