/*
 * Drives the plugin's tool window through Swing in a project set up by open. That project has two
 * mock folders holding three rules with their CSV files, and a flowix.yaml naming the PostgreSQL
 * from PGHOST/PGPORT and the two ports chosen for this test instance. Toolbar clicks start and
 * stop the bundled server, queries go to localPort over JDBC, and the trees, notes, dialogs and
 * files are checked afterwards. UI reads and clicks mostly go through edt, and checks on state
 * that changes in the background are retried by eventually. The statistics tests run an in-process
 * HTTP server on the statistics port that keeps every request body.
 */
package com.altenex.flowix.jbplugin

import com.altenex.flowix.jbplugin.configuration.NetworkServerInstaller
import com.altenex.flowix.jbplugin.data.Mock
import com.altenex.flowix.jbplugin.data.MockState
import com.altenex.flowix.jbplugin.services.FlowixService
import com.altenex.flowix.jbplugin.services.SettingsService
import com.altenex.flowix.jbplugin.services.UserSettings
import com.altenex.flowix.jbplugin.ui.mockstree.MockTree
import com.altenex.flowix.jbplugin.ui.mockstree.TraceTree
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.util.ui.UIUtil
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import standin.IdeWindow
import standin.openProject
import java.awt.Component
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.sql.DriverManager
import java.sql.SQLException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import java.util.zip.GZIPInputStream
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.tools.ToolProvider

/** The tool window's jobs in the IDE stand-in, with the bundled server and the PostgreSQL named by PGHOST/PGPORT/PGUSER. */
class ToolWindowTest {
    private val pgUser = System.getenv("PGUSER") ?: "postgres"
    /**
     * JUnit makes a new instance for each test, so each test gets its own ports. Each port is
     * released before the server binds it.
     */
    private val localPort = ServerSocket(0).use { it.localPort }
    /**
     * Draws until the port differs from localPort, as two released ports can repeat.
     */
    private val managePort = generateSequence { ServerSocket(0).use { it.localPort } }.first { it != localPort }
    private lateinit var window: IdeWindow
    private lateinit var mocks: File

    @BeforeEach
    fun noStatistics() {
        // Runs then start without statistics unless a test sets YES itself.
        service<SettingsService>().userSettings.anonymousStatistic = UserSettings.NO
    }

    @AfterEach
    fun close() {
        // Disposing every window, dialogs included, leaves the next test only its own.
        SwingUtilities.invokeAndWait { Window.getWindows().forEach(Window::dispose) }
        // A server left by a failed test would hold the test run's output open.
        ProcessHandle.current().descendants().forEach { it.destroy() }
        // The settings service is application-wide, so both flags are reset and one test's consent
        // or sent mark cannot reach the next.
        service<SettingsService>().userSettings.anonymousStatistic = UserSettings.NOT_DEFINED
        service<SettingsService>().userSettings.workspaceSent = UserSettings.NOT_DEFINED
    }

