/*
 * Runs a one-shot background job in the style of an async task: execute moves status from PENDING
 * to RUNNING, runs onPreExecute on the main thread, then runs doInBackground on a
 * Default-dispatcher thread, and hands the result to onPostExecute back on the main thread unless
 * the task is cancelled.
 */
package com.calratec.imagefinder.utils

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class CoroutinesAsyncTask<Params, Progress, Result> {

    private var cancelled: Boolean = false

    open fun onPreExecute() {}

    abstract fun doInBackground(vararg params: Params): Result

    open fun onPostExecute(result: Result) {}

    var status = Status.PENDING

    fun execute(vararg params: Params) {
        // A second execute call throws, with a RUNNING message while the job is under way and a
        // FINISHED message afterwards, so each instance runs at most once.
        if (status != Status.PENDING) {
            when (status) {
                Status.RUNNING ->
                    throw IllegalStateException(
                        "Cannot execute task:"
                                + " the task is already running."
                    )

                Status.FINISHED ->
                    throw IllegalStateException(
                        (("Cannot execute task:"
                                + " the task has already been executed "
                                + "(a task can be executed only once)"))
                    )

                else -> {}
            }
        }

        status = Status.RUNNING

        // run preExecute in main;
        val preExecute = GlobalScope.launch(Dispatchers.Main) {
            onPreExecute()
        }

        // run the task itself in another thread, once onPreExecute has run
        GlobalScope.launch(Dispatchers.Default) {
            // join makes doInBackground wait until onPreExecute has finished on the main thread.
            preExecute.join()
            val result: Result = doInBackground(*params) //run in another thread
            // Status becomes FINISHED before onPostExecute runs, so a repeat execute made from
            // inside onPostExecute already throws.
            status = Status.FINISHED
            withContext(Dispatchers.Main) { // post the result in main
                Log.d("Alpha", "after do in back ${status.name}--${isCancelled}")
                if (!isCancelled) onPostExecute(result) //update in main
            }
        }
    }

    protected val isCancelled: Boolean
        get() = cancelled
}
