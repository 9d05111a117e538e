/*
 * Keeps credentials in memory, one list per user key; every method is synchronized on the host, so
 * concurrent requests that share one host don't interleave map or list changes.
 */
package com.zalrilin.sfdc;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Web credentials kept in memory per user key.
 * 
 */
public class SfCredHost {

	private HashMap<String, ArrayList<SfCreds>> creds = new HashMap<String, ArrayList<SfCreds>>();

	public synchronized void add( String key, SfCreds c )
	{
		creds.computeIfAbsent( key, k -> new ArrayList<SfCreds>() ).add( c );
	}

	/**
	 * Returns the stored list itself, not a copy, and null for a key that never had an add.
	 */
	public synchronized ArrayList<SfCreds> getList( String key )
	{
		return( creds.get( key ) );
	}

	public synchronized String delete( String key, String user )
	{
		ArrayList<SfCreds> lst = creds.get( key );
		// removeIf drops every entry with that user name, so duplicates go in one call; an emptied
		// list stays in the map under its key.
		if( lst != null && lst.removeIf( c -> user.equals( c.getUser() ) ) )
			return( "Deleted " + user );
		return( "Not found " + user );
	}
}
