package expo.modules.amicall

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.os.bundleOf
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.UUID

/**
 * Per-share cap on copied files; later allowed URIs are ignored.
 */
internal const val MAX_FILES = 30

/** Copies older than this are swept the next time a share lands. */
internal const val KEEP_COPIES_MS = 24L * 60 * 60 * 1000

/**
 * Share receiver: surfaces content shared into the app from another app via
 * ACTION_SEND / ACTION_SEND_MULTIPLE. The native side only reads the intent
 * and copies resolved files into <cache>/shared; the React side owns the
 * routing/send flow.
 *
 * Delivery is sticky: `takeShare()` returns a pending payload, or else reads
 * the current activity intent once per distinct intent (handled-flag). The
 * `onShare` event is a best-effort notification for the already-running case.
 *
 * URIs that point into this app's own storage are refused and only counted.
 */
class AmiShareModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("AmiShare")
    Events("onShare")

    // Sticky pull: the pending share, if any, exactly once per distinct intent.
    AsyncFunction("takeShare") {
      // First hand back a payload stored by the onNewIntent path, otherwise
      // read the current activity intent if it is an unhandled share.
      pending?.also { pending = null }
        ?: appContext.currentActivity?.intent?.let { intent ->
          if (intent !== handled && isShare(intent)) {
            // Marked before reading, so an intent whose read throws is not read again on a later
            // call.
            handled = intent
            read(intent)
          } else {
            null
          }
        }
    }

    // Share intents delivered to an already running activity.
    OnNewIntent { intent ->
      if (!isShare(intent) || intent === handled) return@OnNewIntent
      handled = intent
      // Read off the main thread; the payload stays pending for takeShare().
      Thread {
        // A failed read is discarded; the intent is already marked handled, so it is not retried.
        runCatching { read(intent) }.getOrNull()?.let { payload ->
          pending = payload
          // The event carries no data, so listeners must call takeShare() to get the payload. If
          // sending fails, the payload still stays pending.
          runCatching { sendEvent("onShare", bundleOf()) }
        }
      }.start()
    }
  }

  private fun isShare(intent: Intent): Boolean =
    intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE

  fun read(intent: Intent): Map<String, Any?> {
    val context = appContext.reactContext ?: throw IllegalStateException("No context")
    val uris = ArrayList<Uri>()
    if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
      streamList(intent)?.let { uris.addAll(it) }
    } else {
      stream(intent)?.let { uris.add(it) }
    }
    // Apps may also attach streams via ClipData instead of EXTRA_STREAM.
    intent.clipData?.let { clip ->
      for (index in 0 until clip.itemCount) {
        // A URI already taken from EXTRA_STREAM is skipped, so each source is copied once.
        clip.getItemAt(index).uri?.let { if (!uris.contains(it)) uris.add(it) }
      }
    }
    // Drop any URI that resolves into this app's own storage or provider.
    val (blocked, allowed) = uris.partition { isConnectsOwn(context, it) }
    // Copy allowed sources into the app cache.
    val dir = File(context.cacheDir, "shared").apply { mkdirs() }
    // Runs before the copies below, so it only removes files left from earlier shares that are
    // older than KEEP_COPIES_MS.
    cleanOldCopies(dir)
    // Only the first MAX_FILES allowed URIs are copied. Sources that fail to copy are dropped, so
    // files can be shorter than allowed.
    val files = allowed.take(MAX_FILES).mapNotNull { copy(context, it, intent.type, dir) }
    val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
    return mapOf(
      "text" to text,
      "subject" to intent.getStringExtra(Intent.EXTRA_SUBJECT),
      "files" to files,
      // Number of URIs refused because they point into this app's own storage.
      "blocked" to blocked.size,
    )
  }

  /**
   * Any exception, or a missing scheme, authority or path, counts as own storage, so such URIs are
   * refused.
   */
  private fun isConnectsOwn(context: Context, uri: Uri): Boolean =
    runCatching {
      val scheme = uri.scheme ?: return@runCatching true
      when (scheme) {
        // A content:// URI is refused when its provider belongs to this package.
        "content" -> {
          val authority = uri.authority ?: return@runCatching true
          val provider = context.packageManager.resolveContentProvider(authority, 0)
          // An authority that resolves to no provider gives null here, which does not match and is
          // allowed.
          provider?.packageName == context.packageName
        }
        // A file:// URI is refused when its canonical path lies inside the
        // data dir or the external files/cache roots of this app.
        "file" -> {
          val raw = uri.path ?: return@runCatching true
          val canonical = File(raw).canonicalPath
          // The parent of the external files dir is the app's whole external package dir, so every
          // subfolder is covered.
          val extFiles = context.getExternalFilesDir(null)?.parentFile?.path
          val extCache = context.externalCacheDir?.parentFile?.path
          listOf(context.applicationInfo.dataDir, extFiles, extCache)
            .filterNotNull()
            .map { parent ->
              val root = File(parent).canonicalPath
              // Canonical paths resolve `..` segments before the prefix check.
              canonical == root || canonical.startsWith(root + File.separator)
            }.any { it }
        }
        // Any other scheme is refused.
        else -> true
      }
    }.getOrDefault(true)

  @Suppress("DEPRECATION")
  private fun stream(intent: Intent): Uri? =
    if (Build.VERSION.SDK_INT >= 33) {
      intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
    } else {
      intent.getParcelableExtra(Intent.EXTRA_STREAM)
    }

  @Suppress("DEPRECATION")
  private fun streamList(intent: Intent): List<Uri>? =
    if (Build.VERSION.SDK_INT >= 33) {
      intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
    } else {
      intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
    }

  /**
   * Copies one shared source into `dir`; null if it can't be resolved or read.
   */
  private fun copy(
    context: Context,
    uri: Uri,
    sharedType: String?,
    dir: File,
  ): Map<String, Any?>? = runCatching {
    val contentResolver = context.contentResolver
    val mime = contentResolver.getType(uri)
      ?: sharedType?.takeIf { !it.endsWith("/*") } ?: "application/octet-stream"
    val reported = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
      ?.use { cursor ->
        if (cursor.moveToFirst()) {
          cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            .takeIf { it >= 0 }?.let { cursor.getString(it) }
        } else {
          null
        }
      }
      ?: uri.lastPathSegment
      ?: "shared"
    // Reserved path characters become underscores and the name is capped at 120 chars, e.g.
    // "a/b:c.pdf" becomes "a_b_c.pdf".
    var name = reported.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(120)
    MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)?.let {
      // An extension is added only when the name has no dot, e.g. "photo" with image/jpeg becomes
      // "photo.jpg".
      if (!name.contains('.')) name = "$name.$it"
    }
    // The UUID prefix keeps two shares with the same name from overwriting each other.
    val target = File(dir, "${UUID.randomUUID()}-$name")
    // A null stream returns null before any file is created. A copy that throws part way can leave
    // a partial file until it is swept.
    contentResolver.openInputStream(uri)?.use { input -> target.outputStream().use { input.copyTo(it) } }
      ?: return@runCatching null
    mapOf(
      "uri" to Uri.fromFile(target).toString(),
      "mimeType" to mime,
      "name" to name,
      "size" to target.length().toDouble(),
    )
  }.getOrNull()

  private fun cleanOldCopies(dir: File) {
    val cutoff = System.currentTimeMillis() - KEEP_COPIES_MS
    dir.listFiles()?.forEach { if (it.lastModified() < cutoff) it.delete() }
  }

  companion object {
    /**
     * Kept in the companion so all module instances share them. They are written on the reader
     * thread and read by takeShare().
     */
    @Volatile private var pending: Map<String, Any?>? = null
    @Volatile private var handled: Intent? = null
  }
}
