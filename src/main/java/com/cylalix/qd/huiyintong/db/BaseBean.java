package com.cylalix.qd.huiyintong.db;

import java.io.Serializable;

/**
 * Base of stored rows. mid is the key that delete, read and update match on.
 */
public class BaseBean implements Serializable {
    private static final long serialVersionUID = -4964445939661785225L;
    protected String mid;
    
    public void setMid(String mid) {
		this.mid = mid;
	}

	/**
     * Value of the mid column, used to look rows up.
     */
    public String getMid() {
        return mid;
    }

}
