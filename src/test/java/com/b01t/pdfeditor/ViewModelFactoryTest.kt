/*
 * Tests ViewModelFactoryBuilder through a real ViewModelProvider. When a class is registered
 * twice, the later initializer builds it; asking for a class that was never registered throws
 * IllegalArgumentException.
 */
package com.b01t.pdfeditor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import app.viewmodel.ViewModelFactoryBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ViewModelFactoryTest {
    /**
     * start records which initializer built the instance, 1 or 2.
     */
    class CounterViewModel(val start: Int) : ViewModel()
    class OtherViewModel : ViewModel()

    @Test
    fun createsTheRegisteredViewModelAndTheLastInitializerWins() {
        val builder = ViewModelFactoryBuilder()
        builder.addInitializer(CounterViewModel::class) { CounterViewModel(1) }
        builder.addInitializer(CounterViewModel::class) { CounterViewModel(2) }
        /**
         * A fresh ViewModelStore holds no cached instance, so the factory must build one.
         */
        val provider = ViewModelProvider(ViewModelStore(), builder.build())
        assertEquals(2, provider[CounterViewModel::class.java].start)
    }

    @Test
    fun anUnregisteredClassThrows() {
        val builder = ViewModelFactoryBuilder()
        builder.addInitializer(CounterViewModel::class) { CounterViewModel(1) }
        val provider = ViewModelProvider(ViewModelStore(), builder.build())
        // Only CounterViewModel is registered, so OtherViewModel has no initializer.
        assertThrows(IllegalArgumentException::class.java) { provider[OtherViewModel::class.java] }
    }
}
