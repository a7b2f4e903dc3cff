/*
 * Bridges the callback-based activity-result mechanism to coroutine Deferreds. launchIntent stores
 * a CompletableDeferred under a fresh request code, and onActivityResult completes and removes it
 * when the matching result comes back. saveFileAsync builds on this: it lets the user pick where a
 * new document goes, then writes the bytes there on the IO dispatcher.
 */
package com.lansanex.prochrono.app

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * Turns startActivityForResult calls into Deferred results, keyed by request code.
 */
abstract class AsyncActivity : AppCompatActivity() {

    /**
     * Next request code to hand out; it starts at 1000 and is incremented on each launch, so codes
     * issued by one instance differ.
     */
    var currentCode = 1000
    /**
     * An entry lives here only while its result is pending; onActivityResult removes it.
     */
    var resultByCode = mutableMapOf<Int, CompletableDeferred<ActivityResult?>>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultByCode[requestCode]?.let {
            it.complete(ActivityResult(resultCode,data))
            // Returning only when an entry was actually removed keeps codes owned here away from
            // the superclass, while unknown codes fall through to it.
            if(resultByCode.remove(requestCode) != null) return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun launchIntent(intent: Intent) : Deferred<ActivityResult?> {
        val deferred = CompletableDeferred<ActivityResult?>()
        // If no activity can handle the intent, the deferred completes with null at once and no
        // request code is used.
        if(intent.resolveActivity(packageManager) != null) {
            val requestCode = currentCode++
            resultByCode[requestCode] = deferred
            startActivityForResult(intent, requestCode)
        }else{
            deferred.complete(null)
        }
        return deferred
    }

    fun saveFileAsync(filename:String,mimeType:String, data:ByteArray):Deferred<Void?> {

        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = mimeType
            putExtra(Intent.EXTRA_TITLE, filename);
            putExtra("android.content.extra.SHOW_ADVANCED", true)
        }

        val deferred = CompletableDeferred<Void?>()
        // Runs on Main so the activity is started from the UI thread; only the write itself is
        // moved to IO.
        GlobalScope.launch(Dispatchers.Main) {
            val result =  launchIntent(intent).await()
            val resultUri = result?.data?.data
            if(resultUri != null) {
                GlobalScope.launch(Dispatchers.IO) {
                    // openOutputStream may return null; nothing is written then, but the deferred
                    // still completes. A failed write closes the stream and completes it with the error.
                    try {
                        contentResolver.openOutputStream(resultUri)?.use { it.write(data) }
                    } catch (e: IOException) {
                        deferred.completeExceptionally(e)
                        return@launch
                    }
                    deferred.complete(null)
                    GlobalScope.launch(Dispatchers.Main) {
                        Toast.makeText(baseContext, "File saved", Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                // The picker was cancelled or could not be started.
                deferred.complete(null)
            }
        }
        return deferred;
    }
}
