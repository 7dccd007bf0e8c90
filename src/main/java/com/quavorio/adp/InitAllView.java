/*
 * Declares a single callback for setting up a screen's views.
 */
package com.quavorio.adp;

/**
 *声明抽象的初始化view
 */
public interface InitAllView {
	public abstract void initAllView();
}
