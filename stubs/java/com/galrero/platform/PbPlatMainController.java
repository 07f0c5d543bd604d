// Stand-in for the maker's platform library: the controller that hands out the loaded modules (quote, trade speed, trade).
package com.galrero.platform;

import com.galrero.commutils.fileutils.PbLog;
import com.galrero.commutils.platModule.PbModuleObject;
import com.galrero.hqunit.PbHQService;
import com.galrero.tradespeedunit.PbTradeSpeedService;
import com.galrero.tradeunit.PbTradeService;

/**
 * queryModule(name, id, out) puts the module registered under name into out.mModuleObj:
 * "PbModuleHQ" the quote module, "PbModuleTradeSpeed" the trade-speed module, "PbModuleTrade" the
 * trade module. Each module has one instance, so id is not used.
 */
public class PbPlatMainController {

    private static final String TAG = "PbPlatMainController";

    private static final String MODULE_HQ = "PbModuleHQ";
    private static final String MODULE_TRADE_SPEED = "PbModuleTradeSpeed";
    private static final String MODULE_TRADE = "PbModuleTrade";

    private static PbPlatMainController mInstance;

    private PbPlatMainController() {
    }

    public static synchronized PbPlatMainController getInstance() {
        if (mInstance == null) {
            mInstance = new PbPlatMainController();
        }
        return mInstance;
    }

    /**
     * @return 0 when the module was found, -1 for an unknown name or a null out (out then is left
     * unchanged; an unknown name sets out.mModuleObj to null)
     */
    public int queryModule(String name, int id, PbModuleObject out) {
        if (out == null) {
            return -1;
        }
        Object module = null;
        if (MODULE_HQ.equals(name)) {
            module = PbHQService.getInstance();
        } else if (MODULE_TRADE_SPEED.equals(name)) {
            module = PbTradeSpeedService.getInstance();
        } else if (MODULE_TRADE.equals(name)) {
            module = PbTradeService.getInstance();
        }
        out.mModuleObj = module;
        if (module == null) {
            PbLog.d(TAG, "queryModule: no module " + name);
            return -1;
        }
        return 0;
    }
}
