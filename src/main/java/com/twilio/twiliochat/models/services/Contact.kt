/*
 * Holds one contact's ids, name, payout level and two flags; every field is a string or boolean,
 * so Java serialization works.
 */
package com.twilio.twiliochat.models.services

import java.io.Serializable

data class Contact (
  val id: String,
    val repId: String,
  val firstName: String,
  val lastName: String,
  val payoutLevelType: String,
  val payoutLevelName: String,
  val hasChildren: Boolean,
  val enableInAppMessaging: Boolean
) : Serializable
