/*
 * Room access to events kept after failed sends; delete removes the given rows, matched by their
 * primary key.
 */
package cx.d1.pushsdk.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import cx.d1.pushsdk.local.entity.Event

@Dao
interface EventDao {

    @Query("SELECT * FROM event")
    fun getEvents(): List<Event>

    @Insert
    fun insert(event: Event)

    @Delete
    fun delete(events: List<Event>)
}
