/*
 * Processes service builds on two paths: a single ServiceBuild that already holds its data, and a
 * group of ServiceBuildReport rows that share a ServiceBuildKey and are folded into one build.
 * Both paths turn the build into a Service through serviceFactory and persist it through
 * serviceRepository. Both may backfill projectId onto earlier rows of the same org and repo when
 * the incoming projectId differs from repoId. The single-build path catches errors and records
 * them on the build. The group path lets errors escape its transaction, and
 * handleProcessingFailure then records such an exception against the group's report rows.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ProcessingStatus
import io.ralraro.insights.backend.internal.models.domain.ReportFormat
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import io.ralraro.insights.backend.internal.models.domain.ServiceBuildKey
import io.ralraro.insights.backend.internal.models.domain.ServiceBuildReport

import kotlin.time.TimeSource

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Qualifier("ralraro.ServiceBuildProcessor")
class ServiceBuildProcessor(
    private val serviceBuildRepository: ServiceBuildRepository,
    private val serviceBuildCreator: ServiceBuildCreator,
    private val reportRepository: ServiceBuildReportRepository,
    private val serviceRepository: ServiceRepository,
    private val serviceFactory: ServiceFactory,
    private val testDataService: TestDataService
) {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Thrown when the id returned by getOrCreate finds no row in serviceBuildRepository.
     */
    private fun serviceBuildNotFound(id: Long): IllegalStateException =
        IllegalStateException("Service build id=$id was not found after get-or-create")

    @Transactional
    fun processServiceBuild(build: ServiceBuild) {
        val start = TimeSource.Monotonic.markNow()
        try {
            // A null path throws inside the try, so it ends in markFailed with this message
            // instead of leaving the method.
            requireNotNull(build.ralraroConfigPath) {
                "ralraroConfigPath is null — cannot process service build id=${build.id}"
            }

            // Returns early when projectId equals repoId, so most builds without a distinct
            // projectId skip every backfill query.
            backfillProjectIdFromBuild(build)

            val service = serviceFactory.createService(build)
            // The id returned by saveService is what processTestData receives as buildId.
            val buildId = serviceRepository.saveService(service)
            processTestData(buildId, build)

            build.markCompleted()

            logger.info(
                "Processed service build id=${build.id} in ${start.elapsedNow().inWholeMilliseconds}ms"
            )
        } catch (e: Exception) {
            // Any exception, including a failed requireNotNull, becomes the build's failure
            // message, and the method does not rethrow it.
            build.markFailed(e.message)
            logger.error(
                "Failed to process service build id=${build.id} in ${start.elapsedNow().inWholeMilliseconds}ms: ${e.message}"
            )
        }
        // Outside the try, so the build is saved whether it was marked completed or failed.
        serviceBuildRepository.save(build)
    }

    /**
     * rollbackFor widens rollback to checked exceptions too, so any failure undoes every context
     * and row written for the group.
     */
    @Transactional(rollbackFor = [Exception::class])
    fun processReportGroup(key: ServiceBuildKey) {
        val start = TimeSource.Monotonic.markNow()
        val reports = reportRepository.findReportsByKey(key)
        // An empty group creates no build and writes nothing.
        if (reports.isEmpty()) return
        // A report that failed earlier under this key blocks the whole group, which is marked
        // failed with the fixed message.
        if (reportRepository.hasFailedReport(key)) {
            reportRepository.markGroupFailed(key, previousReportFailedMessage)
            logger.warn("Skipped service build report group $key because a previous report failed processing")
            return
        }

        // Checked before any build exists, so a single report with a blank or null path aborts the
        // group, wrapped so the failure names that report.
        val reportWithoutConfig = reports.firstOrNull { it.ralraroConfigPath.isNullOrBlank() }
        if (reportWithoutConfig != null) {
            throw ServiceBuildReportException(
                reportWithoutConfig,
                IllegalArgumentException(
                    "ralraroConfigPath is null — cannot process service build report id=${reportWithoutConfig.id}"
                )
            )
        }

        // The first report supplies every build field, so later reports in the group must agree
        // with it on identity.
        val build = getOrCreateServiceBuild(reports.first())
        backfillProjectIdNewFlow(build)

        // Reuses the service already linked to this build, otherwise creates and saves a new one.
        val service = serviceRepository.findByServiceBuildId(build.id)
            ?: serviceFactory.createService(build).also { serviceRepository.saveService(it) }

        // The build is failed if any report is flagged failed; for example, three reports with one
        // failed gives true.
        build.failed = reports.any { it.failed }
        reports.forEach { report ->
            try {
                // Wrapping keeps the failing report's id, which handleProcessingFailure uses to
                // mark that report separately from the rest.
                processReport(report, build.id, service)
            } catch (e: Exception) {
                throw ServiceBuildReportException(report, e)
            }
        }
        service.failed = build.failed
        serviceRepository.updateFailed(service)
        // Reached only if every report succeeded; saveAll persists the serviceBuildId and
        // completed status set in processReport.
        serviceBuildRepository.save(build)
        reportRepository.saveAll(reports)

        logger.info(
            "Processed service build report group $key in ${start.elapsedNow().inWholeMilliseconds}ms"
        )
    }

    @Transactional
    fun handleProcessingFailure(key: ServiceBuildKey, e: Exception) {
        // The failing report gets the detailed error, and every other report in the group gets a
        // message pointing at it.
        if (e is ServiceBuildReportException) {
            reportRepository.markReportFailed(e.reportId, e.describeFailureForBuild(key.buildId))
            reportRepository.markGroupFailed(key, e.notProcessedMessage())
            return
        }

        // Other exceptions mark the whole group with the raw message, which may be null.
        reportRepository.markGroupFailed(key, e.message)
    }

    private fun processReport(
        report: ServiceBuildReport,
        buildId: Long,
        service: io.ralraro.insights.backend.internal.models.domain.Service
    ) {
        // The report is linked to the build before contexts are created from it.
        report.serviceBuildId = buildId
        val contexts = serviceFactory.createContexts(report, service)
        serviceRepository.saveContexts(service.id, contexts)
        // Status changes only in memory here; processReportGroup persists it through saveAll.
        report.markCompleted()
    }

    private fun getOrCreateServiceBuild(firstReport: ServiceBuildReport): ServiceBuild {
        // The correlation key is built from the first report's org, repo, project, build and run
        // attempt.
        val key = ServiceBuildKey.forCorrelation(
            orgId = firstReport.orgId,
            repoId = firstReport.repoId,
            projectId = firstReport.projectId,
            buildId = firstReport.buildId,
            runAttempt = firstReport.runAttempt
        )
        // The candidate is marked CTRF and COMPLETED; getOrCreate returns an id, and the stored
        // row is reloaded so the caller works with the persisted build.
        return serviceBuildCreator.getOrCreate(
            ServiceBuild(
                orgId = firstReport.orgId,
                repoId = firstReport.repoId,
                repoUrl = firstReport.repoUrl,
                repoName = firstReport.repoName,
                branchName = firstReport.branchName,
                projectId = firstReport.projectId,
                buildId = firstReport.buildId,
                runAttempt = firstReport.runAttempt,
                key = key,
                failed = firstReport.failed,
                ralraroConfigPath = firstReport.ralraroConfigPath,
                ralraroConfigJson = firstReport.ralraroConfigJson,
                metadataJson = firstReport.metadataJson,
                licenseId = firstReport.licenseId,
                sourceIP = firstReport.sourceIP,
                publishedBy = firstReport.publishedBy,
                reportFormat = ReportFormat.CTRF,
                processingStatus = ProcessingStatus.COMPLETED,
                buildTs = firstReport.receivedTs
            )
        ).let { id -> serviceBuildRepository.findById(id).orElseThrow { serviceBuildNotFound(id) } }
    }

    // Backfills the projectId on earlier rows of this repo once a build brings a real projectId.
    private fun backfillProjectIdFromBuild(build: ServiceBuild) {
        // Equal ids mean this build has no distinct projectId, so no query is made.
        if (build.projectId == build.repoId) return

        // Backfill runs only when the previous build for this org and repo still had projectId
        // equal to repoId; for example, a previous build with repo r1 and project r1 followed by
        // project p1 triggers it, while no previous build skips it.
        val previousBuild = serviceBuildRepository.findPreviousBuild(build.orgId, build.repoId, build.id)
        val needsBackfill = build.projectId != build.repoId && previousBuild != null && previousBuild.projectId == previousBuild.repoId
        if (!needsBackfill) return

        // The counts returned by both updates are used only in the log line.
        val updatedServices = serviceRepository.backfillProjectId(
            orgId = build.orgId,
            repoId = build.repoId,
            projectId = build.projectId,
            buildId = build.id
        )

        val updatedBuilds = serviceBuildRepository.backfillProjectId(
            orgId = build.orgId,
            repoId = build.repoId,
            projectId = build.projectId,
            buildId = build.id
        )

        logger.info(
            "SERVICE_IDENTITY_BACKFILL Backfilled projectId '{}' for orgId={}, " +
            "repoId={} after receiving it for the first time in serviceBuildId={}. " +
            "Updated service_build rows={}, service rows={}.",
            build.projectId, build.orgId, build.repoId, build.id,
            updatedBuilds, updatedServices
        )
    }

    private fun backfillProjectIdNewFlow(build: ServiceBuild) {
        if (build.projectId == build.repoId) return

        // This path asks the report repository whether rows before buildTs still need the
        // projectId, instead of looking up a previous build.
        val hasPreviousReport = reportRepository.needsProjectIdBackfill(
            orgId = build.orgId,
            repoId = build.repoId,
            eventTimestamp = build.buildTs
        )
        if (!hasPreviousReport) return

        // Reports are updated up to buildTs, and builds and services are updated by build id; the
        // counts only reach the log.
        val updatedReports = reportRepository.backfillProjectId(
            orgId = build.orgId,
            repoId = build.repoId,
            projectId = build.projectId,
            eventTimestamp = build.buildTs
        )
        val updatedBuilds = serviceBuildRepository.backfillProjectId(
            orgId = build.orgId,
            repoId = build.repoId,
            projectId = build.projectId,
            buildId = build.id
        )
        val updatedServices = serviceRepository.backfillProjectId(
            orgId = build.orgId,
            repoId = build.repoId,
            projectId = build.projectId,
            buildId = build.id
        )

        logger.info(
            "SERVICE_IDENTITY_BACKFILL New flow backfilled projectId '{}' for orgId={}, " +
            "repoId={} after receiving it for the first time in serviceBuildId={}. " +
            "Updated service_build_report rows={}, service_build rows={}, service rows={}",
            build.projectId, build.orgId, build.repoId, build.id,
            updatedReports, updatedBuilds, updatedServices
        )
    }

    private fun processTestData(buildId: Long, build: ServiceBuild) {
        // Test data is processed only for legacy builds that carry it.
        if (build.isLegacy && build.hasBuildTestData) {
            testDataService.processBuildTestData(buildId, build)
        }
    }

    companion object {
        /**
         * Written to every report in a group blocked by an earlier failed report.
         */
        private const val previousReportFailedMessage =
            "One or more previous reports for this build failed during processing"
    }
}
