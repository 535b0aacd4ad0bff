package de.jallefen.app.swt;

/**
 * An action handed to a view's actionPerformed.
 */
public class FSwtAction
{
}
