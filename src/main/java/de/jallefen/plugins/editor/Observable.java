package de.jallefen.plugins.editor;

/**
 * Something whose changes {@link Observer}s can follow.
 */
public interface Observable
{
	/**
	 * @param pObserver observer to add
	 */
	void addObserver( Observer pObserver );
	
	/**
	 * @return number of observers
	 */
	int countObservers( );
	
	/**
	 * @param pObserver observer to remove
	 */
	void deleteObserver( Observer pObserver );
	
	/**
	 * Removes every observer.
	 */
	void deleteObservers( );
	
	/**
	 * @return true when it changed since the observers were last told
	 */
	boolean hasChanged( );
}
