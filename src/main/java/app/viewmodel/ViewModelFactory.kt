/*
 * Builds ViewModels for a ViewModelProvider by finding the requested class among the registered
 * initializers and running the matching lambda with the creation extras; a class with no
 * initializer throws IllegalArgumentException.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelFactory(private vararg val initializers: ViewModelInitializer<*>) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        var viewModel: ViewModel? = null
        // Every initializer is checked; the last one registered for the class wins.
        initializers.forEach {
            if (it.clazz == modelClass) {
                viewModel = it.initializer.invoke(extras) as? ViewModel
            }
        }
        if (viewModel == null) {
            throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        }
        // The cast is unchecked and rests on each initializer being registered under the class it
        // produces.
        return viewModel as T
    }
}
