// Stand-in for the maker's platform library (commutils): the out-holder that module queries fill.
package com.galrero.commutils.platModule;

/**
 * Filled by PbPlatMainController.queryModule with the module object found (null when none).
 */
public class PbModuleObject {
    public Object mModuleObj;
}
