/*
 * Opens the device's email app with the addresses, subject, body and any attachments already
 * filled in. composeEmail finds an email app by asking which activities handle a mailto link. It
 * then sends a SEND or SEND_MULTIPLE intent straight to the first app found.
 * amazonExtraRequirements gives that app read access to every attachment before the intent starts.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.altero.pugpig.app.Application;

import java.util.ArrayList;
import java.util.List;

public class PPSharingUtils
{
    public static void composeEmail(String[] addresses, String subject, String body)
    {
    	composeEmail(addresses, subject, body, null);
    }

    public static void composeEmail(String[] addresses, String subject, String body, ArrayList<Uri> attachments)
    {
        // Nothing happens when there is no top activity to start from.
        Activity activity = Application.topActivity();
        if (activity != null)
        {
            Intent wantedIntent = new Intent(Intent.ACTION_SENDTO);
            wantedIntent.setType(null);
            // This URI is used only to find activities that handle mailto links; the message
            // itself goes out through a SEND intent.
            wantedIntent.setData(Uri.parse("mailto:test@test.com"));

            List<ResolveInfo> ri = Application.context().getPackageManager().queryIntentActivities(wantedIntent, 0);
            if (ri != null && ri.size() > 0)
            {
                // The first match is used, so the user sees no chooser.
                ResolveInfo r = ri.get(0);
                // SEND_MULTIPLE is needed only for two or more attachments, which matches the list
                // form of EXTRA_STREAM used below.
                Intent sendIntent = new Intent(
                        (attachments  != null && attachments.size() > 1) ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND
                );
                sendIntent.setType(null);
                // Targeting the resolved activity also gives amazonExtraRequirements a package
                // name to grant URI access to.
                sendIntent.setPackage(r.activityInfo.applicationInfo.packageName);
                sendIntent.setClassName(r.activityInfo.applicationInfo.packageName, r.activityInfo.name);
                sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);
                sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (attachments  != null && attachments.size() > 0)
                {
                	amazonExtraRequirements(attachments, sendIntent);
                	if (attachments.size() == 1)
                	{
                		sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, attachments.get(0));
                	}
                	else
                	{
                		sendIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, attachments);
                	}
                }
                activity.startActivity(sendIntent);
            }
            else
            {
                // Shown when no installed app handles mailto links.
                Toast.makeText(Application.context(), "Could not share the message.", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Each attachment gets an explicit read grant for the target package, and on API 16 and above
     * it is also added to the intent's clip data, where the read-permission flag set in
     * composeEmail covers it.
     */
    private static void amazonExtraRequirements(ArrayList<Uri> attachments, Intent intent) 
    {
    	Activity activity = Application.topActivity();
    	String targetPackage = intent.getPackage();

		for(Uri fileUri : attachments) 
		{
			if (targetPackage != null)
			{
				activity.grantUriPermission(targetPackage, fileUri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
			{
				if (intent.getClipData() == null) 
				{
					// The first URI creates the clip data and later ones are appended, so every
					// attachment ends up in one ClipData.
					intent.setClipData(ClipData.newRawUri(null, fileUri));
				}
				else
				{
					intent.getClipData().addItem(new ClipData.Item(fileUri));
				}
			}
		}
    	
    }
 }
