package com.altero.pugpig.ui.userdetailscapture;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsContext;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.UserDefaults;

/**
 * Decides, from the analytics it hears, when to ask for the user's details. Its rules (the "Rules"
 * of the configuration's user details) hold "Document Opens": the details are asked for once that
 * many documents have been opened. Once the user has given or skipped them they are not asked
 * for again. It works whether or not analytics are enabled.
 */
public class UserCaptureRulesManager extends KGAnalyticsContext
{
    private static final String kDocumentOpensRule = "Document Opens";
    private static final String kDocumentOpensKey = "PPUserCaptureDocumentOpens";
    private static final String kCaptureDoneKey = "PPUserCaptureDone";

    private int _documentOpensNeeded;

    public KGAnalytics initWithParameters(Dictionary rules)
    {
        init();
        _documentOpensNeeded = (rules != null) ? rules.integerForKey(kDocumentOpensRule) : 0;
        return this;
    }

    @Override
    public void trackDocumentOpen(Document document)
    {
        UserDefaults defaults = new UserDefaults();
        if (_documentOpensNeeded <= 0 || defaults.boolForKey(kCaptureDoneKey))
        {
            return;
        }
        int documentOpens = defaults.integerForKey(kDocumentOpensKey) + 1;
        defaults.setInteger(documentOpens, kDocumentOpensKey);
        defaults.synchronize();
        if (documentOpens >= _documentOpensNeeded)
        {
            // After the document has opened
            Dispatch.mainQueue().post(new Runnable()
            {
                @Override
                public void run()
                {
                    ((AppDelegate)Application.delegate()).captureUserDetails();
                }
            });
        }
    }

    @Override
    public void trackUserDataCapture()
    {
        captureDone();
    }

    @Override
    public void trackUserDataCaptureSkipped()
    {
        captureDone();
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception error)
    {
        captureDone();
    }

    private void captureDone()
    {
        UserDefaults defaults = new UserDefaults();
        defaults.setBool(true, kCaptureDoneKey);
        defaults.synchronize();
    }
}
