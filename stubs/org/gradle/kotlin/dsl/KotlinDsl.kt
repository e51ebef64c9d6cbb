// Stand-in for the members of Gradle's Kotlin DSL that the plugin calls.
package org.gradle.kotlin.dsl

import kotlin.reflect.KClass
import org.gradle.api.Task
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.provider.SetProperty
import org.gradle.api.tasks.TaskContainer

fun <T> Property<T>.assign(value: Provider<out T>) = set(value)

fun <T> SetProperty<T>.assign(value: Provider<out Iterable<T>>) = set(value)

fun <T : Task> TaskContainer.register(name: String, type: KClass<T>, configuration: T.() -> Unit) =
    register(name, type.java, configuration)

inline fun <reified T : Any> ObjectFactory.property(): Property<T> = property(T::class.java)

inline fun <reified T : Any> ObjectFactory.setProperty(): SetProperty<T> = setProperty(T::class.java)
