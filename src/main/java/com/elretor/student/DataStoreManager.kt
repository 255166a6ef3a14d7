/*
 * Stores and reads string preferences in the context's shared DataStore, using plain string key
 * names. Writes go through edit, and reads come either as a live Flow or as one suspended
 * snapshot.
 */
package com.elretor.student

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class DataStoreManager(private val context: Context) {
    suspend fun saveToDataStore(key: String, value: String) {
        context.dataStore.edit { preferences ->
            preferences[stringPreferencesKey(key)] = value
        }
    }

    /**
     * The Flow emits null while the key is absent, and emits again after each change to the store.
     */
    fun getFromDataStore(key: String): Flow<String?> {
        return context.dataStore.data.map { preferences ->
            preferences[stringPreferencesKey(key)]
        }
    }

    /**
     * Suspends only until the first snapshot arrives, and returns null for an unknown key.
     */
    suspend fun getFromDataStoreVal(key: String): String? {
        val preferences = context.dataStore.data.first()
        return preferences[stringPreferencesKey(key)]
    }

    companion object {
        val COLLEGE_NAME = "collegeName"
        val TOKEN = "Token"
    }

}
