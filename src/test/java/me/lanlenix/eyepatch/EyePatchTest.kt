/*
 * Drives main end to end in a temporary project with two repositories: foo, cloned from submodule
 * sub with ignored prefix skip, and up, a plain repository. The test checks that making patches
 * exports only commits outside ignored paths and replaces stale patches. It also checks that
 * applied patches leave ignored paths out, and that a malformed patch fails the build.
 */
package me.lanlenix.eyepatch

import kotlin.io.path.createTempDirectory
import me.lanlenix.eyepatch.util.git
import org.testng.Assert.assertEquals
import org.testng.Assert.assertFalse
import org.testng.Assert.assertThrows
import org.testng.annotations.Test

class EyePatchTest {
    @Test
    fun initializesAppliesAndMakesPatches() {
        val project = createTempDirectory().toFile()
        val git = { args: String -> git(project.toPath(), *args.split(' ').toTypedArray()) }
        val run = { tasks: String -> main(arrayOf(project.path, tasks, "foo=sub,skip", "up")) }
        project.resolve("up").mkdirs()
        project.resolve("up/a").writeText("a\n")
        // up needs a commit before it can be added as a submodule.
        run("initializeUpRepository")
        git("init")
        // Without protocol.file.allow, git refuses to clone a submodule from a local path.
        git("-c protocol.file.allow=always submodule add ./up sub")
        run("applyAllPatches")

        project.resolve("foo/a").writeText("a2\n")
        git("-C foo commit -qam change")
        project.resolve("foo/skip").writeText("s\n")
        git("-C foo add skip")
        git("-C foo commit -qm skip")
        // An empty stale file that makeFooPatches must delete.
        project.resolve("patches/foo/old.patch").writeText("")
        run("makeFooPatches")
        // The skip commit touches only the ignored prefix, so only the change commit is exported.
        assertEquals(project.resolve("patches/foo").list()!!.toList(), listOf("0001-change.patch"))
        assertEquals(project.resolve("foo/a").readText(), "a2\n")
        assertFalse(project.resolve("foo/skip").exists())
        // A handwritten patch that creates skip; --exclude=skip* must drop it when the patches are
        // applied.
        project.resolve("patches/foo/0002-skip.patch")
            .writeText("From: a <a@a>\nSubject: s\n\n--- /dev/null\n+++ b/skip\n@@ -0,0 +1 @@\n+s\n")
        run("applyFooPatches")
        assertFalse(project.resolve("foo/skip").exists())

        // Text that is not a patch makes git am exit with an error, which the git helper turns
        // into a GradleException.
        project.resolve("patches/up/0001-bad.patch").writeText("no patch\n")
        assertThrows { run("applyUpPatches") }
    }
}
