/*
 * Names every navigable page with an int ID that callers read straight from these constants, since
 * the class has no methods or mutable state. Related pages share leading digits: futures quote
 * pages sit at 8013xx and futures trade pages at 8023xx. Within a trade block some pages use a
 * leading 9 in place of 8 while keeping the middle digits, as 902302 does beside 802301.
 * Declaration order often differs from numeric order, so a new ID has to be checked against the
 * whole class rather than only its neighbours.
 */
package com.galrero.uimanager.uidefine;

/**
 * Holds every page ID as a compile-time constant. Java inlines these values into the classes that
 * use them, so changing a value only takes effect in classes recompiled against it. All IDs except
 * PB_BACK (-1) are six-digit positives between 600000 and 909000. Keep each value unique, or two
 * names become indistinguishable wherever IDs are compared.
 */
public class PbUIPageDef
{
	//返回
	public final static int PB_BACK = -1;
	
	/** 加载页面 */
	public final static int PBPAGE_ID_LOADING      = 800000;
	/** 首页认证 */
	public final static int PBPAGE_ID_HOME_AUTH    = 800001;
	/** 提示页面 */
	public final static int PBPAGE_ID_FIRST_NAVIGATOR  = 600001;
	/** 闪屏页 */
	public final static int PBPAGE_ID_SECOND_NAVIGATOR = 600002;
	/** 程序退出SDK后直接跳转到的页面 */
	public final static int PBPAGE_ID_EXIT_SDK         = 600000;
	/** 拨打电话 */
	public final static int PBPAGE_ID_CALL_PHONE       = 800007;
	/** 打开账户 */
	public final static int PBPAGE_ID_OPEN_ACC         = 800006;
	/** 手势密码 */
	public final static int PBPAGE_ID_SET_PESTURES_PWD = 800008;
	/** 验证手势密码 */
	public final static int PBPAGE_ID_VER_PESTURES_PWD = 800009;
	/** 我的 */
	public final static int PBPAGE_ID_WD               = 800010;
	/** 应用重启 */
	public final static int PBPAGE_ID_AUTH_RESTART     = 800011;
	/** 分享 */
	public final static int PBPAGE_ID_SHARE            = 800012;
	/** 全局搜索 */
	public final static int PBPAGE_ID_SEARCH_ALL       = 800013;
	/** 证券开户 */
	public final static int PBPAGE_ID_ZQ_OPEN_ACC      = 800015;



	//>> 系统环境相关 *****************************************************************************************************
	/** 首页面 */
	public final static int PBPAGE_ID_HQ        = 801000;
	/** 股票首页 */
	public final static int PBPAGE_ID_HQ_STOCK  = 801100;
	/** 上证A股 */
	public final static int PBPAGE_ID_HQ_STOCK_HS  = 801101;
	/** 国债  */
	public final static int PBPAGE_ID_HQ_STOCK_GZ  = 801102;
	/** 板块 */
	public final static int PBPAGE_ID_HQ_STOCK_BK  = 801103;
	/** 美股 */
	public final static int PBPAGE_ID_HQ_STOCK_MG  = 801104;
	/** 港股 */
	public final static int PBPAGE_ID_HQ_STOCK_HK  = 801105;
	/** 沪港通 深港通  */
	public final static int PBPAGE_ID_HQ_STOCK_HGT = 801106;
	/** 行业分类  */
	public final static int PBPAGE_ID_HQ_STOCK_HY  = 801111;
	/**
	 * 801112 sits between the 801111 and 801113 pages. The block skips from 801106 to 801111
	 * because 801107 to 801110 are taken by the domestic stock list and detail IDs declared
	 * further down.
	 */
	public final static int PBPAGE_ID_HQ_STOCK_DQ  = 801112;
	/** 涨跌停  */
	public final static int PBPAGE_ID_HQ_STOCK_ZT  = 801113;

	/** 自选股 */
	public final static int PBPAGE_ID_SELFSTOCK  = 803000;
	/** 自选股编辑 */
	public final static int PBPAGE_ID_SELFSTOCK_EDIT  = 803001;
	/** 自选股多列 */
	public final static int PBPAGE_ID_SELFSTOCK_MULTICOLUMN  = 803002;
	/** 个股详情 */
	public final static int PBPAGE_ID_STOCK_DETAIL = 801001;
	/** 个股详情横屏 */
	public final static int PBPAGE_ID_STOCK_LANDSCAPE_DETAIL = 801002;
	/** 搜索 */
	public final static int PBPAGE_ID_STOCK_SEARCH = 801003;

