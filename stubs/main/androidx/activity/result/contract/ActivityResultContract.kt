// Stand-in for androidx.activity's result contracts: ActivityResultContract and the two
// ActivityResultContracts that the app uses (CreateDocument, OpenDocument).
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * This stub has no getSynchronousResult, which androidx's class offers as an open method returning
 * null by default.
 */
abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

object ActivityResultContracts {
    abstract class Document<I>(private val create: (I) -> Intent) : ActivityResultContract<I, Uri?>() {
        override fun createIntent(context: Context, input: I) = create(input)
        override fun parseResult(resultCode: Int, intent: Intent?) = intent?.takeIf { resultCode == Activity.RESULT_OK }?.data
    }
    open class CreateDocument(mimeType: String) :
        Document<String>({ Intent(Intent.ACTION_CREATE_DOCUMENT).setType(mimeType).putExtra(Intent.EXTRA_TITLE, it) })
    open class OpenDocument : Document<Array<String>>({ Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, it) })
}
