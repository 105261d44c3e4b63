package com.dallenia.p2m.core;

/**
 * The core of P2M related functionality.
 */
public interface ICore extends IResourceCore, IThreadCore, IRequestLayerCore, IPluginAPIRegistry {
}
