package com.sl.gmsjrt;

/**
 * Base class for object managers; the default performs no updates.
 */
public class GmsObjectManager {

        protected boolean updateObject(GmsObject obj, GmsModel gm) {
                return false;
        }
}
