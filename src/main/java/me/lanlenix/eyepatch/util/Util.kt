/*
 * Helpers the tasks share: one converts a Gradle Directory to a Path, and one runs git.
 */
package me.lanlenix.eyepatch.util

import java.nio.file.Path
import org.gradle.api.GradleException
import org.gradle.api.file.Directory

val Directory.asPath: Path get() = asFile.toPath()

// Runs git in dir with its output shown; an exit code other than 0 fails the task.
fun git(dir: Path, vararg args: String) {
    // Output goes to the console, and waitFor blocks until git exits.
    val exit = ProcessBuilder("git", *args).directory(dir.toFile()).inheritIO().start().waitFor()
    if (exit != 0) throw GradleException("git ${args.joinToString(" ")} exited with $exit")
}
