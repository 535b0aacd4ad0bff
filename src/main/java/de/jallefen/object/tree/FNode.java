/*
 * A named node of the settings and profile trees: it knows its parent, keeps its properties and
 * its child nodes in the order they were added, and turns itself into plain maps (and back) for
 * the JSON files. Property values are kept as given and read back as their text, so a value put
 * as an int or an enum and read after a save and reload gives the same text.
 */
package de.jallefen.object.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Node of a hierarchical configuration tree with ordered properties and child nodes.
 */
public class FNode
{
	private final String mName;
	private FNode mParent;
	private final Map<String, Object> mProperties = new LinkedHashMap<String, Object>();
	private final Map<String, FNode> mNodes = new LinkedHashMap<String, FNode>();
	
	/**
	 * Creates a root node.
	 * @param pName name of the node
	 */
	public FNode( final String pName )
	{
		mName = pName;
	}
	
	/**
	 * @return the name of this node
	 */
	public String getName( )
	{
		return mName;
	}
	
	/**
	 * @return the parent node, null for a root
	 */
	public FNode getParent( )
	{
		return mParent;
	}
	
	/**
	 * Gets the node at the given path below this one, creating missing nodes on the way.
	 * @param pPath names of the nodes, from the child of this node downwards
	 * @return the last node of the path
	 */
	public synchronized FNode node( final String... pPath )
	{
		FNode tNode = this;
		for (String tName : pPath)
		{
			FNode tChild = tNode.mNodes.get(tName);
			if (tChild == null)
			{
				tChild = new FNode(tName);
				tChild.mParent = tNode;
				tNode.mNodes.put(tName, tChild);
			}
			tNode = tChild;
		}
		return tNode;
	}
	
	/**
	 * @return a copy of the list of child nodes, in their order
	 */
	public synchronized List<FNode> getNodes( )
	{
		return new ArrayList<FNode>(mNodes.values());
	}
	
	/**
	 * Removes the child node of the given name with its subtree.
	 * @param pName name of the child
	 */
	public synchronized void removeNode( final String pName )
	{
		FNode tChild = mNodes.remove(pName);
		if (tChild != null)
		{
			tChild.mParent = null;
		}
	}
	
	/**
	 * @param pKey property name
	 * @return the value as text, or null when the property is not set
	 */
	public synchronized String property( final String pKey )
	{
		Object tValue = mProperties.get(pKey);
		return tValue == null ? null : String.valueOf(tValue);
	}
	
	/**
	 * @param pKey property name
	 * @return the stored value, or null when the property is not set
	 */
	public synchronized Object getProperty( final String pKey )
	{
		return mProperties.get(pKey);
	}
	
	/**
	 * Sets a property; a null value removes it.
	 * @param pKey property name
	 * @param pValue value, saved as its text
	 */
	public synchronized void putProperty( final String pKey, final Object pValue )
	{
		if (pValue == null)
		{
			mProperties.remove(pKey);
		}
		else
		{
			mProperties.put(pKey, pValue);
		}
	}
	
	/**
	 * @param pKey property name
	 * @return true when the property is set
	 */
	public synchronized boolean containsPropertyName( final String pKey )
	{
		return mProperties.containsKey(pKey);
	}
	
	/**
	 * @param pKey property name to remove
	 */
	public synchronized void removeProperty( final String pKey )
	{
		mProperties.remove(pKey);
	}
	
	/**
	 * @return this subtree as maps: "properties" (name to text) and "nodes" (name to subtree)
	 */
	public synchronized Map<String, Object> toMap( )
	{
		Map<String, Object> tProperties = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> tEntry : mProperties.entrySet())
		{
			tProperties.put(tEntry.getKey(), String.valueOf(tEntry.getValue()));
		}
		Map<String, Object> tNodes = new LinkedHashMap<String, Object>();
		for (FNode tNode : mNodes.values())
		{
			tNodes.put(tNode.mName, tNode.toMap());
		}
		Map<String, Object> tMap = new LinkedHashMap<String, Object>();
		tMap.put("properties", tProperties);
		tMap.put("nodes", tNodes);
		return tMap;
	}
	
	/**
	 * Builds a tree from maps written by {@link #toMap()}.
	 * @param pName name of the new root
	 * @param pMap the maps, or null for an empty node
	 * @return the new node
	 */
	public static FNode fromMap( final String pName, final Map<?, ?> pMap )
	{
		FNode tNode = new FNode(pName);
		if (pMap == null)
		{
			return tNode;
		}
		Map<?, ?> tProperties = (Map<?, ?>) pMap.get("properties");
		if (tProperties != null)
		{
			for (Map.Entry<?, ?> tEntry : tProperties.entrySet())
			{
				tNode.putProperty(String.valueOf(tEntry.getKey()), String.valueOf(tEntry.getValue()));
			}
		}
		Map<?, ?> tNodes = (Map<?, ?>) pMap.get("nodes");
		if (tNodes != null)
		{
			for (Map.Entry<?, ?> tEntry : tNodes.entrySet())
			{
				FNode tChild = fromMap(String.valueOf(tEntry.getKey()), (Map<?, ?>) tEntry.getValue());
				tChild.mParent = tNode;
				tNode.mNodes.put(tChild.mName, tChild);
			}
		}
		return tNode;
	}
}
