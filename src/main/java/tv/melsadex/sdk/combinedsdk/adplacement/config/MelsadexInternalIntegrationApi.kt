package tv.melsadex.sdk.combinedsdk.adplacement.config

/**
 * Marks config members meant for the SDK's own integrations (mediation adapters), not for publishers.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION, AnnotationTarget.CLASS)
annotation class MelsadexInternalIntegrationApi
