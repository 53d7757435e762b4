/*
 * Decides off the main thread whether to show a playlist reward sheet, then shows it on the main
 * thread. checkPlaylistReward queues runRewardCheck on a single-thread executor, so checks run one
 * at a time in call order; the check picks a configured reward the user qualifies for, finds a
 * playlist with a matching pending event and posts showRewardSheet through a main-looper Handler.
 */
package app.playlists

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.FragmentManager
import app.calendar.ScheduleDetails
import app.database.PlaylistDatabase
import app.sheets.RewardDialog
import com.garvodex.base.model.PlayList
import com.garvodex.base.utils.ConfigHandler
import com.garvodex.base.utils.UserManager
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PlaylistRewardChecker{
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun checkPlaylistReward(context: Context, fragmentManager: FragmentManager) {
        executor.execute { runRewardCheck(context, fragmentManager) }
    }

    private fun runRewardCheck(context: Context, fragmentManager: FragmentManager) {
        var schedule100: ScheduleDetails? = null
        var schedule66: ScheduleDetails? = null

        val rewards = ConfigHandler.rewards ?: ArrayList()
        for (detail in rewards) {
            // The first keyword found decides the test, in the order Demo, Free, Premium,
            // Lifetime; e.g. a location holding both Free and All is judged only by
            // needsEslOnboarding.
            val qualifies = when {
                detail.location!!.contains("Demo") -> UserManager().isLoggedOut(context)
                detail.location!!.contains("Free") -> UserManager().needsEslOnboarding(context)
                detail.location!!.contains("Premium") -> UserManager().hasEslLessonPermission(context)
                detail.location!!.contains("Lifetime") -> UserManager().hasEslLessonAccess(context)
                else -> detail.location!!.contains("All")
            }
            if (qualifies) {
                // A qualifying reward with remark 100 ends the scan; any other qualifying reward
                // overwrites schedule66, so the last one seen before the break is kept.
                if (detail.remark.contentEquals("100")) {
                    schedule100 = detail
                    break
                } else {
                    schedule66 = detail
                }
            }
        }

        if (schedule100 == null && schedule66 == null) return

        val playList = arrayOfNulls<PlayList>(1)
        val playlists = PlaylistDatabase().getPlaylists(context)

        // A playlist with a pending play_100 event wins and drops the 66 reward; the second pass
        // runs only when no such playlist was found.
        for (list in playlists) {
            if (list.id != null && schedule100 != null) {
                if (PlaylistDatabase().hasPendingEvent(context, list.id!!, "play_100")) {
                    schedule66 = null
                    playList[0] = list
                    break
                }
            }
        }
        if (playList[0] == null) {
            for (list in playlists) {
                if (list.id != null && schedule66 != null) {
                    if (PlaylistDatabase().hasPendingEvent(context, list.id!!, "play_66")) {
                        schedule100 = null
                        playList[0] = list
                        break
                    }
                }
            }
        }

        // After a match only one schedule is left, e.g. a play_66 match nulls schedule100, so
        // reward is schedule66.
        val reward = schedule100 ?: schedule66
        Log.d("checkUserPlayListReward", "reward:" + reward?.remark
                + "->" + (if (playList[0] != null) playList[0]!!.name else null)
        )

        if (playList[0] != null && reward != null) {
            val finalReward = reward
            // The sheet is posted to the main looper because fragment dialogs must be shown from
            // the main thread, not the executor.
            mainHandler.post { showRewardSheet(finalReward, playList[0]!!, fragmentManager) }
        }
    }

    private fun showRewardSheet(reward: ScheduleDetails,
        playList: PlayList,
        fragmentManager: FragmentManager) {
        RewardDialog(reward, playList)
            .show(fragmentManager, "playlistRewardSheet")
    }
}
