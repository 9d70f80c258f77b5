/*
 * Module contract: setup, a display name, and property lookup by key.
 */
package ru.dortevex.core.api;

public interface IModule {
    void init();

    String getName();

    Object getProperty(String key);
}
