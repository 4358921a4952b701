/*
 * Sends IDE error reports to Sentry, with one captured exception for each logged event. For each
 * event it builds a Hint with attachments: the project's config file when one is readable, and the
 * user's typed message as userMessage.txt. It then captures the throwable with a scope carrying
 * the workspace id as the user id, the plugin version as the release, and the IDE and operating
 * system details. The consumer is always told that a new issue was created, and true is returned.
 */
package com.altenex.flowix.jbplugin

import com.altenex.flowix.jbplugin.services.ConfigService
import com.altenex.flowix.jbplugin.services.SettingsService
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ErrorReportSubmitter
import com.intellij.openapi.diagnostic.IdeaLoggingEvent
import com.intellij.openapi.diagnostic.SubmittedReportInfo
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.Consumer
import io.sentry.Attachment
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.protocol.App
import io.sentry.protocol.OperatingSystem
import io.sentry.protocol.User
import java.awt.Component
import java.nio.file.Files
import java.nio.file.Paths

class AppExceptionHandler : ErrorReportSubmitter() {
    override fun getReportActionText(): String {
        return "Report To Author"
    }
    override fun submit(
        events: Array<out IdeaLoggingEvent>,
        additionalInfo: String?,
        parentComponent: Component,
        consumer: Consumer<in SubmittedReportInfo>
    ):  Boolean {
        var dataContext = DataManager.getInstance().getDataContext(parentComponent)
        // Without a project in the parent component's data context, such as on the welcome
        // screen, the events are sent without the config file.
        val project = CommonDataKeys.PROJECT.getData(dataContext)
        events.forEach { event ->
            val hint = Hint()
            // The path joins configPath with flowixFileName, so configPath "/a/b" and name "x.yml"
            // give "/a/b/x.yml", and the attachment takes the bare file name.
            project?.service<ConfigService>()?.let { configService ->
                val flowixConfigFilePath = Paths.get(configService.configPath).resolve(configService.flowixFileName)
                // The file is read again for every event; a missing or unreadable one is left out.
                if (Files.isReadable(flowixConfigFilePath)) {
                    hint.addAttachment(Attachment(Files.readAllBytes(flowixConfigFilePath), configService.flowixFileName))
                }
            }
            // The dialog's user text is added to every event's hint, so a report with several
            // events repeats it in each capture.
            if (additionalInfo != null) {
                hint.addAttachment(Attachment(additionalInfo.encodeToByteArray(), "userMessage.txt"))
            }

            // This settings service is application-scoped, so the workspace id is the same
            // whichever project raised the error.
            val applicationScopedSettingsService = service<SettingsService>()
            // The callback fills the scope for this capture only, and it runs once per event.
            Sentry.captureException(event.throwable, hint) { scope ->
                val user = User()
                user.id = applicationScopedSettingsService.userSettings.workspaceId.toString()
                scope.user = user

                // The release is the version in this submitter's own plugin descriptor, not the
                // IDE version.
                scope.options.release = pluginDescriptor.version

                val app = App()
                app.appName = ApplicationInfo.getInstance().versionName
                app.appVersion = ApplicationInfo.getInstance().fullVersion
                scope.contexts.setApp(app)
                val os = OperatingSystem()
                os.name = SystemInfo.OS_NAME
                os.version = SystemInfo.OS_VERSION
                scope.contexts.setOperatingSystem(os)
            }
        }
        // This status is sent without any result from the captures above, so the dialog reports
        // success even if nothing reached Sentry.
        val reportInfo = SubmittedReportInfo(SubmittedReportInfo.SubmissionStatus.NEW_ISSUE)
        consumer.consume(reportInfo)
        return true
    }
}