	/** H5界面 */
	public final static int PBPAGE_ID_STATE_H5 = 900014;
	/** 本地页面 */
	public final static int PBPAGE_ID_H5_NATIVE = 900004;

	/** 云课堂 */
	public final static int PBPAGE_ID_NEWS_LIST = 904000;
	/** 财经日历 */
	public final static int PBPAGE_ID_NEWS_CJRL = 904001;
	/**　详情界面　*/
	public final static int PBPAGE_ID_NEWS_DETAIL = 904002;
	/** 云课堂首页 */
	public final static int PBPAGE_ID_NEWS_HOME = 904003;

	/** 行情小画面 */
	public final static int MINI_HQ = 820110;
	//<< 系统环境相关 *****************************************************************************************************



	//>> 业务相关 *************************************************************************************************

	public final static int PBPAGE_ID_HQ_GJS = 801500;
	/**
	 * One above PBPAGE_ID_HQ_GJS (801500), so the whole 8015xx group runs 801500 to 801503 with no
	 * gaps.
	 */
	public final static int PBPAGE_ID_HQ_GJS_RCHY = 801501;
	/**
	 * The portrait detail page, with its landscape twin one higher, matching the 801001/801002 and
	 * 801402/801403 pairs.
	 */
	public final static int PBPAGE_ID_STOCK_DETAIL_GJS = 801502;
	/**
	 * The landscape detail ID is the portrait detail ID 801502 plus one.
	 */
	public final static int PBPAGE_ID_STOCK_DETAIL_LANDSCAPE_DETAIL_GJS = 801503;

	/** 行情 - 现货*/
	public final static int PBPAGE_ID_HQ_XH = 801400;
	/**
	 * 801401 follows PBPAGE_ID_HQ_XH (801400) by one, the same step used for 801501 in the 8015xx
	 * group.
	 */
	public final static int PBPAGE_ID_HQ_XH_RCHY = 801401;
	/** 个股详情 - 现货*/
	public final static int PBPAGE_ID_STOCK_DETAIL_XIANHUO = 801402;
	/**
	 * 801402 + 1, continuing the portrait-then-landscape pairing.
	 */
	public final static int PBPAGE_ID_STOCK_DETAIL_LANDSCAPE_DETAIL_XIANHUO = 801403;

	/** 行情 - 期权*/
	public final static int PBPAGE_ID_HQ_OPTION = 801200;
	/**
	 * 801202 is declared before 801201 (PBPAGE_ID_HQ_OPTION_SX), so the 8012xx block is not in
	 * numeric order in the source.
	 */
	public final static int PBPAGE_ID_HQ_OPTION_RCHY = 801202;
	/** 个股详情 - 期权*/
	public final static int PBPAGE_ID_STOCK_DETAIL_QIQUAN = 801203;
	/**
	 * 801201 fills the slot between PBPAGE_ID_HQ_OPTION (801200) and 801202, completing the range
	 * 801200 to 801204.
	 */
	public final static int PBPAGE_ID_HQ_OPTION_SX = 801201;
	/**
	 * The landscape option detail ID is the portrait ID 801203 plus one.
	 */
	public final static int PBPAGE_ID_STOCK_LANDSCAPE_DETAIL_QIQUAN    = 801204;

	/**
	 * The only constant in the 8016xx range.
	 */
	public final static int PBPAGE_ID_HQ_MINE             = 801600;

	/** 系统浏览器 */
	public final static int PBPAGE_ID_SYSTEM_BROWSER                   = 900003;
	/**跳至当前页面*/
	public final static int PBPAGE_ID_GOTO_PRIVATE_URL    = 805011;
	
	/** 现货个股详情-期货期权*/
	public final static int PBPAGE_ID_STOCK_DETAIL_QHQQ = 801313;
	/** 现货个股详情-期货期权横屏*/
	public final static int PBPAGE_ID_STOCK_LANDSCAPE_DETAIL_QHQQ = 801314;
	/** 行情-期货期权*/
	public final static int PBPAGE_ID_HQ_QHQQ_TX = 801310;
	/**
	 * 801311 follows PBPAGE_ID_HQ_QHQQ_TX (801310) by one.
	 */
	public final static int PBPAGE_ID_HQ_QHQQ_SX = 801311;
	/**
	 * With 801312 here and the two detail IDs 801313 and 801314 declared above, the 8013xx
	 * futures-option range runs 801310 to 801314 without gaps.
	 */
	public final static int PBPAGE_ID_HQ_QHQQ_RCHY = 801312;
	
