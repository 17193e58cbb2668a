package com.selrodor.live.repository

// SKELETON: behaviour to be written (engine issue)
class RoomRepository {
    companion object {
        fun getRoomId(): String = "main"
    }
}
