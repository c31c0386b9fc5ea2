/*
 * Forwards to the repository unchanged; as an invoke operator, an instance is called like a
 * function.
 */
package cx.d1.pushsdk.domain

import cx.d1.pushsdk.data.repository.D1PushSdkRepository
import cx.d1.pushsdk.local.entity.Category

class GetCategoriesUseCase(private val repository: D1PushSdkRepository) {

    operator fun invoke(version: Long, success: (Category) -> Unit) =
        repository.getCategories(version, success)
}