	/** 行情 - 期货*/
	public final static int PBPAGE_ID_HQ_QH = 801300;
	/**
	 * 801301 to 801305 run one apart from PBPAGE_ID_HQ_QH (801300). The two futures detail pages
	 * continue at 801306 and 801307, and 801308 follows them.
	 */
	public final static int PBPAGE_ID_HQ_QH_ZLHY = 801301;
	public final static int PBPAGE_ID_HQ_QH_ZJS = 801302;
	public final static int PBPAGE_ID_HQ_QH_SQS = 801303;
	public final static int PBPAGE_ID_HQ_QH_ZSS = 801304;
	/**
	 * 801305 is the last of five consecutive list IDs; 801309 is unused, and 801310 opens the
	 * futures-option range.
	 */
	public final static int PBPAGE_ID_HQ_QH_DSS = 801305;
	/** 个股详情 - 期货*/
	public final static int PBPAGE_ID_STOCK_DETAIL_QIHUO = 801306;
	/** 个股详情 - 期货*/
	public final static int PBPAGE_ID_STOCK_LANDSCAPE_DETAIL_QIHUO = 801307;
	/** 期货 - 农业资讯*/
	public final static int PBPAGE_ID_HQ_QH_NYZX = 801308;
	
	/** 行情 - 国内股票*/
	public final static int PBPAGE_ID_HQ_STOCK_GZ_LIST = 801108;
	/**
	 * 801107 is numerically below PBPAGE_ID_HQ_STOCK_GZ_LIST (801108) even though it is declared
	 * after it.
	 */
	public final static int PBPAGE_ID_HQ_STOCK_HS_LIST = 801107;
	/**
	 * 801109 and 801110 form a portrait/landscape detail pair. Together with 801107 and 801108
	 * they fill the gap between 801106 and 801111 in the stock block.
	 */
	public final static int PBPAGE_ID_STOCK_DETAIL_GUPIAO = 801109;
	public final static int PBPAGE_ID_STOCK_LANDSCAPE_DETAIL_GUPIAO = 801110;
	
	/** 行情 - 外盘*/
	public final static int PBPAGE_ID_HQ_WAIPAN = 801700;
	/**
	 * 801701 follows PBPAGE_ID_HQ_WAIPAN (801700) by one. The detail pair below takes 801702 and
	 * 801703.
	 */
	public final static int PBPAGE_ID_HQ_WP_ALL = 801701;
	public final static int PBPAGE_ID_STOCK_DETAIL_WAIPAN = 801702;
	public final static int PBPAGE_ID_STOCK_LANDSCAPE_DETAIL_WAIPAN = 801703;
	
	/** 首页 */
	public final static int PBPAGE_ID_HOMEPAGE  =  900001;
	/**
	 * 900005 is next to PBPAGE_ID_H5_NATIVE (900004) and PBPAGE_ID_SYSTEM_BROWSER (900003), while
	 * PBPAGE_ID_STATE_H5 uses 900014.
	 */
	public final static int PBPAGE_ID_H5        =  900005;
	/**
	 * The two StateBar values are the only IDs that start with 7. 700001 has the same last five
	 * digits as PBPAGE_ID_HOMEPAGE (900001).
	 */
	public final static int PBPAGE_ID_HOMEPAGE_STATEBAR    = 700001;           //起始页面StateBar显示不同色彩使用
	/**
	 * 705001 has the same last five digits as PBPAGE_ID_MINE (805001), with a leading 7 in place
	 * of 8.
	 */
	public final static int PBPAGE_ID_MINE_STATEBAR        = 705001;           //起始页面StateBar显示不同色彩使用

