/*
 * Parsed from the categories answer and stored; an id of 0 means Room generates one.
 */
package cx.d1.pushsdk.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Category(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val version: Long? = null
)
