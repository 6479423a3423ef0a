/*
 * The ViewModelProvider factory that builds AppViewModel from a container's repository.
 */
package com.fenbedor.employee.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.fenbedor.employee.AppContainer

object AppViewModels {
    fun factory(container: AppContainer): ViewModelProvider.Factory =
        viewModelFactory { initializer { AppViewModel(container.repository) } }
}
