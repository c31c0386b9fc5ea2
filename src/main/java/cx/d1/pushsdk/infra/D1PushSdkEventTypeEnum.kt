/*
 * Its description is what notify events carry in tp, as the tests check.
 */
package cx.d1.pushsdk.infra

enum class D1PushSdkEventTypeEnum(val description: String) {
    RECEIVED("received")
}
