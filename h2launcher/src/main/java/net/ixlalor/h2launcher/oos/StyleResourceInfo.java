/*
 * Holds a name-to-resource-id map; fillStyleResourceInfo replaces its whole content and
 * getResourceId looks names up, throwing an unchecked exception for absent names.
 */
package net.ixlalor.h2launcher.oos;

import java.util.HashMap;

public class StyleResourceInfo {

    private HashMap<String, Integer> mResourceMap;

    public StyleResourceInfo() {
        mResourceMap = new HashMap<>();
    }

    public int getResourceId(String name) throws ResourceIdNotFoundException {
        Integer value = mResourceMap.get(name);
        if (value == null) {
            throw new ResourceIdNotFoundException(name);
        }
        return value;
    }

    public void fillStyleResourceInfo(HashMap<String, Integer> resourceMap) {
        // Clearing first means names missing from the new map no longer resolve.
        mResourceMap.clear();
        mResourceMap.putAll(resourceMap);
    }

    public static class ResourceIdNotFoundException extends RuntimeException {
        public ResourceIdNotFoundException (String name) {
            super(name);
        }
    }

}
