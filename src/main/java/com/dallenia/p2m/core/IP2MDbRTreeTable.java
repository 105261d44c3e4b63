package com.dallenia.p2m.core;

import com.dallenia.p2m.core.def.IP2MResourceDesc;

import java.util.List;

/**
 * Database R*tree tables are similar to plain database indexes. However they are designed for
 * rectangular spatial queries on indexed field. R*trees can be built only on types that can be
 * logically interpreted as a rectangle (like float, int, or float/int pair, or even unsigned int
 * high/low pair that we are using in P2MConstraints).
 * 
 * This interface hides the details how the R*tree is configured inside objects and just provide
 * information how it should be used for the database layer.
 */
public interface IP2MDbRTreeTable {

	/**
	 * Enum representation for numeric type of indexed fields in R*tree
	 */
	public static enum RTreeType {
		/**
		 * A table exposes a single type through getType(), so every resource returned by
		 * getResources() is stored as this same numeric type.
		 */
		DOUBLE,
		INT,
	}
	
	/**
	 * @return the unique id of the index within its object.
	 */
	public int getVersionId();
	
	/**
	 * @return list of resources that are indexed (in their order as in R*tree)
	 */
	public List<IP2MResourceDesc> getResources();
	
	/**
	 * @return A type of the indexed value in R*tree
	 */
	public RTreeType getType();
	
	/**
	 * @return Converter from resources into R*tree Feature.
	 * 
	 * Converter is called only for loading APIs from objects.
	 */
	public IP2MDbRTreeTableConverter getConverter();
}
