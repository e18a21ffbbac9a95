package com.velvovik.testsuit

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/** A test suite screen: its title and the layout it inflates. */
internal abstract class BaseFragment(val title: String, @LayoutRes layout: Int) : Fragment(layout)
