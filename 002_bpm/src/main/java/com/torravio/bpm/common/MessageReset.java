/*
 * Blanks _MESSAGE_ on both details, creating it where absent, and returns an empty string.
 */
package com.torravio.bpm.common;

import com.torravio.dto.management.Detail;

public class MessageReset {

    public String execute(Detail detail,Detail other) {
    	detail.findFieldByNameCreate("_MESSAGE_").setValue("");
    	other.findFieldByNameCreate("_MESSAGE_").setValue("");
    	return "";
    }
}
