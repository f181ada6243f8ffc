/*
 * Plays short success, failure and warning cues for scan results through one process-wide
 * SoundPool, and goes silent rather than crashing when audio objects cannot be created. init must
 * run first: it reads the persisted on/off switch, builds the pool once, registers a load listener
 * and queues every clip in OK_FAIL_PAIRS. The listener records finished loads in ready, and play
 * only sounds a clip whose load has completed, so a cue requested before loading ends is skipped
 * rather than delayed. playOk and playFail map a taskType to a clip, while playWarn prefers a
 * ToneGenerator beep and falls back to the failure clip.
 */
package com.kj.gun.ui.widget

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.media.ToneGenerator
import android.os.Build
import android.util.Log
import com.kj.gun.GunConfig
import com.kj.gun.R

/**
 * 操作结果提示音 —— SoundPool 常驻（默认全开）。
 * - 成功/失败按 taskType 选音效***；
 * - 警告（重复提交）走系统短蜂鸣 TONE_PROP_BEEP2（区别于失败的 fail.wav）。
 * 设置里的「语音提示」开关控制是否静音（持久化）。
 */
object GunSound {

    private const val TAG = "GunSound"
    /**
     * Used as both the left and right volume in SoundPool.play, whose scale runs from 0.0 to 1.0.
     */
    private const val VOLUME = 0.9f

    /**
     * Values callers can pass as taskType; okRes and failRes match them after trimming and
     * upper-casing, so CANCEL_COMPLETE selects ok_cancel_complete or fail_cancel_complete.
     */
    const val ACTION_COMMON = ""
    const val ACTION_CANCEL_COMPLETE = "CANCEL_COMPLETE"
    const val ACTION_COMPLETE = "COMPLETE"
    const val ACTION_PACK = "PACK"
    const val ACTION_CANCEL_OP = "CANCEL_OP"
    const val ACTION_CANCEL_DAMAGE = "CANCEL_DAMAGE"

    /**
     * Null until init succeeds, and stays null if creation throws, which turns every play into a
     * logged no-op.
     */
    private var pool: SoundPool? = null
    /**
     * Built lazily by ensureTone on the first warning and reused afterwards.
     */
    private var tone: ToneGenerator? = null
    /**
     * Context that load passes to SoundPool.load; load does nothing while this is null.
     */
    private var appContext: Context? = null
    /**
     * Raw resource id to SoundPool sample id. An entry means the load was queued, not that it
     * finished.
     */
    private val soundIds = HashMap<Int, Int>()
    /** sampleId → resId，给 LoadCompleteListener 反查用 */
    private val rawOfSample = HashMap<Int, Int>()
    /** onLoadComplete 后置位的"已就绪"集合 */
    private val ready = HashSet<Int>()
    /**
     * Volatile so that a change from setEnabled is visible to the next cue on any thread.
     */
    @Volatile
    private var enabled: Boolean = true

    /* ---------- 全部预热资源 ---------- */
    private val OK_FAIL_PAIRS: IntArray = intArrayOf(
        R.raw.success, R.raw.fail,
        R.raw.ok_receive, R.raw.fail_receive,
        R.raw.ok_putaway, R.raw.fail_putaway,
        R.raw.ok_pick, R.raw.fail_pick,
        R.raw.ok_ship, R.raw.fail_ship,
        R.raw.ok_move, R.raw.fail_move,
        R.raw.ok_count, R.raw.fail_count,
        R.raw.ok_palletize, R.raw.fail_palletize,
        R.raw.ok_unpalletize, R.raw.fail_unpalletize,
        R.raw.ok_repalletize, R.raw.fail_repalletize,
        R.raw.ok_pack, R.raw.fail_pack,
        R.raw.ok_complete, R.raw.fail_complete,
        R.raw.ok_cancel_complete, R.raw.fail_cancel_complete,
        R.raw.ok_cancel_op, R.raw.fail_cancel_op,
        R.raw.ok_cancel_damage, R.raw.fail_cancel_damage
    )

