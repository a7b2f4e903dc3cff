package com.lansanex.prochrono.app.AppFragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lansanex.prochrono.app.R

/**
 * Tells how to import a backup: open the .digital-link file made by Backup Data with the app, then
 * choose Overwrite or Merge.
 */
class ImportHelpFragment : AppFragment() {
    override fun getTitle() = "Import Data"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        updateTitle()

        return getThemedInflater(inflater).inflate(R.layout.fragment_import_help, null)
    }

    companion object {
        fun newInstance() = ImportHelpFragment().apply { arguments = Bundle() }
    }
}
