/*
 * Reads an XML property list from a URL and turns it into plain Java values: dict becomes a
 * Dictionary, array an ArrayList, integer an Integer, real a Float, true/false a Boolean, data
 * Base64-decoded bytes, and date, string and unknown tags their text. Control passes from
 * withContentsOfURL to parse, then plistRoot, then plistObject, which recurses through plistArray
 * and plistDict. Each parse uses its own instance, whose key stack tracks the dict keys currently
 * open. Parse errors are sent to analytics together with that key path.
 */
package com.altero.pugpig.util;

import android.util.Base64;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

import org.w3c.dom.Node;

final public class PropertyList {
    /**
     * A key is pushed when read and popped once its value is stored, so at any error the stack
     * lists the enclosing keys from outermost to innermost.
     */
    private Stack<String> keys = new Stack<>(); //Used only for parsing errors (for reporting purposes)

    private PropertyList() { }

    public static Object withContentsOfURL( URL location) {
        byte[] data = DataUtils.dataWithContentsOfURL(location);
        // Missing data is only logged and gives null, without an analytics report.
        if (data == null) {
            PPLog.Log("The property file %s is empty? Please check that your file is a valid plist.", location.getPath());
            return null;
        }
        else {
            return (new PropertyList()).parse(data);
        }
    }

    private Object parse(byte[] plistData) {
        XMLDOMParser dom = new XMLDOMParser().initWithData(plistData);
        Node root = dom.nodeFromQuery("/plist");
        // If the document has no plist root, or the root has no usable child, object is null and
        // the failure is reported.
        Object object = plistRoot(root);

        if (object == null) {
            reportParsingError(new RuntimeException("The property file could not be parsed."));
        }

        return object;
    }

    /**
     * Returns the first child that yields a value. Text and comment nodes yield null from
     * plistObject and are skipped.
     */
    private Object plistRoot(Node n) {
        if (n != null && n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("plist")) {
            Node c = n.getFirstChild();
            while (c != null) {
                Object object = plistObject(c);
                if (object != null) {
                    return object;
                }
                c = c.getNextSibling();
            }
        }
        return null;
    }
    
    private Object plistObject(Node n) {
        Object o = null;
        if (n != null && n.getNodeType() == Node.ELEMENT_NODE) {

            String type = n.getNodeName();
            String text = n.getTextContent();

            switch (type) {
                case "dict":    o = plistDict(n);  break;
                case "array":   o = plistArray(n); break;
                case "false":   o = false; break;
                case "true":    o = true; break;
                // Values outside the int range fail to parse too, so "4294967296" becomes 0.
                case "integer": try { o = Integer.parseInt(text); } catch (Exception e) { o = 0; reportParsingError(e); } break; //Parse error fall through should return 0
                case "real":    try { o = Float.parseFloat(text); } catch (Exception e) { o = 0f; reportParsingError(e); } break;  //Parse error fall through should return 0.0f
                case "date":    o = text; break; //Just return text, if the caller requires dates differently they should handle it!
                case "data":    o = Base64.decode(text.replaceAll("\\s+", ""), Base64.DEFAULT); break; //Regular expression removes all spaces/newlines etc before decoding
                case "string":  o = text; break;
                default:
                    o = text;
                    PPLog.Log("plistObject type '%s' was not recognised! Returning the text as is: %s", type, o);
            }
        }
        return o;
    }
    
    /**
     * Only element children are added, so whitespace between items does not create entries.
     */
    private ArrayList plistArray(Node n) {
        ArrayList array = new ArrayList();
        Node c = n.getFirstChild();
        while (c != null) {
            Object obj = plistObject(c);
            if (obj != null) {
                array.add(obj);
            }
            c = c.getNextSibling();
        }
        return array;
    }

    /**
     * Pairs a key element with the next element as its value. While a key is pending, another key
     * element is parsed as a value, through plistObject's default branch. So
     * <key>a</key><key>b</key> stores a→"b".
     */
    private Dictionary plistDict(Node n) {
        ArrayList pairs = new ArrayList();

        String key = null;
        n = (n != null)?n.getFirstChild():null;
        while (n != null) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Object obj = null;
                if (key == null && n.getNodeName().equals("key")) {
                    key = n.getTextContent();
                    keys.push(key);
                }
                else {
                    obj = plistObject(n);
                }
                if (key != null && obj != null) {
                    // withObjectsAndKeys expects value-then-key order, so the value is added
                    // before its key.
                    pairs.add(obj);
                    pairs.add(key);
                    key = null;
                    keys.pop();
                }
            }
            n = n.getNextSibling();
        }
        return Dictionary.withObjectsAndKeys(pairs.toArray());
    }

    private void reportParsingError(Exception error) {
        // The key stack prints as a list, for example "[items, count]", so the report shows where
        // in the document the error occurred.
        String errorContents = ((error != null)?error.toString(): "") + " " + keys.toString();
        KGAnalyticsManager.sharedInstance().trackDeveloperEvent(errorContents);
    }
}