    /** 初始化：开声音池预热成功/失败资源。
     *  任何 native 侧创建失败都不要 crash —— 扫描主流程不能因为提示音整机白屏。 */
    fun init(context: Context) {
        // Prefers the application context and falls back to the given one when applicationContext
        // is null.
        val app = context.applicationContext ?: context
        appContext = app
        // The switch is reread from prefs on every init call, even when the pool already exists.
        enabled = GunConfig.isSoundEnabled(app)

        // Only the first successful init builds the pool; later calls only refresh appContext and
        // enabled.
        if (pool != null) return
        // Catching Throwable, errors included, leaves pool null and ends init instead of crashing.
        val sp = try {
            createPool()
        } catch (t: Throwable) {
            // 这里不抛出，避免进程级 crash；主流程继续工作。
            Log.w(TAG, "SoundPool 创建失败，本次进程不出提示音：${t.message.orEmpty()}")
            null
        } ?: return

        // Loads finish asynchronously; status 0 means success, and the sample id is mapped back to
        // its raw resource so that ready is keyed like soundIds.
        sp.setOnLoadCompleteListener { _, sampleId, status ->
            if (status != 0) return@setOnLoadCompleteListener
            val res = rawOfSample[sampleId] ?: return@setOnLoadCompleteListener
            // ready is guarded by its own lock because both this callback and play touch it.
            synchronized(ready) { ready.add(res) }
        }
        // Assigned before preloading because load returns early while pool is null.
        pool = sp

        // Queues all 30 clips up front, so the first cue of a task type usually finds its sample
        // already loading or ready.
        for (res in OK_FAIL_PAIRS) load(res)

        Log.i(TAG, "init: preload ${OK_FAIL_PAIRS.size} sounds, enabled=$enabled")
    }

    /**
     * Returns the cached switch without reading prefs.
     */
    fun isEnabled(): Boolean = enabled

    /** 从 prefs 重新取一次开关。 */
    fun isEnabled(context: Context): Boolean = GunConfig.isSoundEnabled(context)

    /**
     * Updates the in-memory switch first, so the very next cue obeys it, then persists it through
     * GunConfig.
     */
    fun setEnabled(context: Context, on: Boolean) {
        enabled = on
        val app = context.applicationContext ?: context
        GunConfig.saveSoundEnabled(app, on)
        Log.i(TAG, "setEnabled=$on")
    }

    /** 成功提示音，按 taskType 选***效（taskType 空串=通用）。 */
    fun playOk(taskType: String = ACTION_COMMON) =
        play(okRes(taskType), "ok", taskType)

    /** 失败提示音，按 taskType 选***效（taskType 空串=通用）。 */
    fun playFail(taskType: String = ACTION_COMMON) =
        play(failRes(taskType), "fail", taskType)

    /**
     * 警告提示音（短蜂鸣 BEEP2）：用于"重复提交/无变化"等业务警告。
     * 与失败提示音区分开，避免用户把"已忽略重复点击"误当成"出错了"。
     */
    fun playWarn(taskType: String = ACTION_COMMON) {
        // Checked here as well because the beep path does not go through play.
        if (!enabled) return
        val generator = ensureTone()
        if (generator == null) {
            // 没蜂鸣器就降级回 fail 音，至少能提示一下。
            play(failRes(taskType), "warn->fail", taskType)
            return
        }
        try {
            // TONE_PROP_BEEP2：短蜂鸣 ~200ms，区别于失败音。
            generator.startTone(ToneGenerator.TONE_PROP_BEEP2, 200)
            Log.i(TAG, "play warn($taskType): beep2")
        } catch (t: Throwable) {
            Log.w(TAG, "警告音失败，退回 fail.wav：${t.message.orEmpty()}")
            play(failRes(taskType), "warn->fail", taskType)
        }
    }

    /**
     * Trims and upper-cases first, so " pick " and "Pick" both give ok_pick; any value not listed
     * gets the generic success clip.
     */
    private fun okRes(taskType: String): Int = when (taskType.trim().uppercase()) {
        "RECEIVE" -> R.raw.ok_receive
        "PUTAWAY" -> R.raw.ok_putaway
        "PICK" -> R.raw.ok_pick
        "SHIP" -> R.raw.ok_ship
        "MOVE" -> R.raw.ok_move
        "PACK" -> R.raw.ok_pack
        "COMPLETE" -> R.raw.ok_complete
        "COUNT" -> R.raw.ok_count
        "PALLETIZE" -> R.raw.ok_palletize
        "UNPALLETIZE" -> R.raw.ok_unpalletize
        "REPALLETIZE" -> R.raw.ok_repalletize
        "CANCEL_COMPLETE" -> R.raw.ok_cancel_complete
        "CANCEL_OP" -> R.raw.ok_cancel_op
        "CANCEL_DAMAGE" -> R.raw.ok_cancel_damage
        else -> R.raw.success
    }

