package com.meldenor.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

/**
 * A [ViewModelProvider.Factory] from a lambda, for view models that take arguments:
 * `viewModel(factory = GenericVmFactory { DetailViewModel(id) })`.
 */
class GenericVmFactory<VM : ViewModel>(private val make: () -> VM) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked. Whatever class is requested gets make()'s result, so this factory
     * fits only the view model type its lambda builds.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T = make() as T
}
