/*
 * Three Gradle task types keep a git repository and a folder of patch files in step, using a
 * commit tagged base as the shared reference point. InitializeRepository creates the repository
 * once, either by cloning a submodule or by committing the files already present, and then tags
 * that commit base. ApplyPatches resets the tree to base and replays the patch files in order.
 * MakePatches rebuilds the patch files from the commits made after base. Both ApplyPatches and
 * MakePatches need the base tag, so InitializeRepository must run first; ignored prefixes keep
 * matching paths out of both directions.
 */
package me.lanlenix.eyepatch.task

import kotlin.io.path.exists
import me.lanlenix.eyepatch.util.asPath
import me.lanlenix.eyepatch.util.git
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.SetProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

abstract class InitializeRepository : DefaultTask() {
    @get:Input @get:Optional
    abstract val submodule: Property<String>
    @get:OutputDirectory
    abstract val repositoryDir: DirectoryProperty

    @TaskAction
    fun initialize() {
        val dir = repositoryDir.get().asPath
        // An existing .git entry means the task does nothing, so a second run never moves the base
        // tag.
        if (dir.resolve(".git").exists()) return
        if (submodule.isPresent) {
            val projectDir = project.projectDir.toPath()
            // The submodule is checked out first so that the next line has a local copy to clone
            // from.
            git(projectDir, "submodule", "update", "--init", submodule.get())
            git(projectDir, "clone", submodule.get(), dir.toString())
        } else {
            // Gradle creates the output directory before the action runs, so git init has a
            // directory to work in.
            git(dir, "init")
            git(dir, "add", "--all")
            // --allow-empty still gives base a commit to point at when the directory has no files.
            git(dir, "commit", "--allow-empty", "-m", "Initial")
        }
        git(dir, "tag", "-f", "base")
    }
}

abstract class ApplyPatches : DefaultTask() {
    @get:InputDirectory
    abstract val patchesDir: DirectoryProperty
    @get:InputDirectory
    abstract val targetDir: DirectoryProperty
    @get:Input
    abstract val ignoredPrefixes: SetProperty<String>

    @TaskAction
    fun applyPatches() {
        val dir = targetDir.get().asPath
        // Dropping every commit and change since base means that repeated runs never stack the
        // same patches twice.
        git(dir, "reset", "--hard", "base")
        // Sorting by path applies numbered files such as 0001-x before 0002-y; listFiles gives
        // null when the directory is missing, and the !! then throws.
        val patches = patchesDir.get().asFile.listFiles { it.extension == "patch" }!!.sorted().map { it.path }
        // With no file arguments git am reads from stdin, which the emptiness check avoids; the
        // prefix skip becomes --exclude=skip*, which drops that path's hunks.
        if (patches.isNotEmpty()) git(dir, "am", "--3way", *ignoredPrefixes.get().map { "--exclude=$it*" }.toTypedArray(), *patches.toTypedArray())
    }
}

abstract class MakePatches : DefaultTask() {
    @get:Input @get:Optional
    abstract val submodule: Property<String>
    @get:Input
    abstract val ignoredPrefixes: SetProperty<String>
    @get:InputDirectory
    abstract val repositoryDir: DirectoryProperty
    @get:OutputDirectory
    abstract val patchesDir: DirectoryProperty

    @TaskAction
    fun makePatches() {
        val out = patchesDir.get().asFile
        // Only .patch files are removed, so stale patches from earlier runs do not linger in the
        // folder.
        out.listFiles { it.extension == "patch" }!!.forEach { it.delete() }
        val excludes = ignoredPrefixes.get().map { ":(exclude)$it*" }.toTypedArray()
        // The pathspec :(exclude)skip* leaves out a commit that touches only ignored paths; -N
        // drops the n/m numbering from the subjects.
        git(repositoryDir.get().asPath, "format-patch", "--no-stat", "-N", "-o", out.path, "base", "--", ".", *excludes)
    }
}
