/*
 * Click callback that carries an arbitrary object rather than a View.
 */
package com.velverix.dj.common.impl;

public interface OnMyClickListener {
    public void onClick(Object object);
}
