package de.jallefen.plugins.editor;

/**
 * Receiver of the changes of an {@link Observable}.
 */
public interface Observer
{
}
