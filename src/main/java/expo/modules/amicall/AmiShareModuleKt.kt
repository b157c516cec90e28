package expo.modules.amicall

/**
 * Per-share cap on copied files; later allowed URIs are ignored.
 */
internal const val MAX_FILES = 30

/** Copies older than this are swept the next time a share lands. */
internal const val KEEP_COPIES_MS = 24L * 60 * 60 * 1000
