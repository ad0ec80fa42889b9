package com.talrora;

/**
 * Class for global methods.
 * 
 */
class TalroraUtil {
	/**
	 * Debug log output. Currently does nothing.
	 * 
	 * @param msg Output information.
	 *
	 */
	static protected void debug(String msg) {
	}

	/**
	 * Error log output. Currently does nothing.
	 * 
	 * @param e Output information.
	 *
	 */
	static protected void error(Exception e) {
	}
}
