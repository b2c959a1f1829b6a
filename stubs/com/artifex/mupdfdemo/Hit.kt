/*
 * Stand-in for MuPDF's tap result (see MuPDFCore.kt): what a tap on the page in Viewing mode hit.
 */
package com.artifex.mupdfdemo

enum class Hit { Nothing, Annotation }
