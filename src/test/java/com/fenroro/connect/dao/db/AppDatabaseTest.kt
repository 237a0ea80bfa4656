/*
 * Exercises the Room database through its DAOs, with every test body run on a worker thread. It
 * saves two configuration rows and reads back the newer one with its parsed colours. It also saves
 * a user, reads it back, then clears it. Finally it opens a hand-made version 1 database file
 * through a fresh singleton and checks that a full user row can be saved in it. onWorker blocks
 * the test thread until the worker finishes, so assertion failures surface in the test.
 */
package com.fenroro.connect.dao.db

import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import com.fenroro.connect.model.configuration.AppConfigDetail
import com.fenroro.connect.model.user.UserDetail
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.Executors
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    /**
     * This is the shared singleton. The migration test clears it by reflection so that getInstance
     * builds a new database over the file that test writes.
     */
    private val database = AppDatabase.getInstance(RuntimeEnvironment.getApplication())

    /**
     * Builds the entity through Gson, so the keys are the entity's serialized names. action_color
     * holds text that is no colour, and the first test expects it to read back as the grey
     * fallback.
     */
    private fun config(id: Int, name: String) = Gson().fromJson(
        """{"id":$id,"name":"$name","primary_color":"#123456","action_color":"oops"}""", AppConfigDetail::class.java
    )

    /** Room refuses the main thread, so each test runs on a worker as the app's io scheduler does. */
    private fun onWorker(block: () -> Unit) {
        // get() waits for the block and rethrows anything it threw, wrapped in an
        // ExecutionException, so a failed assertion on the worker still fails the test.
        Executors.newSingleThreadExecutor().submit(block).get()
    }

    @Test
    fun latestConfigurationIsRead() = onWorker {
        database.appDao().saveConfig(config(1, "Old"))
        database.appDao().saveConfig(config(3, "New"))
        // Rows with ids 1 and 3 were saved, and getAppConfig yields the one named New, the row
        // with the higher id. The older row stays readable by its id.
        val stored = database.appDao().getAppConfig().blockingGet()
        assertEquals("New", stored.name)
        assertEquals(0xFF123456.toInt(), stored.primaryColorInt)
        assertEquals(0xFF9E9E9E.toInt(), stored.actionColorInt)
        assertEquals("Old", database.appDao().getAppConfigById(1).blockingGet().name)
    }

    @Test
    fun userRoundTrip() = onWorker {
        val dao = database.userDao()
        dao.saveUserDetail(UserDetail(id = 5, firstName = "Sam", mobileNumber = "0501234567", pubnubUsername = "pn5"))
        assertEquals("pn5", dao.getUserDetail(5).blockingGet().pubnubUsername)
        assertEquals("0501234567", dao.getMobileNumber(5).blockingGet())
        dao.clearRecords()
        // Once clearRecords has run, the query has no row to emit, so blockingGet throws.
        assertThrows(Exception::class.java) { dao.getUserDetail(5).blockingGet() }
    }

    @Test
    fun anUpdateMigratesTheDatabaseAnEarlierVersionLeft() = onWorker {
        val app = RuntimeEnvironment.getApplication()
        // Creates the file Room opens under this name, holding only a bare user_detail table and
        // user_version 1.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ConnectDB.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE user_detail (id INTEGER PRIMARY KEY)")
            it.version = 1
        }
        // the updated app starts in a new process
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val dao = AppDatabase.getInstance(app).userDao()
        // This save works only if opening the file brought user_detail up to the entity's current
        // columns.
        dao.saveUserDetail(UserDetail(id = 5, firstName = "Sam"))
        assertEquals("Sam", dao.getUserDetail(5).blockingGet().firstName)
    }
}
