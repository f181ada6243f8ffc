package com.kj.gun.ui.task

import com.kj.gun.ui.widget.GunSound

/** 车牌键盘回调：播放 OK 音。 */
internal val PlateKeyboardOkSound: (String) -> Unit = { GunSound.playOk("") }
