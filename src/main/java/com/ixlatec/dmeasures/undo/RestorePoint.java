package com.ixlatec.dmeasures.undo;

/**
 * One step of the editor's undo and redo history.
 */
public abstract class RestorePoint {

	/**
	 * Brings the stored data back to the state before the step (undo) or after it (redo).
	 */
	public abstract void restore(boolean undo);
}
