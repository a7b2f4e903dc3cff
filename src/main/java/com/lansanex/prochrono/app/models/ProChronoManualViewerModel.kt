/*
 * Describes one of two product manuals for the viewer. The manual type passed to the constructor
 * fixes both the bundled PDF with its title and the ordered list of page images. MANUAL_PROCHRONO
 * selects the first manual, and any other value selects the DLX PDF. getImages builds a new list
 * on each call. The presenter pairs that list with getManual, using the images for paging and the
 * PDF for sharing.
 */
package com.lansanex.prochrono.app.models

import android.content.Context
import com.lansanex.prochrono.app.R

class ProChronoManualViewerModel {

    /**
     * This is public because the presenter uses it to inflate pages, grant URI permission and
     * start the chooser.
     */
    val context: Context
    private val filePrefix: String
    private val manualType: Int
    /**
     * It is set once in the constructor and never reassigned.
     */
    private val manual: Manual

    /**
     * Pairs the PDF's file name under the assets folder with the title that is sent with it when
     * sharing.
     */
    class Manual (val pdf: String, val title: String) {
    }

    fun getManual():Manual {
        return manual
    }

    constructor(context: Context, filePrefix: String, manualType: Int) {
        this.context = context
        this.filePrefix = filePrefix
        this.manualType = manualType
        // Any type other than MANUAL_PROCHRONO, not only MANUAL_DLX, gets the DLX PDF.
        if (manualType == MANUAL_PROCHRONO)
            manual = Manual("prochrono_manual.pdf", "ProChrono Digital Manual")
        else
            manual = Manual("dlx_manual.pdf", "ProChrono DLX Manual")
    }

    /**
     * Each call returns a new list of drawable IDs in page order 1 to 16, so list index 0 is pager
     * position 0. A type that matches neither constant gives an empty list.
     */
    fun getImages(): ArrayList<Int> {
        val images = ArrayList<Int>()

        if (manualType == MANUAL_PROCHRONO){
            images.add(R.drawable.manual_1)
            images.add(R.drawable.manual_2)
            images.add(R.drawable.manual_3)
            images.add(R.drawable.manual_4)
            images.add(R.drawable.manual_5)
            images.add(R.drawable.manual_6)
            images.add(R.drawable.manual_7)
            images.add(R.drawable.manual_8)
            images.add(R.drawable.manual_9)
            images.add(R.drawable.manual_10)
            images.add(R.drawable.manual_11)
            images.add(R.drawable.manual_12)
            images.add(R.drawable.manual_13)
            images.add(R.drawable.manual_14)
            images.add(R.drawable.manual_15)
            images.add(R.drawable.manual_16)
        }
        else if (manualType == MANUAL_DLX)
        {
            images.add(R.drawable.dlx_manual_1);
            images.add(R.drawable.dlx_manual_2);
            images.add(R.drawable.dlx_manual_3);
            images.add(R.drawable.dlx_manual_4);
            images.add(R.drawable.dlx_manual_5);
            images.add(R.drawable.dlx_manual_6);
            images.add(R.drawable.dlx_manual_7);
            images.add(R.drawable.dlx_manual_8);
            images.add(R.drawable.dlx_manual_9);
            images.add(R.drawable.dlx_manual_10);
            images.add(R.drawable.dlx_manual_11);
            images.add(R.drawable.dlx_manual_12);
            images.add(R.drawable.dlx_manual_13);
            images.add(R.drawable.dlx_manual_14);
            images.add(R.drawable.dlx_manual_15);
            images.add(R.drawable.dlx_manual_16);
        }

        return images;
    }

    companion object {
        /**
         * These are the type codes accepted by the constructor's manualType argument.
         */
        val MANUAL_PROCHRONO = 0
        val MANUAL_DLX = 1
    }

}
