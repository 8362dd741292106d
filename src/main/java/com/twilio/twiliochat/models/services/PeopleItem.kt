/*
 * Holds a person's id, first and last name, rep id and payout level name, and is
 * Java-serializable.
 */
package com.twilio.twiliochat.models.services

import java.io.Serializable

data class PeopleItem(val id: String,val firstName:String,val lastName:String,val repId:String,val payoutLevelName:String): Serializable {}
