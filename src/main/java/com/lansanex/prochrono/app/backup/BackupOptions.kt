/*
 * Holds the reset flag that importBackup checks before restoring lists.
 */
package com.lansanex.prochrono.app.backup

data class BackupOptions (var reset: Boolean)
