// Stand-in for androidx.activity's result contracts: ActivityResultContract and the two
// ActivityResultContracts that the app uses (CreateDocument, OpenDocument).
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

object ActivityResultContracts {
    abstract class Document<I>(private val action: String) : ActivityResultContract<I, Uri?>() {
        override fun parseResult(resultCode: Int, intent: Intent?) = intent?.takeIf { resultCode == Activity.RESULT_OK }?.data
        protected fun intent() = Intent(action).addCategory(Intent.CATEGORY_OPENABLE)
    }
    open class CreateDocument(private val mimeType: String) : Document<String>(Intent.ACTION_CREATE_DOCUMENT) {
        override fun createIntent(context: Context, input: String) = intent().setType(mimeType).putExtra(Intent.EXTRA_TITLE, input)
    }
    open class OpenDocument : Document<Array<String>>(Intent.ACTION_OPEN_DOCUMENT) {
        override fun createIntent(context: Context, input: Array<String>) = intent().setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, input)
    }
}