	//交易页面
	/** 交易首页 */
	public final static int PBPAGE_ID_TRADE					= 802000;
	/** 交易主页 */
	public final static int PBPAGE_ID_TRADE_HOMEPAGE		= 902000;
	/** 交易登陆 */
	public final static int PBPAGE_ID_TRADE_LOGIN			= 802002;
	/** 交易登陆子页面 */
	public final static int PBPAGE_ID_TRADE_LOGIN_SUB		= 802005;
	/** 交易设置 */
	public final static int PBPAGE_ID_TRADE_SETTINGS		= 802001;
	/** 修改密码 */
	public final static int PBPAGE_ID_TRADE_CHANGE_PWD		= 802004;
	/** 快速交易界面 */
	public final static int PBPAGE_ID_TRADE_QUICK_TRADE		= 802400;
	/** 快速交易登陆界面 */
	public final static int PBPAGE_ID_TRADE_QUICK_TRADE_LOGIN	= 802401;
	/** 快捷登录 */
	public final static int PBPAGE_ID_TRADE_AUTOLOGIN = 802003;
	/** 发送短信注册 */
	public final static int PBPAGE_ID_TRADE_SMS_REGIS = 802006;
	/** 当前服务器类型 */
	public final static int PBPAGE_ID_TRADE_SERVER_TYPE = 802007;
	
	/** 股票 */
	public final static int PBPAGE_ID_TRADE_STOCK          = 802100;
	/**
	 * 902103 to 902107 keep the 21xx middle digits of PBPAGE_ID_TRADE_STOCK (802100) but start
	 * with 9. They sit next to 802101 and 802102, so the two prefixes never collide.
	 */
	public final static int PBPAGE_ID_TRADE_STOCK_WT	   = 902103;
	public final static int PBPAGE_ID_TRADE_STOCK_CC	   = 902104;
	public final static int PBPAGE_ID_TRADE_STOCK_MORE	   = 902105;
	public final static int PBPAGE_ID_TRADE_STOCK_CJ       = 902106;
	public final static int PBPAGE_ID_TRADE_STOCK_YZZZ	   = 902107;
	public final static int PBPAGE_ID_TRADE_STOCK_BUY      = 802101;
	public final static int PBPAGE_ID_TRADE_STOCK_SELL     = 802102;
	/**
	 * 802150 to 802152 form a separate sub-range inside 8021xx, apart from the buy/sell IDs at
	 * 802101 and 802102.
	 */
	public final static int PBPAGE_ID_TRADE_STOCK_XGSG     = 802150;
	public final static int PBPAGE_ID_TRADE_STOCK_XGSG_SGSG= 802151;
	public final static int PBPAGE_ID_TRADE_STOCK_GZNHG    = 802152;
	
	/** 期权 */
	public final static int PBPAGE_ID_TRADE_OPTION         = 802200;
	/**
	 * 802201 follows PBPAGE_ID_TRADE_OPTION (802200) by one.
	 */
	public final static int PBPAGE_ID_TRADE_OPTION_XD      = 802201;
	/**
	 * 902203 comes after 902202 (PBPAGE_ID_TRADE_OPTION_CJ) in value even though it is declared
	 * first; 802203 is unused.
	 */
	public final static int PBPAGE_ID_TRADE_OPTION_WT	   = 902203;
	public final static int PBPAGE_ID_TRADE_OPTION_CJ      = 902202;
	public final static int PBPAGE_ID_TRADE_OPTION_XQ      = 802204;
	public final static int PBPAGE_ID_TRADE_OPTION_MORE    = 902205;
	public final static int PBPAGE_ID_TRADE_OPTION_CC	   = 902206;
	public final static int PBPAGE_ID_TRADE_OPTION_SELECT  = 802207;
	public final static int PBPAGE_ID_TRADE_OPTION_YYZZ    = 902210;
	public final static int PBPAGE_ID_TRADE_OPTION_ZJLS	   = 902211;
	/**
	 * 902007 falls outside the 9022xx option block, in the 9020xx range shared with
	 * PBPAGE_ID_TRADE_HOMEPAGE (902000).
	 */
	public final static int PBPAGE_ID_TRADE_OPTION_3V	   = 902007;
	/**
	 * 802208 to 802211 are four consecutive values with a leading 8.
	 */
	public final static int PBPAGE_ID_TRADE_OPTION_BDSD    = 802208;
	public final static int PBPAGE_ID_TRADE_OPTION_ZDXQ    = 802209;
	public final static int PBPAGE_ID_TRADE_OPTION_THREE_V_Fenxi	   = 802210;
	public final static int PBPAGE_ID_TRADE_OPTION_THREE_V_WuDang	   = 802211;
	
