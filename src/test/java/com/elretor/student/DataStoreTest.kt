/*
 * Checks DataStoreManager against the test application's storage: a key that was never saved reads
 * as null, a saved value reads back, and the getFromDataStore flow emits again when the value
 * changes. A second test calls the DynamoDB helpers and expects the AWS client to throw
 * AmazonClientException.
 */
package com.elretor.student

import com.amazonaws.AmazonClientException
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun storeSavesReadsAndFollowsChanges() = runBlocking {
        val store = DataStoreManager(app)
        assertNull(store.getFromDataStoreVal("never-saved"))
        store.saveToDataStore(DataStoreManager.COLLEGE_NAME, "elretor")
        assertEquals("elretor", store.getFromDataStoreVal(DataStoreManager.COLLEGE_NAME))

        // Saving inside onEach on the first value makes the new value the flow's next emission.
        // take(2) ends collection there; without it, toList would keep waiting.
        val seen = store.getFromDataStore(DataStoreManager.COLLEGE_NAME)
            .onEach { if (it == "elretor") store.saveToDataStore(DataStoreManager.COLLEGE_NAME, "nit") }
            .take(2).toList()
        assertEquals(listOf("elretor", "nit"), seen)
    }

    @Test
    fun dynamoDbCallsReachTheAwsClientAndEndInItsRefusal() {
        assertThrows(AmazonClientException::class.java) {
            getTableItem(app, "students", "id", "7", "college", "elretor")
        }
        assertThrows(AmazonClientException::class.java) {
            updateTableItem(app, "students", "id", "7", "status", "active")
        }
    }
}
