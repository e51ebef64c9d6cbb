// Stand-in for Gradle, which can't run here: it loads the plugin and runs tasks.
package me.lanlenix.eyepatch

import java.io.File
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * args[0] is the project directory and args[1] a comma-separated task list; each later argument
 * declares a repository as name=submodule,prefix,prefix.
 */
fun main(args: Array<String>) {
    val project = ProjectBuilder.builder().withProjectDir(File(args[0])).build()
    project.pluginManager.apply("me.lanlenix.eyepatch")
    for (repository in args.drop(2)) {
        val prefixes = repository.split(',')
        // The appended = gives the split a second part every time: "up" becomes "up=", which
        // yields the name up and an empty submodule.
        val (name, submodule) = "${prefixes[0]}=".split('=')
        project.extensions.getByType(EyePatchExtension::class.java).repositories.create(name) {
            if (submodule.isNotEmpty()) this.submodule.set(submodule)
            ignoredPrefixes.addAll(prefixes.drop(1))
        }
    }
    (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    val done = mutableSetOf<Task>()
    // Runs a task depth-first: its dependencies, then its actions, then its finalizers. The done
    // set runs each task only once and breaks cycles.
    fun run(task: Task) {
        if (!done.add(task)) return
        task.taskDependencies.getDependencies(task).forEach(::run)
        // Output directories are created up front, as Gradle does before task actions.
        task.outputs.files.forEach { it.mkdirs() }
        task.actions.forEach { it.execute(task) }
        task.finalizedBy.getDependencies(task).forEach(::run)
    }
    args[1].split(',').forEach { run(project.tasks.getByName(it)) }
}
