/*
 * Tests the in-app album. FakeMediaProvider answers for MediaStore's authority with three
 * generated PNGs. PhotoPickerTest opens the album, selects photos and walks them through the
 * editor one at a time, or checks the message shown when media permission is missing.
 */
package com.dorsania.sticker

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Color
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The device's media store: three photos made by the test, the first with no subject. */
class FakeMediaProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query returns ids 1 to 3 in a single _ID column, whatever its URI, selection or sort.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(MediaStore.Images.Media._ID)).apply { (1..3).forEach { addRow(arrayOf(it)) } }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Id 1 gets a blank 80 × 60 photo with no subject, and the others carry a red rectangle.
        val shapes = if (uri.lastPathSegment == "1") emptyArray() else arrayOf(intArrayOf(10, 10, 50, 40, Color.RED))
        // The PNG is regenerated into the cache on every open, named by its id.
        val file = photo(80, 60, *shapes).writeTo(File(context!!.cacheDir, "media-${uri.lastPathSegment}.png"))
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun getType(uri: Uri) = "image/png"
    /**
     * Writes are ignored: insert returns null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(AndroidJUnit4::class)
class PhotoPickerTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val app = App()

    @Before fun mediaStore() {
        seedLibrary()
        // The provider is registered before any test launches the app, so the album's queries
        // reach it.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
    }

    private fun openAlbum() = app.launch().also {
        rule.onNodeWithContentDescription("Add Library").performClick()
    }

    @Test fun pickedPhotosOpenTheEditorOneByOne() {
        // Without this grant the album shows its access prompt instead of photos.
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val scenario = openAlbum()
        rule.waitUntil(WAIT_MS) { rule.onAllNodesWithContentDescription("Photo").fetchSemanticsNodes().size == 3 }
        val photos = rule.onAllNodesWithContentDescription("Photo")
        // Selects photo 1, the flat one, and photo 3.
        photos[0].performClick()
        photos[2].performClick()
        rule.waitForText("2 selected")
        rule.onNodeWithText("Edit").performClick()
        // The first selected photo is the flat one.
        rule.waitForText("No subject found in this photo.")
        // Backing out of the editor returns to the album with one photo still selected, and a
        // second back leaves for the archive.
        scenario.back()
        rule.waitForText("1 selected")
        rule.waitUntil(WAIT_MS) { rule.onAllNodesWithContentDescription("Selected").fetchSemanticsNodes().size == 1 }
        scenario.back()
        rule.waitForText("Archive")
    }

    /**
     * No permission is granted here, so the album offers access instead of thumbnails.
     */
    @Test fun withoutPermissionTheAlbumSaysSo() {
        openAlbum()
        rule.onNodeWithText("Allow access", substring = true).assertExists()
        rule.onNodeWithContentDescription("Photo").assertDoesNotExist()
    }
}
