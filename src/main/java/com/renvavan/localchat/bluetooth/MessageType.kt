/*
 * Kinds of content a chat message can carry.
 */
package com.renvavan.localchat.bluetooth

enum class MessageType {
    TEXT,
    VOICE,
    LOCATION,
    IMAGE
}
