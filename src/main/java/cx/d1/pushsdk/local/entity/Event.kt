package cx.d1.pushsdk.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import cx.d1.pushsdk.infra.model.D1PushSdkModel

/**
 * An event whose request failed, kept to be sent again.
 */
@Entity
data class Event(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val event: D1PushSdkModel
)
