/*
 * Draws checkerboard backgrounds and a column of sliders that edit a StickerSettings value. Each
 * slider change or reset calls onChange with a copy of the settings in which only one field
 * differs. The caller owns the state and must pass the new settings back in for the slider and its
 * label to move. themedCheckerboard picks colours from the system dark-theme flag and then hands
 * off to checkerboard.
 */
package com.dorsania.sticker.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.dorsania.sticker.data.StickerSettings

import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Paints square cells behind the content, sized in raw pixels rather than dp; cellPx is expected
 * to be positive.
 */
fun Modifier.checkerboard(
    cellPx: Float = 36f,
    light: Color = Color(0xFFE6E6E6),
    dark: Color = Color(0xFFC2C2C2),
): Modifier = drawBehind {
    // ceil adds a partial cell so right and bottom edges are covered, e.g. width 100 with cellPx
    // 36 gives 2.78, so 3 columns.
    val cols = ceil(size.width / cellPx).toInt()
    val rows = ceil(size.height / cellPx).toInt()
    for (y in 0 until rows) {
        for (x in 0 until cols) {
            // The parity of x+y alternates the colours: (0,0) is light, (1,0) is dark and (1,1) is
            // light again.
            drawRect(
                color = if ((x + y) % 2 == 0) light else dark,
                topLeft = Offset(x * cellPx, y * cellPx),
                size = Size(cellPx, cellPx),
            )
        }
    }
}

@Composable
fun Modifier.themedCheckerboard(): Modifier {
    val dark = isSystemInDarkTheme()
    return if (dark) checkerboard(light = Color(0xFF3A3A3A), dark = Color(0xFF2B2B2B))
    else checkerboard()
}

/** Sliders for the sticker decoration settings. When [basicOnly] is true, only the two
 *  baseline effects (white border + drop shadow) are shown. */
@Composable
fun DecorationControls(
    settings: StickerSettings,
    onChange: (StickerSettings) -> Unit,
    modifier: Modifier = Modifier,
    basicOnly: Boolean = false,
) {
    // Every slider is built the same way, and its reset writes 0f to the field it edits.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // borderPercent is already a percentage from 0 to 10, so percentLabel prints it unscaled,
        // e.g. 2.5 shows "2.5%".
        LabeledSlider(
            label = "White border",
            valueLabel = percentLabel(settings.borderPercent),
            value = settings.borderPercent,
            range = 0f..10f,
            onValueChange = { onChange(settings.copy(borderPercent = it)) },
            onReset = { onChange(settings.copy(borderPercent = 0f)) },
        )
        // shadowStrength is a fraction scaled by 100 for display, e.g. 0.456 shows "46%".
        LabeledSlider(
            label = "Drop shadow",
            valueLabel = "${(settings.shadowStrength * 100).roundToInt()}%",
            value = settings.shadowStrength,
            range = 0f..1f,
            onValueChange = { onChange(settings.copy(shadowStrength = it)) },
            onReset = { onChange(settings.copy(shadowStrength = 0f)) },
        )
        // With basicOnly the remaining fields stay hidden, but copy still carries their values
        // through each change.
        if (!basicOnly) {
            // Signed effects span −1..1, so a reset to 0 puts the thumb in the middle of the
            // track.
            LabeledSlider(
                label = "Contrast",
                valueLabel = signedPercent(settings.contrast),
                value = settings.contrast,
                range = -1f..1f,
                onValueChange = { onChange(settings.copy(contrast = it)) },
                onReset = { onChange(settings.copy(contrast = 0f)) },
            )
            LabeledSlider(
                label = "Lightness",
                valueLabel = signedPercent(settings.lightness),
                value = settings.lightness,
                range = -1f..1f,
                onValueChange = { onChange(settings.copy(lightness = it)) },
                onReset = { onChange(settings.copy(lightness = 0f)) },
            )
            LabeledSlider(
                label = "Saturation",
                valueLabel = signedPercent(settings.saturation),
                value = settings.saturation,
                range = -1f..1f,
                onValueChange = { onChange(settings.copy(saturation = it)) },
                onReset = { onChange(settings.copy(saturation = 0f)) },
            )
            // Sharpness uses the same 0..1 fraction and the same label scaling as the shadow
            // slider.
            LabeledSlider(
                label = "Sharpness",
                valueLabel = "${(settings.sharpness * 100).roundToInt()}%",
                value = settings.sharpness,
                range = 0f..1f,
                onValueChange = { onChange(settings.copy(sharpness = it)) },
                onReset = { onChange(settings.copy(sharpness = 0f)) },
            )
            // Crop is a raw percentage from 0 to 5, labelled the same way as the border.
            LabeledSlider(
                label = "Crop edges",
                valueLabel = percentLabel(settings.cropPercent),
                value = settings.cropPercent,
                range = 0f..5f,
                onValueChange = { onChange(settings.copy(cropPercent = it)) },
                onReset = { onChange(settings.copy(cropPercent = 0f)) },
            )
        }
    }
}

/**
 * format uses the default locale, so the decimal separator can be a comma.
 */
private fun percentLabel(value: Float): String = "%.1f%%".format(value)

private fun signedPercent(value: Float): String {
    // Rounds before the sign check, so -0.004 becomes 0 and shows "0%", while 0.256 shows "+26%";
    // negative values keep their own minus sign.
    val p = (value * 100).roundToInt()
    return (if (p > 0) "+" else "") + "$p%"
}

/** Slider with a left label and a value label; tapping the value label calls [onReset]. */
@Composable
private fun LabeledSlider(
    label: String,
    valueLabel: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
    onReset: (() -> Unit)? = null,
) {
    // Tapping the value label is the only path to onReset; the Slider never receives
    // it, so releasing the thumb does not fire it.
    Column {
        // SpaceBetween pushes the name to the left edge and the value to the right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            // The value text is clickable only when onReset is non-null; every caller in this file
            // passes one.
            Text(
                valueLabel,
                modifier = if (onReset != null) Modifier.clickable { onReset() } else Modifier,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        // The slider has no steps, so it emits continuous values while dragging, and each value
        // becomes a fresh settings copy.
        Slider(
            value = value,
            onValueChange = onValueChange,
            valueRange = range,
        )
    }
}
