// Stand-in for the Rong IM SDK (io.rong.imlib.model.Discussion): not the real SDK; a discussion
// kept in memory by RongIMClient.
package io.rong.imlib.model;

import java.util.ArrayList;
import java.util.List;

public class Discussion {

    private final String name;
    private final List<String> memberIdList;

    public Discussion(String name, List<String> memberIdList) {
        this.name = name;
        this.memberIdList = new ArrayList<String>(memberIdList);
    }

    public String getName() {
        return name;
    }

    /** A fresh ArrayList copy, so callers may cast it to ArrayList and change it. */
    public List<String> getMemberIdList() {
        return new ArrayList<String>(memberIdList);
    }
}
