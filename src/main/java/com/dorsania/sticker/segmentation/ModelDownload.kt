/*
 * Checks for and installs the subject segmentation module through the Play services module install
 * client. installSubjectModel turns the client's listener callbacks into a Flow of ModelStatus.
 * Each collection registers a listener and sends an install request. It then emits progress until
 * a completed, failed or canceled state, or a failed request, closes the channel. Both functions
 * use SubjectSegmenter's module API, so they target the same client that segment later runs.
 */
package com.dorsania.sticker.segmentation

import android.content.Context

import com.google.android.gms.common.moduleinstall.InstallStatusListener
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.tasks.await

suspend fun isSubjectModelAvailable(context: Context): Boolean = try {
    ModuleInstall.getClient(context)
        .areModulesAvailable(SubjectSegmenter.moduleApi)
        .await()
        .areModulesAvailable()
} catch (e: Exception) {
    true
}

fun installSubjectModel(context: Context): Flow<ModelStatus> = callbackFlow {
    val client = ModuleInstall.getClient(context)
    val listener = InstallStatusListener { state ->
        when (state.installState) {
            // When progressInfo is null, both counts are 0, so a Downloading status can carry a
            // totalBytes of 0.
            ModuleInstallStatusUpdate.InstallState.STATE_DOWNLOADING -> trySend(
                ModelStatus.Downloading(
                    state.progressInfo?.bytesDownloaded ?: 0,
                    state.progressInfo?.totalBytesToDownload ?: 0,
                )
            )

            ModuleInstallStatusUpdate.InstallState.STATE_INSTALLING -> trySend(ModelStatus.Installing)
            ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED -> {
                trySend(ModelStatus.Completed)
                close()
            }

            ModuleInstallStatusUpdate.InstallState.STATE_FAILED -> {
                trySend(ModelStatus.Failed(state.errorCode))
                close()
            }

            // Cancellation closes the flow without emitting any status, so collectors see only a
            // normal completion.
            ModuleInstallStatusUpdate.InstallState.STATE_CANCELED -> close()
            else -> Unit
        }
    }
    val request = ModuleInstallRequest.newBuilder()
        .addApi(SubjectSegmenter.moduleApi)
        .setListener(listener)
        .build()
    // An already-installed module gets Completed emitted here, since no install happens. A failed
    // request closes the flow with that exception, which collectors receive as an error.
    client.installModules(request)
        .addOnSuccessListener { response ->
            if (response.areModulesAlreadyInstalled()) {
                trySend(ModelStatus.Completed)
                close()
            }
        }
        .addOnFailureListener { close(it) }
    // Suspends until a close above or the collector's cancellation ends the flow; either way the
    // status listener is then unregistered from the install client.
    awaitClose { client.unregisterListener(listener) }
}
