/*
 * Registers the eyepatch extension and, for every repository entry, three tasks: one initializing
 * the repository, one applying patches into it, and one making patches from it, which then
 * triggers applying them. Each task reads its directories and settings lazily from the entry's
 * properties. After evaluation, two aggregate tasks depend on every collected initialize and apply
 * task.
 */
package me.lanlenix.eyepatch

import kotlin.io.path.createDirectories
import me.lanlenix.eyepatch.task.ApplyPatches
import me.lanlenix.eyepatch.task.InitializeRepository
import me.lanlenix.eyepatch.task.MakePatches
import me.lanlenix.eyepatch.util.asPath
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider
import org.gradle.internal.extensions.stdlib.capitalized
import org.gradle.kotlin.dsl.assign
import org.gradle.kotlin.dsl.register

class EyePatchPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val eyePatchExt = project.extensions.create("eyepatch", EyePatchExtension::class.java)

        val initializeRepositoryTasks = mutableListOf<TaskProvider<InitializeRepository>>()
        val applyPatchesTasks = mutableListOf<TaskProvider<ApplyPatches>>()

        // all runs for entries already present and for any added later, so repositories declared
        // after the plugin is applied still get tasks; a repository named core yields
        // initializeCoreRepository, applyCorePatches and makeCorePatches.
        eyePatchExt.repositories.all {
            val capitalizedName = name.capitalized()
            val initializeRepository = project.tasks.register("initialize${capitalizedName}Repository", InitializeRepository::class) {
                group = "eyepatch"
                submodule = this@all.submodule
                repositoryDir = target
            }.also { initializeRepositoryTasks.add(it) }

            val applyPatches = project.tasks.register("apply${capitalizedName}Patches", ApplyPatches::class) {
                group = "eyepatch"
                // Resolving the patches directory creates it on disk first, so the apply task gets
                // an existing directory even before any patch was made.
                patchesDir = patches.map {
                    it.asPath.createDirectories()
                    it
                }
                // Taken from the initialize task's repositoryDir rather than from target directly,
                // so both tasks share one value.
                targetDir = initializeRepository.flatMap(InitializeRepository::repositoryDir)
                ignoredPrefixes = this@all.ignoredPrefixes
            }.also { applyPatchesTasks.add(it) }

            project.tasks.register("make${capitalizedName}Patches", MakePatches::class) {
                group = "eyepatch"
                submodule = this@all.submodule
                ignoredPrefixes = this@all.ignoredPrefixes
                repositoryDir = target
                patchesDir = patches
                // Patches just written by this task are applied right after it runs.
                finalizedBy(applyPatches)
            }
        }

        // Registered after evaluation so the two lists already hold the tasks of every repository
        // declared in the build script.
        project.afterEvaluate {
            project.tasks.register("initializeAllRepositories") {
                group = "eyepatch"
                dependsOn(initializeRepositoryTasks)
            }

            project.tasks.register("applyAllPatches") {
                group = "eyepatch"
                dependsOn(applyPatchesTasks)
            }
        }
    }
}
