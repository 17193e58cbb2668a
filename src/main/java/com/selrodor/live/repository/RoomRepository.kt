package com.selrodor.live.repository

/**
 * The MQTT room: triggers are published to the topic `live/<room>`. Nothing sets a room, so it is
 * the one room "main".
 */
class RoomRepository {
    companion object {
        fun getRoomId(): String = "main"
    }
}
