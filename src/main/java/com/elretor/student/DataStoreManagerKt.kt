/*
 * Declares the Preferences DataStore that DataStoreManager reads and writes, plus two blocking
 * DynamoDB helpers. Each helper builds its own Cognito credentials provider and client for
 * AP_SOUTH_1 on every call, sends exactly one request and does no caching of its own. The network
 * call runs on the calling thread.
 */
@file:JvmName("DataStoreManagerKt")

package com.elretor.student

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.amazonaws.services.dynamodbv2.model.GetItemRequest
import com.amazonaws.services.dynamodbv2.model.GetItemResult
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest

/**
 * The delegate must stay at top level so that every Context access shares one DataStore for this
 * file name.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "COLLEGE_NAME")
/**
 * Returns the raw GetItemResult. The key map always holds two entries, one for the partition
 * attribute and one for the sort attribute.
 */
fun getTableItem(context : Context, tableNameVal : String, keyName : String, keyVal : String, sortKeyName: String?, sortKeyVal: String?): GetItemResult {
    var credentialsProvider = CognitoCachingCredentialsProvider(
        context,
        "COGNITO_IDENTITY_POOL_ID",
        Regions.AP_SOUTH_1
    )

    val client = AmazonDynamoDBClient(credentialsProvider)
    // The client region is set explicitly to match the region of the credentials pool.
    client.setRegion(Region.getRegion(Regions.AP_SOUTH_1))

    val getItemRequest = GetItemRequest()
        .withTableName(tableNameVal)
        .withKey(mapOf(keyName to AttributeValue(keyVal), sortKeyName to AttributeValue(sortKeyVal)))

    return client.getItem(getItemRequest)
}

fun updateTableItem(context : Context, tableNameVal : String, keyName : String, keyVal: String, name : String, updateVal : String) {
    var credentialsProvider = CognitoCachingCredentialsProvider(
        context,
        "COGNITO_IDENTITY_POOL_ID",
        Regions.AP_SOUTH_1
    )

    val client = AmazonDynamoDBClient(credentialsProvider)
    client.setRegion(Region.getRegion(Regions.AP_SOUTH_1))
    // The "#P" placeholder lets any attribute name be used, including reserved words. For example,
    // name "status" and updateVal "done" make the expression SET status = "done".
    val ean = mapOf("#P" to name)
    val eav = mapOf(":val" to AttributeValue(updateVal))

    val updateItemRequest = UpdateItemRequest()
        .withTableName(tableNameVal)
        .withUpdateExpression("SET #P = :val")
        .withExpressionAttributeNames(ean)
        .withExpressionAttributeValues(eav)
        .withKey(mapOf(keyName to AttributeValue(keyVal)))

    client.updateItem(updateItemRequest)
}
