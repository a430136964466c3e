/*
 * Keeps objects in a HashMap under string keys so they can be handed around by ID. The static
 * methods forward to one shared Storage, while newInstance makes independent ones. put(obj) draws
 * random UUID keys until one is unused and returns it, and put(obj, id) overwrites any entry with
 * that id. get reads an entry and release removes it and returns it; both cast to the caller's
 * type unchecked, so a wrong type fails only at the assignment.
 */
package com.melvevex.stickersvk.helpers;

import java.util.HashMap;
import java.util.UUID;

public class StaticStorage {

    static Storage mStorage = new Storage();

    public static String put(Object obj) {
        return mStorage.put(obj);
    }

    public static void put(Object obj, String id) {
        mStorage.put(obj, id);
    }

    public static<T> T get(String id) {
        return mStorage.get(id);
    }

    public static<T> T release(String id) {
        return mStorage.release(id);
    }

    public static boolean has(String id) {
        return mStorage.has(id);
    }

    public static Storage newInstance() {
        return new Storage();
    }

    public static class Storage {
        private HashMap<String, Object> mStorage = new HashMap<>(2);

        public String put(Object obj) {
            String id;

            do {
                id = UUID.randomUUID().toString();
            } while (mStorage.containsKey(id));

            mStorage.put(id, obj);

            return id;
        }

        public void put(Object obj, String id) {
            mStorage.put(id, obj);
        }

        public<T> T get(String id) {
            return (T) mStorage.get(id);
        }

        public <T> T release(String id) {
            return (T) mStorage.remove(id);
        }

        public boolean has(String id) {
            return mStorage.containsKey(id);
        }

        public String getString(String id) {
            return (String) mStorage.get(id);
        }

    }

}