    /** A project with two folders and three rules, one broken (its CSV is missing). */
    private fun open(dir: File, debug: Boolean = false) {
        mocks = File(dir, ".flowix/mocks")
        File(mocks, "reports").mkdirs()
        File(mocks, "api").mkdirs()
        // Flow-style YAML; debug is passed straight through to the flowix section.
        File(dir, ".flowix/flowix.yaml").writeText(
            """
            database: {host: "${System.getenv("PGHOST") ?: "localhost"}", port: ${System.getenv("PGPORT") ?: "5432"}}
            flowix: {localPort: $localPort, managePort: $managePort, logLevel: INFO, debug: $debug}
            """.trimIndent()
        )
        // The id repeats the single digit into UUID shape, so rule 1 gets
        // 11111111-1111-1111-1111-111111111111; a two-digit id would not fit that shape. Each
        // field becomes a line under fields with position i + 1, so users gets id at 1 and name at
        // 2.
        fun rule(id: Int, name: String, csv: String, vararg fields: String) = """
            - id: $id$id$id$id$id$id$id$id-$id$id$id$id-$id$id$id$id-$id$id$id$id-$id$id$id$id$id$id$id$id$id$id$id$id
              name: $name
              condition: select * from $name
              transactionState: I
              status: SELECT 1
              csvFile: $csv
              fields:
            """.trimIndent() + fields.mapIndexed { i, f -> "\n    - {name: $f, position: ${i + 1}, oid: 1043, length: -1, precision: 0, scale: 0}" }.joinToString("") + "\n"
        // users.yaml holds two rules. The broken rule in reports names a CSV that is never
        // written.
        File(mocks, "api/users.yaml").writeText(rule(1, "users", "users.csv", "id", "name") + rule(2, "orders", "orders.csv", "total"))
        File(mocks, "api/users.csv").writeText("id,name\n1,Alice\n2,Bob\n")
        File(mocks, "api/orders.csv").writeText("total\n42\n")
        File(mocks, "reports/broken.yaml").writeText(rule(3, "broken", "missing.csv", "a"))
        window = openProject(dir)
    }

