/*
 * Adapts OperationsManager's callback-interface API to Kotlin lambdas through extension functions.
 * Each extension ignores its receiver and calls the same-named function through the class name. It
 * passes the caller's lambdas on, either wrapped in an anonymous callback object or handed to a
 * named closure class. A shared, lazily created OperationsManager instance is exposed so callers
 * have a receiver for these extensions. Every public declaration carries @Keep so code shrinkers
 * leave it in place for callers outside the module.
 */
package ru.altatro.ckey.sdk.v1.ktx

import android.app.Activity

import androidx.annotation.Keep

import java.io.File
import java.util.ArrayList

import ru.altatro.ckey.sdk.v1.Operation
import ru.altatro.ckey.sdk.v1.OperationInfo
import ru.altatro.ckey.sdk.v1.OperationsManager
import ru.altatro.ckey.sdk.v1.OperationsManager.ApproveRequest
import ru.altatro.ckey.sdk.v1.OperationsManager.OperationType
import ru.altatro.ckey.sdk.v1.OperationsManager.SignMode
import ru.altatro.ckey.sdk.v1.OperationsManager.SignParams
import ru.altatro.ckey.sdk.v1.OperationsManager.SignResults
import ru.altatro.ckey.sdk.v1.User
import ru.altatro.ckey.sdk.v1.utils.ApproveRequestNetworkCallback
import ru.altatro.ckey.sdk.v1.utils.DocumentNetworkCallback
import ru.altatro.ckey.sdk.v1.utils.Error
import ru.altatro.ckey.sdk.v1.utils.GetDocumentBinaryDataCallback
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback
import ru.altatro.ckey.sdk.v1.utils.NetworkError
import ru.altatro.ckey.sdk.v1.utils.OperationsInfoCallback
import ru.altatro.ckey.sdk.v1.utils.SignResultNetworkCallback

/**
 * The lazy delegate builds the instance on the first read of operationsManager and returns that
 * same instance afterward. With the default lazy mode, initialisation is synchronized, so
 * concurrent first reads still create only one instance.
 */
private val _operationsManager: OperationsManager by lazy { OperationsManager() }

@get:Keep
val operationsManager: OperationsManager
    get() = _operationsManager

/**
 * onError defaults to the named closure object, so callers may pass only onSuccess as a trailing
 * lambda. Null operationType and operationId are forwarded as they are.
 */
@Keep
fun OperationsManager.getOperationsList(
    user: User,
    operationType: OperationType? = null,
    operationId: String? = null,
    onError: (error: NetworkError) -> Unit = OperationsManagerExtGetOperationsListNoOpErrorClosure,
    onSuccess: (array: Array<Operation>) -> Unit
)
{
    OperationsManager.getOperationsList(
        user,
        operationType,
        operationId,
        OperationsManagerExtGetOperationsListClosure(onSuccess, onError)
    )
}

/**
 * Unlike getOperationsList, onError has no default here, so both lambdas must be supplied.
 * interval defaults to 86400 and is forwarded unchanged.
 */
@Keep
fun OperationsManager.getOperationsInfo(
    user: User,
    interval: Long = 86400L,
    operationId: String? = null,
    onError: (error: NetworkError) -> Unit,
    onSuccess: (dssOperationInfo: Array<OperationInfo>?) -> Unit
)
{
    OperationsManager.getOperationsInfo(
        user,
        interval,
        operationId,
        object : OperationsInfoCallback {
            // The result array is nullable and is passed on without a check, so onSuccess must
            // cope with null.
            override fun success(dssOperationInfo: Array<OperationInfo>?) = onSuccess(dssOperationInfo)
            override fun error(error: NetworkError) = onError(error)
        }
    )
}

@Keep
fun OperationsManager.confirmOperation(
    user: User,
    approveRequest: ApproveRequest,
    onError: (error: NetworkError) -> Unit,
    onSuccess: () -> Unit
)
{
    OperationsManager.confirmOperation(user, approveRequest, object : NetworkCallback {
        override fun success() = onSuccess()
        override fun error(error: NetworkError) = onError(error)
    })
}

/**
 * Both lambdas receive an ApproveRequest rather than an error object, so a failure is reported
 * through the request itself. signMode defaults to Online but is nullable, so an explicit null is
 * forwarded as well. skipSnippet has no default and must always be given.
 */
