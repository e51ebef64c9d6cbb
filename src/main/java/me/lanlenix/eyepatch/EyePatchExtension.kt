/*
 * Holds a named container of RepositoryDetails created through Gradle's ObjectFactory; the plugin
 * reads each entry to register tasks.
 */
package me.lanlenix.eyepatch

import javax.inject.Inject
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.model.ObjectFactory

abstract class EyePatchExtension @Inject constructor(objects: ObjectFactory) {
    val repositories: NamedDomainObjectContainer<RepositoryDetails> =
        objects.domainObjectContainer(RepositoryDetails::class.java)
}
