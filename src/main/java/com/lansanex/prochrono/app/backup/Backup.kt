/*
 * Turns all shot lists from the data source, with their shots and label/value attributes, into one
 * JSON string, and restores such a string into the data source. createBackup builds the JSON on a
 * background thread and hands the text to a callback on the UI thread. importBackup reads a file
 * or content Uri through readUri, walks the same keys back, and reports success or failure on the
 * UI thread. Dates are written with dateFormat and read back with parseRFC3339Date. On import,
 * lists are matched by name, so a list whose name already exists is updated and its shots
 * replaced.
 */
package com.lansanex.prochrono.app.backup

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.lansanex.prochrono.app.SharedApplication
import com.lansanex.prochrono.app.data.Shot
import com.lansanex.prochrono.app.data.ShotList
import com.lansanex.prochrono.app.data.ShotListDataSource
import com.lansanex.prochrono.app.utils.Pair
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.FileReader
import java.io.InputStreamReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Backup(val context: Context)
{
    /**
     * Written into each backup. importBackup only applies files whose version is at or below this
     * value; newer files are skipped but still reported as success.
     */
    val backupVersion: Long = 1

    /**
     * The XXX zone pattern writes offsets with a colon, such as -08:00, or Z for UTC.
     * parseRFC3339Date strips that colon before parsing.
     */
    val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

    /**
     * The Boolean returned by onComplete is not used.
     */
    fun createBackup(onComplete: (backup: String) -> Boolean) {
        doAsync {
            val dataSource: ShotListDataSource = SharedApplication.getApplication().dataSource
            val lists = dataSource.allShotLists

            // Create the root
            val root = JSONObject()

            // add the version
            root.put("version", backupVersion)

            // Set the backup date
            root.put("createdDate", dateFormat.format(Date()))

            // Add the shot lists
            val listsArray = JSONArray()
            for (list in lists)
            {
                val listObj = JSONObject()

                listObj.put("name", list.name)
                listObj.put("createdDate", dateFormat.format(list.createdDate))
                listObj.put("lastUpdateDate", dateFormat.format(list.lastUpdatedDate))
                // Measurement is stored as one letter: "f" for imperial and "m" for anything else.
                // Import maps "f" back to IMPERIAL and every other value to METRIC.
                listObj.put("measurement", if (list.measurement == ShotList.Measurement.IMPERIAL) "f" else "m")

                // Weights of zero or below are left out, so on import such a list keeps whatever
                // weight it already had.
                if (list.bulletWeight > 0)
                {
                    listObj.put("bulletWeight", list.bulletWeight)
                }

                if (list.notes != null && list.notes != "")
                {
                    listObj.put("notes", list.notes)
                }

                if (list.temperature != null && list.temperature != "")
                {
                    listObj.put("temperature", list.temperature)
                }

                if (list.barometricPressure != null && list.barometricPressure != "")
                {
                    listObj.put("barometricPressure", list.barometricPressure)
                }

                if (list.image != null)
                {
                    // NO_WRAP keeps the encoded image on one line with no newline characters.
                    listObj.put("image", Base64.encodeToString(list.image, Base64.NO_WRAP))
                }

                val shotsArray = JSONArray()
                val shots = SharedApplication.getApplication().getDataSource().getAllShotsInShotList(list)
                for (shot in shots)
                {
                    val shotObj = JSONObject()

                    // Only the velocity and the recorded date are saved for each shot.
                    shotObj.put("velocity", shot.feetPerSec)
                    shotObj.put("date", dateFormat.format(shot.recordedDate))

                    shotsArray.put(shotObj)
                }

                // The "shots" array is always written, even when empty, because importBackup reads
                // it with getJSONArray, which throws if the key is missing.
                listObj.put("shots", shotsArray)

                // if there are attributes, write those out
                if (list.attributes != null && list.attributes.size > 0)
                {
                    // Attributes go out as a "meta" array of label/value objects, in list order,
                    // and only when there is at least one.
                    val metaArray = JSONArray()
                    for (attribute in list.attributes)
                    {
                        val metaObj = JSONObject()
                        metaObj.put("label", attribute.first)
                        metaObj.put("value", attribute.second)
                        metaArray.put(metaObj)
                    }
                    listObj.put("meta", metaArray)
                }

                listsArray.put(listObj)
            }

            root.put("shotLists", listsArray)

            val contents = root.toString()

            // The callback runs on the UI thread only after the whole JSON tree has been built off
            // it.
            uiThread {
                onComplete(contents)
            }
        }
    }

    /**
     * Reads lines until readLine returns null and joins them without separators, so line breaks
     * are dropped. JSON tokens separated only by newlines still parse, because the JSON built by
     * createBackup has no line breaks between tokens.
     */
    private fun readAllFromBufferedReader(reader: BufferedReader): String {

        var inputLine: String?
        val inputString = StringBuilder()

        do {
            inputLine = reader.readLine()
            if (inputLine != null) inputString.append(inputLine)
        } while (inputLine != null)

        return inputString.toString()

    }


    /**
     * Handles only the "file" and "content" schemes. Any other scheme returns an empty string,
     * which JSONObject rejects, so the import reports failure.
     */
    internal fun readUri(uri: Uri): String {

        if (uri.scheme == "file") {

            val reader = BufferedReader(FileReader(uri.path))
            // use closes the reader, and the stream beneath it, even when reading throws.
            return reader.use { readAllFromBufferedReader(it) }

        } else if (uri.scheme == "content") {

            val reader = BufferedReader(InputStreamReader(context.contentResolver.openInputStream(uri)))
            return reader.use { readAllFromBufferedReader(it) }

        }

        return ""
    }



    /**
     * Any exception stops the import at that point and reports false. Lists and shots already
     * written to the data source before the failure are not rolled back.
     */
    fun importBackup(backupUrl : Uri, options: BackupOptions, onComplete: (status: Boolean) -> Unit)
    {
        doAsync {
            var success : Boolean

            try {
                // Read the backup file contents from the uri
                val contents = readUri(backupUrl)

                val backupRoot = JSONObject(contents)

                val version = backupRoot.getInt("version")
                val app = SharedApplication.application
                val dataSource = app.dataSource

                // A file with a newer version skips this whole block and still reaches success =
                // true.
                if (version <= backupVersion) {

                    var shotLists : Array<ShotList> = dataSource.allShotLists

                    // With reset, every stored list is deleted first. The local array is also
                    // emptied, so no backup name can match a deleted list.
                    if (options.reset) {
                        for (s in shotLists) {
                            dataSource.deleteShotList(s)
                        }
                        shotLists = arrayOf<ShotList>()
                    }

                    val shotListsJson = backupRoot.getJSONArray("shotLists")
                    if (shotListsJson != null && shotListsJson.length() > 0) {
                        for (index in 0 until shotListsJson.length()) {

                            val jsonList = shotListsJson.getJSONObject(index)

                            val name = jsonList.getString("name")

                            // Does the shot list already exist?
                            var list : ShotList? = null

                            // Exact, case-sensitive name match where the first hit wins. Lists
                            // created during this import are not added to shotLists, so two backup
                            // entries with the same new name create two lists.
                            for (s in shotLists) {
                                if (s.name == name) {
                                    list = s
                                    break
                                }
                            }

                            if (list == null)
                            {
                                // create it!
                                list = ShotList()
                            }

                            // Update the data from the backup
                            list.name = name

                            // Optional fields overwrite only when present. A missing key leaves an
                            // existing list's value unchanged.
                            if (jsonList.has("notes")) {
                                list.notes = jsonList.getString("notes")
                            }

                            if (jsonList.has("temperature")) {
                                list.temperature = jsonList.getString("temperature")
                            }

                            if (jsonList.has("barometricPressure")) {
                                list.barometricPressure = jsonList.getString("barometricPressure")
                            }

                            if (jsonList.has("bulletWeight")) {
                                list.bulletWeight = jsonList.getDouble("bulletWeight").toFloat()

                            }

                            if (jsonList.has("image")) {

                                // Base64.DEFAULT also decodes NO_WRAP output.
                                // Invalid Base64 throws and fails the import.
                                val imageBytes = Base64.decode(jsonList.getString("image"), Base64.DEFAULT)
                                if (imageBytes != null) {
                                    list.image = imageBytes
                                }
                            }

                            // createdDate, lastUpdateDate, measurement and shots are required,
                            // because getString and getJSONArray throw when a key is absent.
                            val createdDate = jsonList.getString("createdDate")
                            list.createdDate = parseRFC3339Date(createdDate)

                            val lastUpdateDate = jsonList.getString("lastUpdateDate")
                            list.lastUpdatedDate = parseRFC3339Date(lastUpdateDate)

                            list.measurement = if (jsonList.getString("measurement") == "f") ShotList.Measurement.IMPERIAL else ShotList.Measurement.METRIC

                            // Attributes are always replaced, so a backup entry without "meta"
                            // clears the list's attributes.
                            list.attributes = ArrayList()
                            if (jsonList.has("meta")) {
                                val metaArray = jsonList.getJSONArray("meta")

                                for (metaObj in (0 until metaArray.length()).map { metaArray.getJSONObject(it) }) {
                                    list.attributes.add(Pair(metaObj.getString("label"), metaObj.getString("value")))
                                }
                            }

                            // A shotListId of 0 marks a list that is not yet stored, so it is
                            // created; otherwise it is updated. The returned list is the one the
                            // shot calls below use.
                            val updatedList = if (list.shotListId == 0L) dataSource.createShotList(list) else dataSource.updateShotList(list)

                            // delete the shots first
                            val shots = dataSource.getAllShotsInShotList(updatedList)

                            // Existing shots are removed first, so the backup's shots replace the
                            // list's shots rather than being added to them.
                            for (s in shots) {
                                dataSource.deleteShot(s)
                            }

                            // Now create the shots
                            val shotsJson = jsonList.getJSONArray("shots")

                            for (shotObj in (0 until shotsJson.length()).map { shotsJson.getJSONObject(it) }) {

                                val shot = Shot()
                                shot.feetPerSec = shotObj.getInt("velocity")
                                val shotDate = shotObj.getString("date")
                                shot.recordedDate = parseRFC3339Date(shotDate)

                                dataSource.addShotToShotList(updatedList, shot)

                            }
                        }
                    }
                }
                success = true
            }
            catch(e: Exception) {
                // The message is logged under the CHRONO tag, and the callback receives false.
                Log.e("CHRONO", e.message)
                success = false
            }

            uiThread {
                onComplete(success)
            }

        }
    }

    /**
     * Synchronized on this Backup instance. A string ending in "Z" is parsed as UTC, first without
     * a fraction and then with milliseconds. Other strings have their numeric offset split off and
     * reformatted before parsing. Fractions longer than three digits are cut to three by the
     * regex, so ".123456" becomes ".123".
     */
    @Synchronized
    fun parseRFC3339Date(dateString: String): Date {

        if (dateString.endsWith("Z")) {
            try {
                val s = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                        Locale.getDefault())
                s.timeZone = TimeZone.getTimeZone("UTC")
                return s.parse(dateString)
            } catch (pe: ParseException) {
                val s = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        Locale.getDefault())
                s.timeZone = TimeZone.getTimeZone("UTC")
                s.isLenient = true
                return s.parse(dateString.replace(Regex("(\\.\\d{3})\\d+"), "$1"))

            }

        }

        var d = dateString
        var tz = "" // NOSONAR

        val timeZonePlus = d.lastIndexOf('+')
        if (timeZonePlus == -1) {
            // With no '+', the last '-' is taken as the start of the offset. For example,
            // "...:05-08:00" gives tz "-08:00" and leaves d ending at ":05".
            val timeZoneMinus = d.lastIndexOf('-')

            tz = d.substring(timeZoneMinus)

            d = d.substring(0, timeZoneMinus)

        } else {
            tz = d.substring(timeZonePlus)

            d = d.substring(0, timeZonePlus)
        }
        // Removes the colon from the offset, so "+05:30" becomes "+0530", the form the Z pattern
        // letter parses.
        tz = ((tz.substring(0, tz.indexOf(':')) + tz // NOSONAR
                .substring(tz.indexOf(':') + 1)))

        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
                Locale.getDefault())

        try {
            // When the seconds carry a fraction, this parse fails and the catch block retries with
            // the .SSS pattern.
            return simpleDateFormat.parse(d + tz) // NOSONAR
        } catch (pe: ParseException) {
            // Try with fractional seconds
            val simpleDateFormatNoNanos = SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
            simpleDateFormatNoNanos.isLenient = true
            return simpleDateFormatNoNanos.parse(d.replace(Regex("(\\.\\d{3})\\d+"), "$1") + tz)
        }

    }

}
