package com.altero.pugpig.jsbridge;

import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.regex.Pattern;

/**
 * Takes the page commands (pugpig://command?parameters) that the app does not handle otherwise.
 * "log" writes the page's message to the app's log. Any other command is logged as unknown; a
 * command with a "callback" parameter has that function of the page called with whether the
 * command was carried out, so the page can fall back.
 */
public class JavascriptBridge
{
    private static final Pattern kFunctionName = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$.]*");
    private static JavascriptBridge _sharedBridge;

    public static synchronized JavascriptBridge sharedBridge()
    {
        if (_sharedBridge == null)
        {
            _sharedBridge = new JavascriptBridge();
        }
        return _sharedBridge;
    }

    public void didExecuteCommand(PagedDocControl doc, URL command)
    {
        Dictionary parameters = URLUtils.URLQueryParameters(command);
        boolean done = false;
        if ("log".equals(command.getHost()))
        {
            PPLog.Log("Page: %s", (Object)parameters.objectForKey("message"));
            done = true;
        }
        else
        {
            PPLog.Log("JavascriptBridge: unknown command %s", command);
        }

        String callback = parameters.objectForKey("callback");
        if (callback != null && kFunctionName.matcher(callback).matches() && doc instanceof PagedDocControlEx)
        {
            PagedDocControlEx control = (PagedDocControlEx)doc;
            if (control.currentPageView != null)
            {
                control.currentPageView.stringByEvaluatingJavaScriptFromString(
                        "if(typeof " + callback + "==='function')" + callback + "(" + done + ");");
            }
        }
    }
}
