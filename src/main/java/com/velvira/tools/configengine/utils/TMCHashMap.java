package com.velvira.tools.configengine.utils;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * TMCHashMap: Boilerplate hashmap with extra functions to help with the usual map navigation
 */

public class TMCHashMap extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * Walks nested maps and lists along the key path and returns the first non-container value as
     * a String. Keys after that value are ignored. Null is returned when the path ends on a
     * container, a key is missing, or a list key is not a number.
     */
    public String objectForKeyPath(String[] aKeyPath) {

        String foundObject = null;
        Object value = this;

        //Loop the keys from aKeyPath till get the proper nested object
        for (String key : aKeyPath) {

            //If its hashMap then do 'get(key)' to find next level object
            //If its String then break because the represented values is a leaf on tree

            if (value.getClass() == HashMap.class || value.getClass() == TMCHashMap.class) {

                value = ((HashMap) value).get(key);

            } else if (value.getClass() == LinkedTreeMap.class) {

                value = ((LinkedTreeMap) value).get(key);

            } else if (value.getClass() == ArrayList.class) {

                int iKey = -1;
                try {

                    // A non-numeric key keeps -1 and stops the walk, as does an index out of range.
                    iKey = Integer.parseInt(key);

                } catch (NumberFormatException e) {
                }

                if (iKey < 0 || iKey >= ((ArrayList) value).size()) {

                    break;
                }

                value = ((ArrayList) value).get(iKey);

            } else {

                //Not a navigable level: nothing found
                break;
            }

            if (value == null) {

                break;
            }

            if (value.getClass() != HashMap.class && value.getClass() != TMCHashMap.class && value.getClass() != LinkedTreeMap.class && value.getClass() != ArrayList.class) {

                // A non-String leaf, such as a number or boolean parsed by Gson, is given as its text.
                foundObject = value.toString();
                break;
            }
        }

        return foundObject;
    }

    /**
     * Method to retrieve an object from the tree map using an string value (String being the path with all levels split by  '/')
     *
     * @param sKeyPath: String being the path with all levels split by  '/'
     * @return String: string value for the given object
     */
    public String objectForStringKeyPath(String sKeyPath) {

        // Example: "rating/numberOfDays" becomes the keys "rating" and "numberOfDays".
        String[] aKeyPath = sKeyPath.split("/");
        return objectForKeyPath(aKeyPath);
    }
}
