package expo.modules.amicall

// Numeric values of the Android platform constants used by AmiNetworkModule.
internal const val NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED = 37
/**
 * These are passed straight to hasTransport and hasCapability, so both must equal the platform
 * values.
 */
internal const val TRANSPORT_SATELLITE = 10
