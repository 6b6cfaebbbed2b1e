package uk.co.valroro.disciple.core.repository.activities.model

import app.viewmodel.Identifiable
import org.joda.time.DateTime

/**
 * An entry of the member's notification centre: what happened, when, who it came from, whether it
 * was seen, and the deep link that it leads to ([actionV2] where there is one, else [action]).
 */
data class NotificationActivity(
    override val id: String,
    val text: String,
    val seen: Boolean,
    val imageUrl: String?,
    val userId: String?,
    val happenedAt: DateTime,
    val action: String,
    val actionV2: String?
) : Identifiable
