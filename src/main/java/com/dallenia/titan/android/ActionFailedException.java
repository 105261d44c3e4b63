/*
 * A checked exception that carries only a detail message.
 */
package com.dallenia.titan.android;

public class ActionFailedException extends Exception {

	public ActionFailedException(String detailMessage) {
		super(detailMessage);
	}
}
