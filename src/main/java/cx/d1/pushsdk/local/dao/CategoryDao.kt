/*
 * Room queries for the stored categories; remove clears every row, and insert adds one more with a
 * generated id.
 */
package cx.d1.pushsdk.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import cx.d1.pushsdk.local.entity.Category

@Dao
interface CategoryDao {

    @Query("SELECT * FROM category")
    fun getCategory(): List<Category>

    @Insert
    fun insert(category: Category)

    @Query("DELETE FROM category")
    fun remove()
}