    /**
     * Runs block on the event thread and rethrows its failure on the caller. An assertion inside
     * therefore ends the test instead of reaching the event thread's handler.
     */
    private fun <T> edt(block: () -> T): T {
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    private fun <T> eventually(check: () -> T): T {
        // Up to 150 tries 100 ms apart, about 15 s, with failures swallowed. The return leaves
        // eventually at the first success, and the last call outside the loop lets a final failure
        // propagate.
        repeat(150) {
            runCatching { edt(check) }.onSuccess { return it }
            Thread.sleep(100)
        }
        return edt(check)
    }

    private inline fun <reified T> Component.all(): List<T> = UIUtil.uiTraverser(this).filter(T::class.java).toList()

    private fun buttons() = window.all<ActionToolbar>().single().component.all<JButton>().associate { it.text to it.isEnabled }

    private fun click(button: String) = edt { window.all<ActionToolbar>().single().component.all<JButton>().single { it.text == button }.doClick() }

    private fun notes() = window.all<JLabel>().map { it.text }

    /**
     * Keeps only the last column of each row as text, so select * from users yields Alice and Bob.
     * The connection is closed after each query.
     */
    private fun query(sql: String): List<String> =
        DriverManager.getConnection("jdbc:postgresql://localhost:$localPort/postgres?sslmode=disable", pgUser, "").use {
            val rows = it.createStatement().executeQuery(sql)
            buildList { while (rows.next()) add(rows.getString(rows.metaData.columnCount)) }
        }

    /**
     * Visits every node depth first and keeps those whose user object is a Mock, so folder nodes
     * drop out.
     */
    private fun rules() = (window.all<MockTree>().single().model.root as DefaultMutableTreeNode).depthFirstEnumeration().toList()
        .mapNotNull { (it as DefaultMutableTreeNode).userObject as? Mock }

    /**
     * Gives the labels of every node, folders and root included. Depth-first order ends with the
     * root, so an empty tree gives just mocks.
     */
    private fun JTree.labels(): List<String> =
        (model.root as DefaultMutableTreeNode).depthFirstEnumeration().toList().map { it.toString() }

    /** A mouse event on the row labelled [label] (on its icon when [onIcon]), all rows expanded first. */
    private fun JTree.mouse(label: String, clicks: Int = 1, right: Boolean = false, onIcon: Boolean = false): MouseEvent {
        var row = 0
        // rowCount grows as rows expand, so the loop reaches nested folders too.
        while (row < rowCount) expandRow(row++)
        // first throws if no row carries the label.
        val bounds = getRowBounds((0 until rowCount).first { getPathForRow(it).lastPathComponent.toString() == label })
        return MouseEvent(
            this, if (right) MouseEvent.MOUSE_PRESSED else MouseEvent.MOUSE_CLICKED, 0,
            if (right) InputEvent.BUTTON3_DOWN_MASK else InputEvent.BUTTON1_DOWN_MASK,
            bounds.x + if (onIcon) 8 else bounds.width - 4, bounds.y + bounds.height / 2, clicks, false,
            if (right) MouseEvent.BUTTON3 else MouseEvent.BUTTON1,
        )
    }

    /** Right click on the row, then the popup's item; the item runs after this returns, as a modal dialog may open. */
    private fun JTree.popup(label: String, item: String) {
        edt { dispatchEvent(mouse(label, right = true)) }
        val menuItem = eventually { Window.getWindows().flatMap { w -> w.all<JMenuItem>() }.single { it.isShowing && it.text == item } }
        // Uses invokeLater, since the item may open a modal dialog, which would keep invokeAndWait
        // from returning.
        SwingUtilities.invokeLater { menuItem.doClick() }
    }

    /** The [index]th showing text field labelled [label] (the field itself, or the first one in the labelled row). */
    private fun Component.field(label: String, index: Int = 0): JTextField = all<JLabel>().filter { it.isShowing && it.text == label }[index].let { l ->
        val next = l.parent.components[l.parent.components.indexOf(l) + 1]
        next as? JTextField ?: next.all<JTextField>().first()
    }

    private fun Component.press(button: String) = all<JButton>().first { it.isShowing && it.text == button }.doClick()

    /** Double click on the rule in the Mocks tree; the editor it opens. */
    private fun edit(rule: String): JDialog {
        val tree = window.all<MockTree>().single()
        // Sent with invokeLater because the double click opens the modal editor; dialog then polls
        // for it.
        SwingUtilities.invokeLater { tree.dispatchEvent(tree.mouse(rule, clicks = 2)) }
        return dialog("Mock Editor")
    }

    /** The collector's part on the port the surefire settings FLOWIX_STAT_HOST, FLOWIX_STAT_DSN and FLOWIX_SENTRY_DSN name: the envelopes posted to it. */
    private fun collector(envelopes: MutableList<String>) = HttpServer.create(InetSocketAddress("127.0.0.1", URI(System.getenv("FLOWIX_STAT_HOST")).port), 0).apply {
        createContext("/api/") { exchange ->
            val body = if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(exchange.requestBody) else exchange.requestBody
            envelopes += body.readBytes().decodeToString()
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }

    /**
     * Polls until exactly one showing dialog has that title.
     */
    private fun dialog(title: String) = eventually { Window.getWindows().filterIsInstance<JDialog>().single { it.isShowing && it.title == title } }

    @Test
    fun `run answers from the rules and marks the broken one, stop quits the server and run starts it again`(@TempDir dir: File) {
        open(dir)
        click("Run")
        // While the server runs, Run is off and only Stop and Start logging are on.
        eventually { assertEquals(mapOf("Run" to false, "Stop" to true, "Start logging" to true, "Stop logging" to false), buttons()) }
        val tree = window.all<MockTree>().single()
        eventually {
            // broken is CORRUPTED because its missing.csv was never written; the other two rules
            // are ON_FLY.
            assertEquals(mapOf("users" to MockState.ON_FLY, "orders" to MockState.ON_FLY, "broken" to MockState.CORRUPTED), rules().associate { it.name to it.state })
        }
        // The tooltip is asked for at a synthetic mouse position on the broken row.
        eventually { assertEquals("CSV rows not found. ", tree.getToolTipText(tree.mouse("broken"))) }
        eventually { assertTrue("Error: csvFile missing.csv not found" in notes()) }
        assertEquals(listOf("Alice", "Bob"), query("select * from users"))

        click("Stop")
        // After Stop only the root is left, so the labels are just mocks.
        eventually { assertEquals(listOf("mocks"), tree.labels()); assertEquals(true, buttons()["Run"]) }
        // The server has quit, so connecting to localPort throws.
        eventually { assertThrows<SQLException> { query("select 1") } }

        click("Run")
        eventually { assertEquals(listOf("Alice", "Bob"), query("select * from users")) }
        val servers = eventually {
            // Exactly one flowixsql process after the second Run means the first one was ended.
            ProcessHandle.current().descendants().filter { "flowixsql" in it.info().commandLine().orElse("") }.toList()
                .also { assertEquals(1, it.size, "the server of the first run is ended") }
        }
        SwingUtilities.invokeAndWait(window::dispose)
        // Disposing the project window ends the remaining server.
        eventually { assertFalse(servers.single().isAlive) }
    }

    @Test
    fun `debug mode attaches to a server started by hand, and run stays offered while no server answers`(@TempDir dir: File) {
        open(dir, debug = true)
        click("Run")
        // With debug on and no server started by hand, Run ends in this note.
        eventually { assertTrue("Error: Could not create management connection" in notes()) }
        assertEquals(true, buttons()["Run"])
        assertFalse(window.project.service<FlowixService>().ready)

        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(
            java, "-jar", "flowixsql-1.0.0.jar", "-th=${System.getenv("PGHOST") ?: "localhost"}", "-tp=${System.getenv("PGPORT") ?: "5432"}",
            "-lp=$localPort", "-mp=$managePort", "--mock-path=mocks", "--trace-path=traces",
        ).directory(File(dir, ".flowix")).inheritIO().start()
        try {
            // Waits until the hand-started server accepts queries before pressing Run again.
            eventually { query("select 1") }
            click("Run")
            eventually { assertEquals(false, buttons()["Run"]) }
            eventually { assertEquals(listOf("Alice", "Bob"), query("select * from users")) }
        } finally {
            // destroy sits in finally so the server does not outlive the test even when a check
            // throws.
            server.destroy()
        }
    }

    @Test
    fun `a server started without a management connection is ended`(@TempDir dir: File) {
        open(dir)
        // A server jar whose main only waits, so no management port opens.
        File(dir, "Wait.java").writeText("public class Wait { public static void main(String[] a) throws Exception { Thread.sleep(60000); } }")
        // Compiles Wait.class into the project folder, where the jar's Class-Path entry lets the
        // JVM find it.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, File(dir, "Wait.java").path)
        val manifest = Manifest().apply { mainAttributes.putValue("Manifest-Version", "1.0"); mainAttributes.putValue("Main-Class", "Wait"); mainAttributes.putValue("Class-Path", dir.toURI().toString()) }
        // A jar holding only a manifest replaces the bundled server jar, so Run launches Wait
        // instead.
        JarOutputStream(File(dir, ".flowix/flowixsql-1.0.0.jar").outputStream(), manifest).close()
        click("Run")
        eventually { assertTrue("Error: Could not create management connection" in notes()) }
        // Only live processes are counted, so one still being torn down is not held against the
        // check.
        eventually { assertEquals(0, ProcessHandle.current().descendants().filter { it.isAlive && "flowixsql" in it.info().commandLine().orElse("") }.count()) }
        assertEquals(true, buttons()["Run"])
    }

    @Test
    fun `logging records the queries in between as traces, which open in the viewer`(@TempDir dir: File) {
        open(dir)
        click("Run")
        eventually { assertEquals(true, buttons()["Start logging"]) }
        click("Start logging")
        eventually { assertEquals(true, buttons()["Stop logging"]) }
        // The query runs between Start logging and Stop logging, so it is recorded as a trace.
        query("select 42 as answer")
        click("Stop logging")
        val traces = window.all<TraceTree>().single()
        eventually { assertTrue("select 42 as answer" in traces.labels()) }
        // single insists on exactly one YAML file under traces.
        val trace = File(dir, ".flowix/traces").walk().single { it.extension == "yaml" }
        val recorded = trace.readText()
        // The viewer opens twice, closed once by OK and once by Cancel. Neither may change the
        // trace file, which is checked after the loop.
        for (button in listOf("OK", "Cancel")) {
            SwingUtilities.invokeLater { traces.dispatchEvent(traces.mouse("select 42 as answer", clicks = 2)) }
            val viewer = dialog("Trace Viewer")
            edt {
                assertTrue(viewer.all<JTextField>().none { it.isEnabled && it.isEditable }, "read-only")
                // No button that could change the trace or its CSV may be both showing and
                // enabled.
                assertFalse(viewer.all<JButton>().any { it.isShowing && it.text in setOf("Apply", "+ Add Column", "Create File") && it.isEnabled })
                viewer.press(button)
            }
            assertFalse(edt { viewer.isShowing })
        }
        assertEquals(recorded, trace.readText())
    }

    @Test
    fun `mock editor saves a new rule that the server answers, renames files in their folder and cancels`(@TempDir dir: File) {
        open(dir)
        click("Run")
        eventually { assertEquals(listOf("Alice", "Bob"), query("select * from users")) }
        window.all<MockTree>().single().popup("api", "Add Mock")
        var editor = dialog("Mock Editor")
        // Add Mock writes a file named by a timestamp, eight digits, an underscore and six digits,
        // before the editor is saved.
        val created = File(mocks, "api").listFiles()!!.single { it.name.matches(Regex("\\d{8}_\\d{6}\\.yaml")) }
        val template = created.readText()
        edt {
            editor.field("Condition:").text = ""
            editor.press("OK")
        }
        // Refused means the dialog stays open and the file keeps its template text.
        assertTrue(edt { editor.isShowing }, "an empty condition is refused")
        assertEquals(template, created.readText())
        edt {
            // Name: with a trailing space is the rule's name; Name: without it labels each column.
            editor.field("Name: ").text = "people"
            editor.field("Condition:").text = "select * from people"
            editor.press("+ Add Column")
            editor.press("+ Add Column")
            // After the two added columns, field index i is column i's name and position.
            listOf("id", "name").forEachIndexed { i, name -> editor.field("Name:", i).text = name; editor.field("Position:", i).text = "${i + 1}" }
            editor.press("Create File")
        }
        // Create File writes a CSV whose name starts with the YAML file's full name.
        val csv = eventually { File(mocks, "api").listFiles()!!.single { it.extension == "csv" && it.name.startsWith(created.name) } }
        // The test overwrites it with one row, so the query below returns Ann.
        csv.writeText("id,name\n7,Ann\n")
        edt { editor.press("OK") }
        eventually { assertEquals(listOf("Ann"), query("select * from people")) }

        editor = edit("people")
        edt {
            // Renaming the file moves the rule into people.yaml and removes the timestamp file.
            editor.field("File name:").text = "people"
            editor.field("Condition:").text = "select * from persons"
            editor.press("OK")
        }
        eventually { assertEquals(listOf("Ann"), query("select * from persons")) }
        assertFalse(created.exists())
        assertTrue("select * from persons" in File(mocks, "api/people.yaml").readText())

        editor = edit("users")
        // users.yaml holds users and orders, so renaming it moves both rules and updates orders'
        // file name.
        edt { editor.field("File name:").text = "customers"; editor.press("OK") }
        eventually { assertTrue(File(mocks, "api/customers.yaml").readText().let { "users" in it && "orders" in it }) }
        assertFalse(File(mocks, "api/users.yaml").exists())
        eventually { assertEquals("customers.yaml", rules().single { it.name == "orders" }.mockFileName) }

        val customers = File(mocks, "api/customers.yaml").readText()
        editor = edit("orders")
        edt { editor.press("Edit File") }
        // Edit File opens the YAML in a frame with a text area, and its caret position is read for
        // the check below.
        val caret = eventually { Window.getWindows().single { it.isShowing && it.all<JTextArea>().isNotEmpty() && "customers.yaml" in (it as JFrame).title }.all<JTextArea>().single().caretPosition }
        // Counting the newlines before the caret gives the caret's line, which must hold the id of
        // orders, rule 2's repeated digits.
        assertTrue(customers.lines()[customers.take(caret).count { it == '\n' }].contains("id: \"22222222-2222-2222-2222-222222222222\""))
        // Cancel after an edit must leave customers.yaml as it was.
        edt { editor.field("Condition:").text = "select * from nothing"; editor.press("Cancel") }
        assertEquals(customers, File(mocks, "api/customers.yaml").readText())
    }

    @Test
    fun `mock editor applies a delay alone and takes an existing csv file as the rule's`(@TempDir dir: File) {
        open(dir)
        click("Run")
        eventually { assertEquals(listOf("Alice", "Bob"), query("select * from users")) }
        val users = File(mocks, "api/users.yaml")
        val editor = edit("orders")
        // Apply saves the delay without closing the editor; the regex allows the value quoted or
        // not.
        edt { editor.field("Delay (ms):").text = "100"; editor.press("Apply") }
        eventually { assertTrue(Regex("delay: \"?100").containsMatchIn(users.readText())) }
        // CSV path users makes orders point at users.csv, so both rules in users.yaml name it.
        edt { editor.field("CSV path:").text = "users"; editor.press("OK") }
        eventually { assertTrue(Regex("csvFile: \"?users.csv").findAll(users.readText()).count() == 2) }
        assertEquals("total\n42\n", File(mocks, "api/orders.csv").readText())
        assertEquals("id,name\n1,Alice\n2,Bob\n", File(mocks, "api/users.csv").readText())
    }

    @Test
    fun `mock editor keeps OK off while a column name is empty or repeated`(@TempDir dir: File) {
        open(dir)
        click("Run")
        eventually { assertEquals(listOf("Alice", "Bob"), query("select * from users")) }
        val editor = edit("users")
        fun ok() = edt { editor.all<JButton>().single { it.text == "OK" }.isEnabled }
        // users has the columns id and name. After two adds, index 3 gets y and index 2, the third
        // column, stays empty.
        edt { editor.press("+ Add Column"); editor.press("+ Add Column"); editor.field("Name:", 3).text = "y" }
        assertFalse(ok(), "the third column has no name")
        val users = File(mocks, "api/users.yaml").readText()
        // Apply while OK is off must leave the file unchanged.
        edt { editor.press("Apply") }
        assertEquals(users, File(mocks, "api/users.yaml").readText())
        // Now the third and fourth columns are both named y.
        edt { editor.field("Name:", 2).text = "y" }
        assertFalse(ok(), "two columns are named y")
        edt { editor.field("Name:", 2).text = "x" }
        assertTrue(ok())
    }

    @Test
    fun `data generation fills the rule's csv with rows the server answers, keeps its options and refuses bad ones`(@TempDir dir: File) {
        open(dir)
        click("Run")
        eventually { assertEquals(listOf("Alice", "Bob"), query("select * from users")) }
        val editor = edit("users")
        edt { editor.press("Generate Data") }
        var options = dialog("Generation Options")
        edt {
            options.field("Row count").text = "20"
            // Index 1 picks the Min and Max of the second column, the name column, whose values
            // the query returns.
            options.field("Min", 1).text = "8"
            options.field("Max", 1).text = "3"
            options.press("Generate")
        }
        assertTrue(edt { options.isShowing }, "a min above its max is refused")
        edt {
            options.field("Max", 1).text = "9"
            options.press("Generate")
        }
        eventually { assertEquals(20, query("select * from users").size) }
        // Each generated name has 8 or 9 characters, within the accepted Min and Max.
        assertTrue(query("select * from users").all { it.length in 8..9 })
        // The options are stored per rule, under the id of users.
        assertTrue(File(dir, ".flowix/system/gen_11111111-1111-1111-1111-111111111111.json").exists())

        edt { editor.press("Generate Data") }
        options = dialog("Generation Options")
        // The reopened dialog shows the stored row count.
        assertEquals("20", edt { options.field("Row count").text })
    }

    @Test
    fun `mocks tree switches rules and folders, removes a rule and adds and removes folders and rules`(@TempDir dir: File) {
        open(dir)
        click("Run")
        eventually { assertEquals(listOf("Alice", "Bob"), query("select * from users")) }
        val tree = window.all<MockTree>().single()
        val users = File(mocks, "api/users.yaml")

        // A click on a rule's icon switches that rule alone, so users goes off and orders stays
        // on.
        edt { tree.dispatchEvent(tree.mouse("users", onIcon = true)) }
        eventually { assertThrows<SQLException> { query("select * from users") } }
        assertEquals(listOf("false", "true"), Regex("enabled: (\\w+)").findAll(users.readText()).map { it.groupValues[1] }.sorted().toList())
        edt { tree.dispatchEvent(tree.mouse("api", onIcon = true)) }
        // split gives one part more than there are matches, so 2 means both rules are off. A click
        // on a folder with mixed rules switches all of them off.
        eventually { assertEquals(2, users.readText().split("enabled: false").size - 1) }
        // A second click on the folder switches both rules back on.
        edt { tree.dispatchEvent(tree.mouse("api", onIcon = true)) }
        eventually { assertEquals(listOf("Alice", "Bob"), query("select * from users")) }
        assertEquals(2, users.readText().split("enabled: true").size - 1)

        // A right click in the blank space below the last row opens no menu.
        val below = tree.getRowBounds(tree.rowCount - 1).let { it.y + it.height + 5 }
        edt { tree.dispatchEvent(MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 10, below, 1, false, MouseEvent.BUTTON3)) }
        edt { assertTrue(Window.getWindows().flatMap { w -> w.all<JMenuItem>() }.none { it.isShowing }) }
        // Removing orders must keep users in the same file.
        tree.popup("orders", "Remove")
        eventually { assertFalse("orders" in users.readText()); assertFalse("orders" in tree.labels()) }
        assertTrue("users" in users.readText())

        // The input dialog answers monthly; it is reset in finally so later dialogs are not
        // answered.
        TestDialogManager.setTestInputDialog { "monthly" }
        try {
            tree.popup("reports", "Add Folder")
            eventually { assertTrue(File(mocks, "reports/monthly").isDirectory); assertTrue("monthly" in tree.labels()) }
        } finally {
            TestDialogManager.setTestInputDialog(null)
        }
        tree.popup("monthly", "Add Mock")
        // Cancel leaves the file that Add Mock already wrote, hence one entry in the folder.
        dialog("Mock Editor").let { editor -> edt { editor.all<JButton>().single { it.text == "Cancel" }.doClick() } }
        assertEquals(1, File(mocks, "reports/monthly").list()!!.size)
        tree.popup("monthly", "Remove Folder")
        eventually { assertFalse(File(mocks, "reports/monthly").exists()); assertFalse("monthly" in tree.labels()) }
    }

    @Test
    fun `a rule whose id is no uuid is skipped alone, and folders named with numbers all show in their order`(@TempDir dir: File) {
        open(dir)
        listOf("y_1", "x_1", "c_d_10", "c_d_9").forEach { File(mocks, "runs/$it").mkdirs() }
        // Two rules share one file. The second id is not a UUID, so only that rule is dropped.
        File(mocks, "runs/x_1/two.yaml").writeText("- {id: 44444444-4444-4444-4444-444444444444, name: kept, condition: x, transactionState: I}\n- {id: nope, name: lost, condition: y, transactionState: I}\n")
        click("Run")
        val tree = window.all<MockTree>().single()
        val runs = eventually { (tree.model.root as DefaultMutableTreeNode).children().toList().single { it.toString() == "runs" } }
        // The expected order puts c_d_9 before c_d_10, unlike plain string order.
        assertEquals(listOf("x_1", "y_1", "c_d_9", "c_d_10"), runs.children().toList().map { it.toString() })
        assertTrue("kept" in tree.labels())
    }

    @Test
    fun `with consent run starts the server with statistics and sends the workspace info once, without it neither`(@TempDir dir: File) {
        val envelopes = CopyOnWriteArrayList<String>()
        val collector = collector(envelopes)
        val settings = service<SettingsService>().userSettings
        // Counts the envelopes holding the op; each envelope counts once however often the op
        // appears in it.
        fun sent(op: String) = envelopes.count { "\"op\":\"$op\"" in it }
        // Waits until the button is enabled, then clicks it.
        fun press(button: String) = eventually { assertEquals(true, buttons()[button]) }.also { click(button) }
        // Waits until the server has quit and freed its port: its quit message, arriving after the next Run, would reset that Run's toolbar.
        fun stop() = press("Stop").also { eventually { ServerSocket(managePort).close() } }
        try {
            open(dir)
            press("Run")
            eventually { assertEquals(true, buttons()["Stop"]) }
            // Without consent, no child process has --enable-statistics on its command line.
            assertFalse("--enable-statistics" in ProcessHandle.current().descendants().toList().joinToString { it.info().commandLine().orElse("") })
            assertEquals(UserSettings.NOT_DEFINED, settings.workspaceSent)
            stop()

            settings.anonymousStatistic = UserSettings.YES
            press("Run")
            // With YES, Run sends workspace info once and marks it as sent.
            eventually { assertEquals(1, sent("WORKSPACE_INFO")) }
            assertEquals(UserSettings.YES, settings.workspaceSent)
            stop()
            // techData arrives after Stop.
            eventually { assertEquals(1, sent("techData")) }
            press("Run")
            stop()
            // The second server's last batch comes after any workspace info it was sent.
            eventually { assertEquals(2, sent("techData")) }
            // workspaceSent is YES by now, so the second Run sends no more workspace info.
            assertEquals(1, sent("WORKSPACE_INFO"))
        } finally {
            collector.stop(0)
        }
    }

    @Test
    fun `an exception thrown in an action is offered to the error handler, whose report reaches the collector with flowix yaml`(@TempDir dir: File) {
        val envelopes = CopyOnWriteArrayList<String>()
        val collector = collector(envelopes)
        try {
            // No configuration loads, so Run throws on the event thread when it asks for the management port.
            File(dir, ".flowix").mkdirs()
            // An unclosed YAML sequence, so no configuration loads.
            File(dir, ".flowix/flowix.yaml").writeText("database: [\n")
            window = openProject(dir)
            val run = eventually { window.all<ActionToolbar>().single().component.all<JButton>().single { it.text == "Run" && it.isEnabled } }
            // Uses invokeLater so the exception thrown on the event thread goes to the event
            // thread's handler, not back to this test.
            SwingUtilities.invokeLater { run.doClick() }
            val note = eventually { window.all<JLabel>().single { it.text == "Error: java.lang.IllegalStateException: flowixConfig is null" } }
            edt { note.parent.all<JButton>().single { it.text == "Report To Author" }.doClick() }
            // The report must carry the message and an attachment named flowix.yaml with its
            // content.
            eventually { assertTrue(envelopes.any { "flowixConfig is null" in it && "\"filename\":\"flowix.yaml\"" in it && "database: [" in it }) }
        } finally {
            collector.stop(0)
        }
    }

    @Test
    fun `network installer fetches the server jar, and reports when nothing serves it`(@TempDir dir: File) {
        val jar = File(dir, "server.jar")
        // Nothing serves the jar yet, so install writes no file and throws nothing.
        NetworkServerInstaller().install(dir.path, jar.name)
        assertFalse(jar.exists())

        // The installer is expected to fetch from this port, JAR_LOCATION_PORT or 8000 by default.
        val server = HttpServer.create(InetSocketAddress("localhost", System.getenv("JAR_LOCATION_PORT")?.toInt() ?: 8000), 0)
        // Answers every path under /file with the three bytes jar.
        server.createContext("/file") { exchange -> exchange.sendResponseHeaders(200, 3); exchange.responseBody.use { it.write("jar".toByteArray()) } }
        server.start()
        try {
            NetworkServerInstaller().install(dir.path, jar.name)
            assertEquals("jar", jar.readText())
        } finally {
            server.stop(0)
        }
    }
}
