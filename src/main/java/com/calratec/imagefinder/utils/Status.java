/*
 * Lists three lifecycle states as an enum: PENDING, RUNNING and FINISHED.
 */
package com.calratec.imagefinder.utils;

public enum Status {
	PENDING, RUNNING, FINISHED
}
