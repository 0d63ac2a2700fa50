/*
 * Stateless singleton, created lazily when getInstance first loads the holder class.
 */
package com.alvoria.kaixinbaby.variant;

public class FlavorVariant {
    private static class SingletonHolder {
        private static final FlavorVariant INSTANCE = new FlavorVariant();
    }

    public static FlavorVariant getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public FlavorVariant() {

    }

}
