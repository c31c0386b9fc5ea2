/*
 * The event payload sent to the D1 Push server and stored when sending fails: D1PushSdkModel holds
 * the identifiers and type, and D1PushSdkEvent holds the details.
 */
package cx.d1.pushsdk.infra.model

/**
 * An event as the D1 Push server receives it; gson writes the fields under these names.
 */
data class D1PushSdkModel(
    val eid: String,
    val did: String,
    val gid: String,
    val projKey: String,
    val plat: String,
    val type: String,
    val event: D1PushSdkEvent
)

/**
 * Every field defaults to null, and a default Gson leaves null fields out of the JSON, so each
 * event type sends only what it sets.
 */
data class D1PushSdkEvent(
    val enabled: Boolean? = null,
    val enabledDate: Long? = null,
    val os: String? = null,
    val appv: String? = null,
    val devi: String? = null,
    val pnst: String? = null,
    val pnpr: String? = null,
    val userSID: String? = null,
    val userHash: String? = null,
    val pnret: Boolean? = null,
    val suc: Boolean? = null,
    val data: Map<String, String>? = null,
    val mid: String? = null,
    val did: String? = null,
    val tp: String? = null,
    val aid: String? = null,
    val evtdate: Long? = null,
    val dtevtdate: Long? = null
)
