package tv.melsadex.sdk

/**
 * Settings of one placement; [extras] go to the ad server with every request of the placement.
 */
class AdPlacementSettings(
    val extras: HashMap<String, String> = HashMap(),
    val debug: Boolean = false,
    val crashMonitoring: Boolean = true,
    val browserUrlHidden: Boolean = false,
)

/**
 * Settings of one ad request; [listenerKey] names the publisher listener in MelsadexHelper (-1: none).
 */
class AdRequestSettings(
    val extras: HashMap<String, String> = HashMap(),
    val listenerKey: Int = -1,
    val pageSlotUrl: String? = null,
    val validationMode: Boolean = false,
)
