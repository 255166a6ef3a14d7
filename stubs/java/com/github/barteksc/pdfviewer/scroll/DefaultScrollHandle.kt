// Stand-in for the PDF view library's scroll handle (see ../PDFView.kt): it only marks that a
// handle was asked for.
package com.github.barteksc.pdfviewer.scroll

import android.content.Context

interface ScrollHandle

/**
 * Unlike the library's draggable handle view, this stub is no view and draws nothing.
 */
class DefaultScrollHandle(val context: Context) : ScrollHandle
