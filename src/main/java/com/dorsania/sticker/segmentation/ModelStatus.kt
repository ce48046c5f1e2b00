/*
 * Install progress states emitted by installSubjectModel; Completed and Failed are followed by
 * closing that flow.
 */
package com.dorsania.sticker.segmentation

sealed interface ModelStatus {
    data class Downloading(val bytesDownloaded: Long, val totalBytes: Long) : ModelStatus
    data object Installing : ModelStatus
    data object Completed : ModelStatus
    data class Failed(val errorCode: Int) : ModelStatus
}
