/*
 * Receives a command's result bytes and an integer status once it completes.
 */
package com.bratavio.sdk.cloud;

interface CommandCallback {
	void onComplete(byte[] result, int status);
}
