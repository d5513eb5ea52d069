/*
 * Key-up and key-down callbacks taking a key code and a nullable KeyEvent, each returning a
 * Boolean.
 */
package com.dravetro.dravetro.interfaces

import android.view.KeyEvent

interface OnKeyListener {
    fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean
    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean
}
