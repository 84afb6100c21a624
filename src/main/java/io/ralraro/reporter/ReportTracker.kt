/*
 * Uploads CTRF reports in the background through a single shared instance. Each send is queued on
 * a pool of four daemon threads. A shutdown hook calls close, which waits up to five seconds for
 * queued uploads. Sends made after shutdown run on the caller's thread.
 */
package io.ralraro.reporter

import io.ralraro.license.core.util.LicenseConfig
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.ctrf.model.CtrfReport
import io.ralraro.reporter.internal.ReportUploader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ReportTracker : AutoCloseable {
    /**
     * The threads are daemons so they never keep the JVM alive; all of them share one name.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(4) { runnable ->
        Thread(runnable, "ralraro-report-tracker").apply { isDaemon = true }
    }

    init {
        // Every instance created registers its own hook.
        Runtime.getRuntime().addShutdownHook(Thread(::close))
    }

    companion object {
        /**
         * The instance is created on first access; initialize only forces that access.
         */
        val instance: ReportTracker by lazy { ReportTracker() }
        fun initialize(): ReportTracker = instance
    }

    fun send(report: CtrfReport, reportType: RawReportType, options: InsightsReportOptions, reportConfig: ReportConfig) {
        // Once the executor is shut down, send on the calling thread instead
        if (executor.isShutdown || executor.isTerminated) {
            sendIfAllowed(options, report, reportType, reportConfig)
            return
        }

        // The returned Future is discarded, so the caller never sees the upload's result or any
        // exception it throws.
        executor.submit<Boolean> { sendIfAllowed(options, report, reportType, reportConfig) }
    }

    private fun sendIfAllowed(options: InsightsReportOptions, ctrfReport: CtrfReport, reportType: RawReportType, reportConfig: ReportConfig): Boolean {
        // In CI mode the report is uploaded even when shipDisabled is set; otherwise shipDisabled
        // skips the upload and returns false.
        if (options.ci) return ReportUploader.send(ctrfReport, reportType, options, reportConfig)
        if (LicenseConfig.instance.utilization.shipDisabled) return false
        return ReportUploader.send(ctrfReport, reportType, options, reportConfig)
    }

    override fun close() {
        executor.shutdown()
        try {
            if (executor.awaitTermination(5L, TimeUnit.SECONDS)) return
            // This is reached only when the wait times out; shutdownNow then interrupts uploads
            // that are still running.
            executor.shutdownNow()
        } catch (e: InterruptedException) {
            executor.shutdownNow()
            // The interrupt flag is set again so callers can see that the wait was interrupted.
            Thread.currentThread().interrupt()
        }
    }
}
