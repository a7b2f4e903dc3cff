/*
 * Imports a backup from the URI delivered in the launching intent. The user picks overwrite or
 * merge on a bottom sheet, and overwrite first asks for confirmation. performImport shows an
 * indeterminate progress dialog while Backup.importBackup runs. It then dismisses the dialog and,
 * through the dismiss listener, either shows an error alert or broadcasts a UI reset and opens the
 * home screen.
 */
package com.lansanex.prochrono.app

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.LinearLayout
import com.lansanex.prochrono.app.backup.Backup
import com.lansanex.prochrono.app.backup.BackupOptions
import com.google.android.material.bottomsheet.BottomSheetDialog

public class ImportBackupActivity: BaseActionBarActivity() {

    /**
     * Set only from the launching intent's data; while it is null, startImport does nothing, so
     * the import button has no effect.
     */
    private var importUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_backup)

        val uri = intent.data
        if (null != uri) {
            importUri = uri
        }
        val bundle = intent.extras
        if (null != bundle) {
            // The autoImport extra opens the choice sheet as soon as the screen is first created,
            // with no tap needed; a recreated screen does not open it again.
            if (savedInstanceState == null && bundle.getBoolean("autoImport")) {
                startImport()
            }
        }
        val btnImport = findViewById<Button>(R.id.import_button)
        btnImport.setOnClickListener { startImport() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_cancel, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Cancel leaves by starting the home screen; this activity is not finished here.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_cancel) {
            val intent = Intent(this, HomeActivity::class.java)
            startActivity(intent)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun startImport() {
        importUri?.let { uri ->
            val view = this.layoutInflater.inflate(R.layout.import_action_sheet, null)
            val bottomSheetDialog = BottomSheetDialog(this)
            // Because the sheet is cancelable, back or an outside tap closes it before any dismiss
            // listener is set, so no import starts.
            bottomSheetDialog.setCancelable(true)
            bottomSheetDialog.setContentView(view)
            val actionOverwrite = view.findViewById<LinearLayout>(R.id.import_action_sheet_overwrite)
            actionOverwrite.setOnClickListener {
                // Deferring the confirmation to the dismiss listener makes the alert appear only
                // after the sheet has closed, not stacked over it.
                bottomSheetDialog.setOnDismissListener {
                    val alert =
                        AlertDialog.Builder(this)
                            .setTitle("Overwrite Data")
                            .setMessage("Overwriting your data will erase your previous data with the imported data. Are you sure you want to continue?")
                            .setPositiveButton("Import", DialogInterface.OnClickListener { dialog, which -> performImport(uri, BackupOptions(true)) })
                            .setNegativeButton("Cancel", null)
                            .create()
                    alert.show()

                }
                bottomSheetDialog.dismiss()
            }
            val actionMerge = view.findViewById<LinearLayout>(R.id.import_action_sheet_merge)
            actionMerge.setOnClickListener {
                // Merge skips confirmation: the import starts as soon as the sheet has closed.
                bottomSheetDialog.setOnDismissListener { performImport(uri, BackupOptions(false)) }
                bottomSheetDialog.dismiss()
            }
            bottomSheetDialog.show()
        }
    }

    private fun performImport(uri: Uri, opts: BackupOptions) {
        val dialog = ProgressDialog(this)
        dialog.isIndeterminate = true
        dialog.setTitle("Importing")
        dialog.setMessage("Please wait while your data is imported...")
        dialog.show()
        val backup = Backup(this)
        // Both outcome branches act only inside the progress dialog's dismiss listener, so any
        // follow-up UI appears after that dialog is gone.
        backup.importBackup(uri, opts) { success ->
            if (!success) {
                dialog.setOnDismissListener {
                    val alert = AlertDialog.Builder(this@ImportBackupActivity)
                        .setTitle("Error Importing Backup")
                        .setMessage("There was an error importing the backup file. Please make sure you had selected a valid Digital Link backup file. If the problem persists, contact Acme Instruments.")
                        .setNeutralButton("OK", null)
                        .create()
                    alert.show()
                }
            } else {
                dialog.setOnDismissListener {
                    // Sends the reset message through the application's broadcast manager before
                    // opening the home screen.
                    val intent = Intent(MessageEnumerations.APP_MESSAGE_RESET_UI)
                    val manager = SharedApplication.getApplication().broadcastManager
                    manager.sendBroadcast(intent)
                    val homeIntent = Intent(applicationContext, HomeActivity::class.java)
                    startActivity(homeIntent)
                }
            }
            // Dismissing triggers whichever listener was just set; setting it before this call is
            // what makes the follow-up run.
            dialog.dismiss()
        }
    }
}