    /**
     * Mirrors okRes case for case; any value not listed gets the generic fail clip.
     */
    private fun failRes(taskType: String): Int = when (taskType.trim().uppercase()) {
        "RECEIVE" -> R.raw.fail_receive
        "PUTAWAY" -> R.raw.fail_putaway
        "PICK" -> R.raw.fail_pick
        "SHIP" -> R.raw.fail_ship
        "MOVE" -> R.raw.fail_move
        "PACK" -> R.raw.fail_pack
        "COMPLETE" -> R.raw.fail_complete
        "COUNT" -> R.raw.fail_count
        "PALLETIZE" -> R.raw.fail_palletize
        "UNPALLETIZE" -> R.raw.fail_unpalletize
        "REPALLETIZE" -> R.raw.fail_repalletize
        "CANCEL_COMPLETE" -> R.raw.fail_cancel_complete
        "CANCEL_OP" -> R.raw.fail_cancel_op
        "CANCEL_DAMAGE" -> R.raw.fail_cancel_damage
        else -> R.raw.fail
    }

    /**
     * Both branches allow at most 4 overlapping cues; API 21 and later tag them as sonification,
     * older devices play on the notification stream.
     */
    private fun createPool(): SoundPool {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build()
        } else {
            @Suppress("DEPRECATION")
            SoundPool(4, AudioManager.STREAM_NOTIFICATION, 0)
        }
    }

    /**
     * Skips when the pool or context is missing or the resource is already queued. A non-positive
     * sample id records nothing, so a later call retries the load.
     */
    private fun load(res: Int) {
        val sp = pool ?: return
        if (soundIds.containsKey(res)) return
        val app = appContext ?: return
        try {
            val id = sp.load(app, res, 1)
            if (id > 0) {
                soundIds[res] = id
                rawOfSample[id] = res
            } else {
                Log.w(TAG, "load 失败 res=0x${Integer.toHexString(res)}")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "load 异常 res=0x${Integer.toHexString(res)}：${t.message.orEmpty()}")
        }
    }

    /**
     * Checks run in order: switch, pool, lazy load, sample id, readiness. A clip whose load is
     * retried here cannot be ready yet, so this call is skipped and a later one plays it.
     */
    private fun play(resId: Int, label: String, taskType: String) {
        if (!enabled) {
            Log.i(TAG, "skip $label($taskType): 语音提示已关闭")
            return
        }
        val sp = pool ?: run {
            Log.w(TAG, "skip $label($taskType): SoundPool 未初始化")
            return
        }
        load(resId)
        // Returns silently when the load failed again.
        val id = soundIds[resId] ?: return
        val isReady = synchronized(ready) { ready.contains(resId) }
        if (!isReady) {
            Log.w(TAG, "skip $label($taskType): 音频尚未就绪 res=0x${Integer.toHexString(resId)}")
            return
        }
        val sid = try {
            // Priority 1, no loop, normal rate; a stream id of 0 means playback did not start, and
            // an exception is also logged as 0.
            sp.play(id, VOLUME, VOLUME, 1, 0, 1f)
        } catch (t: Throwable) {
            Log.w(TAG, "play 异常：${t.message.orEmpty()}")
            0
        }
        Log.i(TAG, "play $label($taskType) res=0x${Integer.toHexString(resId)} stream=$sid")
    }

    /**
     * Caches the first generator that constructs; if construction throws, returns null and tries
     * again on the next warning.
     */
    private fun ensureTone(): ToneGenerator? {
        tone?.let { return it }
        return try {
            // 音量 80，走 STREAM_NOTIFICATION 通道。
            ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80).also { tone = it }
        } catch (t: Throwable) {
            Log.w(TAG, "ToneGenerator 不可用：${t.message.orEmpty()}")
            null
        }
    }
}
