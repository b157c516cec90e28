package expo.modules.amicall

/**
 * Must stay equal to AmiNfcHceService.AID, byte for byte.
 */
internal const val AMI_AID_HEX = "F0414D49434F4E4E"

internal const val NDEF_AID_HEX = "D2760000850101"