	/** 期货 */
	public final static int PBPAGE_ID_TRADE_FUTURE         = 802300;
	/**
	 * 802301 follows PBPAGE_ID_TRADE_FUTURE (802300). The next seven constants run 902302 to
	 * 902308 with a leading 9, and 802309 to 802312 return to a leading 8.
	 */
	public final static int PBPAGE_ID_TRADE_FUTURE_XD      = 802301;
	public final static int PBPAGE_ID_TRADE_FUTURE_WT	   = 902302;
	public final static int PBPAGE_ID_TRADE_FUTURE_CJ      = 902303;
	public final static int PBPAGE_ID_TRADE_FUTURE_TJD	   = 902304;
	public final static int PBPAGE_ID_TRADE_FUTURE_CC	   = 902305;
	public final static int PBPAGE_ID_TRADE_FUTURE_MORE    = 902306;
	public final static int PBPAGE_ID_TRADE_FUTURE_ZJXZ    = 902307;
	public final static int PBPAGE_ID_TRADE_FUTURE_YQZZ    = 902308;
	public final static int PBPAGE_ID_TRADE_FUTURE_JSDWEB    = 802309;
	/**
	 * The IDs 802310 and 802311 sit in the 8023xx futures block even though their names do not
	 * contain FUTURE.
	 */
	public final static int PBPAGE_ID_TRADE_FUTOPTN_XQ    = 802310;
	public final static int PBPAGE_ID_TRADE_QUICK_SEARCH    = 802311;
	public final static int PBPAGE_ID_TRADE_FUTURE_JSDTXT  = 802312;
	
	/** 资金 */
	public final static int PBPAGE_ID_TRADE_CASH        	= 802700;
	/**
	 * 802701 is followed by 902702 to 902707. The numbering continues from 02 to 07 while the
	 * leading digit switches from 8 to 9.
	 */
	public final static int PBPAGE_ID_TRADE_CASH_XD	        = 802701;
	public final static int PBPAGE_ID_TRADE_CASH_WT	   		= 902702;
	public final static int PBPAGE_ID_TRADE_CASH_CJ       	= 902703;
	public final static int PBPAGE_ID_TRADE_CASH_CC	   		= 902704;
	public final static int PBPAGE_ID_TRADE_CASH_MORE	    = 902705;
	public final static int PBPAGE_ID_TRADE_CASH_ZJXZ   = 902706;
	public final static int PBPAGE_ID_TRADE_CASH_CRJ   = 902707;
	
	/** 信用交易账户开通 */
	public final static int PBPAGE_ID_TRADE_STOCK_RZRQ = 802500;
	/** 信用买入 */
	public final static int PBPAGE_ID_TRADE_STOCK_RZRQ_RZMR = 802503;
	/**
	 * 802501 is declared after 802503 (PBPAGE_ID_TRADE_STOCK_RZRQ_RZMR). The 8025xx values run
	 * 802501 to 802507, and the 9025xx values continue the count at 902508 to 902513.
	 */
	public final static int PBPAGE_ID_TRADE_STOCK_RZRQ_BUY = 802501;
	/** 信用卖出 */
	public final static int PBPAGE_ID_TRADE_STOCK_RZRQ_SELL = 802502;
	/** 融券卖出 */
	public final static int PBPAGE_ID_TRADE_STOCK_RZRQ_RQMC = 802505;
	/**　买券还券　*/
	public final static int PBPAGE_ID_TRADE_STOCK_RZRQ_MQHQ = 802504;
	/** 卖券还款 */
	public final static int PBPAGE_ID_TRADE_STOCK_RZRQ_MQHK = 802506;
	/** 现券还券 */
	public final static int PBPAGE_ID_TRADE_STOCK_RZRQ_XQHQ = 802507;
	/** 融资融券持仓 */
	public final static int PBPAGE_ID_TRADE_STOCK_RZRQ_CC = 902510;
	/** 融资融券更多 */
	public final static int PBPAGE_ID_TRADE_STOCK_RZRQ_MORE = 902511;
	/** 融资融券今日成交 */
	public final static int PBPAGE_ID_TRADE_STOCK_RZRQ_CJ = 902512;
	/** 担保品划转 */
	public final static int PBPAGE_ID_TRADE_STOCK_RZRQ_DBPHZ = 902513;
	/** 返回 融资融券今日委托 */
	public final static int PBPAGE_ID_TRADE_STOCK_RZRQ_WT = 902509;
	/** 现金还款 */
	public final static int PBPAGE_ID_TRADE_STOCK_RZRQ_XJHK = 902508;

