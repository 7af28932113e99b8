// Stand-in for the Duer SDK's outgoing message: a query and its type.
package com.baidu.duersdk.message;

public class SendMessageData {
    private String query;
    private String queryType;

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }
}
