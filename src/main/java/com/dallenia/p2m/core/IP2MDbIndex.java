package com.dallenia.p2m.core;

import android.util.Pair;

import com.dallenia.p2m.core.def.IP2MResourceDesc;

import java.util.List;

/**
 * This interface hides the details how the index is configured inside objects and just provide
 * information how it should be used for the database layer.
 */
public interface IP2MDbIndex {
	
	/**
	 * @return the unique id of the index within its object.
	 */
	public int getId();

	/**
	 * @return If true the combination of data inside of this index is considered unique within
	 * database.
	 * 
	 * If false, such combination doesn't have to be unique.
	 */
	public boolean isUnique();

	/**
	 * @return All indexed resources in this index
	 */
	public List<Pair<IP2MResourceDesc, P2MResourceOrder>> getIndexedResources();

	/**
	 * @return The raw SQL string that will be inserted when building database index for this index.
	 * 
	 * It looks like 'CREATE INDEX ON foo(a, b)'
	 */
	public String getRawSQL();
}
