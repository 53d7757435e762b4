package event

/**
 * A stage of a lesson download, as DownloadTask reports it.
 */
sealed class TaskEvent {
    class PreExecute(val message: String) : TaskEvent()

    class Progress(val progress: Int) : TaskEvent()

    class Cancelled(val message: String) : TaskEvent()

    class Error(val message: String?) : TaskEvent()
}
