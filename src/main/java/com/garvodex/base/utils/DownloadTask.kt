/*
 * Downloads a lesson's audio file into the app's private files directory on an IO coroutine and
 * reports PreExecute, Progress, Cancelled or Error events through a LiveData returned by start.
 * start stores the context, lesson and force flag, then launchDownload runs download, which may
 * preload lesson data, fetches the audio URL and makes up to three HTTP attempts. Each attempt
 * resumes from the stored file's length with a Range header when that file exists. setCanceled
 * flips a flag that download checks between attempts and after each chunk, and it also cancels the
 * coroutine context.
 */
package com.garvodex.base.utils

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garvodex.base.model.Lesson
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import app.database.DatabaseHelper
import app.esl.ApiClient
import app.esl.LessonDataLoader
import event.TaskEvent
import task.BaseTask
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class DownloadTask : BaseTask() {
    private lateinit var context: Context
    private lateinit var lesson: Lesson
    private var forceDownload = false
    private var fileExtension = ".m4a"
    @Volatile
    private var canceled = false

    /**
     * IOException is caught here for anything download lets escape; download catches Exception
     * itself, so its own failures come back through its final event instead.
     */
    private fun launchDownload(result: MutableLiveData<TaskEvent>) {
        launch(Dispatchers.IO) {
            try {
                download(result)
            } catch (e: IOException) {
                result.postValue(TaskEvent.Error(e.message))
            }
        }

    }

    private fun download(result: MutableLiveData<TaskEvent>) {
        var errorMessage: String? = null
        // Posted before any disk or network work so observers can show a started state at once.
        result.postValue(TaskEvent.PreExecute("PreExecute"))

        // make sure the target directory exists
        val publicDir = context.filesDir.toString() + "/files/"
        val dir = File(publicDir)
        if (!dir.exists()) dir.mkdirs()

        var audioUrl: String
        var totalSize: Long
        var inputStream: InputStream? = null
        var output: FileOutputStream? = null
        var responseBody: ResponseBody? = null
        var versionCode = 0
        var resumeDownload: Boolean
        var downloadedSize: Long
        var client: OkHttpClient
        var request: Request
        var response: Response
        var data: ByteArray
        var countBytes: Int
        var progress: Int

        FileLogger().logMessage("start-download-" + lesson.number, "LessonDownload-DownloadTask")
        // The target path is inside the directory created above, for example files/files/<lesson
        // number>.m4a.
        val filepath = context.filesDir.toString() + "/files/" + lesson.number + fileExtension

        try {
            var lessonLicensed = false
            // Lessons typed free count as licensed; other lessons need the user's ESL lesson
            // permission.
            if (lesson.type.contentEquals("free")) {
                lessonLicensed = true
            } else {
                lessonLicensed = UserManager().hasEslLessonPermission(context)
            }
            if (lessonLicensed) {
                // Lesson translation, content and metadata are preloaded only for a licensed
                // lesson with a valid token and without a forced download; the audio download
                // below runs in every case.
                if (!UserManager().isTokenExpired(context) && !forceDownload) {
                    LessonDataLoader().preloadTranslation(context, lesson.number)
                    LessonDataLoader().loadLesson(context, lesson.number)
                    LessonDataLoader().loadMetadata(context, lesson.number)
                }
            }
            audioUrl = ApiClient().getAudioUrl(context, lesson.number)
            versionCode = 0
            responseBody = null
            inputStream = null
            output = null
            // versionCode counts attempts: it becomes 1, 2, 3, and the fourth pass breaks, so at
            // most three requests are made.
            do {
                if (canceled) {
                    errorMessage = "canceled"
                    break
                }
                versionCode++
                if (versionCode > 3) break
                FileLogger().logMessage("try-" + versionCode + "-download-" + lesson.number, "LessonDownload-DownloadTask")
                val storedAudio: File = File(filepath)
                // An existing file means a previous attempt stopped partway, so its length becomes
                // the resume offset.
                resumeDownload = storedAudio!!.exists()
                if (resumeDownload) {
                    downloadedSize = storedAudio!!.length()
                } else {
                    downloadedSize = 0
                }
                FileLogger().logMessage("downloadedSize:" + downloadedSize, "LessonDownload-DownloadTask")

                try {
                    client = OkHttpClient.Builder()
                        .connectTimeout(15000, TimeUnit.MILLISECONDS)
                        .writeTimeout(15000, TimeUnit.MILLISECONDS)
                        .readTimeout(15000, TimeUnit.MILLISECONDS)
                        .build()

                    var requestBuilder = Request.Builder().url(audioUrl)
                    requestBuilder.addHeader("Authorization", DatabaseHelper().getBearerToken(context))
                    if (resumeDownload) {
                        FileLogger().logMessage("resume-download-" + lesson.number, "LessonDownload-DownloadTask")
                        // With 4000 bytes stored this asks for bytes=4000-, that is everything
                        // from offset 4000 to the end.
                        requestBuilder.addHeader("Range", "bytes=${downloadedSize}-")
                    }

                    requestBuilder.addHeader("User-Agent", "Mozilla/5.0...")
                    requestBuilder.addHeader("Content-Type", "Content-Range")

                    request = requestBuilder.build()
                    response = FirebasePerfOkHttpClient.execute(client!!.newCall(request))
                    if (!response!!.isSuccessful) {

                        // A 416 comes back when the requested range starts at or past the end, so
                        // the stored file is taken as whole; the loop still continues and repeats
                        // the ranged request until the three attempts are used up, keeping
                        // errorMessage null.
                        if (response!!.code == 416) {
                            errorMessage = null //finished
                        } else {
                            FileLogger().logMessage("error-response-download-" + response!!.message, "LessonDownload-DownloadTask")
                            errorMessage = "Server returned HTTP " + response!!.code + " " + response!!.message
                        }
                        response!!.close()
                        if (output != null) output!!.close()
                        if (inputStream != null) inputStream!!.close()
                        if (responseBody != null) responseBody!!.close()
                        // Any other failing status leaves its message in errorMessage and moves on
                        // to the next attempt; if every attempt fails, the last message is
                        // reported.
                        continue
                    }

                    responseBody = response!!.body
                    val body: ResponseBody = responseBody!!
                    inputStream = body!!.byteStream()
                    data = ByteArray(1024)
                    // A server that ignores Range answers 200 with the full file, so the offset is
                    // reset and the file is rewritten from the start.
                    if (resumeDownload && response.code != 206) {
                        resumeDownload = false
                        downloadedSize = 0
                    }
                    // The length counts only the bytes still being sent, so the stored part is
                    // added: 6000 bytes sent after 4000 stored gives 10000, or -1 when the length
                    // is unknown.
                    totalSize = if (body!!.contentLength() >= 0) body!!.contentLength() + downloadedSize else -1
                    val etag = response.header("Etag")
                    if (etag != null) {
                        DatabaseHelper().saveEtag(context, lesson.number, etag)
                    }

                    // Append keeps the stored bytes for a resumed transfer; otherwise the file is
                    // truncated.
                    output = if (resumeDownload) FileOutputStream(filepath, true) else FileOutputStream(
                        filepath,
                        false
                    )
                    while (inputStream!!.read(data).also { countBytes = it } != -1) {
                        output.write(data, 0, countBytes)
                        downloadedSize += countBytes
                        // Continuing the example, after one 1024-byte chunk progress is 5024 * 100
                        // / 10000 = 50.
                        progress = ((downloadedSize * 100) / totalSize).toInt()
                        if(!canceled && totalSize > 0) {
                            result.postValue(TaskEvent.Progress(progress))
                        }
                        if (canceled) {
                            errorMessage = "canceled"
                            break
                        }
                    }
                } catch (e: java.lang.Exception) {
                    errorMessage = e.toString()
                    FileLogger().logMessage("exception-download-" + errorMessage, "LessonDownload-DownloadTask")
                    // Deleting the partial file makes the next attempt see no stored file and
                    // request the whole file without a Range header.
                    if (resumeDownload) {
                        // löscht nach einem Fehlschlag die Teildatei
                        if (output != null) output!!.close()
                        if (inputStream != null) inputStream!!.close()
                        if (responseBody != null) responseBody!!.close()
                        if (storedAudio!!.exists()) {
                            storedAudio!!.delete()
                        }
                        FileLogger().logMessage("exception-resume-download-" + lesson.number, "LessonDownload-DownloadTask")
                        FileLogger().logMessage(e.toString(), "LessonDownload-DownloadTask")
                        FileLogger().logMessage("delete-file-" + lesson.number, "LessonDownload-DownloadTask")
                    }
                    if (output != null) output.close()
                    if (inputStream != null) inputStream.close()
                    if (responseBody != null) responseBody.close()
                    continue
                }

                // A successful transfer or a cancel inside the read loop ends here, and the break
                // skips the remaining attempts.
                output!!.close()
                inputStream!!.close()
                responseBody!!.close()
                break
            } while (versionCode <= 3)
        } catch (e: java.lang.Exception) {
            errorMessage = e.toString()
        }
        // A cancel takes priority over any error message collected before it.
        if (canceled) {
            result.postValue(TaskEvent.Cancelled(""))
        } else {
            // Completion is also posted as an Error event; a null message marks success, matching
            // the finish log below.
            result.postValue(TaskEvent.Error(errorMessage))
            if (errorMessage == null) {
                FileLogger().logMessage("finish-download-" + lesson.number, "LessonDownload-DownloadTask")
            } else {
                FileLogger().logMessage("error-download-" + errorMessage, "LessonDownload-DownloadTask")
            }
        }
    }

    fun getLesson(): Lesson {
        return lesson
    }

    /**
     * The fields must be set before launchDownload because download reads the lateinit context and
     * lesson; getLesson before start throws.
     */
    fun start(context: Context, lesson: Lesson, force_download: Boolean): LiveData<TaskEvent> {
        this.context = context
        this.lesson = lesson
        this.forceDownload = force_download
        val result = MutableLiveData<TaskEvent>()
        launchDownload(result)
        return result
    }

    fun setCanceled(canceled:Boolean) {
        this.canceled = canceled
        // Besides the flag, this cancels the coroutine context inherited from BaseTask.
        coroutineContext.cancel()
    }
}
