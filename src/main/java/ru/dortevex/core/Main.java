/*
 * Builds a CheckClient module, initializes it, logs its name, then fetches the property
 * checkClient and runs it as a Runnable.
 */
package ru.dortevex.core;

import ru.dortevex.checkclient.CheckClient;
import ru.dortevex.core.api.IModule;
import ru.dortevex.core.utils.Logger;

public class Main {
    public static void main(String[] args) {
        IModule module = new CheckClient();
        module.init();
        Logger.info("Модуль загружен: " + module.getName());
        ((Runnable) module.getProperty("checkClient")).run();
    }
}
