package cn.gardario.oraleval.sdk;

public class Attribute {
  public static final byte SSUP_ENCRYPT            = 0x00; /* Request, Byte, Deprecated */
  public static final byte SSUP_DECODE             = 0x01; /* Request, Byte, Deprecated */
  public static final byte SSUP_AUDIO_ENC_METH     = 0x02; /* Request, String */   // 上行压缩算法         {"opus, speex"}
  public static final byte SSUP_AUDIO_FMT_SET      = 0x03; /* Request, String, Deprecated */   // 采样频率           { "8k, 16k" }
  public static final byte SSUP_RSP_FMT_SET        = 0x04; /* Request, String, Reserved */   // 编码格式           { "wav, raw, mdf", "wav" }
  public static final byte SSUP_RSP_ENC_METH       = 0x05; /* Request, String, Reserved */   // 下行压缩算法        { " " }
  public static final byte SSUP_RST_NUM            = 0x06; /* Request, Byte, Deprecated */   // 返回结果个数        { 1 }
  public static final byte SSUP_GRAM_FMT_SET       = 0x07; /* Request, String, Deprecated */   // 识别结果的格式       { "[grammar(s)],[sub_grammarA],... , g1_subg,g1_subg2, ...", "" | "FreeTalk" | "Grammar" | "input_button" | "input name list"}
  public static final byte SSUP_CFD_SET            = 0x08; /* Request, String, Deprecated */   // 语音置信度设置      { "false" }
  public static final byte SSUP_SUB_CAGA_SET       = 0x09; /* Request, Byte, Deprecated */   // 子领域选择         { 0x00:全部选择，0x01：本地电话簿， 0x02：云端电影搜索, 3| 4}
  public static final byte SSUP_ENT_SET            = 0x0a; /* Request, String, Deprecated */   // 上下文相关字段      { "entity1, entity2, ..."}
  public static final byte SSUP_WAIT_TIMEOUT       = 0x0b; /* Request, Byte, Deprecated */   //预处理，等待
  public static final byte SSUP_IMEI_SET           = 0x0c; /* Request, String, Reserved */   // IMEI              { "NULL" }         
  
  public static final byte SSUP_APP_KEY            = 0x0d; /* Request, String, Reserved */   
  
  public static final byte CURRSUPATTRNUM          = 0x0e; // 当前支持的参数数量
  public static final byte MAXSUPATTRNUM           = (byte)0xff; // 总的服务参数数
  
  public static final byte SSUP_ASR_OPT_PACKAGE_NAME = 0x0e; /* Request, String */        // 应用包的名字,  
  public static final byte SSUP_ASR_OPT_CARRIER      = 0x0f; /* Request, String */        // 手机卡运营商  
  public static final byte SSUP_ASR_OPT_NETWORK_TYPE = 0x10; /* Request, Byte */        // 3G/Wifi   
  public static final byte SSUP_ASR_OPT_DEVICE_OS    = 0x11; /* Request, Byte */         // 是Android 还是IOS 
  
  public static final byte SSUP_USER_ID 			     		= 0x12; /* Request, String */         // 用户ID
  public static final byte SSUP_COLLECTED_INFO 			   = 0x13; /* Request, String */         // 客户端收集到的信息 
  public static final byte SSUP_REQ_RSP_ENTITY        = 0x14; /* Response, XML */
  public static final byte SSUP_RSP_AUDIO_URL         = 0x15; /* Response, String */
  public static final byte SSUP_MODEL_TYPE            = 0x16; /* Response, String */
  
  // Oral Evaluation
  public static final byte SSUP_USRDATA_FLAG          = 0x17; /* Request, String */
  public static final byte SSUP_ORAL_EVAL_TEXT        = 0x18; /* Request, String */
  public static final byte SSUP_ORAL_TASK_TYPE        = 0x19; /* Request, String */
  public static final byte SSUP_ORAL_EX1       				= 0x1a; /* Request, String, Reserved  */   
  public static final byte SSUP_ORAL_EX2       				= 0x1b; /* Request, String, Reserved */   
  
  // SessionID
  public static final byte SSUP_SESSION_ID            = 0x1c; /* Request, String */
  
  public String Value;
  public int Code;
  
  private int _bodyLen = 0;
  
  public Attribute(int code, String val) {
    this.Code = code;
    this.Value = val;
  }
  
  public Attribute(int bodyLen) {
    this._bodyLen = bodyLen;
  }
  
  public int getBodyLength() {
    return Value != null ? Value.length() : _bodyLen;
  }
  
  @Override
  public Object clone() {
    return new Attribute(Code, Value);
  }
  
  public byte[] getHeader() {
    byte[] ret = new byte[8];
    
    ret[0] = (byte) Code;
    int len = Value.getBytes().length;

    // body length, big-endian
    ret[4] = (byte) ((len & 0xff000000) >> 24);
    ret[5] = (byte) ((len & 0x00ff0000) >> 16);
    ret[6] = (byte) ((len & 0x0000ff00) >> 8);
    ret[7] = (byte) ((len & 0x000000ff) >> 0);
    return ret;
  }
  
  public byte[] getBody() {
    byte[] ret = Value.getBytes();

    for (int i = 0; i < ret.length; i++) {
      ret[i] ^= 0x40;
    }

    return ret;
  }
}