@Keep
fun OperationsManager.confirmOperation(
    parentActivity: Activity? = null,
    user: User,
    operation: Operation,
    signMode: SignMode? = SignMode.Online,
    isSelectionEnabled: Boolean = true,
    skipSnippet: Boolean,
    checkCertificate: Boolean = false,
    onError: (approveRequestToken: ApproveRequest) -> Unit,
    onSuccess: (approveRequestToken: ApproveRequest) -> Unit
)
{
    // The Operation argument and the ApproveRequestNetworkCallback tell this call apart from the
    // other confirmOperation.
    OperationsManager.confirmOperation(
        parentActivity,
        user,
        operation,
        signMode,
        isSelectionEnabled,
        skipSnippet,
        checkCertificate,
        object : ApproveRequestNetworkCallback {
            override fun success(request: ApproveRequest) = onSuccess(request)
            override fun error(request: ApproveRequest) = onError(request)
        }
    )
}

@Keep
fun OperationsManager.getDocumentDescription(
    user: User,
    documentId: String,
    onError: (error: NetworkError) -> Unit,
    onSuccess: (document: Operation.Document) -> Unit
)
{
    OperationsManager.getDocumentDescription(
        user, documentId,
        object : DocumentNetworkCallback {
            override fun success(document: Operation.Document) = onSuccess(document)

            override fun error(error: NetworkError) = onError(error)
        }
    )
}

@Keep
fun OperationsManager.getDocumentBinaryData(
    user: User,
    docId: String,
    onSomeBytesDownloaded: (downloadedBytes: Int, totalBytes: Int) -> Unit,
    onError: (error: NetworkError) -> Unit,
    onSuccess: (document: File) -> Unit
)
{
    // Progress updates, the final success and the error all arrive through one callback object.
    // The byte counts are passed to the caller unchanged.
    OperationsManager.getDocumentBinaryData(
        user, docId,
        object : GetDocumentBinaryDataCallback {
            override fun success(document: File) = onSuccess(document)

            // Forwards to the outer function-typed parameter, not to this member
            override fun onSomeBytesDownloaded(downloadedBytes: Int, totalBytes: Int) =
                onSomeBytesDownloaded.invoke(downloadedBytes, totalBytes)

            override fun error(error: NetworkError) = onError(error)
        }
    )
}

/**
 * snippetTemplate and previewTemplate default to null and come before byteArray, so a caller who
 * skips them must pass byteArray by name.
 */
@Keep
fun OperationsManager.uploadDocument(
    user: User,
    fileName: String,
    snippetTemplate: String? = null,
    previewTemplate: String? = null,
    byteArray: ByteArray,
    onError: (error: NetworkError) -> Unit,
    onSuccess: (operationId: String) -> Unit
)
{
    OperationsManager.uploadDocument(
        user,
        fileName,
        snippetTemplate,
        previewTemplate,
        byteArray,
        OperationsManagerExtUploadDocumentClosure(onSuccess, onError)
    )
}

@Keep
fun OperationsManager.signDocuments(
    user: User,
    approveRequest: ApproveRequest,
    onError: (error: Error) -> Unit,
    onNetworkError: (error: NetworkError) -> Unit,
    onSuccess: (array: Array<SignResults>) -> Unit
)
{
    // SignResultNetworkCallback has two error overloads, told apart only by parameter type. Error
    // goes to onError and NetworkError goes to onNetworkError, so the two kinds never share a
    // handler.
    OperationsManager.signDocuments(user, approveRequest, object : SignResultNetworkCallback {
        override fun success(signResults: Array<SignResults>) = onSuccess(signResults)

        override fun error(error: Error) = onError(error)

        override fun error(error: NetworkError) = onNetworkError(error)
    })
}

@Keep
fun OperationsManager.signDocuments(
    parentActivity: Activity? = null,
    user: User,
    documentIds: ArrayList<String>,
    params: SignParams,
    onError: (error: Error) -> Unit,
    onNetworkError: (error: NetworkError) -> Unit,
    onSuccess: (array: Array<SignResults>) -> Unit
)
{
    OperationsManager.signDocuments(
        parentActivity,
        user,
        documentIds,
        params,
        OperationsManagerExtSignDocumentsClosure(onSuccess, onError, onNetworkError)
    )
}

/**
 * As in the longer confirmOperation, both outcomes arrive as an ApproveRequest. The lambdas are
 * handed to the named closure class rather than an anonymous callback.
 */
@Keep
fun OperationsManager.signDocumentsOffline(
    parentActivity: Activity? = null,
    user: User,
    documentIds: ArrayList<String>,
    params: SignParams,
    onError: (request: ApproveRequest) -> Unit,
    onSuccess: (request: ApproveRequest) -> Unit
)
{
    OperationsManager.signDocumentsOffline(
        parentActivity,
        user,
        documentIds,
        params,
        OperationsManagerExtSignDocumentsOfflineClosure(onSuccess, onError)
    )
}