	/** 人民币黄金 */
	public final static int PBPAGE_ID_TRADE_GOLD          	= 802600;
	/**
	 * 802601 follows PBPAGE_ID_TRADE_GOLD (802600). The rest of the block uses a leading 9 from
	 * 902602 up to 902613.
	 */
	public final static int PBPAGE_ID_TRADE_GOLD_XD       	= 802601;
	public final static int PBPAGE_ID_TRADE_GOLD_WT 		= 902602;
	public final static int PBPAGE_ID_TRADE_GOLD_CJ       	= 902603;
	public final static int PBPAGE_ID_TRADE_GOLD_CC 		= 902604;
	public final static int PBPAGE_ID_TRADE_GOLD_MORE 		= 902605;
	public final static int PBPAGE_ID_TRADE_GOLD_KCCX 		= 902606;
	public final static int PBPAGE_ID_TRADE_GOLD_THSQ 		= 902607;
	public final static int PBPAGE_ID_TRADE_GOLD_THCX 		= 902608;
	public final static int PBPAGE_ID_TRADE_GOLD_LSCJ 		= 902609;
	/**
	 * 902613 is the highest value in the block but is declared before 902610, 902611 and 902612.
	 */
	public final static int PBPAGE_ID_TRADE_GOLD_LSWT 		= 902613;
	public final static int PBPAGE_ID_TRADE_GOLD_JGSB 		= 902610;
	public final static int PBPAGE_ID_TRADE_GOLD_YGZZ 		= 902611;
	public final static int PBPAGE_ID_TRADE_GOLD_YYZZ 		= 902612;

	/**
	 * 905002 and 905003 share the 905 prefix with PBPAGE_ID_CHANGE_PWD (905010), while the
	 * neighbouring personal pages use 805xxx.
	 */
	public final static int PBPAGE_ID_USER_CENTER          =905002;
	public final static int PBPAGE_ID_MSG_CENTER          =905003;

	/** 个人信息填写 **/
	public final static int PBPAGE_ID_PERSONAL_INFO			= 820000;
	/** 风险评测 **/
	public final static int PBPAGE_ID_RISK_CAP_TEST			= 820010;
	/**　风险提示　*/
	public final static int PBPAGE_ID_RISK_CAP_NOTIFY			= 820020;
	/**　风险提示签署　*/
	public final static int PBPAGE_ID_RISK_WARNING_SIGN			= 820030;
	/**
	 * 820031 breaks the step of ten used by 820000, 820010, 820020 and 820030, sitting one above
	 * the last of them.
	 */
	public final static int PBPAGE_ID_LAST_LOGIN_IP			= 820031;
	/**个人资料,安全中心*/
	public final static int PBPAGE_ID_SYS_SETTING            =   805007;
	/**
	 * 805008 lies between PBPAGE_ID_SYS_SETTING (805007) and PBPAGE_ID_ABOUT (805009).
	 */
	public final static int PBPAGE_ID_SYS_ADDRESS                 =   805008;
	/**关于*/
	public final static int PBPAGE_ID_ABOUT                 =   805009;
	/**修改密码*/
	public final static int PBPAGE_ID_CHANGE_PWD              =   905010;
	/**开启会议*/
	public final static int PBPAGE_ID_CLOUDROOM_VEDIO       =   805010;
	/**个人中心页面*/
	public final static int PBPAGE_ID_MINE                =805001;
	/**交易帐户绑定,登录*/
	public final static int PBPAGE_ID_JY_ACCOUT_BIND     = 805004;
	/**交易设置*/
	public final static int PBPAGE_ID_JY_SETTING     = 805006;
	/**
	 * 805005 lies between JY_ACCOUT_BIND (805004) and JY_SETTING (805006).
	 */
	public final static int PBPAGE_ID_REGISTER     = 805005;

	/** 理财发现页面 */
	public final static int PBPAGE_ID_FAXIAN          = 907000;
	/** 理财页面 */
	public final static int PBPAGE_ID_LICAI              = 906000;
	/** 工具页面 */
	public final static int PBPAGE_ID_TOOL              = 909000;

	/** 可投资产品管理*/
    public final static int PBPAGE_ID_YTZ_MANAGEMENT = 808000;

    /** ThirdAPP页面 */
    public final static int PBPAGE_ID_ThirdAPP = 809000;
    /**
     * 809001 and 809002 follow PBPAGE_ID_ThirdAPP (809000) one apart.
     */
    public final static int PBPAGE_ID_ThirdAPP_1 = 809001;
    public final static int PBPAGE_ID_ThirdAPP_2 = 809002;

}
