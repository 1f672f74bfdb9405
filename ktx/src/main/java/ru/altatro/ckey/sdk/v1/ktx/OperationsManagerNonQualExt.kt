/*
 * Offers OperationsManagerNonQual as a lazily created shared instance and through lambda-based
 * extension functions. Each extension forwards its arguments to the class-level method of the same
 * name. It wraps its lambdas in an anonymous callback whose methods just invoke them. onSuccess
 * always comes last, so it can be written as a trailing lambda. @Keep stops code shrinking from
 * removing or renaming these entry points.
 */
package ru.altatro.ckey.sdk.v1.ktx

import androidx.annotation.Keep
import java.io.File
import ru.altatro.ckey.sdk.v1.KeysSource
import ru.altatro.ckey.sdk.v1.Operation
import ru.altatro.ckey.sdk.v1.OperationsManager
import ru.altatro.ckey.sdk.v1.OperationsManagerNonQual
import ru.altatro.ckey.sdk.v1.User
import ru.altatro.ckey.sdk.v1.utils.ApproveRequestNetworkCallback
import ru.altatro.ckey.sdk.v1.utils.Error
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback
import ru.altatro.ckey.sdk.v1.utils.NetworkError
import ru.altatro.ckey.sdk.v1.utils.PDFNetworkCallback
import ru.altatro.ckey.sdk.v1.utils.SignResultNetworkCallback

/**
 * Created on the first read of operationsManagerNonQual under lazy's default synchronized mode,
 * then reused for every later read.
 */
private val _operationsManagerNonQual by lazy {
    OperationsManagerNonQual()
}

/** Возвращает объект OperationsManagerNonQual */
@get:Keep
val operationsManagerNonQual: OperationsManagerNonQual
    get() = _operationsManagerNonQual

/**
 * The File and page count reported by PDFNetworkCallback reach onSuccess together, and a
 * NetworkError reaches onError.
 */
@Keep
fun OperationsManagerNonQual.getDocumentPreview(
    user: User,
    documentId: String,
    onError: ((NetworkError) -> Unit),
    onSuccess: ((File, Int) -> Unit)
) {
    OperationsManagerNonQual.getDocumentPreview(user, documentId, object : PDFNetworkCallback {
        override fun success(file: File, pageCount: Int) {
            onSuccess.invoke(file, pageCount)
        }

        override fun error(error: NetworkError) {
            onError.invoke(error)
        }
    })
}

/**
 * pageOffset and pageCount pass through to pick the pages. Inside success, pageCount is the
 * callback's own parameter and shadows the argument, so onSuccess gets the count the callback
 * reports, not the requested one.
 */
@Keep
fun OperationsManagerNonQual.getDocumentRawPDF(
    user: User,
    documentId: String,
    pageOffset: Int,
    pageCount: Int,
    onError: ((NetworkError) -> Unit),
    onSuccess: ((File, Int) -> Unit)
) {
    OperationsManagerNonQual.getDocumentRawPDF(user, documentId, pageOffset, pageCount, object : PDFNetworkCallback {
        override fun success(file: File, pageCount: Int) {
            onSuccess.invoke(file, pageCount)
        }

        override fun error(error: NetworkError) {
            onError.invoke(error)
        }
    })
}

/**
 * Failures come two ways, an Error to onError and a NetworkError to onNetworkError, so both
 * handlers must be supplied.
 */
@Keep
fun OperationsManagerNonQual.signDocuments(
    user: User,
    confirmedDocuments: List<Operation.Document>,
    params: OperationsManager.SignParams,
    keysSource: KeysSource,
    onError: ((Error) -> Unit),
    onNetworkError: ((NetworkError) -> Unit),
    onSuccess: ((Array<OperationsManager.SignResults>) -> Unit)
) {
    OperationsManagerNonQual.signDocuments(user, confirmedDocuments, params, keysSource, object : SignResultNetworkCallback {
        override fun success(signResults: Array<OperationsManager.SignResults>) {
            onSuccess.invoke(signResults)
        }

        override fun error(error: Error) {
            onError.invoke(error)
        }

        override fun error(error: NetworkError) {
            onNetworkError.invoke(error)
        }
    })
}

/**
 * Signs from an ApproveRequest instead of documents, params and a keys source. An ApproveRequest
 * is the type that signDocumentsOffline and the operation-based confirmOperation deliver.
 */
@Keep
fun OperationsManagerNonQual.signDocuments(
    user: User,
    approveRequest: OperationsManager.ApproveRequest,
    onError: ((Error) -> Unit),
    onNetworkError: ((NetworkError) -> Unit),
    onSuccess: ((Array<OperationsManager.SignResults>) -> Unit)
) {
    OperationsManagerNonQual.signDocuments(user, approveRequest, object : SignResultNetworkCallback {
        override fun success(signResults: Array<OperationsManager.SignResults>) {
            onSuccess.invoke(signResults)
        }

        override fun error(error: Error) {
            onError.invoke(error)
        }

        override fun error(error: NetworkError) {
            onNetworkError.invoke(error)
        }
    })
}

/**
 * Needs no keys source. Failure also arrives as an ApproveRequest, so onError receives a request,
 * not an error value.
 */
@Keep
fun OperationsManagerNonQual.signDocumentsOffline(
    user: User,
    confirmedDocuments: List<Operation.Document>,
    params: OperationsManager.SignParams,
    onError: ((OperationsManager.ApproveRequest) -> Unit),
    onSuccess: ((OperationsManager.ApproveRequest) -> Unit)
) {
    OperationsManagerNonQual.signDocumentsOffline(user, confirmedDocuments, params, object : ApproveRequestNetworkCallback {
        override fun success(request: OperationsManager.ApproveRequest) {
            onSuccess.invoke(request)
        }

        override fun error(request: OperationsManager.ApproveRequest) {
            onError.invoke(request)
        }
    })
}

/**
 * Success carries no data, so onSuccess takes no arguments.
 */
@Keep
fun OperationsManagerNonQual.confirmOperation(
    user: User,
    approveRequest: OperationsManager.ApproveRequest,
    onError: ((NetworkError) -> Unit),
    onSuccess: (() -> Unit)
) {
    OperationsManagerNonQual.confirmOperation(user, approveRequest, object : NetworkCallback {
        override fun success() {
            onSuccess.invoke()
        }

        override fun error(error: NetworkError) {
            onError.invoke(error)
        }
    })
}

/**
 * The document lists and sign mode may be null and pass through as given. Both outcomes deliver an
 * ApproveRequest, the type the ApproveRequest-taking overloads accept.
 */
@Keep
fun OperationsManagerNonQual.confirmOperation(
    user: User,
    operation: Operation,
    documentsToConfirm: List<Operation.Document>?,
    documentsToDecline: List<Operation.Document>?,
    signMode: OperationsManager.SignMode?,
    keysSource: KeysSource,
    onError: ((OperationsManager.ApproveRequest) -> Unit),
    onSuccess: ((OperationsManager.ApproveRequest) -> Unit)
) {
    OperationsManagerNonQual.confirmOperation(
        user,
        operation,
        documentsToConfirm,
        documentsToDecline,
        signMode,
        keysSource, object : ApproveRequestNetworkCallback {
            override fun success(request: OperationsManager.ApproveRequest) {
                onSuccess.invoke(request)
            }

            override fun error(request: OperationsManager.ApproveRequest) {
                onError.invoke(request)
            }
        })
}
