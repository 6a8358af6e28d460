package com.altero.pugpig.net.userdata;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.RunnableWith;

/**
 * A keeper of the user details that the user-details screen captures (field name to value). The
 * completion runs on the main thread, with the error or null.
 */
public interface PPUserData
{
    void saveUserData(Dictionary userData, RunnableWith<Exception> completion);
}
