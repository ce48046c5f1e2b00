package com.dorsania.sticker.segmentation

import com.google.mlkit.vision.segmentation.subject.Subject

private const val MIN_CONFIDENCE = 0.5f

/**
 * Picks which detected subject a point corresponds to.
 *
 * Among the subjects whose box contains the point, the one with the highest mask
 * confidence at that point (at least [MIN_CONFIDENCE]) wins; a point outside the
 * mask samples as 0 and counts as a miss. If no subject is hit, falls back to the
 * subject whose center is nearest to the point.
 */
fun pickSubject(subjects: List<Subject>, x: Int, y: Int): Subject? {
    if (subjects.isEmpty()) return null

    var best: Subject? = null
    // Starting at MIN_CONFIDENCE makes it a floor. With >=, a tie goes to the later subject in the
    // list.
    var bestConfidence = MIN_CONFIDENCE
    for (subject in subjects) {
        if (!containsPoint(subject, x, y)) continue
        val confidence = confidenceAt(subject, x - subject.startX, y - subject.startY)
        if (confidence >= bestConfidence) {
            bestConfidence = confidence
            best = subject
        }
    }
    if (best != null) return best

    // The fallback ignores confidence. Squares are taken in Long, since dx = 50000 already gives
    // 2.5e9, past Int range.
    return subjects.minByOrNull {
        val cx = it.startX + it.width / 2
        val cy = it.startY + it.height / 2
        val dx = (x - cx).toLong()
        val dy = (y - cy).toLong()
        dx * dx + dy * dy
    }
}

private fun containsPoint(subject: Subject, x: Int, y: Int): Boolean =
    x >= subject.startX && x < subject.startX + subject.width &&
        y >= subject.startY && y < subject.startY + subject.height

private fun confidenceAt(subject: Subject, localX: Int, localY: Int): Float {
    val mask = subject.confidenceMask
        ?: return 1f // no mask: trust the point-in-box hit above
    // Row-major mask of the subject's box: width 100, local (3, 2) gives index 203.
    val index = localY * subject.width + localX
    if (index < 0 || index >= mask.limit()) return 0f
    return mask.get(index)
}
