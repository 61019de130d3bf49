package app.nfc.tag;

import com.garrobex.loggerlib.Logger;
import com.garrobex.loggerlib.LoggerSinglton;

/**
 * Logging of the tag package: the shared application logger and the reader error texts.
 */
public class Logger2 {
  public static final Logger out = LoggerSinglton.getInstance();

  public static String getErrorString(int ret) {
    switch (ret) {
      case 0:
        return "ERR_NONE";
      case 1:
        return "ERR_UNKNOWN_FUNCTION";
      case 2:
        return "ERR_MISSING_PARAMETER";
      case 3:
        return "ERR_UNUSED_PARAMETERS";
      case 4:
        return "ERR_INVALID_FUNCTION";
      case 5:
        return "ERR_PARSER";
      default:
        return "Unknown error " + ret;
    }
  }
}
