/*
 * Names the shared Documents directory from the platform constant; nothing is looked up at run
 * time.
 */
package storage

import android.os.Environment

object StorageVolume {
    /** The folder of the primary volume where the document picker opens (where backups are kept). */
    fun primaryVolumeId(): String = Environment.DIRECTORY_DOCUMENTS
}
