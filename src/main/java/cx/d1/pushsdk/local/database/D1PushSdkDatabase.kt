/*
 * Room database holding categories and unsent events. D1PushSdkConverters turns each Event's
 * D1PushSdkModel into a JSON text column and back through the shared Gson, so a stored event keeps
 * exactly the payload that was posted.
 */
package cx.d1.pushsdk.local.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import cx.d1.pushsdk.helper.gson
import cx.d1.pushsdk.infra.model.D1PushSdkModel
import cx.d1.pushsdk.local.dao.CategoryDao
import cx.d1.pushsdk.local.dao.EventDao
import cx.d1.pushsdk.local.entity.Category
import cx.d1.pushsdk.local.entity.Event

@Database(entities = [Category::class, Event::class], version = 1, exportSchema = false)
@TypeConverters(D1PushSdkConverters::class)
abstract class D1PushSdkDatabase : RoomDatabase() {

    abstract fun categoryDao(): CategoryDao

    abstract fun eventDao(): EventDao
}

/**
 * Keeps a stored event as its JSON.
 */
class D1PushSdkConverters {

    /**
     * Room calls this when it writes an Event, because D1PushSdkModel has no column type of its
     * own.
     */
    @TypeConverter
    fun fromModel(model: D1PushSdkModel): String = gson.toJson(model)

    @TypeConverter
    fun toModel(json: String): D1PushSdkModel = gson.fromJson(json, D1PushSdkModel::class.java)
}
