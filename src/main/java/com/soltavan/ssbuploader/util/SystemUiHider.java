/*
 * Abstract type whose subclasses must implement hide().
 */
package com.soltavan.ssbuploader.util;

public abstract class SystemUiHider {
	public abstract void hide();
}
