/*
 * A RecyclerView that sets itself up as a three-column grid with its own GridMenuAdapter and
 * MenuGridDecoration when it is constructed. Callers only supply a tap listener through
 * addMenuClickListener.
 */
package com.tm.mms.TeleMessageClientApp.ui

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

class MenuRecyclerView : RecyclerView {
    @JvmOverloads
    constructor(context: Context) : super(context)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * Property initializers run before init in declaration order, so manager and adapter already
     * exist when init attaches them.
     */
    private val spanCount = 3
    private val manager = GridLayoutManager(context, spanCount)
    private val adapter = GridMenuAdapter(context)

    init {
        setHasFixedSize(true)
        layoutManager = manager
        setAdapter(adapter)
        addItemDecoration(MenuGridDecoration())
    }

    fun addMenuClickListener(listener: GridMenuAdapter.GridMenuListener){
        adapter.listener = listener
    }
}
