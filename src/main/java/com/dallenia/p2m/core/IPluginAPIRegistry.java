package com.dallenia.p2m.core;

import java.util.Set;

/**
 * This is an interface for plugins to register their plugin own API. The API will be then used by
 * other plugins.
 */
public interface IPluginAPIRegistry {
	
	/**
	 * Returns first API for the specified class, or null.
	 * 
	 * Use if you expect only one instance will be registered.
	 * 
	 * @param <T>
	 *            plugin API class
	 * @param registeredBy
	 *            class of plugin that registered the requested API
	 * @return specified API
	 */
	public <T> T getUniquePluginAPI(Class<T> registeredBy);
	
	/**
	 * Get all the APIs for specified class.
	 * 
	 * @param <T>
	 *            plugin API class
	 * @param registeredBy
	 *            class of plugin that registered the requested API
	 * @return collection of APIs
	 */
	public <T> Set<T> getPluginAPI(Class<T> registeredBy);
	
	/**
	 * Returns an API registered for request execution.
	 * 
	 * @param objectID
	 *            id of an object for which API is searched for request execution
	 * @return specified API
	 */
	public IP2MExecutorPluginAPI getExecutorPluginAPI(int objectID);

	/**
	 * Registers plugin API.
	 * 
	 * @param <T>
	 *            plugin API class
	 * @param registered
	 *            class of API being registered
	 * @param apiToRegister
	 *            API object reference
	 */
	public <T> void registerPluginAPI(Class<T> registered, T apiToRegister);
}
