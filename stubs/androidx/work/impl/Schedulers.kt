// Stand-in for WorkManager's Scheduler, Schedulers and WorkDatabase (in memory).
package androidx.work.impl

import androidx.work.Configuration
import androidx.work.impl.model.WorkGenerationalId

/** Runs work at its time. */
interface Scheduler {
    fun schedule(workSpecIds: List<String>)

    fun cancel(workSpecId: String)
}

/** The ids of the work waiting to run. */
class WorkDatabase(val pendingWork: List<String>)

/** Hands work to every scheduler. */
object Schedulers {
    /** Cancels [id] on every scheduler, then schedules the pending work again. */
    fun b(schedulers: List<Scheduler>?, id: WorkGenerationalId?, configuration: Configuration?, database: WorkDatabase?) {
        if (id != null) schedulers?.forEach { it.cancel(id.workSpecId) }
        schedulers?.forEach { it.schedule(database?.pendingWork.orEmpty()) }
    }
}
