/*
 * Keeps the program's shared state as public static fields. These hold one smart-card connection,
 * the last response APDU with its status bytes and hex forms, readiness flags, fixed command lists
 * and many settings. GetBankCardNum fills the connection and the flags. ICCardCmdProcess sends
 * over the channel and writes the response fields. Each command overwrites the previous response,
 * so only one card conversation can run at a time.
 */
package com.belmetor.card.num;

import java.io.File;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class CardSetting {
	/*外部改变量*/
	public static int CardType = -1;//选择卡片类型
	public static int g_ContectCardType = 0;  //CPU 卡的类型

	public static boolean bSCFIReady = false;//CPCSCI 是否存在
	/**
	 * True only after RefreshAndConnect has opened a channel; getCardNum clears it after
	 * disconnecting, and while it is false WriteICSingleCmd sends nothing and returns false.
	 */
	public static boolean bICReady = false;
	/**
	 * Set true once terminal listing succeeds, even when no card then connects; set false when
	 * listing throws.
	 */
	public static boolean bICReaderReady = false;
	
	public static int SDCardType = -1;//SD 卡的种类
	public static boolean SdCardHaveConnect = false;//SD CPU 卡接触是否激活
	
	public static boolean ScriptLoading = false;//导入脚本时为TRUE  添加脚本时不允许TRUE
	
	public static String SCFIPath = "";  //需要导入的引擎路径
	public static String SCFIName = "";
	public static String SCFIFileFullName = ""; //完整的导入拨文件路径 

	
	/**读卡器配置**/
  	public static byte g_GpSecureLevel = 0;  //导入应用时安全等级
	public static String CapFileFullName = "";//需要导入应用的路径（读卡器）
	public static String StrExLoadFileAID = "";//导入应用包AID
	public static String StrExeModuleAID = "";//导入应用AID
	public static String StrApplicationAID = "";//加载的应用 AID
	public static boolean bAppHaveLoad = false;//是否有可加载应用
	public static String StrHostRandom = "67 66 3D 2E C0 B2 78 F7";  //INITIALIZE UPDATE 消息的主机随机数
	public static boolean bExcuteDap = false; //是否执行导入应用时的DAP
	
	//SD卡导入应用时的配置
	public static String g_CapfileConent="";
	public static String g_CapfileHashSHA1="";
	public static String g_CapfileSignature="";
	public static String g_strModules="118446329777011928231807354220171604135665912194495384472669781057062048677640218120433237075046482329202154800300176412085431680329869529580614929277120457582272398996688250989078774256831865942118361379318977059433540311756224858863945476373527262424442422138780585155732797621921234350092285379608368745053";
	public static String g_strPukExponent="65537";
	public static String g_strPrkExponent="<RSA_PRIVATE_EXPONENT>";

	/**		电子医疗   炎黄一卡通  相关APDU命令 **/
	public static String[] PicNumVec = new String[10]; //10个图
	public static int picNum = 0;
	public static byte[] picIndexMap = new byte[10]; // 记录了显示10个图各自分配到密码位置的index
	public static byte[] userSelectPwd = new byte[8]; 
	public static int userSelIndex = 0;
	/**
	 * Hex data of the last reply whose SW1 was 0x90 and that carried data; an unhandled status
	 * word clears it, and an empty 0x90 reply leaves it unchanged.
	 */
	public static String m_CmdRtnValue = "";
	
	/*UP_cards 的版本 为 1的时 UPcards只有DC卡的功能，为2的时有交易历史     配置文件第三个参数*/
	public static int UPCardsVersion = 2;  
	
	/********************************读卡器相关参数*******************************************/
	public static TerminalFactory g_factory=null;
	public static List<CardTerminal> g_terminals=null;
	/**
	 * RefreshAndConnect fills these connection objects, every transmit in ICCardCmdProcess uses
	 * them, and getCardNum disconnects g_card when it is done.
	 */
	public static CardTerminal g_terminal=null;
	public static Card g_card=null;
	public static CardChannel g_channel=null;
	/**
	 * Every transmit overwrites this, including GET RESPONSE and re-sent commands, so code that
	 * reads it after WriteICSingleCmd sees the final reply of the chain.
	 */
	public static ResponseAPDU g_rspApdu=null;
	/**
	 * Set from the terminal name in RefreshAndConnect; 2 sends selectApp through PPSE and makes
	 * getTagData patch the GPO command, and any other value walks dcAppList.
	 */
	public static int g_pdwActiveProtocol = 2;  //0T=0,1T=1,2 CLESS	2
	
	/*********************************UP_DC 特征码   和  UP_CARDS 相关信息*******************************************/
	public static int g_apduOrSdInf = 0;      //0为APDU    1为SD
	public static short    g_SSC_Inf = 0;  //只适用于SD命令的返回码
	public static byte[] g_RetData_Inf = null;  
	public static boolean g_SSCBusy = true;  //检查SSC状态前  SSC状态是否忙
	public static boolean treeIsCreate = false;  
	/**
	 * SW1 and SW2 of the last response, filled by ParserRtnOutAndSW; the array is shared, so
	 * nested WriteICSingleCmd calls overwrite it.
	 */
	public static byte[] g_bw = new byte[2];
	public static String g_retCmdData = "";
	/**
	 * Whole response in hex with its status bytes, beside the data-only form above.
	 */
	public static String g_retCmdDataAndBw = "";
	
	//UP_cards 相关参数
	public static boolean g_bSDTestScriptOut = false;  //SD_CARD导入脚本时 是否为调试状态   调试状态会等待一段时间才发MAC；
	//连续位的统计
	public static int g_SDTimeStart = 200;
	public static int g_SDTimeEnd = 300;
	public static int g_SDTimeStep = 50;
	public static int g_SDTimeLoop = 200;
	//Right\Sw\timeOut  读取统计
	public static int g_SDSptReadTimes = 0;
	public static int g_SDSptIoTimeOutTimes = 0;    //SD命令执行 立刻错
	public static int g_SDTimeOutWaitTimes = 400;   //SD命令执行 不回应（超时）
	public static String g_SDSptOutPutRet = "";
	public static File g_SDSptFile = null;
	//处理61和6C的时候的执行时间统计，
	public static boolean g_bTime61XX=false;      //计时器启动
	public static long g_Time_SgCmd = 0;         //单条命令执行的总时间  
	public static long g_61XX_SgCmd = 0;         //单条命令处理61的时间
	public static String g_strGpKeyVer = "";
	public static String g_strGpEncKey = "";
	public static String g_strGpMacKey = "";
	public static String g_strGpDekKey = "";	
	public static String g_strJcManagerAid = "";

	/****************************DC AID*******************************************/
	
	public static String[] dcAppList = {"00a4040007a0000003330101",
		"00a4040008a000000333010101",
		"00a4040008a000000333010102",
		"00a4040008a000000333010106"
		};
	
	//睡眠
	public static void ExcuteSleep(int sleepTime){
		try {
			// Sleeps sleepTime milliseconds; an interruption, or the exception a negative value
			// raises, is printed and swallowed, so the call may return early.
			Thread.sleep(sleepTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//静态无返回值
	public static void sptOutInitSetting(){
		// Clears only the read and immediate-error counters; the timeout wait setting stays as it
		// is.
		g_SDSptReadTimes=0;
		g_SDSptIoTimeOutTimes=0;
	}
	
	
}
