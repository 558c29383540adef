/*
 * A checked exception type adding nothing beyond Exception itself.
 */
package com.dalsarix.roborangers;

public class GLOutOfMemoryError extends Exception {

	private static final long serialVersionUID = 5558189803298931994L;

}
