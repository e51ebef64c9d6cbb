/*
 * Describes one repository entry of the eyepatch container, keyed by its name, with lazy Gradle
 * properties for the submodule, the target and patches directories, and the ignored prefixes.
 */
package me.lanlenix.eyepatch

import javax.inject.Inject
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.ProjectLayout
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.provider.SetProperty
import org.gradle.kotlin.dsl.property
import org.gradle.kotlin.dsl.setProperty

abstract class RepositoryDetails @Inject constructor(
    val name: String,
    objects: ObjectFactory,
    layout: ProjectLayout
) {
    val submodule: Property<String> = objects.property()

    /**
     * For an entry named core, target defaults to <project>/core and patches to
     * <project>/patches/core; submodule and ignoredPrefixes have no default.
     */
    val target: DirectoryProperty = objects.directoryProperty().convention(
        layout.projectDirectory.dir(name)
    )
    val patches: DirectoryProperty = objects.directoryProperty().convention(
        layout.projectDirectory.dir("patches/$name")
    )

    val ignoredPrefixes: SetProperty<String> = objects.setProperty()
}
