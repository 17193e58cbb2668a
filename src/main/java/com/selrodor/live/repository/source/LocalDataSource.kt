package com.selrodor.live.repository.source

import android.content.Context

// SKELETON: behaviour to be written (data issue)
class LocalDataSource(context: Context)
