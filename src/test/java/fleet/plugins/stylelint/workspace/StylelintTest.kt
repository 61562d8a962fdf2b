/*
 * Runs the stylelint plug-in against the sample project under stubs/sample and checks each
 * FormattingResult it gives. Each test either loads the plug-in through openAndLoad or reads
 * knownRootsAndStyleLints directly. Mode, glob and toolchain come from JVM system properties, so a
 * test sets them before formatting, and unload clears them and cancels the plug-in scope after
 * each test.
 */
package fleet.plugins.stylelint.workspace

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.openProjectRoots
import fleet.example.fileAddress
import fleet.example.openAndLoad
import fleet.example.openDocument
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.formatter.FormattingResult.CouldNotBeInvoked
import fleet.protocol.code.formatter.FormattingResult.Success
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StylelintTest {
  private val sample = File("stubs/sample")
  private val css = File(sample, "a.css")
  /**
   * This is what the sample's a.css becomes once the returned edit is applied to it, and every
   * Success check compares against it.
   */
  private val fixed = "a {\n  color: #FFF;\n}\n"
  /**
   * Both a glob miss and a root with no usable stylelint give this same message, so the tests
   * cannot tell those two cases apart by message.
   */
  private val notEligible = CouldNotBeInvoked("File is not eligible, or could not find stylelint instance for that project root")
  private val pluginScope = PluginScope(SupervisorJob() + Dispatchers.Default)

  @AfterEach
  fun unload() {
    pluginScope.cancel()
    // The properties are shared by the whole process, so a mode, glob or toolchain left over from
    // one test would steer the next.
    listOf("stylelint.mode", "stylelint.glob", "stylelint.toolchain").forEach(System::clearProperty)
  }

  /**
   * Loads the plug-in with root as the only project root and formats the sample's a.css. In
   * Enabled mode the root does not need to hold stylelint itself.
   */
  private fun format(root: File) = runBlocking { openAndLoad(root, pluginScope).formatDocument(openDocument(css)) }

  @Test
  fun `the loaded plug-in formats a document of the sample in Auto mode`() = runBlocking {
    val formatter = openAndLoad(sample, pluginScope)
    assertTrue(formatter.mayFormatDocument(openDocument(css)))
    val result = formatter.formatDocument(openDocument(css)) as Success
    // The base version of the edit is 1, the version that openDocument gives the document.
    assertEquals(1, result.operation.baseVersion)
    assertEquals(fixed, result.operation.operation.applyTo(css.readText()))
  }

  @Test
  fun `a root counts only where its stylelint answers --version`(@TempDir dir: File) = runBlocking {
    val broken = File(dir, "broken/node_modules/stylelint")
    File(broken, "bin").mkdirs()
    File(broken, "package.json").writeText("""{ "bin": { "stylelint": "bin/stylelint.mjs" } }""")
    File(broken, "bin/stylelint.mjs").writeText("process.exit(1)")
    // There are three roots: the sample, an empty folder, and a folder whose stylelint script
    // always exits with status 1.
    openProjectRoots = listOf(sample, dir, File(dir, "broken")).map { SharedProjectRootEntity(it.path, fileAddress(it)) }.toSet()
    val found = knownRootsAndStyleLints().first().formatters
    // toSet keeps the order of the list, so the result reads in the same root order: only the
    // sample should have a formatter.
    assertEquals(listOf(true, false, false), openProjectRoots.map { found[it] != null })
  }

  @Test
  fun `Enabled mode runs the toolchain's stylelint, and refuses a path with no components`(@TempDir dir: File) {
    System.setProperty("stylelint.mode", "Enabled")
    System.setProperty("stylelint.toolchain", File(sample, "node_modules/stylelint/bin/stylelint.mjs").path)
    assertEquals(fixed, (format(dir) as Success).operation.operation.applyTo(css.readText()))
    // "/" has no path components, so the formatter must refuse it with notEligible.
    System.setProperty("stylelint.toolchain", "/")
    assertEquals(notEligible, format(dir))
  }

  @Test
  fun `stylelint printing nothing on stdout throws with its stderr`(@TempDir dir: File) {
    System.setProperty("stylelint.mode", "Enabled")
    // The script writes "no config" to stderr and nothing to stdout, then exits with 0. The
    // expected exception message is that stderr text, including its newline.
    System.setProperty("stylelint.toolchain", File(dir, "stylelint.mjs").apply { writeText("console.error('no config')") }.path)
    assertEquals("no config\n", assertFailsWith<Exception> { format(dir) }.message)
  }

  @Test
  fun `Disabled mode and files outside the glob are refused`() = runBlocking {
    val formatter = openAndLoad(sample, pluginScope)
    // The formatter is already loaded when this property changes, so the test expects settings to
    // be read on each call, not once at load.
    System.setProperty("stylelint.glob", "**/*.scss")
    assertFalse(formatter.mayFormatDocument(openDocument(css)))
    assertEquals(notEligible, formatter.formatDocument(openDocument(css)))
    // With the scss glob still set, Disabled must give its own message and not notEligible.
    System.setProperty("stylelint.mode", "Disabled")
    assertEquals(CouldNotBeInvoked("Stylelint is explicitly disabled for this file"), formatter.formatDocument(openDocument(css)))
  }
}
